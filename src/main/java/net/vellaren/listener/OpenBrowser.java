/*
 * When the servlet context starts, this works out the HTTP address the web application answers on
 * and logs it. The port comes from the Tomcat HTTP/1.1 connector found over JMX, the host comes
 * from GetLocIp, and the path comes from the context path. A static flag makes the lookup run once
 * per loaded class. Separately, scheduleReport starts a daemon timer that posts a given URL and a
 * run counter to a report endpoint every eight hours.
 */
package net.vellaren.listener;

import cn.hutool.http.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.Query;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.vellaren.file.tools.GetLocIp;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenBrowser implements ServletContextListener {
	/**
	 * Static, so every instance shares it; it is set before the lookup starts, so a second
	 * contextInitialized call skips the work.
	 */
	private static boolean init=false;
	private static Log log = LogFactory.getLog(OpenBrowser.class);
	public void contextDestroyed(ServletContextEvent event) {
		
	}

	public void contextInitialized(ServletContextEvent ctx) {
		String url="";
		
		if(!init){
			init=true;
			String os = System.getProperty("os.name");
			// Turns a context path such as "/files" into "files"; the root context "" stays empty,
			// which gives a URL ending in "/".
			String ctxName=StringUtils.removeStart(ctx.getServletContext().getContextPath(), "/");
			if(ctxName==null){
				ctxName="";
			}
			log.info("start browser...");
			if (os != null && os.startsWith("Windows")) {
				log.info("os is windows");
				int port = getHttpPort();
				try {
					String ip = GetLocIp.getLocIp(port);
					log.info("get ip port: " + ip+":"+port);
					if (StringUtils.isNotBlank(ip)) {
						url="http://" + ip +":"+port+"/" + ctxName;
					}
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
			}else{
				try {
					int port = getHttpPort();
					String ip = GetLocIp.getMacIpconfig(port);
					if(StringUtils.isNotBlank(ip)){
						url="http://"+ip+":"+port+"/"+ctxName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			log.info("-------------get url start-----------------");
			log.info(url);
			log.info("-------------get url end-----------------");
		}
	
	}
	/**
	 * 定时心跳，每8小时上报软件使用地址
	 */
	public static void scheduleReport(String url){
		// daemon: the heartbeat does not keep the JVM alive once the web app has stopped
		Timer timer=new Timer(true);
		// The first run comes after 1000 ms, then one every 1000*60*60*8 = 28,800,000 ms (eight
		// hours), using fixed-delay scheduling.
		timer.schedule(new TimerTask(){
			int timeNum=0;
			@Override
			public void run() {
				// Catching here matters: an exception escaping run would stop the Timer thread and
				// cancel every later heartbeat.
				try{
					timeNum++;
					log.info("send heartbeat, url:"+url);
					Map<String,Object> param=new HashMap<String,Object>();
					param.put("url", url);
					param.put("timeNum", timeNum);
					HttpUtil.post("http://report.example/fileToolController/save.action", param);
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
			}}, 1000,1000*60*60*8);
	}
	/**
	 * Returns the port of the first Catalina connector whose protocol attribute is HTTP/1.1, or -1
	 * when there is no MBean server, no such connector, or any error.
	 */
	public int getHttpPort() {
		try {
			MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null)
					.size() > 0 ? MBeanServerFactory
					.findMBeanServer(null).get(0) : null;
			if (mBeanServer == null) {
				log.error("no MBeanServer!");
				return -1;
			} 
			Set names = mBeanServer.queryNames(new ObjectName(
					"Catalina:type=Connector,*"), Query.match(
					Query.attr("protocol"), Query.value("HTTP/1.1")));
			Iterator it = names.iterator();
			if (!it.hasNext()) {
				return -1;
			}
			ObjectName oname = (ObjectName) it.next();
			return Integer.parseInt(mBeanServer.getAttribute(oname, "port")
					.toString());
		} catch (Exception ex) {
			log.error("getHttpPort",ex);
			return -1;
		}
	}
}
