// Stand-in for the threat feed service (far side, HTTP on 127.0.0.1): hands out access tokens and serves the feed files (<version>_<FULL|DELTA>.tsv, in parts) and popup data (popup-data.json) of a folder.
package com.adventnet.mfw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves three loopback HTTP endpoints over one folder. A refresh token is exchanged for a random
 * access token kept in memory, and later requests count as authorized only when the last word of
 * the Authorization header is such a token. Feed requests pick the lowest version above the asked
 * Version, or, given a PartNumber, exactly that version, sent in 4096-byte parts. Query and body
 * parameters are merged, with the body winning, and any parse or handler error answers 400.
 */
public class ThreatFeedServer {
	private static final Logger LOGGER = Logger.getLogger(ThreatFeedServer.class.getName());
	private static final Pattern FEED_FILE = Pattern.compile("(\\d+)_(FULL|DELTA)\\.tsv");
	static final int PART_SIZE = 4096;
	private final File folder;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private ThreatFeedServer(File folder) {
		this.folder = folder;
	}

	/** Starts the service on 127.0.0.1 (port 0: any free port) over the given folder. */
	public static HttpServer start(int port, File folder) throws IOException {
		ThreatFeedServer feeds = new ThreatFeedServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getAccessToken", ex -> feeds.answer(ex, feeds::token));
		server.createContext("/getThreatAnalyticsFeedUpdates", ex -> feeds.answer(ex, feeds::updates));
		server.createContext("/getThreatAnalyticsDynamicData", ex -> feeds.answer(ex, feeds::dynamic));
		server.start();
		LOGGER.log(Level.INFO, "Threat feed service on port {0}, folder {1}", new Object[] {server.getAddress().getPort(), folder.getAbsolutePath()});
		return server;
	}

	/** Starts the service when the threat host setting names a local address; folder from casb.threat.feeds. */
	public static void startIfLocal(String hostUrl) {
		try {
			URI uri = URI.create(hostUrl);
			if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) {
				start(uri.getPort(), new File(System.getProperty("casb.threat.feeds", "stubs/threat-feeds")));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Threat feed service not started for " + hostUrl, e);
		}
	}

	private interface Handler {
		Object handle(Map<String, String> params, boolean authorized) throws Exception;
	}

	/** A handler answers a String (200) or an Integer status; a byte[] is a part of a file. */
	private void answer(HttpExchange ex, Handler handler) throws IOException {
		Object result;
		try {
			Map<String, String> params = params(ex.getRequestURI().getRawQuery());
			params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			boolean authorized = auth != null && tokens.contains(auth.substring(auth.lastIndexOf(' ') + 1));
			Map<String, String> logged = new HashMap<>(params);
			logged.remove("refToken");
			LOGGER.log(Level.INFO, "Threat feed service asked {0} {1} authorized={2}", new Object[] {ex.getRequestURI().getPath(), logged, authorized});
			result = handler.handle(params, authorized);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Threat feed service error", e);
			result = 400;
		}
		byte[] body = result instanceof byte[] ? (byte[]) result : result instanceof String ? ((String) result).getBytes(StandardCharsets.UTF_8) : new byte[0];
		ex.sendResponseHeaders(result instanceof Integer ? (Integer) result : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private Object token(Map<String, String> params, boolean authorized) {
		String refreshToken = params.get("refToken");
		if (refreshToken == null || refreshToken.isBlank()) {
			return 401;
		}
		String accessToken = UUID.randomUUID().toString();
		tokens.add(accessToken);
		return new JSONObject().put("oAuthAccessToken", accessToken).put("ttl", 3600000L).toString();
	}

	private Object updates(Map<String, String> params, boolean authorized) throws IOException {
		if (!authorized) {
			return 401;
		}
		JSONObject request = new JSONObject(params.get("PARAMETERS"));
		long version = request.getLong("Version");
		File next = null;
		long nextVersion = Long.MAX_VALUE;
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			Matcher m = FEED_FILE.matcher(file.getName());
			long v = m.matches() ? Long.parseLong(m.group(1)) : Long.MIN_VALUE;
			if (request.has("PartNumber") ? v == version : v > version && v < nextVersion) {
				next = file;
				nextVersion = v;
			}
		}
		if (next == null) {
			return request.has("PartNumber") ? (Object) 404 : new JSONObject().put("STATUS_CODE", "TA103").toString();
		}
		byte[] content = Files.readAllBytes(next.toPath());
		int parts = (content.length + PART_SIZE - 1) / PART_SIZE;
		if (request.has("PartNumber")) {
			int part = request.getInt("PartNumber");
			return part < 0 || part >= parts ? (Object) 404 : Arrays.copyOfRange(content, part * PART_SIZE, Math.min(content.length, (part + 1) * PART_SIZE));
		}
		Matcher m = FEED_FILE.matcher(next.getName());
		m.matches();
		return new JSONObject().put("STATUS_CODE", "0").put("Version", nextVersion).put("FileType", m.group(2)).put("FileName", next.getName())
				.put("PartsCount", parts).put("FeedType", request.optString("FeedType")).toString();
	}

	private Object dynamic(Map<String, String> params, boolean authorized) throws IOException {
		if (!authorized) {
			return 401;
		}
		switch (params.getOrDefault("OPERATION", "")) {
			case "TEST_CONNECTION":
				return new JSONObject().put("STATUS_CODE", "0").toString();
			case "GET_THREAT_ANALYTICS_POPUP_DATA":
				File popup = new File(folder, "popup-data.json");
				return popup.exists() ? Files.readString(popup.toPath()) : (Object) 404;
			default:
				return 400;
		}
	}
}
