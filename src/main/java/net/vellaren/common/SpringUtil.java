package net.vellaren.common;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在非Spring管理的代码中取得运行中的Spring Boot容器里的bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

	/**
	 * Static so that code outside the container can reach the beans. It stays null until Spring
	 * has created this bean.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	/**
	 * Throws NullPointerException if it is called before the container has set the context.
	 */
	public static <T> T getBean(Class<T> clazz) {
		return applicationContext.getBean(clazz);
	}
}
