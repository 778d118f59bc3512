/*
 * Accepts loopback connections, each served in its own thread: it checks a PLAIN user/password
 * record, then collects property, resource and main-document records until the end record. It
 * replies with the main document's bytes as fragment 0 in 1024-byte data records, then a one-line
 * header as fragment 1, inserted before fragment 0. With no main document sent, it uses the
 * resource named by ctip.main, or fetches that URI if the include/exclude patterns allow, else
 * reports an error.
 */
package jp.fenvalor.cti.ctip.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.fenvalor.cti.ctip.ContentProducer;
import jp.fenvalor.cti.ctip.driver.CTIPRequestConsumer;

/**
 * Stand-in for the conversion server, which is a renderer and is not rebuilt. It speaks the
 * network driver's protocol on loopback and converts nothing: the result is one header line
 * made from the request (output type and main URI), then the main document as it was sent.
 * Usage: StubServer port user password
 */
public class StubServer implements Runnable {
	private final ServerSocket serverSocket;
	private final String user;
	private final String password;

	public StubServer(int port, String user, String password) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]), args[1], args[2]).run();
	}

	/**
	 * Starts a server in a daemon thread; port 0 takes a free port.
	 */
	public static StubServer start(int port, String user, String password) throws IOException {
		StubServer server = new StubServer(port, user, password);
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		try (socket; DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(socket.getOutputStream()))) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			in.readByte();
			if (!in.readUTF().equals("ctip.auth")
					|| !in.readUTF().equals("PLAIN:" + user + '\n' + password)) {
				error(out, ContentProducer.ERROR_FATAL, "認証に失敗しました");
				return;
			}
			error(out, ContentProducer.ERROR_WARN, "OK");
			out.flush();

			Map<String, List<String>> properties = new HashMap<>();
			Map<String, ByteArrayOutputStream> resources = new HashMap<>();
			ByteArrayOutputStream body = null;
			ByteArrayOutputStream main = null;
			String mainUri = null;
			for (byte type; (type = in.readByte()) != CTIPRequestConsumer.END;) {
				if (type == CTIPRequestConsumer.PROPERTY) {
					properties.computeIfAbsent(in.readUTF(), k -> new ArrayList<>()).add(in.readUTF());
				} else if (type == CTIPRequestConsumer.DATA) {
					body.write(in.readNBytes(in.readInt()));
				} else {
					String uri = in.readUTF();
					in.readUTF();
					in.readUTF();
					body = new ByteArrayOutputStream();
					if (type == CTIPRequestConsumer.MAIN) {
						mainUri = uri;
						main = body;
					} else {
						resources.put(uri, body);
					}
				}
			}

			if (main == null) {
				mainUri = properties.getOrDefault("ctip.main", List.of("")).get(0);
				main = resources.get(mainUri);
			}
			byte[] document = main != null ? main.toByteArray() : load(mainUri, properties);
			if (document == null) {
				error(out, ContentProducer.ERROR_ERROR, "文書を読み込めません: " + mainUri);
				return;
			}
			out.writeByte(ContentProducer.ADD);
			for (int off = 0; off < document.length; off += 1024) {
				data(out, 0, document, off, Math.min(1024, document.length - off), off);
			}
			String outputType = properties.getOrDefault("output.type", List.of("")).get(0);
			byte[] header = ("output: " + outputType + ", main: " + mainUri + "\n")
					.getBytes(StandardCharsets.UTF_8);
			out.writeByte(ContentProducer.INSERT);
			out.writeInt(0);
			data(out, 1, header, 0, header.length, document.length);
		} catch (EOFException e) {
			// the session was closed before its request ended
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a URI that an included pattern matches and no excluded one; else null.
	 */
	private static byte[] load(String uri, Map<String, List<String>> properties) {
		if (!matches(uri, properties.get("ctip.include"))
				|| matches(uri, properties.get("ctip.exclude"))) {
			return null;
		}
		try (InputStream in = new URL(uri).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean matches(String uri, List<String> patterns) {
		for (String pattern : patterns == null ? List.<String>of() : patterns) {
			if (uri.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"))) {
				return true;
			}
		}
		return false;
	}

	private static void error(DataOutputStream out, byte level, String message) throws IOException {
		out.writeByte(ContentProducer.ERROR);
		out.writeByte(level);
		out.writeUTF(message);
	}

	/**
	 * Writes a DATA record; progress is the bytes sent before it plus its own.
	 */
	private static void data(DataOutputStream out, int id, byte[] b, int off, int len, long before)
			throws IOException {
		out.writeByte(ContentProducer.DATA);
		out.writeInt(id);
		out.writeLong(before + len);
		out.writeInt(len);
		out.write(b, off, len);
	}
}
