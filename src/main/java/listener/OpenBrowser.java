/*
 * Opens this application's local web address in a desktop browser when the servlet context starts,
 * and posts that address to a remote endpoint on a timer. contextInitialized reads the HTTP port
 * through getHttpPort, asks GetLocIp for an IP on that port, builds the URL from IP, port and
 * context path, and opens it on a background thread. The static init flag limits the browser step
 * to the first context started in the class loader. The Timer created at the end is cancelled by
 * contextDestroyed.
 */
package listener;

import cn.hutool.http.HttpUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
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
	 * Static, so shared by every instance: only the first contextInitialized call opens a browser.
	 */
	private static boolean init = false;
	private static Log log = LogFactory.getLog(OpenBrowser.class);
	// the heartbeat of this context, cancelled when the context is destroyed
	private Timer timer;

	public void contextDestroyed(ServletContextEvent event) {
		if (timer != null) {
			timer.cancel();
		}
	}

	public void contextInitialized(ServletContextEvent ctx) {
		// Stays empty when init is already set or no IP is found, and the heartbeat below then
		// posts an empty url.
		String url = "";
		if (!init) {
			init = true;
			final String os = System.getProperty("os.name");
			// The context path, without its leading slash, is the URL path; the root context leaves
			// the URL ending with a bare slash.
			String ctxName = StringUtils.removeStart(ctx.getServletContext().getContextPath(), "/");
			if (ctxName == null) {
				ctxName = "";
			}

			log.info("start browser...");
			// Windows uses its own IP lookup and browser launcher; other systems need
			// java.awt.Desktop support.
			if (os != null && os.startsWith("Windows")) {
				log.info("os is windows");
				int port = getHttpPort();
				try {
					String ip = GetLocIp.getWinIpconfig(port);
					log.info("get ip port: " + ip + ":" + port);
					if (StringUtils.isNotBlank(ip)) {
						final String finalUrl = "http://" + ip + ":" + port + "/" + ctxName;
						url = finalUrl;
						// Launching on a separate thread keeps context startup from waiting on the
						// browser.
						new Thread() {
							@Override
							public void run() {
								try {
									BareBonesBrowserLaunch.openURL(finalUrl);
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}

							}
						}.start();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} else if (Desktop.isDesktopSupported()) {
				try {
					int port = getHttpPort();
					String ip = GetLocIp.getMacIpconfig(port);
					if (StringUtils.isNotBlank(ip)) {
						url = "http://" + ip + ":" + port + "/" + ctxName;
						final URI uri = URI.create(url);
						final Desktop dp = Desktop.getDesktop();
						if (dp.isSupported(Desktop.Action.BROWSE)) {
							new Thread() {
								@Override
								public void run() {
									try {
										dp.browse(uri);
									} catch (IOException e) {
										e.printStackTrace();
									}

								}
							}.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			log.info("end start browser...");
		}

		final String finalUrl = url;
		// contextDestroyed cancels this Timer, so its thread does not outlive the context.
		timer = new Timer();
		// The first post runs one second after start, then every 8 hours (1000*60*60*8 =
		// 28,800,000 ms); the long literal makes the product a long.
		timer.schedule(new TimerTask() {
			// Counts the posts since this task was scheduled; the first post sends 1.
			int timeNum = 0;
			@Override
			public void run() {
				try {
					timeNum ++;
					log.info("send heartbeat, url:" + finalUrl);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("url", finalUrl);
					param.put("timeNum", timeNum);
					HttpUtil.post("http://www.tools-site.example/fileToolController/save.action", param);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}, 1000, 1000 * 60 * 60 * 8L);
	}

	/**
	 * Returns the port of the first HTTP/1.1 Catalina connector in the first registered
	 * MBeanServer, or -1 when there is no server or no match, or when any lookup step throws.
	 */
	public int getHttpPort() {
		try {
			MBeanServer server;
			if (MBeanServerFactory.findMBeanServer(null).size() > 0) {
				server = MBeanServerFactory.findMBeanServer(null).get(0);
			} else {
				log.error("no MBeanServer!");
				return -1;
			}
			// queryNames returns a Set with no defined order, so with several HTTP/1.1 connectors
			// the chosen one is not fixed.
			Set names = server.queryNames(new ObjectName("Catalina:type=Connector,*"), Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
			Iterator it = names.iterator();
			if (!it.hasNext()) {
				return -1;
			}
			ObjectName name = (ObjectName) it.next();
			return Integer.parseInt(server.getAttribute(name, "port").toString());
		} catch (Exception e) {
			log.error("getHttpPort", e);
			return -1;
		}
	}

}
