package jp.fenvalor.cti;

import java.io.IOException;

/**
 * CSSJ変換システムドライバ。
 */
public interface CTIDriver {

	/**
	 * セッションを開始します。
	 * 
	 * @param user ユーザ名
	 * @param password パスワード
	 * @return CTISession
	 * @exception IOException IOエラー
	 * @exception SecurityException 認証に失敗した場合
	 */
	CTISession createSession(String user, String password) throws IOException,
			SecurityException;
}
