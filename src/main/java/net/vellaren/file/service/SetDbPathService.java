/*
 * Rewrites a database URL so that the part after its last colon becomes relative to the user's
 * home directory.
 */
package net.vellaren.file.service;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SetDbPathService {

	public String getPath(String dbUrl) {
		if (StringUtils.isNotBlank(dbUrl)) {
			// With home "/home/u", "jdbc:h2:data/db" becomes "jdbc:h2:/home/u/data/db".
			return dbUrl.substring(0, dbUrl.lastIndexOf(":"))+":"+ (System.getProperty("user.home") == null ? "":System.getProperty("user.home")+"/") + dbUrl.substring(dbUrl.lastIndexOf(":")+1);
		}
		return dbUrl;
	}
}
