package jp.fenvalor.cti;

import java.io.IOException;
import java.io.OutputStream;

import jp.fenvalor.cti.helpers.ErrorHandler;
import jp.fenvalor.cti.helpers.ProgressListener;

/**
 * CTIセッションです。
 */
public interface CTISession {

	/**
	 * 出力先と出力形式を指定します。
	 * 
	 * @param out 出力ストリーム
	 * @param type 出力形式
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の変換が開始されている場合
	 */
	void setOutput(OutputStream out, String type) throws IOException;

	/**
	 * 変換中に行われるエラーコールバックを登録します。
	 * 
	 * @param eh エラーハンドラ
	 * @exception IllegalStateException 本体の変換が開始されている場合
	 */
	void setErrorHandler(ErrorHandler eh);

	/**
	 * 変換中に行われる進捗状況コールバックを登録します。
	 * 
	 * @param l 進捗状況リスナ
	 * @exception IllegalStateException 本体の変換が開始されている場合
	 */
	void setProgressListener(ProgressListener l);

	/**
	 * CSSJの設定値を上書きします。
	 * 
	 * @param key プロパティ名
	 * @param value 値
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の登録が開始されている場合
	 */
	void setProperty(String key, String value) throws IOException;

	/**
	 * セッション中に参照が許可されるURIを登録します。
	 * 
	 * @param uri URI文字列
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の登録が開始されている場合
	 */
	void includeResource(String uri) throws IOException;

	/**
	 * セッション中に参照が許可されるURIを抹消します。
	 * 
	 * @param uri URI文字列
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の登録が開始されている場合
	 */
	void excludeResource(String uri) throws IOException;

	/**
	 * 本体の整形指示を行います。
	 * 
	 * <p>
	 * このメソッドが終了するとsendもsetOutputも実行できません。
	 * </p>
	 * @param base メインリソースのURI
	 * @exception IOException IOエラー
	 */
	void formatMain(String base) throws IOException;

	/**
	 * リソースを登録します。
	 * 
	 * @param uri リソースのURI
	 * @param type リソースのメディアタイプ
	 * @param enc リソースの文字セット
	 * @return リソースの内容を書き込む出力ストリーム
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の登録が開始されている場合
	 */
	OutputStream sendResource(String uri, String type, String enc)
			throws IOException;

	/**
	 * メインリソースを登録します。
	 * 
	 * <p>
	 * 呼び出し後はリソースの登録は出来ません。
	 * </p>
	 * @param uri リソースの参照
	 * @param type リソースのメディアタイプ
	 * @param enc リソースの文字セット
	 * @return リソースの内容を書き込む出力ストリーム
	 * @exception IOException IOエラー
	 * @exception IllegalStateException 本体の登録が開始されている場合
	 */
	OutputStream sendMain(String uri, String type, String enc)
			throws IOException;

	/**
	 * セッションを閉じます。
	 * 
	 * @exception IOException IOエラー
	 */
	void close() throws IOException;

}
