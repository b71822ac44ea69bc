package net.vellaren.file.service.es;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

import net.vellaren.TestFiles;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListFileTest {

	@Test
	void store2esIndexesOneDocumentPerFileAndFolder(@TempDir Path tmp) throws Exception {
		TestFiles.write(tmp, "a.txt", "b/c.java", "b/d/e.log");
		int port = TestFiles.freePort();
		// The stub listens on a free port and answers like Elasticsearch, including the _count
		// endpoint of the cz_file index.
		Process es = TestFiles.startStub("ElasticsearchStub", port);
		try {
			ListFile.store2es(tmp.toString(), "127.0.0.1", port);
			String count = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/cz_file/_count")).build(),
					BodyHandlers.ofString()).body();
			// the root, a.txt, b, b/c.java, b/d, b/d/e.log
			assertEquals(6, JSON.parseObject(count).getIntValue("count"));
		} finally {
			// The stub is ended even when the assertion fails.
			es.destroy();
		}
	}
}
