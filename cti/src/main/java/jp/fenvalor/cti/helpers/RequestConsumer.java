/*
 * Declares the request steps sent to the server; write carries content for whichever resource or
 * main call came before, so callers must keep that order.
 */
package jp.fenvalor.cti.helpers;

import java.io.IOException;

/**
 * サーバへの要求を受け取ります。
 */
public interface RequestConsumer {

	void property(String key, String value) throws IOException;

	void resource(String uri, String type, String enc) throws IOException;

	void main(String uri, String type, String enc) throws IOException;

	/**
	 * 直前のリソースまたは本体の内容を送ります。
	 */
	void write(byte[] b, int off, int len) throws IOException;

	/**
	 * 要求を終了します。
	 */
	void end() throws IOException;
}
