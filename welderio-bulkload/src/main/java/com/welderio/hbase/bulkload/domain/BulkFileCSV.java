/*
 * Describes a CSV bulk file that always passes true for the base class's boolean flag and cleans
 * values by removing one pair of surrounding double quotes.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;

public class BulkFileCSV extends BulkFile {

    public static final BulkFileType FILETYPE = BulkFileType.CSV;

    public BulkFileCSV(Connection conn, BulkFileLocation bulkFileLocation, String tableName, String filePath, String separator) {
        super(conn, bulkFileLocation, tableName, filePath, true, separator);
    }

    @Override
    public String[] purify(String[] values) {
        String[] newValues = new String[values.length];
        int i = 0;
        for (String value : values) {
            // strip the surrounding quote characters of a quoted value
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            newValues[i++] = value;
        }
        return newValues;
    }
}
