// Stand-in for the app's backend, which can't be had here: its HTTPS API and its UDP rendezvous
// server, in one small program on the JDK. Accounts, sessions and tickets live in memory; the
// checks are real (key hashes, sessions, recipients, signatures). No mail goes out: a new ticket's
// code is printed, with its message (sent as Base64 text). It serves a self-signed certificate for
// localhost (stubs/backend.p12) that the app's JVM trusts through javax.net.ssl.trustStore
// (stubs/truststore.p12).
// Settings (system properties): backend.google.account, the account the Google sign-in page signs
// in as; backend.version, the version VersionGet answers.
package backend;

import app.hashing.HashAndNetUtil;
import app.protocol2.ClientEcho;
import app.protocol2.ClientFind;
import app.protocol2.ClientHole;
import app.protocol2.Packet;
import app.protocol2.PacketIo;
import app.protocol2.ServerEcho;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests to the HTTPS handler pick a case by the URL path without its leading slash. Register,
 * Login and Oauth2response each store a Session under the caller's uuid, and the ticket, Verify
 * and UDP echo checks look that session up by the same uuid. UDP ClientEcho packets record the
 * sender's address under its uuid, and the ServerEcho reply carries the session id as the
 * challenge only when the uuid has a session for the echoed user name and sha1Hex of that id plus
 * the account key equals the echoed key. TicketGet reports the peer stored under the ticket
 * creator's uuid, so it gives an empty address and port 0 until that creator has echoed.
 * ClientFind sends a ClientHole to each of the two peers, each naming the other's address, and
 * sends nothing if the wanted uuid is unknown. The HTTPS thread pool and the UDP thread share the
 * maps, hence ConcurrentHashMap, and stop works only after start has set both servers.
 */
public class Backend {
	static class Account {
		String name, key, email;
	}

	static class Session {
		String name;
		long id;
	}

	static class Peer {
		InetSocketAddress address;
		String userName, computerName, internalIp;
	}

	static class Ticket {
		String code, uuid, name, to;
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Peer> peers = new ConcurrentHashMap<>();
	private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
	private final Map<String, String> signedIn = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer http;
	private DatagramChannel udp;

	/** Starts the backend once in this JVM, on the ports the app's settings name. */
	public static synchronized void ensureStarted() throws Exception {
		if (System.getProperty("backend.running") == null) {
			new Backend().start(443, 4183);
			System.setProperty("backend.running", "true");
		}
	}

	public static void main(String[] args) throws Exception {
		new Backend().start(443, 4183);
		System.out.println("backend: https://localhost/ and udp localhost:4183");
	}

	public void start(int httpsPort, int udpPort) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/backend.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
		http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();

		udp = DatagramChannel.open();
		udp.bind(new InetSocketAddress(udpPort));
		Thread thread = new Thread(this::serveUdp, "backend-udp");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		udp.close();
	}

	// HTTPS

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String body = "";
		try {
			switch (path) {
			case "Register": {
				Account account = new Account();
				account.name = q.get("name");
				account.key = q.get("key");
				account.email = q.get("email");
				if (account.name == null || account.key == null)
					status = 400;
				else if (accounts.putIfAbsent(account.name, account) != null)
					status = 409;
				else
					body = String.valueOf(newSession(q.get("uuid"), account.name));
				break;
			}
			case "Login": {
				Account account = accounts.get(String.valueOf(q.get("name")));
				if (account == null || !HashAndNetUtil.sha1Hex(q.get("challenge") + account.key).equals(q.get("chkey")))
					status = 401;
				else
					body = String.valueOf(newSession(q.get("uuid"), account.name));
				break;
			}
			case "Oauth2": {
				String name = System.getProperty("backend.google.account", "google.user@example.com");
				Account account = new Account();
				account.name = account.email = name;
				account.key = HashAndNetUtil.sha1Hex(name + random.nextLong());
				accounts.putIfAbsent(name, account);
				signedIn.put(q.get("uuid"), name);
				body = "<html><body>Signed in as " + name + ". You can return to the app.</body></html>";
				break;
			}
			case "Oauth2response": {
				String name = signedIn.remove(String.valueOf(q.get("uuid")));
				if (name == null) {
					status = 204;
				} else {
					Map<String, Object> json = new LinkedHashMap<>();
					json.put("name", name);
					json.put("key", accounts.get(name).key);
					json.put("challenge", newSession(q.get("uuid"), name));
					body = new Gson().toJson(json);
				}
				break;
			}
			case "TicketCreate":
				body = ticketCreate(q);
				break;
			case "TicketGet":
				body = ticketGet(q);
				break;
			case "Verify": {
				Session session = sessions.get(String.valueOf(q.get("uuid")));
				Account account = accounts.get(String.valueOf(q.get("name")));
				boolean ok = session != null && account != null && session.name.equals(account.name)
						&& HashAndNetUtil.sha1Hex(q.get("uuid") + q.get("myuuid") + account.name + account.key).equals(q.get("sig"));
				status = ok ? 200 : 403;
				break;
			}
			case "VersionGet":
				body = "{\"version\":\"" + System.getProperty("backend.version", "1.0") + "\"}";
				break;
			case "Log":
				System.out.println("backend log: " + q);
				break;
			default:
				status = 404;
			}
		} catch (RuntimeException e) {
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private long newId() {
		return random.nextLong() & Long.MAX_VALUE;
	}

	private long newSession(String uuid, String name) {
		Session session = new Session();
		session.name = name;
		session.id = newId();
		sessions.put(uuid, session);
		return session.id;
	}

	private static String reply(int status, String message, Object content) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("status", status);
		if (message != null)
			json.put("message", message);
		if (content != null)
			json.put("content", content);
		return new Gson().toJson(json);
	}

	private String ticketCreate(Map<String, String> q) {
		Session session = sessions.get(String.valueOf(q.get("uuid")));
		if (session == null || !session.name.equals(q.get("username")))
			return reply(403, "Not logged in", null);
		if (q.get("toUsername") == null || q.get("toUsername").isEmpty())
			return reply(400, "No recipient", null);
		String text = q.get("text") == null ? "" : new String(Base64.getDecoder().decode(q.get("text").replace("\n", "")), StandardCharsets.UTF_8);
		Ticket ticket = new Ticket();
		ticket.uuid = q.get("uuid");
		ticket.name = session.name;
		ticket.to = q.get("toUsername");
		do {
			ticket.code = Long.toString(newId() % 1_679_616L + 1_679_616L, 36).substring(1).toUpperCase();
		} while (tickets.putIfAbsent(ticket.code, ticket) != null);
		System.out.println("backend: ticket " + ticket.code + " from " + ticket.name + " to " + ticket.to + (text.isEmpty() ? "" : ": " + text));
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("name", ticket.code);
		return reply(200, null, content);
	}

	private String ticketGet(Map<String, String> q) {
		Ticket ticket = tickets.get(String.valueOf(q.get("name")).toUpperCase());
		if (ticket == null)
			return reply(404, "Ticket not found", null);
		if (!ticket.to.equalsIgnoreCase(String.valueOf(q.get("username"))))
			return reply(403, "Ticket is for another user", null);
		Peer peer = peers.get(ticket.uuid);
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("userName", ticket.name);
		content.put("uuid", ticket.uuid);
		content.put("computerName", peer == null ? "" : peer.computerName);
		content.put("ip", peer == null ? "" : peer.address.getAddress().getHostAddress());
		content.put("internalIp", peer == null ? "" : peer.internalIp);
		content.put("port", peer == null ? 0 : peer.address.getPort());
		return reply(200, null, content);
	}

	// UDP rendezvous

	private void serveUdp() {
		ByteBuffer in = ByteBuffer.allocate(1500);
		while (udp.isOpen()) {
			try {
				in.clear();
				InetSocketAddress from = (InetSocketAddress) udp.receive(in);
				Packet packet = PacketIo.readPacketFlipped(in);
				if (packet instanceof ClientEcho)
					echo((ClientEcho) packet, from);
				else if (packet instanceof ClientFind)
					find((ClientFind) packet, from);
			} catch (IOException e) {
				if (udp.isOpen())
					System.out.println("backend udp: " + e);
			} catch (RuntimeException e) {
				System.out.println("backend udp: bad packet " + e);
			}
		}
	}

	private void send(Packet packet, InetSocketAddress to) throws IOException {
		ByteBuffer out = ByteBuffer.allocate(1500);
		packet.encode(out);
		out.flip();
		udp.send(out, to);
	}

	private void echo(ClientEcho echo, InetSocketAddress from) throws IOException {
		Peer peer = peers.computeIfAbsent(echo.uuid, k -> new Peer());
		peer.address = from;
		if (echo.userName != null && !echo.userName.isEmpty()) {
			peer.userName = echo.userName;
			peer.computerName = echo.proxyHost;
			peer.internalIp = echo.ip;
		}
		ServerEcho reply = new ServerEcho();
		reply.remoteIp = from.getAddress().getHostAddress();
		Session session = sessions.get(echo.uuid);
		Account account = session == null ? null : accounts.get(session.name);
		if (account != null && session.name.equals(echo.userName)
				&& HashAndNetUtil.sha1Hex(session.id + account.key).equals(echo.key))
			reply.challenge = session.id;
		send(reply, from);
	}

	private void find(ClientFind find, InetSocketAddress from) throws IOException {
		Peer wanted = peers.get(find.findUuid);
		if (wanted == null)
			return;
		send(new ClientHole(find.uuid, find.findUuid, wanted.address.getAddress().getHostAddress(), wanted.address.getPort(), 0, null, 0), from);
		send(new ClientHole(find.uuid, find.findUuid, from.getAddress().getHostAddress(), from.getPort(), 0, null, 0), wanted.address);
	}
}
