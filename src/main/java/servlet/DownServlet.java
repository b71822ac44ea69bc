package servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件下载
 */

public class DownServlet extends HttpServlet {
	private static Log log = LogFactory.getLog(DownServlet.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doPost(request, response);
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param req the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {

		// The value is URL-decoded once more here, on top of the container's own decoding of the
		// parameter.
		String path = req.getParameter("path");
		try {
			path = URLDecoder.decode(path, "UTF-8");
			// 只下载上传文件夹里的文件:名字或文件夹内的全路径
			Path folder = Paths.get(UploadServlet.getUpFolder(req)).normalize();
			// normalize() folds any ".." segments before the containment check, so "a/../../x"
			// resolves outside the folder and is rejected.
			Path file = folder.resolve(path).normalize();
			if (!file.startsWith(folder)) {
				// Reported like a missing file, so the catch below answers 404 instead of serving
				// anything outside the folder.
				throw new FileNotFoundException(path);
			}
			path = file.toString();
			String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
			// The UTF-8 bytes are re-read as ISO-8859-1 so that each byte goes into the header
			// unchanged, which keeps Chinese names intact.
			String contentDisposition = "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"),
					 "ISO8859-1") + "\""; // 处理中文文件名
			FileInputStream inStream = null;

			inStream = new FileInputStream(path);

			// Clears any headers or buffered body set earlier, so only the download headers below
			// are sent.
			response.reset();
			response.setContentType("application/x-download");
			response.addHeader("Content-Disposition", contentDisposition);
			// The length is taken from the file on disk, so it must match the bytes that bufferIo
			// then streams.
			response.setHeader("Content-Length", String.valueOf(new File(path).length()));

			OutputStream outs = response.getOutputStream();
			bufferIo(inStream, outs);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			// Once bytes have gone out, the status can no longer be changed, so the error is only
			// logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	/**
	 * 基础I/O
	 * @param inStream
	 * @param outs
	 * @throws IOException
	 */
	private void basicIo(InputStream inStream, OutputStream outs) throws IOException {
		byte[] b = new byte[512];
		int len;
		long n = 0;
		// Any read result of zero or less ends the copy.
		while ((len = inStream.read(b)) > 0) {
			n += len;
			System.out.println("write "+len+" down:"+(n));
			outs.write(b, 0, len);
		}
	}
	
	/**
	 * 缓存I/O
	 * @param inStream
	 * @param outs
	 * @throws IOException
	 */
	private void bufferIo(InputStream inStream, OutputStream outs) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(inStream);
		BufferedOutputStream bos = new BufferedOutputStream(outs);
		try {
			int tmpSize = 4096;
			byte[] b = new byte[tmpSize];
			int len;
			long n = 0;
			// The log prints whole megabytes using integer division, so 1.5 MB shows as 1.
			while ((len = bis.read(b)) > 0) {
				n += len;
				System.out.println("write "+len+" down:"+(n/1024/1024)+"mb");
				bos.write(b, 0, len);
			}
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			if (bos != null) {
				try {
					// Closing the buffered wrapper flushes the remaining bytes and also closes the
					// response stream.
					bos.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * channel I/O
	 * @param fis
	 * @param outs
	 * @throws IOException
	 */
	private void bufferNio(FileInputStream fis, OutputStream outs) throws IOException {
		FileChannel fileChannel = fis.getChannel();
		BufferedOutputStream bos = new BufferedOutputStream(outs);
		try {
			int tmpSize = 4096;
			ByteBuffer buf = ByteBuffer.allocate(tmpSize);
			int bytesRead = fileChannel.read(buf);
			while (bytesRead != -1) {
				// flip() switches the buffer to draining; compact() then moves any unread bytes to
				// the front before the next read.
				buf.flip();
				while (buf.hasRemaining()) {
					bos.write(buf.get());
				}
				buf.compact();
				bytesRead = fileChannel.read(buf);
			}
		} finally {
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Initialization of the servlet. <br>
	 * 
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}

}
