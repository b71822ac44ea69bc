/*
 * Serves one POST endpoint for both uploads and progress polls. Each session keeps a map from
 * client token to an Upload object, so a poll reaches the object a running upload writes to. A
 * status parameter equal to "status" in any case means a poll. Anything else is parsed as an
 * upload body. maxSize is loaded once when the class is initialised.
 */
package net.vellaren.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(description = "Servlet的说明", urlPatterns = { "/uploadServlet" })
public class UploadServlet extends HttpServlet {
	public static final String folder = "/";
	public static long maxSize;
	static {
		// A 100 MB default (104857600 bytes) stays in force if conf.properties is missing or
		// maxUploadSize is absent or not an integer. For example, maxUploadSize=20 gives 20971520.
		maxSize = 1024 * 1024 * 100;
		Properties prop = new Properties();
		try {
			prop.load(UploadServlet.class.getResourceAsStream("/conf.properties"));
			// The value is in megabytes; the multiplication is done in long.
			maxSize = Integer.parseInt(prop.getProperty("maxUploadSize")) * 1024L * 1024;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final long serialVersionUID = 1L;

	// Gives the same folder for every request, "upload" under the home directory of the user
	// running the server, created if missing. The request argument is not read.
	public static String getUpFolder(HttpServletRequest req) {
		File pathFile = new File(System.getProperty("user.home"));
		pathFile = new File(pathFile, "upload");
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		return pathFile.getAbsolutePath();
	}

	public String getToken(HttpSession ses) {
		return Calendar.getInstance().getTimeInMillis() + "uploadtoken";
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		HttpSession ses = request.getSession(true);
		Map map = (Map) ses.getAttribute("uploadMap");
		if (map == null) {
			// Synchronized because an upload and its status polls in one session can run on
			// different threads at once.
			map = Collections.synchronizedMap(new HashMap());
			ses.setAttribute("uploadMap", map);
		}
		String token = request.getParameter("token");
		// With no token parameter the key is null, which HashMap accepts, so all such requests
		// share one entry.
		Upload up = (Upload) map.get(token);
		if (up == null) {
			up = new Upload();
			map.put(token, up);
		}
		String status = request.getParameter("status");
		if ("status".equalsIgnoreCase(status)) {
			up.status(response, map, token);
		} else {
			up.upload(request, response);
		}

	}
}
