package net.vellaren.bigfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.vellaren.TestFiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadClientTest {

	@Test
	void sendsAnIdenticalCopy(@TempDir Path tmp) throws Exception {
		byte[] content = new byte[300000];
		// The fixed seed gives the same 300000 bytes on every run.
		new Random(1).nextBytes(content);
		Path file = Files.write(tmp.resolve("big.bin"), content);
		Path received = tmp.resolve("received");
		int port = TestFiles.freePort();
		Process server = TestFiles.startStub("FileUploadServer", port, received.toString());
		try {
			FileUploadClient.main(new String[] { "127.0.0.1", String.valueOf(port), file.toString() });
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// Skips the stub's other output. line is null if the stub ended without a "received"
			// line, and that fails the assertion below.
			while ((line = out.readLine()) != null && !line.startsWith("received")) {
			}
			assertTrue(("received big.bin " + content.length + " bytes").equals(line), line);
			assertArrayEquals(content, Files.readAllBytes(received.resolve("big.bin")));
		} finally {
			server.destroy();
		}
	}

	@Test
	void wrongArgumentCountPrintsTheUsage() throws Exception {
		// With the file argument missing, main prints the usage text instead of throwing.
		assertTrue(TestFiles.printed(() -> FileUploadClient.main(new String[] { "127.0.0.1", "8899" })).startsWith("用法"));
	}
}
