/*
 * Stand-in for the receiving end of net.vellaren.bigfile.FileUploadClient, whose server is not in
 * the sources. It reads what FileUploadClient.sendFile writes (writeUTF name, writeLong length,
 * then the bytes), stores the file in DIR under that name and prints the name and size, one
 * connection after another.
 * Run with the JDK alone: java stubs/FileUploadServer.java PORT DIR
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FileUploadServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File dir = new File(args[1]);
		dir.mkdirs();
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("file receiver on port " + port + ", saving to " + dir.getAbsolutePath());
			while (true) {
				try (Socket client = server.accept();
						DataInputStream in = new DataInputStream(client.getInputStream())) {
					// the name only, so the file stays inside DIR
					String name = new File(in.readUTF()).getName();
					long length = in.readLong();
					File file = new File(dir, name);
					try (OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long left = length;
						while (left > 0) {
							int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
							if (n == -1) {
								throw new EOFException("connection closed after " + (length - left) + " of " + length + " bytes");
							}
							out.write(buffer, 0, n);
							left -= n;
						}
					}
					System.out.println("received " + name + " " + length + " bytes");
				} catch (Exception e) {
					System.out.println("receive failed: " + e);
				}
			}
		}
	}
}
