/*
 * Picks the embedded server port before startup. Starting at 8080, it connects to each port on the
 * local host's address and takes the first port where the connection fails, on the basis that
 * nothing listens there.
 */
package net.vellaren;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
class FrontEnd implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
	private static Logger log = LoggerFactory.getLogger(FrontEnd.class);
	
	@Override
	public void customize(ConfigurableServletWebServerFactory factory) {
		
		// Stays 8080 if every probe up to 9999 connects, or if getLocalHost throws.
		int port = 8080;
		try {
			for (int i = port; i < 10000; i ++) {
				// a fresh socket per probe; a connected socket cannot connect again
				Socket socket = new Socket();
				InetAddress address = InetAddress.getLocalHost();
				InetSocketAddress isa = new InetSocketAddress(address, i);
			    try
			    {
			        // A refused or timed-out connect (3 s limit) lands in the catch and selects i;
			        // with 8080 answering and 8081 refusing, the port is 8081.
			        socket.connect(isa, 3000);
			        socket.close();
			    }
			    catch(Exception e)
			    {
			    	log.error(e.getMessage());
			        port = i;
			        break;
			    }
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		factory.setPort(port);
	}
}
