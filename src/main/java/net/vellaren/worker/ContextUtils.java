/*
 * Builds one Spring context from the classpath file spring/applicationContext.xml at class load
 * and shares it statically. main only fetches the dataSource bean.
 */
package net.vellaren.worker;

import java.io.IOException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ContextUtils {

	public static final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
			"spring/applicationContext.xml");

	public ClassPathXmlApplicationContext getContext() {
		return context;
	}

	public static void main(String[] args) throws IOException {
		context.getBean("dataSource");
	}

}
