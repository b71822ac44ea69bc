package servlet;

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
 * 文件上传服务
 */

class Upload {
	/**
	 * 1024 * 16
	 */
	private final static int BUFFER_SIZE = 16384;
	private volatile long totalSize = 0;
	/** 已传输大小 */
	private volatile long completedSize = 0;
	private volatile boolean uploadEnd = false;
	private volatile String errorInfo;
	private  String name;
	private  String parentPath = null;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	/**开始上传*/
	public  void  upload(HttpServletRequest request,HttpServletResponse rsp){
		//初始化
		completedSize = 0;
		// Holds -1 when the request has no declared length.
		totalSize = request.getContentLength();
		try {
			FileItemFactory factory = new DiskFileItemFactory();
			System.out.println("beginUploadFactory:"+sdf.format(Calendar.getInstance().getTime()));
			System.out.println("size:"+request.getContentLength()/1000+"KB");
			ServletFileUpload upload = new ServletFileUpload(factory);
	        upload.setHeaderEncoding("utf-8");
	        upload.setSizeMax(UploadServlet.maxSize);
	        // Runs while parseRequest reads the body, so status() can report progress before
	        // parsing returns.
	        upload.setProgressListener((bytesRead, contentLength, items) -> completedSize = bytesRead);
	        System.out.println("begin Parse:"+sdf.format(Calendar.getInstance().getTime()));
			List items = upload.parseRequest(request);
			System.out.println("beginiterator:"+sdf.format(Calendar.getInstance().getTime()));
			File file = upload(request, items);
			if(file==null){
				// Raised when no file part was found, so a form without a file ends with an error
				// message.
				throw new Exception("");
			}
			errorInfo = null;
		}catch (Exception e) {
			e.printStackTrace();
			errorInfo = "上传错误,请重新上传";
		}
		// Set whether the upload succeeded or failed; status() reports 100 from this point on.
		uploadEnd = true;
	}
	
	private  File upload(HttpServletRequest request,List items) throws IOException,FileUploadException{
		File file = null;
		Iterator i = items.iterator();
		while (i.hasNext()) {
            FileItem fileItem = (FileItem) i.next();
            if (!fileItem.isFormField()) {
                // Both Windows-style and platform path prefixes are stripped, leaving only the
                // bare file name.
                String fileName=fileItem.getName().substring(fileItem.getName().lastIndexOf("\\")+1);
                fileName = new File(fileName).getName();
                String userTempDir = UploadServlet.getUpFolder(request); 
                File userTempDirFile =new File(userTempDir);
                if(!userTempDirFile.exists()){
                	userTempDirFile.mkdirs();
                }
                // A file with the same name in the upload folder is overwritten.
                file= new File(userTempDir,fileName);
                try (InputStream in = fileItem.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer= new byte[1024];
                    int n;
                    System.out.println("begin Read:"+sdf.format(Calendar.getInstance().getTime()));
                    while((n=in.read(buffer))!=-1){
                    	out.write(buffer, 0, n);
                    }
                }
				// Removes the factory's temporary copy after the content has been written out.
				fileItem.delete();
            }else{
            	if(fileItem.getFieldName().equals("name"))
            		name = fileItem.getString("UTF-8");
            }
        }
		// With several file parts, only the last one written is returned.
		return file;
	}
	
	
	
	/**
	 * 返回上传的状态信息json串
	 * @param response
	 * @throws IOException
	 */
	public  void status(HttpServletResponse response,Map map, String token) throws IOException {
		// The small addend avoids dividing by zero, and it also keeps the result below 100. For
		// example, 1000 of 1000 bytes gives 99, so 100 only comes from uploadEnd.
		int percent = (int)(completedSize * 100 / (totalSize + 0.0001) );
		if(uploadEnd){
			percent = 100;
		}
    	if(percent==100){
    		// Once complete, the entry for this token is dropped, so a later request with the same
    		// token gets a fresh Upload.
    		map.remove(token);
    	}
    	JSONObject json = new JSONObject();
    	try{
    		json.put("percent", percent);
    		json.put("errorInfo", errorInfo);
    	}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(" " + Thread.currentThread().getName() + " " +  "ret:" + percent + " " + " " + completedSize + " " + totalSize);
		response.getWriter().print(json);
	}
	/**
	 * 对上传的文件做具体处理
	 * @param items
	 * @param upload
	 * @param request
	 * @param rsp
	 * @throws Exception
	 */
	public  void uploadService(List items,File upload,HttpServletRequest request,HttpServletResponse rsp) throws Exception{   //上传方法的定义
		Calendar cal = Calendar.getInstance();
		// A millisecond prefix keeps repeated uploads of the same name apart, e.g.
		// "1700000000000_a.txt".
		String uploadFileName = cal.getTimeInMillis() + "_" + upload.getName();// 上传的即时时间作为文件名
		String parentPath = request.getParameter("parentPath");
		File imageFile = null;
		if(parentPath!=null){
			this.parentPath = parentPath;
			imageFile = new File(request.getSession().getServletContext()
					.getRealPath("/"+ this.parentPath) + "/" + uploadFileName); // 为拷贝做准备
			copy(upload, imageFile);
		}else{
			//如果没有指定上传的文件夹，则上传到根目录上
			imageFile = new File(request.getSession().getServletContext().getRealPath("/")+ uploadFileName); // 为拷贝做准备
			copy(upload, imageFile);
		}
	}
	
	private  void copy(File src, File dst) {
		try {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
				out = new BufferedOutputStream(new FileOutputStream(dst),
						BUFFER_SIZE);
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
