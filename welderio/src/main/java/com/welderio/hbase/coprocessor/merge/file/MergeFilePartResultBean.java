/*
 * Merges a list of serialized ResultBean files into one file in two stages. First it decodes the
 * inputs two at a time and writes each merged pair through MergeResultFileFirstPart, plus a
 * key-sorted copy of an unpaired last input. Then MergeResultFileSecondPart repeatedly merges
 * those intermediate files pairwise, line by line, until one remains. The converter and Hadoop
 * configuration given to the constructor are shared by both stages.
 */
package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractMergePartResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.HareResultBeanFileDecoder;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeFilePartResultBean extends AbstractMergePartResultBean {

	private static final Logger logger = LoggerFactory
			.getLogger(MergeFilePartResultBean.class);

	private AbstractResultBeanFileFormatConvert fileConvert;
	private Configuration config;
	private List<String> filePathNames;

	public MergeFilePartResultBean() {
	}
	
	public MergeFilePartResultBean(
			AbstractResultBeanFileFormatConvert fileConvert,
			Configuration config, List<String> filePathNames) {
		super();
		this.fileConvert = fileConvert;
		this.config = config;
		this.filePathNames = filePathNames;
	}

	@Override
	public String mergeToFile(String hdfsDirectoryName) {
		try {

			int filePathNamesSize = filePathNames.size();

			List<String> tempMergeFiles = new ArrayList<>();
			MergeResultFileFirstPart mergeFirstPart = new MergeResultFileFirstPart(
					fileConvert, config, filePathNames);

			MergeResultFileSecondPart mergeSecondPart = new MergeResultFileSecondPart(
					fileConvert, mergeFirstPart);

			// 先執行兩兩合併
			int i = 0;
			// Pairs are inputs (0,1), (2,3) and so on, and each pair's output is named after its
			// even start index, so five inputs give resultBeanFile0.txt and resultBeanFile2.txt.
			for (i = 0; i < filePathNamesSize - 1; i += 2) {

				AbstractDecoder leftXmlObj = new HareResultBeanFileDecoder();
				leftXmlObj.setHdfsPath(hdfsDirectoryName);
				leftXmlObj.setConfig(config);
				leftXmlObj.setFilePath(filePathNames.get(i));
				ResultBean leftResultBean = (ResultBean) leftXmlObj.fromXML();

				AbstractDecoder rightXmlObj = new HareResultBeanFileDecoder();
				rightXmlObj.setHdfsPath(hdfsDirectoryName);
				rightXmlObj.setConfig(config);
				rightXmlObj.setFilePath(filePathNames.get(i + 1));
				ResultBean rightResultBean = (ResultBean) rightXmlObj.fromXML();

				String mergeResultBeanFilePathAndName = hdfsDirectoryName
						+ "/resultBeanFile" + i + ".txt";
				tempMergeFiles.add(mergeResultBeanFilePathAndName);
				mergeFirstPart.mergeResultBeanToFile(
						mergeResultBeanFilePathAndName, leftResultBean,
						rightResultBean);
				logger.info("convert to file :" + i);
			}
			// The loop leaves i at the last even index (4 for five inputs), so the increment gives
			// the leftover file an odd suffix (resultBeanFile5.txt) that no pair output uses. One
			// input yields resultBeanFile1.txt.
			i++;
			if (filePathNamesSize % 2 == 1) {
				AbstractDecoder leftXmlObj = new HareResultBeanFileDecoder();
				leftXmlObj.setHdfsPath(hdfsDirectoryName);
				leftXmlObj.setConfig(config);
				leftXmlObj
						.setFilePath(filePathNames.get(filePathNamesSize - 1));
				ResultBean leftResultBean = (ResultBean) leftXmlObj.fromXML();

				// Copying the map into a TreeMap writes the leftover bean's keys in ascending
				// string order before the second stage compares files line by line.
				Map<String, List<HareCell>> sortMaps = new TreeMap<String, List<HareCell>>(
						leftResultBean.getResultMap());
				leftResultBean.setResultMap(sortMaps);

				String mergeResultBeanFilePathAndName = hdfsDirectoryName
						+ "/resultBeanFile" + i + ".txt";
				Path path = new Path(mergeResultBeanFilePathAndName);
				FileSystem fs = FileSystem.get(
						URI.create(mergeResultBeanFilePathAndName), config);

				BufferedWriter bufferedWriter = new BufferedWriter(
						new OutputStreamWriter(fs.create(path, true)));
				fileConvert.resultBeanWriteToFile(bufferedWriter, leftResultBean);
				tempMergeFiles.add(mergeResultBeanFilePathAndName);
				bufferedWriter.close();
			}

			// With no inputs the list is empty and "" is returned; with one input the sorted
			// leftover file is returned unmerged. Any decode or file error surfaces as a
			// RuntimeException.
			List<String> mergeSecondParts = mergeSecondPart.mergeTwoFileName(
					hdfsDirectoryName + "/resultBeanFileMerge", tempMergeFiles);

			if (mergeSecondParts.size() > 0) {
				return mergeSecondParts.get(0);
			} else {
				return "";
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
