package net.vellaren.file.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

class GetLocIpTest {

	@Test
	void isIpWantsFourNumbers() {
		// Exactly four dot-separated numbers are accepted. Three parts, letters, a blank and null
		// all give false, and null does not throw.
		assertTrue(GetLocIp.isIp("192.168.1.20"));
		assertFalse(GetLocIp.isIp("1.2.3"));
		assertFalse(GetLocIp.isIp("a.b.c.d"));
		assertFalse(GetLocIp.isIp(" "));
		assertFalse(GetLocIp.isIp(null));
	}

	@Test
	void isLocIpTakesTheLanPrefixes() {
		// The LAN prefixes are 10., 172.16. and 192.168. Loopback, public and IPv6 addresses are
		// all false.
		assertTrue(GetLocIp.isLocIp("10.0.0.1"));
		assertTrue(GetLocIp.isLocIp("172.16.0.1"));
		assertTrue(GetLocIp.isLocIp("192.168.0.1"));
		assertFalse(GetLocIp.isLocIp("127.0.0.1"));
		assertFalse(GetLocIp.isLocIp("8.8.8.8"));
		assertFalse(GetLocIp.isLocIp("fe80::1"));
	}

	@Test
	void ifconfigGivesTheAddressOfEth0() throws Exception {
		NetworkInterface eth0 = NetworkInterface.getByName("eth0");
		// Skipped on hosts without eth0. The expected value is the first IPv4 address of eth0.
		assumeTrue(eth0 != null, "no eth0 here");
		String ip = eth0.inetAddresses().filter(a -> a instanceof Inet4Address).map(InetAddress::getHostAddress)
				.findFirst().orElseThrow();
		assertEquals(ip, GetLocIp.getMacIpconfig(null));
	}
}
