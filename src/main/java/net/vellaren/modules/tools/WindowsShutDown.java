/*
 * Asks the operating system to power off by running the Windows shutdown command, logging any
 * failure to start it.
 */
package net.vellaren.modules.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsShutDown {
	private static Logger log = LoggerFactory.getLogger(WindowsShutDown.class);
	public static void shutDown() {
		Runtime run = Runtime.getRuntime();
		try {
			run.exec("shutdown -s");//关机
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}
}
