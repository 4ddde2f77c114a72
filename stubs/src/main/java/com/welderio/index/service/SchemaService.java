// Stand-in for the search cloud (Solr) client, which is not to be had here; see README "Stand-ins".
package com.welderio.index.service;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.handler.schema.bean.Schema;
import com.welderio.index.handler.schema.bean.SchemaResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: a table's schema is the file table.schema in the connection's folder, one field name a
 * line; without that file the table has no schema.
 */
public class SchemaService {

	private final IndexConnectionInfo connectionInfo;

	public SchemaService(IndexConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public SchemaResponse getSchema(String tableName) throws IOException {
		File schemaFile = new File(connectionInfo.getFolder(), tableName + ".schema");
		if (!schemaFile.exists()) {
			return new SchemaResponse(null);
		}
		List<Field> fields = new ArrayList<Field>();
		for (String line : Files.readAllLines(schemaFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				fields.add(new Field(line.trim()));
			}
		}
		return new SchemaResponse(new Schema(fields));
	}
}
