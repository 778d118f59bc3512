/*
 * Runs the shared session lifecycle over a request consumer and a content producer. While state is
 * 1, settings, allowed URIs and resources go to the request. formatMain sends the main URI and
 * sets state 2. It then ends the request and pulls every reply packet through buildNext into a
 * FileContentBuilder that writes to out, and sets state 3. The setters throw IllegalStateException
 * from state 2 on. sendMain and close are left to subclasses.
 */
package jp.fenvalor.cti.ctip;

import java.io.IOException;
import java.io.OutputStream;

import jp.fenvalor.cti.CTISession;
import jp.fenvalor.cti.helpers.ContentBuilder;
import jp.fenvalor.cti.helpers.ErrorHandler;
import jp.fenvalor.cti.helpers.FileContentBuilder;
import jp.fenvalor.cti.helpers.ProgressListener;
import jp.fenvalor.cti.helpers.RequestConsumer;
import jp.fenvalor.cti.helpers.RequestConsumerOutputStream;

public abstract class AbstractCTIPSession implements CTISession {
	/**
	 * One 1024-byte buffer is reused for every DATA packet, so each builder write carries at most
	 * 1024 bytes.
	 */
	private final byte[] buff = new byte[1024];
	protected final ContentProducer producer;
	protected final RequestConsumer request;
	/**
	 * Output goes to standard output until setOutput replaces it.
	 */
	protected OutputStream out = System.out;
	protected ErrorHandler errorHandler = null;
	protected ProgressListener progressListener = null;
	// 1: 初期状態, 2: 本体の変換開始, 3: 終了
	protected int state = 1;

	public AbstractCTIPSession(ContentProducer producer, RequestConsumer req) {
		this.producer = producer;
		this.request = req;
	}

	public void setOutput(OutputStream out, String type) throws IOException {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		// The type is sent first, so if sending it throws, out stays unchanged.
		setProperty("output.type", type);
		this.out = out;
	}

	public void setErrorHandler(ErrorHandler eh) {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		this.errorHandler = eh;
	}

	public void setProgressListener(ProgressListener l) {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		this.progressListener = l;
	}

	public void setProperty(String key, String value) throws IOException {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		this.request.property(key, value);
	}

	public void includeResource(String uri) throws IOException {
		setProperty("ctip.include", uri);
	}

	public void excludeResource(String uri) throws IOException {
		setProperty("ctip.exclude", uri);
	}

	public void formatMain(String base) throws IOException {
		// This has to run before state becomes 2, because setProperty rejects state 2 or above.
		setProperty("ctip.main", base);
		state = 2;

		request.end();

		FileContentBuilder builder = new FileContentBuilder(out);
		try {
			while (buildNext(builder))
				;
		} finally {
			// The builder is finished even when reading fails, but state then stays 2 because the
			// line that sets 3 is skipped.
			builder.finish();
		}
		state = 3;
	}

	public OutputStream sendResource(String uri, String type, String enc)
			throws IOException {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		this.request.resource(uri, type, enc);
		return new RequestConsumerOutputStream(request);
	}

	/**
	 * Handles one reply packet and returns true, or returns false once the producer has no more
	 * packets. A packet of an unknown type is skipped but still returns true.
	 */
	public boolean buildNext(ContentBuilder builder) throws IOException {
		if (!producer.next()) {
			return false;
		}

		switch (producer.getType()) {
		case ContentProducer.ADD: {
			builder.addFragment();
			break;
		}
		case ContentProducer.INSERT: {
			builder.insertFragmentBefore(producer.getAnchorId());
			break;
		}
		case ContentProducer.ERROR: {
			// Error packets are dropped when no handler is set.
			if (errorHandler != null) {
				errorHandler.message(producer.getLevel(), producer.getMessage());
			}
			break;
		}
		case ContentProducer.DATA: {
			final int fragmentId = producer.getId();
			// Progress is reported once per DATA packet, before its bytes. The bytes are then
			// copied in chunks until read returns -1; for example, 2500 bytes arrive as 1024, 1024
			// and 452.
			if (progressListener != null) {
				progressListener.progress(producer.getProgress());
			}
			int len = producer.read(buff, 0, buff.length);
			while (len != -1) {
				builder.write(fragmentId, buff, 0, len);
				len = producer.read(buff, 0, buff.length);
			}
			break;
		}
		}
		return true;
	}
}
