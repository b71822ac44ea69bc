package net.vellaren.file.tools;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetLocIp {

	private static Log log = LogFactory.getLog(GetLocIp.class);

	/**
	 * 获取首选的本地ip
	 */
	public static String getLocIp(int port) {
		// Interfaces and their addresses are tried in enumeration order, and the first address
		// that passes isLocIp and accepts a connection wins; each failed probe can wait up to one
		// second.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface networkinterface = en.nextElement();
				Enumeration<InetAddress> addresses = networkinterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					String ip = addresses.nextElement().getHostAddress();
					if (isLocIp(ip) == false) {
						continue;
					}
					boolean rst = isHostConnectable(ip, port);

					if (rst == true) {
						return ip;
					}
				}
			}
			return "127.0.0.1";
		} catch (Exception e) {
			// Any exception, such as the interface enumeration failing, also yields the loopback
			// address.
			return "127.0.0.1";
		}
	}

	public static boolean isLocIp(String addr) {
		boolean rst = isIp(addr);
		if (rst == false) {
			return rst;
		}

		if (addr.startsWith("10.") == true || addr.startsWith("172.") == true
				|| addr.startsWith("192.") == true) {
			return true;
		}
		return false;
	}

	public static boolean isIp(String addr) {
		if (StringUtils.isBlank(addr)) {
			return false;
		}
		String[] nums = addr.split("\\.");
		if (nums.length != 4) {
			return false;
		}
		for (String num : nums) {
			try {
				Integer.valueOf(num);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 功能: 测试服务器端口是否可连接<br>
	 * 参数: 主机IP地址，主机端口号
	 */
	public static boolean isHostConnectable(String host, int port) {
		Socket socket = new Socket();
		try {
			// Waits at most 1000 ms; a refused, timed-out or unresolvable connection returns
			// false, and the socket is closed either way.
			socket.connect(new InetSocketAddress(host, port), 1000);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	private static String testIp(String ip, Integer port) {
		if (port == null) {
			return ip;
		}
		if (isHostConnectable(ip, port) == true) {
			return ip;
		}
		return null;
	}

	/**
	 * 打印本机所有网卡地址及ipconfig/ifconfig解析出的ip
	 */
	public static void main(String[] args) {
		try {

			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface networkinterface = en.nextElement();
				Enumeration<InetAddress> addresses = networkinterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					String ip = addresses.nextElement().getHostAddress();
					System.out.println("address:" + ip);
				}
			}

			System.out.println(getMacIpconfig(null));
			System.out.println(getWinIpconfig(null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String getWinIpconfig(Integer port) {
		String command = "cmd.exe /c ipconfig";
		Map<String, Map<String, String>> rstMap = new HashMap<>();
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream(), "GBK"));
			String line = br.readLine();

			// Together with the first readLine, three output lines are discarded before adapter
			// headers are looked for.
			br.readLine();
			br.readLine();
			while ((line = br.readLine()) != null) {

				if (StringUtils.isNotBlank(line) && line.startsWith(" ") == false) {
					String name = line;
					br.readLine();
					Map<String, String> map = new HashMap<>();
					while (StringUtils.isBlank(line = br.readLine()) == false) {
						String key = line.split(":")[0].replace(".", "").trim();
						// a line without a colon or with an empty value gives ""
						String val = line.contains(":") ? line.substring(line.indexOf(":") + 1).trim() : "";
						map.put(key, val);
					}
					rstMap.put(name, map);
				}
			}
			br.close();
			log.info("ipconfig map:" + JSONObject.toJSONString(rstMap));

			for (Map.Entry<String, Map<String, String>> entry : rstMap.entrySet()) {
				// rstMap is a HashMap, so when several adapters qualify, the one used is
				// unpredictable, and its testIp result is returned even if null without trying the
				// others.
				if (!entry.getKey().endsWith("本地连接:") && !entry.getKey().endsWith("无线局域网适配器 WLAN:")
						&& !entry.getKey().endsWith("无线网络连接:")
						&& !(entry.getKey().endsWith("以太网:")
								&& StringUtils.isNotBlank(entry.getValue().get("IPv4 地址")))) {
					continue;
				}
				log.info("use connect:" + entry.getKey() + " ip:"
						+ entry.getValue().get("IPv4 地址"));
				return testIp(entry.getValue().get("IPv4 地址"), port);
			}
			return null;

		} catch (IOException e) {
			return null;
		}
	}

	public static final String getMacIpconfig(Integer port) {
		String command = "ifconfig";
		Map<String, Map<String, String>> rstMap = new HashMap<>();
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = br.readLine();

			String ip = null;
			// ifconfig headers start in column one and their detail lines are indented, with a tab
			// on macOS and with spaces on Linux.
			while (line != null && line.startsWith(" ") == false) {
				String name = line.split(":")[0].trim();
				Map<String, String> map = new HashMap<>();

				List<String> details = new ArrayList<>();
				System.out.println("name:" + name);
				line = br.readLine();
				while (line != null && (line.startsWith("\t") || line.startsWith(" "))) {
					details.add(line);
					String[] chars = line.trim().split(" ");
					if ((name.equals("en0") || name.equals("eth0")) && chars != null
							&& chars.length > 0 && chars[0].trim().equals("inet")) {
						ip = testIp(chars[1], port);
					}
					line = br.readLine();
				}
				rstMap.put(name, map);
			}
			br.close();
			return ip;

		} catch (IOException e) {
			return null;
		}
	}
}
