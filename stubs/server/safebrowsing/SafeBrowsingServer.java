// Stand-in for the Safe Browsing lookup server, which can't be reached here: a small HTTP server on
// 127.0.0.1 that answers threatMatches:find with a match for each posted URL it was told is unsafe,
// and with {} when none is.
package safebrowsing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SafeBrowsingServer implements AutoCloseable {

	private static final Pattern THREAT_URL = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final Set<String> unsafeUrls;
	private final HttpServer server;

	public SafeBrowsingServer(String... unsafeUrls) throws IOException {
		this.unsafeUrls = new HashSet<>(Arrays.asList(unsafeUrls));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v4/threatMatches:find", this::find);
		server.start();
	}

	/** The lookup address to give the client in place of the real one. */
	public String url() {
		// Any key is accepted here; the real API refuses requests without a valid key.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/threatMatches:find?key=local";
	}

	private void find(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder matches = new StringBuilder();
		Matcher entry = THREAT_URL.matcher(request);
		while (entry.find()) {
			if (unsafeUrls.contains(entry.group(1).replaceAll("\\\\(.)", "$1"))) {
				matches.append(matches.length() == 0 ? "" : ",")
						.append("{\"threatType\":\"MALWARE\",\"platformType\":\"ANY_PLATFORM\",")
						.append("\"threatEntryType\":\"URL\",\"threat\":{\"url\":\"").append(entry.group(1)).append("\"}}");
			}
		}
		byte[] answer = (matches.length() == 0 ? "{}" : "{\"matches\":[" + matches + "]}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(answer);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
