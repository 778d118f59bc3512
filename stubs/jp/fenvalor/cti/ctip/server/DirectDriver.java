package jp.fenvalor.cti.ctip.server;

import java.io.IOException;

import jp.fenvalor.cti.CTIDriver;
import jp.fenvalor.cti.CTISession;
import jp.fenvalor.cti.ctip.driver.CTIPDriver;

/**
 * Stand-in for the conversion server's direct driver, which is not rebuilt: each session starts
 * the stand-in converter in this JVM on a free loopback port, for that account, and connects to
 * it through the network driver.
 */
public class DirectDriver implements CTIDriver {

	public CTISession createSession(String user, String password) throws IOException {
		StubServer server = StubServer.start(0, user, password);
		return new CTIPDriver("localhost", server.getPort()).createSession(user, password);
	}
}
