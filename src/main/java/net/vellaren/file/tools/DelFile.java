package net.vellaren.file.tools;

import java.io.File;
import java.util.List;

import net.vellaren.file.service.FileType;
import net.vellaren.file.service.ImportFileTreeService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class DelFile {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"classpath*:spring/spring-context.xml");
		ImportFileTreeService treeService = context
				.getBean(ImportFileTreeService.class);
		// Deletes from disk every path the service returns for the log type; results of delete
		// are ignored.
		List<String> files = treeService.queryFileByType(FileType.TYPE_ENUM.LOG.getCode());
		System.out.println("files:"+files);
		for (String file : files) {
			File f = new File(file);
			f.delete();
		}
	}
}
