/*
 * Stand-in for an Elasticsearch 7.10 node, for net.vellaren.file.service.es.ListFile, which can
 * reach no real cluster on these machines. It is not Elasticsearch: it holds the documents in
 * memory, per index, and answers two calls only:
 *   POST /_bulk and POST /<index>/_bulk   the body the RestHighLevelClient's bulk call sends
 *                                         (index, create and delete actions), one result item
 *                                         per action
 *   GET /<index>/_count                   how many documents the index holds
 * Run with the JDK alone: java stubs/ElasticsearchStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ElasticsearchStub {

	/** index name -> document id -> source */
	static final Map<String, Map<String, Object>> indices = new ConcurrentHashMap<>();
	static final Map<String, Long> versions = new ConcurrentHashMap<>();
	static long seqNo = 0;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ElasticsearchStub::handle);
		server.start();
		System.out.println("Elasticsearch stand-in on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		String method = ex.getRequestMethod();
		try {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			if (method.equals("POST") || method.equals("PUT")) {
				if (parts.length == 1 && parts[0].equals("_bulk")) {
					reply(ex, 200, bulk(null, body));
					return;
				}
				if (parts.length == 2 && parts[1].equals("_bulk")) {
					reply(ex, 200, bulk(parts[0], body));
					return;
				}
			}
			if ((method.equals("GET") || method.equals("POST")) && parts.length == 2 && parts[1].equals("_count")) {
				Map<String, Object> docs = indices.get(parts[0]);
				if (docs == null) {
					reply(ex, 404, error("index_not_found_exception", "no such index [" + parts[0] + "]", 404));
					return;
				}
				reply(ex, 200, "{\"count\":" + docs.size() + ",\"_shards\":{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}}");
				return;
			}
			reply(ex, 400, error("illegal_argument_exception", "unsupported: " + method + " " + path, 400));
		} catch (Exception e) {
			reply(ex, 400, error("parse_exception", String.valueOf(e.getMessage()), 400));
		}
	}

	/** Runs every action of an NDJSON bulk body and returns the bulk response. */
	static synchronized String bulk(String defaultIndex, String body) {
		long start = System.currentTimeMillis();
		List<String> lines = new ArrayList<>();
		for (String line : body.split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line);
			}
		}
		StringBuilder items = new StringBuilder();
		boolean errors = false;
		for (int i = 0; i < lines.size(); i++) {
			Map<String, Object> action = asObject(new Json(lines.get(i)).parse());
			if (action.size() != 1) {
				throw new IllegalArgumentException("malformed action line " + (i + 1));
			}
			String op = action.keySet().iterator().next();
			Map<String, Object> meta = asObject(action.get(op));
			String index = meta.get("_index") != null ? (String) meta.get("_index") : defaultIndex;
			if (index == null) {
				throw new IllegalArgumentException("action line " + (i + 1) + " names no index");
			}
			String id = meta.get("_id") != null ? String.valueOf(meta.get("_id")) : null;
			Object source = null;
			if (!op.equals("delete")) {
				if (++i >= lines.size()) {
					throw new IllegalArgumentException("action " + op + " has no source line");
				}
				source = new Json(lines.get(i)).parse();
			}
			Map<String, Object> docs = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
			String item;
			if (op.equals("index") || op.equals("create")) {
				if (id == null) {
					id = UUID.randomUUID().toString();
				}
				if (op.equals("create") && docs.containsKey(id)) {
					item = failure(op, index, id, 409, "version_conflict_engine_exception",
							"[" + id + "]: version conflict, document already exists");
				} else {
					boolean created = !docs.containsKey(id);
					docs.put(id, source);
					item = success(op, index, id, created ? "created" : "updated", created ? 201 : 200);
				}
			} else if (op.equals("delete") && id != null) {
				boolean found = docs.remove(id) != null;
				item = success(op, index, id, found ? "deleted" : "not_found", found ? 200 : 404);
			} else {
				item = failure(op, index, id, 400, "illegal_argument_exception", "unsupported action [" + op + "]");
			}
			errors |= item.contains("\"error\"");
			items.append(items.length() == 0 ? "" : ",").append(item);
		}
		return "{\"took\":" + (System.currentTimeMillis() - start) + ",\"errors\":" + errors + ",\"items\":[" + items + "]}";
	}

	static String success(String op, String index, String id, String result, int status) {
		String key = index + "/" + id;
		long version = result.equals("deleted") || result.equals("not_found") ? versions.getOrDefault(key, 0L) + 1
				: versions.merge(key, 1L, Long::sum);
		if (result.equals("deleted")) {
			versions.remove(key);
		}
		return "{" + q(op) + ":{\"_index\":" + q(index) + ",\"_type\":\"_doc\",\"_id\":" + q(id) + ",\"_version\":" + version
				+ ",\"result\":" + q(result) + ",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":"
				+ (seqNo++) + ",\"_primary_term\":1,\"status\":" + status + "}}";
	}

	static String failure(String op, String index, String id, int status, String type, String reason) {
		return "{" + q(op) + ":{\"_index\":" + q(index) + ",\"_type\":\"_doc\",\"_id\":" + q(id) + ",\"status\":" + status
				+ ",\"error\":{\"type\":" + q(type) + ",\"reason\":" + q(reason) + "}}}";
	}

	static String error(String type, String reason, int status) {
		return "{\"error\":{\"root_cause\":[{\"type\":" + q(type) + ",\"reason\":" + q(reason) + "}],\"type\":" + q(type)
				+ ",\"reason\":" + q(reason) + "},\"status\":" + status + "}";
	}

	static String q(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asObject(Object o) {
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException("expected a JSON object");
		}
		return (Map<String, Object>) o;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		final String s;
		int pos;

		Json(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			skip();
			if (pos != s.length()) {
				throw err("trailing text");
			}
			return v;
		}

		Object value() {
			skip();
			if (pos >= s.length()) {
				throw err("unexpected end");
			}
			char c = s.charAt(pos);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				pos++;
				skip();
				if (peek('}')) {
					return m;
				}
				do {
					skip();
					String k = string();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (peek(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				pos++;
				skip();
				if (peek(']')) {
					return l;
				}
				do {
					l.add(value());
					skip();
				} while (peek(','));
				expect(']');
				return l;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			if (start == pos) {
				throw err("unexpected '" + c + "'");
			}
			return Double.valueOf(s.substring(start, pos));
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw err("unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
				default: sb.append(e);
				}
			}
		}

		void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		boolean peek(char c) {
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!peek(c)) {
				throw err("expected '" + c + "'");
			}
		}

		IllegalArgumentException err(String what) {
			return new IllegalArgumentException(what + " at " + pos);
		}
	}
}
