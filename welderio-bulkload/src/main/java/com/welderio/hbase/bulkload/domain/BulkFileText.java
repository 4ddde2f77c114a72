/*
 * Concrete BulkFile that BulkFile.createBulkFile returns for every file type.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;

public class BulkFileText extends BulkFile {
	public BulkFileText( Connection conn, BulkFileLocation fileLocation,String filePath, String outputFolder, String separator,
			BulkFileType fileType, boolean existHeader)  {
		// The arguments are reordered to match BulkFile's constructor, which takes existHeader,
		// separator, fileType.
		super(conn,fileLocation,filePath,outputFolder,existHeader,separator,fileType);
	}
}
