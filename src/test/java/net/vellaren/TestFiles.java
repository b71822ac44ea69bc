package net.vellaren;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers of the tests: small file trees, and the stand-ins of stubs/ started as their README
 * line starts them.
 */
public class TestFiles {

	/** Writes each named file below root, with its own name as its content. */
	public static void write(Path root, String... names) throws Exception {
		// The content is the name's bytes in the default charset. An ASCII name such as "a.java"
		// gives 6 bytes.
		for (String name : names) {
			Path p = root.resolve(name);
			// Creates root and any folders in the name, so nested names need no setup.
			Files.createDirectories(p.getParent());
			Files.write(p, name.getBytes());
		}
	}

	public interface Job {
		void run() throws Exception;
	}

	/** What the job prints on System.out. */
	public static String printed(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Restored in finally, even when the job throws. The capture is read as UTF-8, matching
		// the stream.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** java stubs/NAME.java PORT ARGS..., back once it accepts on PORT. */
	public static Process startStub(String name, int port, String... args) throws Exception {
		String[] cmd = new String[3 + args.length];
		// Uses the same JDK that runs the tests. Running a .java file directly needs Java 11 or
		// later, and stubs/ is resolved against the working directory.
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "stubs/" + name + ".java";
		cmd[2] = String.valueOf(port);
		System.arraycopy(args, 0, cmd, 3, args.length);
		// stderr is merged into stdout, so the error below shows everything the stub printed.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Waits up to 300 × 100 ms = 30 s, and fails at once if the stub exits first.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				if (!p.isAlive()) {
					throw new IllegalStateException(name + " ended: " + new String(p.getInputStream().readAllBytes()));
				}
				Thread.sleep(100);
			}
		}
		// Ends the stub so that a failed start leaves no process behind.
		p.destroy();
		throw new IllegalStateException(name + " does not accept on " + port);
	}
}
