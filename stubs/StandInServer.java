/*
 * Stand-in for the app's backend, which can't be had here: it answers HTTPS on 127.0.0.1:443 for
 * api.example, app-server.example and backend.example (stubs/hosts points them here), every path
 * that the app calls, and a plain stand-in for the sign-in service (/secure/signIn?account=).
 *
 *   java stubs/StandInServer.java [data file, default stubs/data.xml] [keystore, default target/stubs.p12]
 *
 * Matches, incidents, news, the first polls and comments and the banished accounts come from the
 * data file; polls, comments, votes, abuse reports and sessions then live in memory. On its first
 * start it makes a self-signed certificate for the three hosts with keytool (password changeit),
 * which the app's JVM trusts through -Djavax.net.ssl.trustStore.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {
	/* Items a page of news, polls or comments */
	static final int PAGE = 3;
	static final char[] PASSWORD = "changeit".toCharArray();

	static Document data;
	static int nextId = 1000;
	static final Map<String, String> sessions = new HashMap<>(); // cookie -> account
	static final Map<String, Integer> abuses = new HashMap<>(); // "poll 1" or "comment 5" -> reports

	public static void main(String[] args) throws Exception {
		String keystore = args.length > 1 ? args[1] : "target/stubs.p12";
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args.length > 0 ? args[0] : "stubs/data.xml"));
		if (!new File(keystore).exists()) {
			new File(keystore).getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stubs",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:app-server.example,dns:backend.example",
					"-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("Stand-in server on https://127.0.0.1:443");
	}

	static void handle(HttpExchange exchange) {
		try {
			int status = 200;
			String body;
			try {
				body = answer(exchange);
				if (body == null) {
					status = 404;
					body = "not found";
				}
			} catch (RuntimeException e) {
				status = 400;
				body = "bad request: " + e;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/xml" : "text/plain") + "; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/* The answer to one request, or null for what is not there */
	static String answer(HttpExchange exchange) throws Exception {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query != null ? query.split("&") : new String[0]) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		switch (path) {
		case "/secure/rencontres":
			return xml("matches", all("match", "clubId", q.get("clubId")));
		case "/secure/incidents":
			if (find("match", "ref", q.get("matchRef")) == null) {
				return null;
			}
			return xml("incidents", all("incident", "matchRef", q.get("matchRef")));
		case "/secure/news":
			int depth = Integer.parseInt(q.get("depth"));
			return "<rss version=\"2.0\">" + xml("channel", page(all("item", null, null), "pubDate", (depth - 1) * PAGE)) + "</rss>";
		case "/secure/getPolls":
			return xml("polls", page(all("poll", null, null), "date", number(q.get("min"))));
		case "/secure/getPollComments":
			if (find("poll", "id", q.get("pollId")) == null) {
				return null;
			}
			return xml("comments", page(all("comment", "pollId", q.get("pollId")), "date", number(q.get("min"))));
		case "/secure/signIn":
			String cookie = "session=" + UUID.randomUUID();
			sessions.put(cookie, q.get("account"));
			exchange.getResponseHeaders().set("Set-Cookie", cookie);
			return "ok";
		}
		if (!path.startsWith("/secure/add")) {
			return null;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || cookie.isEmpty()) {
			return "not logged in";
		}
		String user = sessions.get(cookie);
		if (user == null) {
			return "user unknown";
		}
		if (find("banished", null, user) != null) {
			return "banish";
		}
		return save(path, q, user) ? "ok" : "failed";
	}

	/* Saves a poll, a vote, a comment or an abuse report; false for what can't be saved */
	static boolean save(String path, Map<String, String> q, String user) {
		Element poll = find("poll", "id", q.get("pollId"));
		String now = format(new Date());
		switch (path) {
		case "/secure/addPoll":
			if (q.getOrDefault("title", "").isEmpty()) {
				return false;
			}
			add("poll", null, "id", String.valueOf(nextId++), "user", user, "title", q.get("title"), "date", now, "lastComment", "",
					"iLikeNum", "0", "iDislikeNum", "0", "iDontcareNum", "0", "nbComments", "0");
			return true;
		case "/secure/addVote":
			String counter = Map.of("1", "iLikeNum", "-1", "iDislikeNum", "0", "iDontcareNum").get(q.get("score"));
			if (poll == null || counter == null) {
				return false;
			}
			set(poll, counter, String.valueOf(number(text(poll, counter)) + 1));
			return true;
		case "/secure/addAbusePoll":
			if (poll == null) {
				return false;
			}
			abuses.merge("poll " + q.get("pollId"), 1, Integer::sum);
			return true;
		case "/secure/addPollComment":
			if (poll == null || q.getOrDefault("message", "").isEmpty()) {
				return false;
			}
			add("comment", q.get("pollId"), "id", String.valueOf(nextId++), "user", user, "message", q.get("message"), "date", now, "link", q.get("link"));
			set(poll, "nbComments", String.valueOf(number(text(poll, "nbComments")) + 1));
			set(poll, "lastComment", now);
			return true;
		case "/secure/addAbusePollComment":
			if (find("comment", "id", q.get("pollCommentId")) == null) {
				return false;
			}
			abuses.merge("comment " + q.get("pollCommentId"), 1, Integer::sum);
			return true;
		}
		return false;
	}

	/* The data's elements named tag, those whose attribute has the value when one is given */
	static List<Element> all(String tag, String attribute, String value) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = data.getDocumentElement().getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (attribute == null || element.getAttribute(attribute).equals(value)) {
				list.add(element);
			}
		}
		return list;
	}

	/* The first element named tag whose child (or, with no child given, own text) is value */
	static Element find(String tag, String child, String value) {
		for (Element element : all(tag, null, null)) {
			if ((child == null ? element.getTextContent() : text(element, child)).equals(value)) {
				return element;
			}
		}
		return null;
	}

	/* Newest first by the date in child, PAGE of them from offset min */
	static List<Element> page(List<Element> list, String child, int min) {
		list.sort(Comparator.comparing((Element e) -> Date.parse(text(e, child))).reversed());
		return list.subList(Math.min(min, list.size()), Math.min(min + PAGE, list.size()));
	}

	static String text(Element element, String child) {
		NodeList nodes = element.getElementsByTagName(child);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	static void set(Element element, String child, String value) {
		element.getElementsByTagName(child).item(0).setTextContent(value);
	}

	/* Adds an element with the children given as name, value pairs, and pollId for a comment */
	static void add(String tag, String pollId, String... children) {
		Element element = data.createElement(tag);
		if (pollId != null) {
			element.setAttribute("pollId", pollId);
		}
		for (int i = 0; i < children.length; i += 2) {
			Element child = data.createElement(children[i]);
			child.setTextContent(children[i + 1]);
			element.appendChild(child);
		}
		data.getDocumentElement().appendChild(element);
	}

	static int number(String text) {
		return text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	/* A date as java.util.Date(String) reads it */
	static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	static String xml(String root, List<Element> elements) throws Exception {
		StringWriter out = new StringWriter();
		out.write("<" + root + ">");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (Element element : elements) {
			transformer.transform(new DOMSource(element), new StreamResult(out));
		}
		out.write("</" + root + ">");
		return out.toString();
	}
}
