/*
 * Opens one TCP connection, hands its write side to a CTIPRequestConsumer, and reads response
 * records from its read side one at a time. Callers call connect first, then next repeatedly;
 * after a DATA record, read drains its payload, and the getters report the fields of the latest
 * record.
 */
package jp.fenvalor.cti.ctip.driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import jp.fenvalor.cti.ctip.ContentProducer;
import jp.fenvalor.cti.helpers.RequestConsumer;

/**
 * TCP接続から応答を読みます。レコードはタイプの1バイトに続き、INSERTは挿入位置のID、
 * ERRORはレベルとwriteUTFのメッセージ、DATAは断片のID、進捗、長さとバイト列です。
 * 応答の終わりはサーバが接続を閉じることで示されます。
 */
public class ContentProducerImpl implements ContentProducer {
	private final String host;
	private final int port;
	private Socket socket;
	private DataInputStream in;
	/**
	 * Fields of the latest record read by next; a field keeps its old value when that record type
	 * does not carry it.
	 */
	private byte type;
	private int id;
	private int anchorId;
	private long progress;
	private byte level;
	private String message;
	// DATAの未読のバイト数
	private int remaining = 0;

	public ContentProducerImpl(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public RequestConsumer connect() throws IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		return new CTIPRequestConsumer(new DataOutputStream(
				new BufferedOutputStream(socket.getOutputStream())));
	}

	public boolean next() throws IOException {
		// Skips whatever the caller left unread of the previous DATA payload, so the stream is
		// aligned on the next type byte.
		in.skipNBytes(remaining);
		remaining = 0;
		// End of stream between records is the normal end of the response, hence false rather than
		// an exception.
		int b = in.read();
		if (b == -1) {
			return false;
		}
		type = (byte) b;
		// Any other type reads nothing past its type byte.
		switch (type) {
		case INSERT:
			anchorId = in.readInt();
			break;
		case ERROR:
			level = in.readByte();
			message = in.readUTF();
			break;
		case DATA:
			id = in.readInt();
			progress = in.readLong();
			remaining = in.readInt();
			break;
		}
		return true;
	}

	public byte getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public int getAnchorId() {
		return anchorId;
	}

	public long getProgress() {
		return progress;
	}

	public byte getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public int read(byte[] buff, int off, int len) throws IOException {
		if (remaining == 0) {
			return -1;
		}
		// Never reads past the payload: with remaining 300 and len 1024, at most 300 bytes are
		// requested; end of stream inside a payload is an error, unlike between records.
		int n = in.read(buff, off, Math.min(len, remaining));
		if (n == -1) {
			throw new EOFException();
		}
		remaining -= n;
		return n;
	}

	public void close() throws IOException {
		// Closing the socket also closes both streams taken from it.
		socket.close();
	}
}
