package servlet;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UploadServlet  extends HttpServlet{
	
	/**
	 * 上传的文件夹
	 */
	public final static String folder = "/";
	/**
	 * 默认100M
	 */
	public static long maxSize = 1024*1024*100;

	private static final long serialVersionUID = 1L;

	static {
	    Properties prop = new Properties();
	    try{
	    	// maxUploadSize is given in megabytes, so 200 becomes 209715200 bytes. If the file or
	    	// key is missing, the 100 MB default stays in place.
	    	prop.load(UploadServlet.class.getResourceAsStream("/conf.properties"));
	    	maxSize =  Integer.parseInt(prop.getProperty("maxUploadSize")) * 1024L * 1024;
	    }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传到upload文件夹
	 * @param req
	 * @return
	 */
	public static String getUpFolder(HttpServletRequest req){
        String path = req.getSession().getServletContext().getRealPath("/");
        File pathFile = new File(path);
        // The folder is a sibling of the web root, named "upload", and is created on first use.
        pathFile = new File(pathFile.getParentFile(),"upload");
        if(!pathFile.exists()) {
                	pathFile.mkdirs();
        }
        path = pathFile.getAbsolutePath();
        return path;
	}
	
	public  String getToken(HttpSession ses){
		String token =Calendar.getInstance().getTimeInMillis() + "uploadtoken";
		return token;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		HttpSession ses = request.getSession(true);
		// There is one map per session, holding one Upload per token. It is synchronized because
		// status polls run alongside the upload request.
		Map map = (Map)ses.getAttribute("uploadMap");
		if(map == null){
			map = Collections.synchronizedMap(new HashMap());
			ses.setAttribute("uploadMap",map);
		}
		String token = request.getParameter("token");
		Upload up = (Upload) map.get(token);
		if(up == null){
			up = new Upload();
			map.put(token,up);
		}
		String status = request.getParameter("status");
		// A request with status=status only reads progress. Any other request starts an upload
		// under the same token, so both must send the same token value.
		if("status".equalsIgnoreCase(status)){
			up.status(response, map,token);
		}else{
			up.upload(request, response);
		}
	}
	  
}
