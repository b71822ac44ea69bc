/*
 * Command-line client that connects to a server named by ip and port arguments and streams one
 * local file over the socket. The stream carries the file name (writeUTF), then its length as a
 * long, then the raw bytes, so the receiver must read them in that order. sendFile closes the
 * file, the stream and the socket in finally, so each instance sends once.
 */
package net.vellaren.bigfile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.logging.Logger;

import net.vellaren.file.tools.ViewNumUtil;

public class FileUploadClient extends Socket  
{  
	private static Logger log = Logger.getLogger(FileUploadClient.class.getName());
	/**
	 * These defaults are replaced by main's arguments; the constructor reads them, so main must
	 * set them before it creates the client.
	 */
	private static String SERVER_IP = "192.168.126.176";
	private static int SERVER_PORT = 8899;
	private static String filePath = "/Users/someuser/Downloads/1.mp4";
	private Socket client;
	private FileInputStream fis;
	private DataOutputStream dos;

	public FileUploadClient() throws Exception
	{  
		// The object is itself the connected socket, and client simply refers to this.
		super(SERVER_IP, SERVER_PORT);
		client = this;
		System.out.println("Cliect[port:" + client.getLocalPort() + "] 成功连接服务端");
	}

	public void sendFile() throws Exception  
	{  
		try  
		{  
			File file = new File(filePath);  
			// For a missing file nothing is sent, but finally still closes the socket.
			if(file.exists())  
			{  
				fis = new FileInputStream(file);  
				dos = new DataOutputStream(client.getOutputStream());  

				//文件名和长度  
				dos.writeUTF(file.getName());  
				dos.flush();
				dos.writeLong(file.length());  
				dos.flush();

				// 开始传输文件  
				log.info("======== 开始传输文件 ========"); 
				log.info("total:" + ViewNumUtil.getFileSizeView(file.length()));
				byte[] bytes = new byte[1024];  
				int length = 0;  
				long progress = 0;
				Calendar lastTime = Calendar.getInstance();
				while((length = fis.read(bytes, 0, bytes.length)) != -1)  
				{  
					dos.write(bytes, 0, length);  
					dos.flush();  
					progress += length; 
					Calendar cur = Calendar.getInstance();
					// Logs progress at most once per second; with 300 of 1200 bytes sent it logs
					// 25%. Multiplying by 100 before dividing keeps the integer percentage from
					// truncating to 0.
					if (cur.getTimeInMillis() - lastTime.getTimeInMillis() > 1000) {
						lastTime = cur;
						log.info("| "+ (100*progress/file.length()) + "% |");
					}
				}  
				System.out.println(); 
				log.info("======== 文件传输成功 ========");  
			}  
		}  
		catch (Exception e)  
		{  
			// the caller learns that the transfer failed
			throw e;  
		}  
		finally  
		{  
			if (fis != null)
				fis.close();  
			if (dos != null)
				dos.close();  
			client.close();  
		}  
	}  

	public static void main(String[] args) 
	{  
		try  
		{ 
			if (args == null || args.length != 3) {
				System.out.println("用法: java FileTransferClient [ip port path]");
				System.out.println("ip:服务器ip");
				System.out.println("port:服务器端口");
				System.out.println("path:本地文件全路径");
				return;
			}
			SERVER_IP = args[0];
			// A non-numeric port throws NumberFormatException, which the catch below prints.
			SERVER_PORT = Integer.valueOf(args[1]);
			filePath = args[2];
			FileUploadClient client = new FileUploadClient();  
			client.sendFile();



		}  
		catch(Exception e)  
		{  
			e.printStackTrace();  
		}  
	}   
}
