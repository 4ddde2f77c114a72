// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index.service;

import com.google.gson.Gson;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Stand-in: instead of a MapReduce job feeding the search cloud, reads the loaded file (or the
 * files of a folder) from the cluster's file system in this process and writes one JSON document
 * a row, holding the indexed fields and "id" (the key column), to table.index in the connection's
 * folder. A document replaces an earlier one with the same id. Fields are split on the separator
 * without CSV quoting; lines too short for the indexed columns are skipped.
 */
public class IndexService {

	private final IndexConnectionInfo connectionInfo;

	public IndexService(IndexConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void updateIndexFromDiskViaMapReduce(Connection connection, String filePath, String tableName, String separator,
			Map<Field, Integer> fieldWithColumnIndex, String indexJarPath) throws IOException {
		Integer idIndex = null;
		int lastIndex = 0;
		for (Map.Entry<Field, Integer> entry : fieldWithColumnIndex.entrySet()) {
			if ("id".equals(entry.getKey().getName())) {
				idIndex = entry.getValue();
			}
			lastIndex = Math.max(lastIndex, entry.getValue());
		}
		if (idIndex == null) {
			throw new IOException("No key column for the index documents' id of table " + tableName);
		}
		Gson gson = new Gson();
		File indexFile = new File(connectionInfo.getFolder(), tableName + ".index");
		Map<String, String> documents = new LinkedHashMap<String, String>();
		if (indexFile.exists()) {
			for (String line : Files.readAllLines(indexFile.toPath(), StandardCharsets.UTF_8)) {
				documents.put((String) gson.fromJson(line, Map.class).get("id"), line);
			}
		}
		FileSystem fs = FileSystem.get(connection.getConfig());
		for (FileStatus status : fs.listStatus(new Path(filePath))) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(status.getPath()), StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] values = line.split(Pattern.quote(separator), -1);
				// a line too short for the indexed columns is a bad line
				if (lastIndex >= values.length) {
					continue;
				}
				Map<String, String> document = new TreeMap<String, String>();
				for (Map.Entry<Field, Integer> entry : fieldWithColumnIndex.entrySet()) {
					document.put(entry.getKey().getName(), values[entry.getValue()]);
				}
				documents.put(values[idIndex], gson.toJson(document));
			}
			reader.close();
		}
		Files.write(indexFile.toPath(), documents.values(), StandardCharsets.UTF_8);
	}
}
