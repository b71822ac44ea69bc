package net.vellaren;

import javax.servlet.annotation.WebServlet;

import net.vellaren.file.tools.GetLocIp;
import net.vellaren.listener.OpenBrowser;

import org.apache.jasper.servlet.JasperInitializer;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.event.EventListener;

@Configuration
@ComponentScan
@EnableAutoConfiguration
@ServletComponentScan
@MapperScan(value = "net.vellaren.modules.dbquery.mapper")
@ImportResource(locations = { "classpath*:spring/*.xml" })
public class Application {
	private static Logger log = LoggerFactory.getLogger(Application.class);

	
	public static void main(String[] args) {

		SpringApplication.run(Application.class, args);

	}
	
	
	// Maps every .jsp request to Jasper's JspServlet so JSPs render under the embedded container.
	// Static, so that @ServletComponentScan registers it; Boot's own JSP servlet is off
	// (server.servlet.jsp.registered=false).
	@WebServlet(urlPatterns = { "*.jsp" }, name = "JspServlet", loadOnStartup = 1)
	public static class JspServlet extends org.apache.jasper.servlet.JspServlet {
    }

	// Jasper's initializer, which Boot adds only together with its own JSP servlet.
	@Bean
	public TomcatContextCustomizer jasperInitializer() {
		return context -> context.addServletContainerInitializer(new JasperInitializer(), null);
	}
	
	// Runs after the embedded server has bound, so getPort returns the real port, including the
	// one FrontEnd picked.
	@EventListener(WebServerInitializedEvent.class)
	public void getPort(WebServerInitializedEvent event) {
		int port = event.getWebServer().getPort();
		// The IP lookup receives the port as well. Its result gets the scheme, the port and the
		// context path here.
		String url = GetLocIp.getLocIp(port);
		url = "http://" + url + ":" + port + event.getApplicationContext().getEnvironment().getProperty("server.servlet.context-path", "");
		
		// The blank lines around the URL make it stand out in console output.
		System.out.println("    open this url                        ");
		System.out.println("                                         ");
		System.out.println(url);
		System.out.println("                                         ");
		System.out.println("                                         ");

		OpenBrowser.scheduleReport(url);
	}
}
