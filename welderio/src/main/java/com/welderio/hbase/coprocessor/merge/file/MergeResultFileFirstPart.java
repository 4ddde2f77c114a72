/*
 * Writes the merge of two in-memory ResultBeans to a file on the file system chosen by the file
 * name's URI. It is the first stage of the file merge, and it also carries the Hadoop
 * configuration that MergeResultFileSecondPart reads through getConfig().
 */
package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.coprocessor.merge.strategy.AbstractMergeStrategy;
import com.welderio.hbase.coprocessor.merge.strategy.MergeTwoResultStrategy;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class MergeResultFileFirstPart {

	private Configuration config;
	private List<String> filePathNames;
	private AbstractResultBeanFileFormatConvert fileConvert;

	public MergeResultFileFirstPart(
			AbstractResultBeanFileFormatConvert fileConvert,
			Configuration config, List<String> filePathNames) {
		super();
		this.fileConvert = fileConvert;
		this.config = config;
		this.filePathNames = filePathNames;
	}

	/**
	 * Overwrites any existing file at mergeFileName, combines the two beans with a fresh
	 * MergeTwoResultStrategy and serializes the result with the shared converter. Errors are
	 * rethrown unchecked.
	 */
	public void mergeResultBeanToFile(String mergeFileName,
			ResultBean leftResultBean, ResultBean rightResultBean) {

		try {

			Path path = new Path(mergeFileName);

			FileSystem fs = FileSystem.get(URI.create(mergeFileName), config);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					fs.create(path, true)));
			AbstractMergeStrategy mergeStrategy = new MergeTwoResultStrategy();

			ResultBean resultBean = mergeStrategy.mergeResultBean(
					leftResultBean, rightResultBean);

			fileConvert.resultBeanWriteToFile(bw, resultBean);
			// Closing flushes the buffered output; without it the file may be left incomplete.
			bw.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Configuration getConfig() {
		return config;
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public List<String> getFilePathNames() {
		return filePathNames;
	}

	public void setFilePathNames(List<String> filePathNames) {
		this.filePathNames = filePathNames;
	}

}
