/*
 * Runs a one-connection test server on port 5678 that reads one JSON request per line. It answers
 * each request with a JSON response that carries the same id and a fixed result string. After that
 * client's session ends, both sockets are closed. start only fetches the jdbcTemplate bean from
 * the Spring context shared by ContextUtils.
 */
package net.vellaren.proxyclient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import net.vellaren.proxyclient.entity.RequestEntity;
import net.vellaren.proxyclient.entity.ResponseEntity;
import net.vellaren.worker.ContextUtils;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class Server {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(5678);
		Socket client = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		PrintWriter out = new PrintWriter(client.getOutputStream());
		ObjectMapper om = new ObjectMapper();
		String str;
		// The end line, or a closed connection (null), ends the session.
		while ((str = in.readLine()) != null && !str.equals("end")) {
			RequestEntity req = om.readValue(str, RequestEntity.class);
			System.out.println("I'm server,i received id:" + req.getId() + " cmd:" + req.getCmd());
			ResponseEntity resp = new ResponseEntity();
			resp.setId(req.getId());
			resp.setCmd("result 123");
			// println ends the reply with a line separator so the client can read it by line, and
			// the flush is needed because this PrintWriter does not flush on its own.
			out.println(om.writeValueAsString(resp));
			out.flush();
		}
		client.close();
		server.close();
	}

	public void start() {
		JdbcTemplate jdbcTemplate = (JdbcTemplate) ContextUtils.context.getBean("jdbcTemplate");
	}
}
