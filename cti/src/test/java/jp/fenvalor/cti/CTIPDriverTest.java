/*
 * Exercises sessions end to end against a StubServer started once for the class on a free loopback
 * port. Each test opens sessions through open, which collects the result bytes in result and error
 * messages in errors. The assertions then compare these with what StubServer sends back: a header
 * line naming output type and main URI, followed by the main document.
 */
package jp.fenvalor.cti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.fenvalor.cti.ctip.driver.CTIPSession;
import jp.fenvalor.cti.ctip.driver.ContentProducerImpl;
import jp.fenvalor.cti.ctip.server.StubServer;
import jp.fenvalor.cti.helpers.ProgressListener;

public class CTIPDriverTest {
	private static StubServer server;
	/**
	 * result and errors start empty in each test, since JUnit creates a new instance for every
	 * test method.
	 */
	private final ByteArrayOutputStream result = new ByteArrayOutputStream();
	private final List<String> errors = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which getPort then reports; the account must
		// match what the tests send.
		server = StubServer.start(0, "user", "secret");
	}

	private CTISession open(String password) throws IOException {
		CTIDriver driver = CTIDriverManager.createDriverFor("localhost", server.getPort());
		CTISession session = driver.createSession("user", password);
		session.setOutput(result, "text/plain");
		session.setErrorHandler((level, message) -> errors.add(message));
		return session;
	}

	@Test
	public void login() throws IOException {
		open("secret").close();
		// StubServer answers a wrong password with a fatal error record, and open is expected to
		// surface that as SecurityException.
		assertThrows(SecurityException.class, () -> open("wrong"));
	}

	@Test
	public void sendMain() throws IOException {
		CTISession session = open("secret");
		// lengths[0] holds the last progress value and lengths[1] the reported content length,
		// both set from inside the listener.
		long[] lengths = new long[2];
		session.setProgressListener(new ProgressListener() {
			public void progress(long progress) {
				lengths[0] = progress;
			}

			public boolean requiresContentLength() {
				return true;
			}

			public void contentLength(long length) {
				lengths[1] = length;
			}
		});
		// This resource is never named as main, so it must not appear in the result.
		session.sendResource("style.css", "text/css", null).write("p {}".getBytes());
		// The 3003-byte document makes StubServer send DATA records of 1024, 1024 and 955 bytes,
		// so progress arrives in several steps.
		String document = "<p>" + "x".repeat(3000);
		try (OutputStream out = session.sendMain("doc.html", "text/html", null)) {
			out.write(document.getBytes());
		}
		String expected = "output: text/plain, main: doc.html\n" + document;
		// StubServer sends the header last, as a fragment inserted before fragment 0, yet the
		// expected string has it first, so the session must apply the insert.
		assertEquals(expected, result.toString());
		// Progress covers document and header: the document ends at 3003, then the 35-byte header
		// brings it to 3038, which is expected's length.
		assertEquals(expected.length(), lengths[0]);
		assertEquals(expected.length(), lengths[1]);
	}

	@Test
	public void formatMainOfResource() throws IOException {
		CTISession session = open("secret");
		session.sendResource("doc.html", "text/html", "UTF-8").write("<p>".getBytes());
		// With no MAIN record, StubServer looks the document up among resources by the ctip.main
		// property, so this passes only if formatMain sends that property with this URI.
		session.formatMain("doc.html");
		assertEquals("output: text/plain, main: doc.html\n<p>", result.toString());
	}

	@Test
	public void formatMainOfIncludedURL() throws IOException {
		Path file = Files.createTempFile("cti", ".html");
		Files.writeString(file, "<p>");
		String uri = file.toUri().toString();
		CTISession session = open("secret");
		// In a pattern, * matches any run of characters, so file:* includes every file: URI, and
		// StubServer's load reads the temp file through it.
		session.includeResource("file:*");
		session.formatMain(uri);
		assertEquals("output: text/plain, main: " + uri + "\n<p>", result.toString());

		// The second session writes into the same buffer, so it is emptied first.
		result.reset();
		session = open("secret");
		session.includeResource("file:*");
		// Exclusion beats inclusion: *.html matches the temp file, so nothing is loaded and the
		// only outcome is the error message.
		session.excludeResource("*.html");
		session.formatMain(uri);
		assertEquals("", result.toString());
		assertEquals(List.of("文書を読み込めません: " + uri), errors);
	}

	@Test
	public void stateRules() throws IOException {
		CTISession session = open("secret");
		OutputStream main = session.sendMain("doc.html", "text/html", null);
		// While main content is still open, setting a property is expected to fail.
		assertThrows(IllegalStateException.class, () -> session.setProperty("a", "b"));
		main.close();

		CTISession other = open("secret");
		other.close();
		// A second close must be harmless, while sending after close must throw.
		other.close();
		assertThrows(IllegalStateException.class, () -> other.sendResource("a", null, null));
	}

	@Test
	public void closeAfterFormatMain() throws IOException {
		boolean[] closed = new boolean[1];
		// The anonymous subclass records whether the session closes its producer.
		CTISession session = new CTIPSession(new ContentProducerImpl("localhost", server.getPort()) {
			public void close() throws IOException {
				closed[0] = true;
				super.close();
			}
		}, "user", "secret");
		// StubServer finds neither a resource nor an include pattern here and answers with an
		// error; close must still close the producer afterwards.
		session.formatMain("doc.html");
		session.close();
		assertTrue(closed[0]);
	}

	@Test
	public void directDriver() throws IOException {
		// A null host and port 0 must still yield a working session with the same
		// header-plus-document result, here for the account a and b.
		CTISession session = CTIDriverManager.createDriverFor(null, 0).createSession("a", "b");
		session.setOutput(result, "text/plain");
		try (OutputStream out = session.sendMain("doc.html", "text/html", null)) {
			out.write("<p>".getBytes());
		}
		assertEquals("output: text/plain, main: doc.html\n<p>", result.toString());
	}

	@Test
	public void missingDriverClass() {
		// Cleared in finally so a failing assertion does not leave the missing class set as the
		// driver for later tests.
		System.setProperty("jp.fenvalor.cti.driver", "jp.fenvalor.cti.Missing");
		try {
			assertThrows(RuntimeException.class, () -> CTIDriverManager.createDriverFor("localhost", 1));
		} finally {
			System.clearProperty("jp.fenvalor.cti.driver");
		}
	}
}
