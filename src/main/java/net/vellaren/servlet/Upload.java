package net.vellaren.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Per-token upload state shared between the upload request and later status polls; totalSize and
 * completedSize drive the percentage.
 */
class Upload {

	private static final int BUFFER_SIZE = 16 * 1024;

	// volatile: the upload request writes these while status polls of the same token read them
	private volatile long totalSize = 0;

	private volatile long completedSize = 0;

	private volatile boolean uploadEnd = false;

	private volatile String errorInfo;

	private String name;

	private String parentPath = null;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void upload(HttpServletRequest request, HttpServletResponse rsp) {
		completedSize = 0;
		// getContentLength is the whole multipart body, headers and form fields included, as is the
		// count of the progress listener below; it is -1 when unknown.
		totalSize = request.getContentLength();
		try {
			FileItemFactory factory = new DiskFileItemFactory();
			System.out.println("beginUploadFactory:" + sdf.format(Calendar.getInstance().getTime()));
			// Create a new file upload handler
			System.out.println("size:" + request.getContentLength() / 1000 + "KB");
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("utf-8");
			// conf.properties maxUploadSize; a larger body fails the upload
			upload.setSizeMax(UploadServlet.maxSize);
			// counts the body as it is received, before the parts are written out
			upload.setProgressListener((bytesRead, contentLength, items) -> completedSize = bytesRead);
			System.out.println("begin Parse:" + sdf.format(Calendar.getInstance().getTime()));
			List items = upload.parseRequest(request);
			System.out.println("beginiterator:" + sdf.format(Calendar.getInstance().getTime()));
			File file = upload(request, items);
			if (file == null) {
				// No file part in the request counts as failure, giving the client the error
				// message.
				throw new Exception("");
			}
			errorInfo = null;
		} catch (Exception e) {
			e.printStackTrace();
			errorInfo = "上传错误,请重新上传";
		}
		// Set on both success and failure so that status reports 100 and the poller stops.
		uploadEnd = true;
	}

	/**
	 * Writes every file part to the upload folder, keeping only the last file written; a "name"
	 * form field is stored as it passes.
	 */
	private File upload(HttpServletRequest request, List items) throws IOException, FileUploadException {
		File file = null;
		Iterator i = items.iterator();
		while (i.hasNext()) {
			FileItem fileItem = (FileItem) i.next();
			if (!fileItem.isFormField()) {
				// Strips Windows-style paths sent by some browsers, e.g. "C:\\docs\\a.txt" becomes
				// "a.txt".
				String fileName = fileItem.getName().substring(fileItem.getName().lastIndexOf("\\") + 1);
				// keep only the last path segment so the file stays inside the upload folder
				fileName = new File(fileName).getName();
				String userTempDir = UploadServlet.getUpFolder(request);
				File userTempDirFile = new File(userTempDir);
				if (!userTempDirFile.exists()) {
					userTempDirFile.mkdirs();
				}
				// A file with the same name in the folder is overwritten.
				file = new File(userTempDir, fileName);
				try (InputStream in = fileItem.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[1 * 1024];
					int n;
					System.out.println("begin Read:" + sdf.format(Calendar.getInstance().getTime()));
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				fileItem.delete();
			} else {
				if (fileItem.getFieldName().equals("name")) {
					name = fileItem.getString("UTF-8");
				}
			}
		}
		return file;
	}

	public void status(HttpServletResponse response, Map map, String token) throws IOException {
		// The small addend keeps the division off zero before totalSize is known; e.g. 512 of 2048
		// bytes gives 25.
		int percent = (int) ((completedSize * 100) / (totalSize + 0.0001));
		if (uploadEnd) {
			percent = 100;
		}
		// Reaching 100 drops this token from the session map, so the next poll with it starts a
		// fresh Upload; errorInfo of a failed upload goes out with this last answer.
		if (percent == 100) {
			map.remove(token);
		}
		JSONObject json = new JSONObject();

		try {
			json.put("percent", percent);
			json.put("errorInfo", errorInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(
				" " + Thread.currentThread().getName() + " ret:" + percent + "  " + completedSize + " " + totalSize);
		response.getWriter().print(json);
	}

	public void uploadService(List items, File upload, HttpServletRequest request, HttpServletResponse rsp)
			throws Exception {
		Calendar cal = Calendar.getInstance();
		// Prefixing the millisecond time keeps copies of the same name apart, e.g.
		// "1700000000000_a.txt".
		String uploadFileName = cal.getTimeInMillis() + "_" + upload.getName();// 十三位时间戳+下划线+文件名
		String parentPath = request.getParameter("parentPath");
		if (parentPath != null) {
			this.parentPath = parentPath;
			File imageFile = new File(
					request.getSession().getServletContext().getRealPath("/" + this.parentPath) + "/" + uploadFileName);
			copy(upload, imageFile);
		} else {
			File imageFile = new File(request.getSession().getServletContext().getRealPath("/") + uploadFileName);
			copy(upload, imageFile);
		}

	}

	/**
	 * Copies src to dst through 16 KB buffers; errors are printed, not thrown, so a failed copy
	 * leaves the caller unaware.
	 */
	private void copy(File src, File dst) {
		try {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
				out = new BufferedOutputStream(new FileOutputStream(dst), BUFFER_SIZE);
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				if (null != in) {
					in.close();
				}
				if (null != out) {
					out.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
