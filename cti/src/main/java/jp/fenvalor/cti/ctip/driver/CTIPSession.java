/*
 * Connects the producer and authenticates with the user and password joined by a newline. It then
 * expects the first reply to be an ERROR packet whose message is OK. sendMain declares the main
 * resource, and closing the stream it returns builds the reply into out.
 */
package jp.fenvalor.cti.ctip.driver;

import java.io.IOException;
import java.io.OutputStream;

import jp.fenvalor.cti.ctip.AbstractCTIPSession;
import jp.fenvalor.cti.ctip.ContentProducer;
import jp.fenvalor.cti.helpers.ContentBuilder;
import jp.fenvalor.cti.helpers.FileContentBuilder;
import jp.fenvalor.cti.helpers.RequestConsumerOutputStream;

public class CTIPSession extends AbstractCTIPSession {
	/**
	 * Held with its concrete type so close() can call the producer's close.
	 */
	protected final ContentProducerImpl producer;

	public CTIPSession(ContentProducerImpl producer, String user, String password)
			throws IOException {
		super(producer, producer.connect());
		this.producer = producer;

		CTIPRequestConsumer req = (CTIPRequestConsumer) request;
		req.setCTIPSession(this);
		req.property("ctip.auth", "PLAIN:" + user + '\n' + password);
		producer.next();
		// A first packet of any other type gives IOException, and an ERROR packet whose message is
		// not OK gives SecurityException.
		if (producer.getType() != ContentProducer.ERROR) {
			throw new IOException("不正なレスポンスです");
		}
		if (!producer.getMessage().equals("OK")) {
			throw new SecurityException("認証に失敗しました");
		}
	}

	public OutputStream sendMain(String uri, String type, String enc)
			throws IOException {
		if (state >= 2) {
			throw new IllegalStateException("既に本体が変換されています。");
		}
		this.request.main(uri, type, enc);
		// State 2 is set as soon as the main resource is declared, so sendResource and the setters
		// throw while the content is still being written.
		state = 2;

		return new RequestConsumerOutputStream(request) {
			// Closing the main stream ends the request, builds the reply and sets state 3; close()
			// still closes the producer.
			public void close() throws IOException {
				CTIPSession.this.request.end();
				ContentBuilder builder = createContentBuilder();
				try {
					finishBuild(builder);
				} finally {
					builder.finish();
				}
				state = 3;
			}
		};
	}

	public void close() throws IOException {
		// The producer is closed in every state; repeated calls close it again, which does nothing.
		producer.close();
		state = 3;
	}

	protected ContentBuilder createContentBuilder() throws IOException {
		return new FileContentBuilder(out);
	}

	protected void finishBuild(ContentBuilder builder) throws IOException {
		while (buildNext(builder))
			;
		// The cast needs createContentBuilder to return a FileContentBuilder whenever the listener
		// asks for a content length.
		if (progressListener != null && progressListener.requiresContentLength()) {
			progressListener.contentLength(((FileContentBuilder) builder)
					.getLength());
		}
	}
}
