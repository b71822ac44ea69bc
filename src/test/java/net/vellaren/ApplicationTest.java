package net.vellaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import net.vellaren.controller.filter.AdminAuthorizationFilter;
import net.vellaren.file.Main;
import net.vellaren.servlet.UploadServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Starts the whole application on a random port. Every test in this class shares one temporary
 * home, one database and one upload folder.
 */
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class ApplicationTest {

	static final String userHome = System.getProperty("user.home");
	static final Path home;
	static {
		try {
			// This runs when the class is initialised, so the Spring context started for the class
			// already sees the temporary user.home.
			home = Files.createTempDirectory("home");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("user.home", home.toString());
	}

	@AfterAll
	static void restoreHome() {
		// Restores the real home so that later test classes do not write into this temporary one.
		System.setProperty("user.home", userHome);
	}

	@LocalServerPort
	int port;

	final HttpClient http = HttpClient.newHttpClient();

	HttpResponse<String> send(String cookie, String path, String contentType, byte[] body) throws Exception {
		// The 60-second timeout makes a hung server fail the test instead of blocking it.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.timeout(Duration.ofSeconds(60));
		if (cookie != null) {
			b.header("Cookie", cookie);
		}
		// A body turns the request into a POST. Without one it stays a GET with no Content-Type.
		if (body != null) {
			b.header("Content-Type", contentType).POST(BodyPublishers.ofByteArray(body));
		}
		return http.send(b.build(), BodyHandlers.ofString());
	}

	HttpResponse<String> login(String password, String destination) throws Exception {
		// Only the destination is URL-encoded, so the password must not contain & or = characters.
		String form = "userName=admin&password=" + password + "&os_destination="
				+ URLEncoder.encode(destination, "UTF-8");
		return send(null, "/login.jsp", "application/x-www-form-urlencoded", form.getBytes());
	}

	/** NAME=value of the cookie that the response sets. */
	static String cookie(HttpResponse<String> rsp, String name) {
		// Keeps the NAME=value part before the first ';'. It throws NoSuchElementException when
		// the response did not set that cookie.
		return rsp.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
				.map(c -> c.split(";")[0]).findFirst().orElseThrow();
	}

	/** The adminToken cookie of a good login. */
	String token() throws Exception {
		// Every call logs in again, so every call yields a fresh token.
		return cookie(login("admin", ""), "adminToken");
	}

	JSONArray json(String path) throws Exception {
		return JSON.parseArray(send(token(), path, null, null).body());
	}

	@Test
	void noLoginGoesToTheLoginPage() throws Exception {
		HttpResponse<String> rsp = send(null, "/DBAction/queryFileType.action", null, null);
		// The original path comes back percent-encoded in os_destination, so that after login the
		// user lands where they started.
		assertEquals(302, rsp.statusCode());
		assertTrue(rsp.headers().firstValue("Location").get()
				.endsWith("/login.jsp?os_destination=%2FDBAction%2FqueryFileType.action"));
	}

	@Test
	void wrongPasswordGetsTheFormAgain() throws Exception {
		HttpResponse<String> rsp = login("wrong", "/DBAction/queryFileType.action");
		assertEquals(200, rsp.statusCode());
		assertTrue(rsp.body().contains("用户名或密码错误"));
		assertTrue(rsp.body().contains("name=\"password\""));
		// A failed login must not hand out an adminToken.
		assertTrue(rsp.headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("adminToken=")));
	}

	@Test
	void loginGivesTheCookieAndReachesTheDestination() throws Exception {
		HttpResponse<String> rsp = login("admin", "/DBAction/queryColDesc.action");
		assertEquals(302, rsp.statusCode());
		assertTrue(rsp.headers().firstValue("Location").get().endsWith("/DBAction/queryColDesc.action"));
		// The session cookie alone is enough to get through.
		assertEquals(200, send(cookie(rsp, "JSESSIONID"), "/DBAction/queryColDesc.action", null, null).statusCode());
		// the cookie alone, in a new session, gets through too; so does a second login's
		assertEquals(200, send(token(), "/DBAction/queryColDesc.action", null, null).statusCode());
		// An unknown token is treated like no login at all.
		assertEquals(302, send("adminToken=nosuchtoken", "/DBAction/queryColDesc.action", null, null).statusCode());
	}

	@Test
	void loginPageIsOpenUnderAContextPath() throws Exception {
		// The filter is built without Spring. A non-null chain request means the filter passed the
		// login page on instead of redirecting it.
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("loginPath", "login.jsp");
		AdminAuthorizationFilter filter = new AdminAuthorizationFilter();
		filter.init(config);
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/fm/login.jsp");
		req.setContextPath("/fm");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
	}

	@Test
	void loginsLeaveNoDatabaseSessionOpen() throws Exception {
		String sessions = "/DBAction/querySql.action?db=PUBLIC&sql="
				+ URLEncoder.encode("select count(*) as n from INFORMATION_SCHEMA.SYSTEM_SESSIONS", "UTF-8");
		// HSQLDB stores unquoted aliases in upper case, hence "N". Three logins must leave the
		// session count unchanged.
		int before = json(sessions).getJSONObject(0).getIntValue("N");
		for (int i = 0; i < 3; i++) {
			token();
		}
		assertEquals(before, json(sessions).getJSONObject(0).getIntValue("N"));
	}

	@Test
	void dbActionQueriesOfAScan() throws Exception {
		// Before any scan the query answers with an error object, not an HTTP failure. This relies
		// on no other test in this class scanning first.
		assertTrue(json("/DBAction/queryFileType.action").getJSONObject(0).containsKey("error"));

		Path root = home.resolve("tree");
		TestFiles.write(root, "a.java", "b/c.java", "b/d.log");
		// c.java becomes 2048 zero bytes, while a.java keeps its 6 bytes. The code type then
		// totals 2054 / 1024 = 2.006, shown as "2.01 KB".
		Files.write(root.resolve("b/c.java"), new byte[2048]);
		Main.main(new String[] { "-dtrue", "-p" + root });

		JSONArray types = json("/DBAction/queryFileType.action");
		assertEquals("5", types.getJSONObject(0).getString("CODE"));
		assertEquals("代码", types.getJSONObject(0).getString("TYPE"));
		assertEquals("2.01 KB", types.getJSONObject(0).getString("SIZE"));
		assertEquals(3, types.size());

		JSONArray code = json("/DBAction/queryFileTypeDetail.action?type=5");
		assertEquals(2, code.size());
		// NAME holds the full path, and the larger file comes first.
		assertEquals(root.resolve("b/c.java").toString(), code.getJSONObject(0).getString("NAME"));
		assertEquals("2.00 KB", code.getJSONObject(0).getString("SIZE"));
		assertEquals("6.0 B", code.getJSONObject(1).getString("SIZE"));

		// 10 is the log type code.
		JSONArray rows = json("/DBAction/querySql.action?db=PUBLIC&sql=select%20name%20from%20file%20where%20type=10");
		assertEquals("d.log", rows.getJSONObject(0).getString("NAME"));
		// Malformed SQL also answers with an error object.
		assertTrue(json("/DBAction/querySql.action?db=PUBLIC&sql=selec%201").getJSONObject(0).containsKey("error"));

		JSONArray cols = json("/DBAction/queryColDesc.action?db=PUBLIC&table=FILE");
		// The SIZE column is DOUBLE, even though StoreFile.size is a long.
		assertTrue(cols.stream().anyMatch(c -> ((JSONObject) c).getString("FIELD").equals("SIZE")
				&& ((JSONObject) c).getString("TYPE").equals("DOUBLE")));
	}

	/**
	 * The boundary XyZ must match the one given in upload's Content-Type. A null fileName makes a
	 * plain form field with no file.
	 */
	byte[] multipart(String field, String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream")
				+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	JSONObject upload(String token, byte[] body) throws Exception {
		// the uploads of a token are kept in the session
		HttpResponse<String> rsp = send(token(), "/uploadServlet?token=" + token, "multipart/form-data; boundary=XyZ",
				body);
		// The status request must carry the JSESSIONID set by the upload response, or it reads
		// from another session.
		return status(token() + "; " + cookie(rsp, "JSESSIONID"), token);
	}

	JSONObject status(String cookie, String token) throws Exception {
		// The status query is sent as a POST with an empty body.
		return JSON.parseObject(send(cookie, "/uploadServlet?token=" + token + "&status=status",
				"application/x-www-form-urlencoded", new byte[0]).body());
	}

	@Test
	void uploadStoresTheFileAndReportsDone() throws Exception {
		// Bytes cycle through 0 to 255, so a chunk written at the wrong offset fails the
		// comparison.
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		JSONObject status = upload("t1", multipart("file", "up.bin", content));
		assertEquals(100, status.getIntValue("percent"));
		assertEquals(null, status.get("errorInfo"));
		assertArrayEquals(content, Files.readAllBytes(home.resolve("upload/up.bin")));
	}

	@Test
	void uploadWithoutAFileReportsTheError() throws Exception {
		// A part without a filename counts as no file. percent still reaches 100.
		JSONObject status = upload("t2", multipart("name", null, "x".getBytes()));
		assertEquals(100, status.getIntValue("percent"));
		assertEquals("上传错误,请重新上传", status.getString("errorInfo"));
	}

	@Test
	void uploadOverTheSizeLimitReportsTheError() throws Exception {
		// maxSize is static and is read by the running server. The finally block restores it so
		// other tests keep the real limit.
		long maxSize = UploadServlet.maxSize;
		UploadServlet.maxSize = 1000;
		try {
			JSONObject status = upload("t3", multipart("file", "over.bin", new byte[5000]));
			assertEquals("上传错误,请重新上传", status.getString("errorInfo"));
			// A rejected upload must leave nothing on disk.
			assertFalse(Files.exists(home.resolve("upload/over.bin")));
		} finally {
			UploadServlet.maxSize = maxSize;
		}
	}

	@Test
	void statusShowsTheProgressOfAnUploadUnderWay() throws Exception {
		HttpResponse<String> login = login("admin", "");
		String cookie = cookie(login, "adminToken") + "; " + cookie(login, "JSESSIONID");
		byte[] body = multipart("file", "slow.bin", new byte[200000]);
		// A raw socket lets the test send half of the body and then wait, which HttpClient cannot
		// do. Content-Length announces the full body, so the server keeps waiting for the rest.
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(("POST /uploadServlet?token=t4 HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: " + cookie
					+ "\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body, 0, body.length / 2);
			out.flush();
			int percent = 0;
			// Polls for up to 50 × 100 ms = 5 s until some progress shows.
			for (int i = 0; i < 50 && percent == 0; i++) {
				Thread.sleep(100);
				percent = status(cookie, "t4").getIntValue("percent");
			}
			// Progress must be strictly between 0 and 100 while half of the body is still unsent.
			assertTrue(percent > 0 && percent < 100, "percent " + percent);
			out.write(body, body.length / 2, body.length - body.length / 2);
			out.flush();
			// The first response line is the HTTP status line, e.g. "HTTP/1.1 200".
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains(" 200"));
		}
		assertEquals(100, status(cookie, "t4").getIntValue("percent"));
	}
}
