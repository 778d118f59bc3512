package jp.fenvalor.cti;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sends a file with sendMain and writes the result to standard output, errors to standard error.
 * Usage: Example host port user password file
 */
public class Example {

	public static void main(String[] args) throws IOException {
		CTIDriver driver = CTIDriverManager.createDriverFor(args[0], Integer.parseInt(args[1]));
		CTISession session = driver.createSession(args[2], args[3]);
		try {
			session.setOutput(System.out, "text/plain");
			session.setErrorHandler((level, message) -> System.err.println(message));
			Path file = Path.of(args[4]);
			try (OutputStream out = session.sendMain(file.toUri().toString(), "text/html", "UTF-8")) {
				Files.copy(file, out);
			}
		} finally {
			session.close();
		}
	}
}
