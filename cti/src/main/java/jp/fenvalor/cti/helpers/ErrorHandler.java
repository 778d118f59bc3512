package jp.fenvalor.cti.helpers;

/**
 * 変換中のエラーを受け取るコールバックです。
 */
public interface ErrorHandler {

	/**
	 * エラーを通知します。
	 * 
	 * @param level ContentProducer.ERROR_WARN から ERROR_FATAL までのレベル
	 * @param message メッセージ
	 */
	void message(byte level, String message);
}
