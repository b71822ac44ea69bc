package net.vellaren.proxyclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import net.vellaren.proxyclient.entity.ResponseEntity;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class ServerTest {

	@Test
	void answersEachJsonLineWithTheSameId() throws Exception {
		Thread server = new Thread(() -> {
			try {
				Server.main(new String[0]);
			} catch (Exception e) {
				// e.g. port 5678 taken
			}
		});
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 5678);
			} catch (Exception e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		try (Socket s = socket) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			ObjectMapper om = new ObjectMapper();
			out.println("{\"id\":\"7\",\"cmd\":\"ls\"}");
			assertEquals("7", om.readValue(in.readLine(), ResponseEntity.class).getId());
			out.println("{\"id\":8,\"cmd\":\"pwd\"}");
			assertEquals("8", om.readValue(in.readLine(), ResponseEntity.class).getId());
		}
	}
}
