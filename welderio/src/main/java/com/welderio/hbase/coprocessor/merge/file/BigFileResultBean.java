/*
 * Reads a line-based result file in batches, turning each batch of at most readRecordCount lines
 * into one ResultBean through the supplied format converter. Callers call next() repeatedly until
 * it returns null.
 */
package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigFileResultBean {
	
	private static final Logger logger = LoggerFactory
			.getLogger(BigFileResultBean.class);

	private int readRecordCount=100000;
	private BufferedReader bufferReader;
	private int runCount=1;

	private AbstractResultBeanFileFormatConvert fileConvert;

	public BigFileResultBean(AbstractResultBeanFileFormatConvert fileConvert,
			BufferedReader bufferReader,
			int bigResultMapDataSize) {
		super();
		this.fileConvert = fileConvert;
		this.bufferReader = bufferReader;
		this.readRecordCount=bigResultMapDataSize;
	}

	/**
	 * A batch stops at the limit or when the reader no longer reports ready. For example, 250,000
	 * lines with a limit of 100,000 give batches of 100,000, 100,000 and 50,000, then null.
	 * runCount only numbers the log line.
	 */
	public ResultBean next() {
		logger.info("Get Big ResultBean File:" + runCount);
		try {
			int count=0;
			ResultBean resultBean = new ResultBean();

			List<String> readLines=new ArrayList<>();
			while (bufferReader.ready()) {
				if(count>=readRecordCount){
					break;
				}
				String readLine=bufferReader.readLine();
				readLines.add(readLine);
				count++;
			}
			if(count>0){
				resultBean=fileConvert.convertToResultBean(readLines);
			}else{
				resultBean=null;
			}

			runCount++;
			return resultBean;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int getReadRecordCount() {
		return readRecordCount;
	}

	public void setReadRecordCount(int readRecordCount) {
		this.readRecordCount = readRecordCount;
	}

}
