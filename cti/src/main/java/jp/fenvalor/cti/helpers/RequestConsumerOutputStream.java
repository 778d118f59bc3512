/*
 * Lets OutputStream code write request content: every write goes straight to
 * RequestConsumer.write, while close and flush keep OutputStream's do-nothing defaults.
 */
package jp.fenvalor.cti.helpers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 書き込まれた内容を、直前のリソースまたは本体の内容として要求に渡します。
 */
public class RequestConsumerOutputStream extends OutputStream {
	protected final RequestConsumer request;

	public RequestConsumerOutputStream(RequestConsumer request) {
		this.request = request;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		request.write(b, off, len);
	}
}
