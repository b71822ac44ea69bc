/*
 * Runs SQL over plain JDBC with a fresh connection for each call, built from the driver, URL and
 * credentials that ImportFileTreeService supplies. The private query turns each result row into a
 * LinkedHashMap keyed by column label in column order, then closes the result set, statement and
 * connection. querydb passes errors to its caller, while query(String) logs them and returns an
 * empty list. At startup, init opens and closes one connection on a separate thread and logs how
 * long it took.
 */
package net.vellaren.modules.dbquery.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.vellaren.file.service.ImportFileTreeService;
import net.vellaren.file.tools.ViewNumUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JdbcQueryService {
	private static Log log = LogFactory.getLog(JdbcQueryService.class);
	@Autowired
	private ImportFileTreeService fileTreeService;
	
	@PostConstruct
	public void  init(){
		// The connection is opened off the startup thread, so bean creation does not wait for the
		// database to load.
		new Thread(){
			@Override
			public void run() {
				Connection conn = null;
				try {
					Calendar start=Calendar.getInstance();
					conn=getConnection();
					Calendar end=Calendar.getInstance();
					log.info("load db cost:"+ViewNumUtil.getTimeView(end.getTimeInMillis()-start.getTimeInMillis()));
				}catch (Exception e) {
					 log.error(e.getMessage(),e);
				}finally{
					if(conn!=null){
						 try { 
							 conn.close();
						} catch (Exception e) {
							log.error(e.getMessage(),e);
						}
				}
				}
			}}.start();
	}
	/**
	 * 取数据库连接
	 * @return 数据库连接
	 * @throws Exception
	 */
	private Connection getConnection() throws Exception{
			// Loading the driver class lets it register with DriverManager before the connection
			// is requested.
			Class.forName(fileTreeService.getDriverClass());
			return DriverManager.getConnection(
					fileTreeService.getDbUrl(), fileTreeService.getDbUsername(),fileTreeService.getDbPassword());
	}
	/**
	 * 执行sql,并将结果返回
	 * @param conn 数据库连接
	 * @param sql sql语句
	 * @return 执行结果
	 * @throws Exception
	 */
	private List<Map<String, Object>> query(Connection conn, String sql) throws Exception {
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
		Statement stm = null;
		ResultSet rs = null;
		try {
			stm = conn.createStatement();
			rs = stm.executeQuery(sql);
			ResultSetMetaData rsd = rs.getMetaData();
			int colN = rsd.getColumnCount();
			while (rs.next()) {
				Map m = new LinkedHashMap();
				for (int i = 0; i < colN; i++) {
					// Column indexes are 1-based. Values are fetched by label, so two columns
					// sharing a label give a single entry holding the first matching column's
					// value.
					String colName = rsd.getColumnLabel(i + 1);
					Object val = rs.getObject(colName);
					m.put(colName, val);
				}
				retList.add(m);
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
			} finally {
				if (conn != null)
					conn.close();
			}
		}
		return retList;
	}
	
	public List<Map<String, Object>> query(String sql){
		try {
			Connection conn=getConnection();
			return query(conn,sql);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			// An empty list here means either no rows or a failure; only the log tells them apart.
			return new ArrayList<Map<String, Object>>();
		}
	}
	
	/**
	 * db is not used; the SQL text alone decides the schema.
	 */
	public List<Map<String, Object>> querydb(String db,String sql) throws Exception{
		Connection conn=getConnection();
		return query(conn,sql);
	}
	public static void main(String[] args) throws Exception {
		JdbcQueryService jq=new JdbcQueryService();
		List l=jq.query("show databases");
		for(Object o:l){
			System.out.println(o);
		}
	}
}
