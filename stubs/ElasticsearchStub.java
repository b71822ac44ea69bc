/*
 * Stand-in for an Elasticsearch 7.10 node, for net.vellaren.file.service.es.ListFile, which can
 * reach no real cluster on these machines. It is not Elasticsearch: it holds the documents in
 * memory, per index and by id, and answers two calls only:
 *   POST /_bulk            the index actions that ListFile's bulk call sends, one result item each
 *   GET /<index>/_count    how many documents the index holds
 * Run with the JDK alone: java stubs/ElasticsearchStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElasticsearchStub {

	/** index name -> document id -> source line */
	static final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();
	static final Pattern INDEX = Pattern.compile("\"_index\"\\s*:\\s*\"([^\"]*)\"");
	static final Pattern ID = Pattern.compile("\"_id\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/_bulk", ElasticsearchStub::bulk);
		server.createContext("/", ElasticsearchStub::count);
		server.start();
		System.out.println("Elasticsearch stand-in on 127.0.0.1:" + port);
	}

	/** Each index action line is followed by its source line; both go into one result item. */
	static synchronized void bulk(HttpExchange ex) throws IOException {
		String[] lines = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
		StringBuilder items = new StringBuilder();
		for (int i = 0; i + 1 < lines.length; i += 2) {
			String index = find(INDEX, lines[i]);
			String id = find(ID, lines[i]);
			boolean created = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>()).put(id, lines[i + 1]) == null;
			items.append(items.length() == 0 ? "" : ",").append("{\"index\":{\"_index\":\"").append(index)
					.append("\",\"_type\":\"_doc\",\"_id\":\"").append(id).append("\",\"_version\":1,\"result\":\"")
					.append(created ? "created" : "updated").append("\",\"status\":").append(created ? 201 : 200)
					.append("}}");
		}
		reply(ex, 200, "{\"took\":0,\"errors\":false,\"items\":[" + items + "]}");
	}

	static void count(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		Map<String, String> docs = parts.length == 3 && parts[2].equals("_count") ? indices.get(parts[1]) : null;
		if (docs == null) {
			reply(ex, 404, "{\"error\":\"no such index\",\"status\":404}");
		} else {
			reply(ex, 200, "{\"count\":" + docs.size() + "}");
		}
	}

	static String find(Pattern pattern, String line) {
		Matcher m = pattern.matcher(line);
		if (!m.find()) {
			throw new IllegalArgumentException("no " + pattern + " in " + line);
		}
		return m.group(1);
	}

	static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
