/*
 * Walks a directory into a FileTree, flattens it depth-first into StoreFile records, and indexes
 * each record into the Elasticsearch index "cz_file" over HTTP. store2es builds the tree first.
 * saveAll then hands every record to an IFileMapper callback, which adds it to one shared
 * BulkRequest that is sent every 10000 records and once more at the end. The static counter num is
 * reset at the start of each run and feeds the returned rate, so concurrent runs would share it.
 */
package net.vellaren.file.service.es;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.vellaren.file.entity.FileTree;
import net.vellaren.file.entity.StoreFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;

public class ListFile {

	private static Log log = LogFactory
			.getLog(ListFile.class);

	/**
	 * Arguments: [path [host [port]]]; each one left out keeps its default.
	 */
	public static void main(String[] args) {
		String locPath = args.length > 0 ? args[0] : "/Users/demo/eclipse-workspace_all/elasticsearch";
		String esIp = args.length > 1 ? args[1] : "172.21.50.142";
		// A non-numeric third argument makes parseInt throw NumberFormatException before anything
		// is read.
		int esPort = args.length > 2 ? Integer.parseInt(args[2]) : 9220;
		System.out.println(store2es(locPath, esIp, esPort));
	}

	static int num = 0;

	public static String store2es(String locPath, String esIp, int esPort) {
		FileTree parent = new FileTree(new File(locPath), null);
		fillChildren(parent);
		RestHighLevelClient client = new RestHighLevelClient(
				RestClient.builder(new HttpHost(esIp, esPort, "http"),
						new HttpHost(esIp, esPort, "http")));

		BulkRequest bulkRequest = new BulkRequest();
		// Timing starts after the tree walk, so the reported rate covers only building records and
		// sending them.
		Calendar start = Calendar.getInstance();
		System.out.println(start.getTimeInMillis());
		num = 0;
		// Requests pile up in one BulkRequest; every 10000 saves it is sent and emptied, and what
		// a failed send held goes out with the next one.
		saveAll(parent, new IFileMapper() {

			@Override
			public void save(StoreFile file) {
				// Each document gets a random UUID id, so indexing the same folder twice stores
				// every entry twice.
				IndexRequest indexRequest = new IndexRequest("cz_file");
				indexRequest.id(UUID.randomUUID().toString())
						.source(JSONObject.toJSONString(file), XContentType.JSON);
				bulkRequest.add(indexRequest);
				num++;
				// The 10000th, 20000th and later saves trigger a send; records after the last
				// multiple wait for the final send below.
				if (num % 10000 == 0) {
					try {
						client.bulk(bulkRequest, RequestOptions.DEFAULT);
						bulkRequest.requests().clear();
					} catch (IOException e) {
						e.printStackTrace();
					}
					log.info(num);
				}
			}
		});
		// Timeout and refresh policy are set on the shared request only now, so they apply to the
		// final send alone.
		bulkRequest.timeout(TimeValue.timeValueMinutes(2));
		// WAIT_UNTIL makes the final call return only once the documents are visible to searches.
		bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

		try {
			// all went out above when num is a multiple of 10000; an empty bulk request is refused
			if (bulkRequest.numberOfActions() > 0) {
				client.bulk(bulkRequest, RequestOptions.DEFAULT);
			}
		} catch (IOException e) {
			// not indexed: no timing summary
			throw new UncheckedIOException(e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Calendar end = Calendar.getInstance();
		long second = (end.getTimeInMillis() - start.getTimeInMillis()) / 1000;
		// Clamping to one second avoids dividing by zero; for example, 25000 records in 7 s give
		// 25000 / 7 = 3571 per second by integer division.
		second = second == 0 ? 1 : second;
		return "用时:" + second + "秒,每秒" + num / second + "个";
	}

	/**
	 * Links each entry below the node as a child FileTree and recurses into directories; an empty
	 * or unreadable directory, or a plain file passed in, gets an empty list and a warning.
	 */
	private static void fillChildren(FileTree parent) {
		List<FileTree> fileList = new ArrayList<FileTree>();
		if (parent != null) {
			File parentFile = parent.getFile();
			if (parentFile != null) {
				File[] files = parentFile.listFiles();
				if (files != null && files.length != 0) {
					for (File f : files) {
						FileTree sf = new FileTree(f, parent);

						if (f.isDirectory()) {
							fillChildren(sf);
						}
						fileList.add(sf);
					}
				} else {
					log.warn(parentFile.getPath() + " is empty!");
				}
			}
		} else {
			log.error("file is null " + parent);
		}
		parent.setChildren(fileList);
	}

	static int dealCount = 0;

	/**
	 * Saves the node before its subtree, depth-first, so a directory's record reaches the mapper
	 * before those of its contents.
	 */
	private static void saveAll(FileTree parent, IFileMapper fileMapper) {
		if (parent != null) {
			StoreFile sf = new StoreFile(parent, null);
			fileMapper.save(sf);

			parent.setId(sf.getId());

			List<FileTree> sfList = parent.getChildren();
			if (sfList != null) {
				for (FileTree ft : sfList) {
					if (parent.getFile().isDirectory() == true) {
						saveAll(ft,
								fileMapper);
					} else {
						StoreFile sfc = new StoreFile(ft, null);
						fileMapper.save(sfc);
						parent.setId(sfc.getId());
					}
				}
			}
		}
	}
}
