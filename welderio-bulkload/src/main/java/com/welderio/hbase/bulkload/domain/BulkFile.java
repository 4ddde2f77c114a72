/*
 * Represents a bulk-load input file and prepares it in HDFS before a load. upload2HDFS copies a
 * local file or directory into /hare-bulkload/ and writes a ".temp" marker while the copy runs,
 * which isUploadFinish checks. writeDataForNoHeader writes copies without their first line next to
 * the source. Each step updates filePath, so later steps and getFilePath see the newest location.
 * conf must be set with setConf before any HDFS step, because these methods build their FileSystem
 * from it.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbase.bulkload.Bulkloader;
import com.welderio.hbase.bulkload.CsvBulkloadMapper;
import com.welderio.hbase.bulkload.TxtBulkloadMapper;
import com.welderio.hbaseclient.core.Connection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public abstract class BulkFile {
	
	public static class HareBulkloadSplitFileException extends Bulkloader.HareBulkloadCreateTableException{

		private static final long serialVersionUID = 1L;

		public HareBulkloadSplitFileException(String msg) {
			super(msg);
		}
		
	}
	public static enum BulkFileType {CSV,NORMAL_TEXT}
	public static enum BulkFileLocation {HDFS,LOCAL}

	/**
	 * Upload target in HDFS; isUploadFinish looks for both the uploaded file and its marker here.
	 */
	protected static final String BULK_FILE_FOLDER = "/hare-bulkload/";
	/**
	 * Parent of the default HFile output folders made by createOutputFolder.
	 */
	protected static final String HFILE_FILE_FOLDER =  "/hare-hfile/";
	private BulkFileType fileType;
	protected BulkFileLocation fileLocation;
	protected String filePath;
	protected String outputFolder;
	private String separator;
	protected boolean existHeader;
	private Connection conn;
	protected Configuration conf;

	
	/**
	 * Returns a BulkFileText for every file type; fileType only affects getFileTypeMapperClass.
	 */
	public static BulkFile createBulkFile(Connection conn, BulkFileType fileType, BulkFileLocation fileLocation,
			String filePath, String outputFolder, boolean existHeader, String separator) {
		return new BulkFileText(conn,fileLocation, filePath, outputFolder,separator, fileType, existHeader);
	}
	
	public BulkFile(Connection conn, BulkFileLocation fileLocation, String filePath, String outputFolder,boolean existHeader,String separator, BulkFileType fileType ){
		this.fileLocation = fileLocation;
		this.filePath = filePath;
		this.outputFolder = outputFolder;
		this.existHeader  = existHeader;
		this.separator = separator;
		this.conn = conn;
		this.fileType = fileType;
	}
	
	/**
	 * Points the default file system at the connection's NameNode, checks that the path exists on
	 * local disk, and then copies it into BULK_FILE_FOLDER under its own name.
	 */
	public void upload2HDFS() throws IOException{
		conf.set("fs.default.name", conn.getNameNodeHostPort());
		FileSystem fs = FileSystem.get(conf);
		Path src = new Path(filePath);
		File srcTest = new File(filePath);
		if (!srcTest.exists())
			throw new FileNotFoundException("File not found: " + filePath);

		// generate writing lock file
		Path tmpPath = new Path(BULK_FILE_FOLDER  + src.getName() + ".temp");
		byte[] tmpBuff = ("HareBulkLoad temp file for " + src.getName()).getBytes();
		// The marker exists until the copy finishes, so isUploadFinish returns false for the whole
		// copy.
		FSDataOutputStream tmpFs = fs.create(tmpPath);
		tmpFs.write(tmpBuff, 0, tmpBuff.length);
		tmpFs.close();
		// For a directory, any earlier copy is deleted first and the copy runs with overwrite
		// enabled; the local source is kept.
		if (srcTest.isDirectory()) {
			Path dstPath = new Path(BULK_FILE_FOLDER + src.getName());
			if (fs.exists(dstPath))
				fs.delete(dstPath, true);
			
			fs.copyFromLocalFile(false, true, src, dstPath);
		} else {
			Path dstPath = new Path(BULK_FILE_FOLDER + src.getName());
			fs.copyFromLocalFile(src, dstPath);
		}

		// ungenerate writing lock file
		fs.delete(tmpPath, false);
		// From here on filePath refers to the HDFS copy, for example "/data/in.csv" becomes
		// "/hare-bulkload/in.csv".
		filePath = BULK_FILE_FOLDER + src.getName();
	}
	
	/**
	 * Writes copies of the input with the first line removed. A directory such as
	 * /hare-bulkload/in gets a sibling /hare-bulkload/in_blk, which is cleared first if present
	 * and holds one "<name>.blk" per child. A single file /x/a.csv becomes /x/a.csv.blk. filePath
	 * then points at the new copy.
	 */
	public void writeDataForNoHeader() throws IOException {

		Path path = new Path(filePath);
		FileSystem fs = FileSystem.get(conf);

		if (fs.isDirectory(path)) {
			String newDirName = path.getName() + "_blk";
			String newDirPath = path.getParent().toString();
			Path newDirPathName = new Path(newDirPath, newDirName);
			if (fs.exists(newDirPathName))
				fs.delete(newDirPathName, true);
			
			fs.mkdirs(newDirPathName);

			for (FileStatus fStatus : fs.listStatus(path)) {
				Path fPath = fStatus.getPath();
				writeSkipHeaderSingleFile(fs, fPath, new Path(newDirPathName, fPath.getName() + ".blk"));
			}
			filePath = newDirPathName.toString();
		} else {
			String parentPath = path.getParent().toString();
			filePath = writeSkipHeaderSingleFile(fs, path, new Path(parentPath, path.getName() + ".blk"));
		}
	}
	
	private String writeSkipHeaderSingleFile(FileSystem fs, Path oldPathFile, Path newPathFile) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(oldPathFile), StandardCharsets.UTF_8));
		FSDataOutputStream out = fs.create(newPathFile, true);
		DataOutputStream dos = new DataOutputStream(out);

		long lineCount = 0;
		String line = null;
		while (br.ready()) {
			line = br.readLine();
			if (lineCount > 0) {
				dos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			}
			lineCount++;
		}
		dos.close();
		br.close();
		return newPathFile.toString();
	}

	
	/**
	 * True only when the uploaded path exists and its ".temp" marker is gone. It uses the conf
	 * passed in rather than the instance's.
	 */
	public static boolean isUploadFinish(String file, Configuration conf)throws IOException {
		Path src = new Path(file);
		FileSystem fs = FileSystem.get(conf);
		if(fs.exists(new Path(BULK_FILE_FOLDER  + src.getName())) && !fs.exists(new Path(BULK_FILE_FOLDER + src.getName() + ".temp"))){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When no folder was given, uses /hare-hfile/ followed by the current epoch milliseconds, so
	 * each run gets its own folder.
	 */
	public void createOutputFolder() {
		if(null==outputFolder || outputFolder.equals("")){
			this.outputFolder = HFILE_FILE_FOLDER  + new Date().getTime();
		}
		System.out.println(" this.outputFolder " +this.outputFolder );
	}
	public BulkFileLocation getFileLocation(){
		return this.fileLocation;
	}
	public String getOutputFolder() {
		return outputFolder;		
	}
	
	public String getFilePath() {
		return filePath;
	}
	public void setConf(Configuration conf) {
		this.conf = conf;
	}
	public String getSeparator() {
		return separator;
	}
	public boolean isExistHeader() {
		return existHeader;
	}
	public void setExistHeader(boolean existHeader) {
		this.existHeader = existHeader;
	}	
	public BulkFileType getFileType() {
		return fileType;
	}
	/**
	 * CSV picks CsvBulkloadMapper and every other type picks TxtBulkloadMapper; a null fileType
	 * throws NullPointerException.
	 */
	public String getFileTypeMapperClass() {
		if(fileType.equals(BulkFileType.CSV)){
			return CsvBulkloadMapper.class.getName();			
		} else {
			return TxtBulkloadMapper.class.getName();
		}
	}

}
