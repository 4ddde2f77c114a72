package com.welderio.hbase.coprocessor.sort;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges part files, each in the line format written by SortResultBeanFileFormatConvert, into one
 * output file, optionally capped at limitSize lines.
 */
@SuppressWarnings("deprecation")
public class SortMergePartResultBean {

	private static final Logger logger = LoggerFactory.getLogger(SortMergePartResultBean.class);

	private Configuration config;

	private CriteriaBean criteriaBean;

	/**
	 * Counts every line passed to writeToHdfsTempFile; never reset, so it spans calls on one
	 * instance.
	 */
	private int limitCount = 0;

	private int limitSize;

    private boolean isLimit;

	private List<String> splitFileNameAndPaths;

	public SortMergePartResultBean(Configuration config,CriteriaBean criteriaBean,List<String> splitFileNameAndPaths) {
		this.config = config;
		this.criteriaBean = criteriaBean;
		this.splitFileNameAndPaths = splitFileNameAndPaths;
	}


	public void mergeSortFile(String outputFileNameAndPaths) {
		try {
			// ASCII 控制字元 1
			int controlA = 0x01;
			String aChar = new Character((char) controlA).toString();

			// ASCII 控制字元 2
			int controlB = 0x02;
			String bChar = new Character((char) controlB).toString();

			// ASCII 控制字元 3
			int controlC = 0x03;
			String cChar = new Character((char) controlC).toString();

			List<BufferedReader> readers = new ArrayList<>();
			// the current line of each reader; null once that reader is finished
			List<String> datas = new ArrayList<>();

			//write merge data to HDFS
			Path outputPath = new Path(outputFileNameAndPaths);
			FileSystem outputFs =  FileSystem.get(URI.create(outputFileNameAndPaths), config);
			BufferedWriter bufferedWriter=new BufferedWriter(new OutputStreamWriter(outputFs.create(outputPath, true)));

            for (String splitFileNameAndPath : splitFileNameAndPaths) {
                FileSystem fs = FileSystem.get(URI.create(splitFileNameAndPath), config);
                Path path = new Path(splitFileNameAndPath);
                InputStream inputStream = fs.open(path);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                readers.add(reader);
                datas.add(reader.readLine());
            }

			// Direction comes from the first order-by column only; any sequence other than DESC,
			// in any case, sorts ascending.
			boolean orderByAsc = true;
			//check order by sequence
			if(criteriaBean !=null) {
				List<ColumnBean> orderColumnBean = criteriaBean.getOrderByColumns();
				if(orderColumnBean.size()>0) {
					String orderSequence = orderColumnBean.get(0).getSequence();
					if(orderSequence.toUpperCase().equals("DESC")){
						orderByAsc = false;
					}
				}
			}

            //Sort Merge File: each round writes the first of the readers' current lines and reads
            //the next line of that reader, until every reader is finished
			while (true) {
				String min = null;
				int j = -1;

				//find MIN sort key
				for (int i = 0; i < datas.size(); i++) {
					String temp = datas.get(i);
					if (temp == null) {
						continue;
					}
					if (min == null) {
						min = temp;
						j = i;
						continue;
					}

					// Key is the first order-by value: text before 0x03, then before 0x02, then
					// before 0x01, e.g. "42" 0x01 "class X" 0x02 ... gives "42".
					String minKey = min.split(cChar)[0].split(bChar)[0].split(aChar)[0];
					String tempKey = temp.split(cChar)[0].split(bChar)[0].split(aChar)[0];

					//value type
		            AbstractSortMergeCompare compareStrategy = getSortStrategy(min.split(cChar)[0].split(bChar)[0].split(aChar)[1],orderByAsc);

					// Type is read from the current min's class name after 0x01, so both keys are
					// compared as that type; strict comparison keeps the earliest of equal keys.
					if (compareStrategy.compareTo(minKey, tempKey)) {
						min = temp;
						j = i;
					}
				}
				if (min == null) {
					break;
				}

				//write MIN data to HDFS, and get the next line of its reader
				writeToHdfsTempFile(bufferedWriter, min);
				datas.set(j, readers.get(j).readLine());
			}
			for (BufferedReader reader : readers) {
				reader.close();
			}

			// Closing flushes the buffer; without it the output file may be left incomplete.
			bufferedWriter.close();
		} catch (Exception e) {
			// Any IO or parse failure aborts the whole merge as an unchecked exception.
			throw new RuntimeException(e);
		}
	}


	public int getLimitSize() {
		return limitSize;
	}


	public void setLimitSize(int limitSize) {
		this.limitSize = limitSize;
	}


	public boolean isLimit() {
		return isLimit;
	}


	public void setLimit(boolean isLimit) {
		this.isLimit = isLimit;
	}

	/**
	 * get order by type strategy
	 * @param instanceStr
	 * @param asc
	 * @return AbstractSortMergeCompare
	 */
	private AbstractSortMergeCompare getSortStrategy(String instanceStr,boolean asc){

        AbstractSortMergeCompare compareStrategy = new NumberSortMergeCompare();

        // Only the exact ValueCellString class name selects string comparison; every other cell
        // type is parsed as a decimal number.
        if (instanceStr.equals("class com.welderio.hbase.hive.coprocessor.cell.ValueCellString") && asc) {
            compareStrategy = new StringSortMergeCompare();
        } else if (instanceStr.equals("class com.welderio.hbase.hive.coprocessor.cell.ValueCellString") && !asc) {
            compareStrategy = new DescStringSortMergeCompare();
        } else if (!asc){
            compareStrategy = new DescNumberSortMergeCompare();
        }
        return compareStrategy;
    }

   /**
    * write to hdfs temp file
    * @param bufferedWriter
    * @param writeLine
    */
   private void writeToHdfsTempFile(BufferedWriter bufferedWriter,String writeLine){
    	try{

    		// Incremented before the limit check, so with limitSize 3 the fourth and later calls
    		// write nothing.
    		limitCount++;

    		//ASCII 控制字元
    		// 控制字元 1
    		int controlA = 0x01;
    		String aChar = new Character((char) controlA).toString();

    		// 控制字元 3
    	    int controlC  = 0x03;
    		String cChar = new Character((char) controlC).toString();


    		// 控制字元 4
    		int controlD = 0x04;
       		String dChar = new Character((char) controlD).toString();

    		// 控制字元 6
    		int controlE = 0x06;
    		String eChar = new Character((char) controlE).toString();

    		//parse order by column Key and value
			String[] columnValues = writeLine.split(cChar);
    		String[] columnValue = columnValues[1].split(eChar);
    		String resultString="";
    		for(String column : columnValue){
    			// Backslashes are doubled, so a\b becomes a\\b; every value is followed by 0x01,
    			// the last included: cells x and 7 give x 0x01 7 0x01.
    			String cellValue = column.split(dChar)[0].replace("\\", "\\\\");
    			resultString+=cellValue+aChar;

    		}

			//no limit set
			if (!isLimit) {
				bufferedWriter.write(resultString + "\n");
			}

	        if(isLimit &&(limitCount<=limitSize)){
	        	bufferedWriter.write(resultString+"\n");
	        }
    	}catch (Exception e) {
    		throw new RuntimeException(e);
		}
    }
}
