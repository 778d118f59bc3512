/*
 * Opens sessions over the network: each createSession call gives a new CTIPSession its own
 * ContentProducerImpl for the stored host and port, plus the given account.
 */
package jp.fenvalor.cti.ctip.driver;

import java.io.IOException;

import jp.fenvalor.cti.CTIDriver;
import jp.fenvalor.cti.CTISession;

/**
 * ネットワーク越しにサーバに接続するドライバです。
 */
public class CTIPDriver implements CTIDriver {
	private final String host;
	private final int port;

	public CTIPDriver(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public CTISession createSession(String user, String password)
			throws IOException {
		return new CTIPSession(new ContentProducerImpl(host, port), user,
				password);
	}
}
