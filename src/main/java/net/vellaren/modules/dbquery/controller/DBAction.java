/*
 * Spring MVC endpoints under /DBAction that run SQL through JdbcQueryService and return rows as
 * lists of maps in the response body. Every handler catches its failure and returns a list holding
 * a map with an "error" key instead of throwing, so a caller must inspect the rows to tell failure
 * from data. queryColDesc reads column metadata and querySql runs the SQL text it is given. The
 * two file-type handlers aggregate the FILE table in the PUBLIC schema and format sizes with
 * ViewNumUtil.
 */
package net.vellaren.modules.dbquery.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.vellaren.common.SpringUtil;
import net.vellaren.file.service.FileType;
import net.vellaren.file.tools.ViewNumUtil;
import net.vellaren.modules.dbquery.service.JdbcQueryService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/DBAction")
public class DBAction {
	private Log log = LogFactory.getLog(DBAction.class);
	/**
	 * Only querySql uses this injected service; the other handlers fetch it through
	 * SpringUtil.getBean.
	 */
	@Autowired
	private JdbcQueryService jdbcQueryService;
	/**
	 * 查询出表结构
	 * @param req 请求，参数db和table
	 * @return 表结构
	 */
	@RequestMapping("/queryColDesc.action")
	@ResponseBody
	public List<Map<String,Object>> queryColDesc(HttpServletRequest req){
		List<Map<String,Object>> cols=new ArrayList<Map<String,Object>>();
		String db=req.getParameter("db");
		String tab=req.getParameter("table");
		JdbcQueryService queryService = SpringUtil.getBean(JdbcQueryService.class);
		try {
			// Both names pass through escapeSql before going inside quotes, so a table named a'b
			// is matched as 'a''b', and a missing parameter is concatenated as the text null.
			// querydb ignores its db argument, so the schema is chosen only by the TABLE_SCHEM
			// condition.
			cols=queryService.querydb(db, "select COLUMN_NAME FIELD,TYPE_NAME TYPE,NULLABLE,REMARKS  from INFORMATION_SCHEMA.SYSTEM_COLUMNS where TABLE_SCHEM='" + escapeSql(db)+"' and TABLE_NAME='"+escapeSql(tab)+"'");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			Map<String,Object> errorMap=new HashMap<String,Object>();
			errorMap.put("error", e.getMessage());
			cols.add(errorMap);
		}
		return cols;
	}
	/**
	 * 转义sql字符串字面量中的单引号
	 */
	private static String escapeSql(String s){
		return s==null?null:s.replace("'", "''");
	}
	/**
	 * 执行sql语句
	 * @param db 数据库
	 * @param sql sql语句
	 * @return 返回结果
	 * @throws Exception
	 */
	@RequestMapping("/querySql.action")
	@ResponseBody
	public  List<Map<String,Object>>  querySql(HttpServletRequest req,String db,String sql) throws Exception{
		 // db and sql are bound from request parameters of the same names, and sql runs exactly as
		 // given.
		 try {
			 return jdbcQueryService.querydb(db,sql);
		} catch (Exception e) {
			Map<String,Object> errorMap=new HashMap<String,Object>();
			errorMap.put("error", e.getMessage());
			List<Map<String,Object>> rst=new ArrayList<Map<String,Object>>();
			rst.add(errorMap);
			return rst;
		}
		 
	}
	@RequestMapping("/queryFileType.action")
	@ResponseBody
	public  List<Map<String,String>> queryFileType(HttpServletRequest req) throws Exception{
		 List<Map<String,String>> rst=new ArrayList<Map<String,String>>();
		 try {
		 JdbcQueryService queryService = SpringUtil.getBean(JdbcQueryService.class);
		List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
		String db = "PUBLIC";
		// Groups FILE rows by type and sums their sizes, so the type with the largest total comes
		// first.
		tabs = queryService.querydb(db, "select type,sum(size) as size from FILE group by type order by size desc");
		for (Map<String, Object> m : tabs) {
			Map<String,String> trMap=new HashMap<String,String>();
			trMap.put("CODE", String.valueOf(m.get("TYPE")));
			// TYPE is parsed back to an Integer for the name lookup; a null TYPE becomes the text
			// "null" and throws, and the catch then appends the error map after the rows already
			// built.
			trMap.put("TYPE", FileType.TYPE_ENUM.getName(Integer.valueOf(String.valueOf(m.get("TYPE")))));
			// The cast expects the driver to return the summed size as a Double.
			trMap.put("SIZE", ViewNumUtil.getFileSizeView(((Double)m.get("SIZE")).longValue()));
			rst.add(trMap);
		}
		 }catch(Exception e){
			 Map<String,String> errorMap=new HashMap<String,String>();
			 errorMap.put("error", e.getMessage());
			 rst.add(errorMap);
		 }
		return rst;
	}
	
	@RequestMapping("/queryFileTypeDetail.action")
	@ResponseBody
	public  List<Map<String,String>> queryFileTypeDetail(HttpServletRequest req,Integer type) throws Exception{
		 List<Map<String,String>> rst=new ArrayList<Map<String,String>>();
		 try {
			 JdbcQueryService queryService = SpringUtil.getBean(JdbcQueryService.class);
			List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
			String db = "PUBLIC";
			// Returns at most 100 non-directory files of the given type, largest first; a null
			// type is concatenated as type=null. The loop reads the keys NAME and SIZE, so it
			// depends on the driver reporting these labels in upper case.
			tabs = queryService.querydb(db, "select PATH  as name,size from FILE where type=" + type + " and IS_DIRECTORY!=1  order by size desc LIMIT 100");
			for (Map<String, Object> m : tabs) {
				Map<String,String> trMap=new HashMap<String,String>();
				trMap.put("NAME", String.valueOf(m.get("NAME")));
				Double size=((Double)m.get("SIZE"));
				// A null size leaves SIZE out of that row's map rather than failing.
				if(size!=null){
					trMap.put("SIZE", ViewNumUtil.getFileSizeView(size.longValue()));
				}
				rst.add(trMap);
			}
		 }catch(Exception e){
			 Map<String,String> errorMap=new HashMap<String,String>();
			 errorMap.put("error", e.getMessage());
			 rst.add(errorMap);
		 }
		return rst;
	}
}
