package jp.fenvalor.cti.helpers;

/**
 * 変換の進捗状況を受け取るコールバックです。
 */
public interface ProgressListener {

	/**
	 * 進捗状況を通知します。
	 * 
	 * @param progress それまでに受け取ったバイト数
	 */
	void progress(long progress);

	/**
	 * @return 結果の長さを通知させる場合はtrue
	 */
	boolean requiresContentLength();

	/**
	 * 結果の長さを通知します。
	 * 
	 * @param length バイト数
	 */
	void contentLength(long length);
}
