package jp.fenvalor.cti.helpers;

import java.io.IOException;

/**
 * 断片から結果を組み立てます。断片のIDは作成された順に0から振られます。
 */
public interface ContentBuilder {

	/**
	 * 末尾に断片を追加します。
	 */
	void addFragment() throws IOException;

	/**
	 * 断片の直前に新しい断片を挿入します。
	 * 
	 * @param anchorId 挿入位置の断片のID
	 */
	void insertFragmentBefore(int anchorId) throws IOException;

	/**
	 * 断片にデータを追加します。
	 */
	void write(int id, byte[] b, int off, int len) throws IOException;

	/**
	 * 組み立てを終了します。
	 */
	void finish() throws IOException;
}
