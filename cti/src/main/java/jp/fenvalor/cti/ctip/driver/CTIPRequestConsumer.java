/*
 * Turns each RequestConsumer call into one record on the stream. The type codes below are the same
 * constants the reading side compares against, so a code can only change on both sides at once.
 */
package jp.fenvalor.cti.ctip.driver;

import java.io.DataOutputStream;
import java.io.IOException;

import jp.fenvalor.cti.helpers.RequestConsumer;

/**
 * 要求をレコードとして接続に書き込みます。レコードはタイプの1バイトに続き、文字列は
 * writeUTF (nullは空文字列)、データは長さとバイト列です。各レコードはすぐに送られます。
 */
public class CTIPRequestConsumer implements RequestConsumer {
	/**
	 * Record type codes; the reader keeps taking records until it meets END.
	 */
	public static final byte PROPERTY = 1;
	public static final byte RESOURCE = 2;
	public static final byte MAIN = 3;
	public static final byte DATA = 4;
	public static final byte END = 5;

	private final DataOutputStream out;
	protected CTIPSession session;

	public CTIPRequestConsumer(DataOutputStream out) {
		this.out = out;
	}

	public void setCTIPSession(CTIPSession session) {
		this.session = session;
	}

	public void property(String key, String value) throws IOException {
		record(PROPERTY, key, value);
	}

	public void resource(String uri, String type, String enc)
			throws IOException {
		record(RESOURCE, uri, type, enc);
	}

	public void main(String uri, String type, String enc) throws IOException {
		record(MAIN, uri, type, enc);
	}

	/**
	 * Unlike record, the payload length goes as a 4-byte int ahead of the raw bytes, so one call
	 * of 3000 bytes sends 1 + 4 + 3000 bytes.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.writeByte(DATA);
		out.writeInt(len);
		out.write(b, off, len);
		out.flush();
	}

	public void end() throws IOException {
		record(END);
	}

	/**
	 * writeUTF puts a 2-byte length before each string, so a field over 65535 encoded bytes fails
	 * with UTFDataFormatException; with no fields, as for END, only the type byte goes out.
	 */
	private void record(byte type, String... fields) throws IOException {
		out.writeByte(type);
		for (String field : fields) {
			out.writeUTF(field == null ? "" : field);
		}
		out.flush();
	}
}
