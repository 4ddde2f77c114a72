package com.welderio.xml.coder;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds a ResultBean from the data file and from the class-name file that
 * HareResultBeanFileEncoder writes under the same hdfsPath.
 */
public class HareResultBeanFileDecoder extends AbstractDecoder{
	/**
	 * Initialize variable define
	 */
	private static final Logger logger = LoggerFactory.getLogger(HareResultBeanFileDecoder.class);
	
	/**
	 * This name must match HareResultBeanFileEncoder.classNameFileName, because both sides build
	 * the same path from it.
	 */
	private String classNameFileName = "resultBeanMapHareInstance";
	private String classNameFileNameAndPath = "";
	
	public HareResultBeanFileDecoder() {}
	
	public HareResultBeanFileDecoder(Configuration config, 
			String hdfsPath, String dataFileNameAndPath) {
		super(config, hdfsPath, dataFileNameAndPath);
	}
	
	@Override
	public Object fromXML() {
		try {
			List<String> readLines = new ArrayList<String>();
			
			/*For data purpose*/
			FileSystem hareCellDatafs = FileSystem.get(URI.create(getFilePath()), getConfig());
			Path hareCellDatapath =  new Path(getFilePath());
			
			InputStream hareCellDataInputStream = hareCellDatafs.open(hareCellDatapath);
			BufferedReader hareCellDataBrInputStream = new BufferedReader(new InputStreamReader(hareCellDataInputStream));
			
			// The whole data file is held in memory as lines before any decoding starts.
			while (hareCellDataBrInputStream.ready()) {
				String readLine = hareCellDataBrInputStream.readLine();
				readLines.add(readLine);
			}
			
			hareCellDataBrInputStream.close();
			
			return convertToResultBean(readLines);
		}catch(Exception e) {
			throw new RuntimeException(e);
		}	
	}
	
	public ResultBean convertToResultBean(List<String> readLines) {
		logger.info("convertToResultBean " + readLines.size());
		
		// This must be set before getHareCellsClassName runs, because that method reads the field.
		classNameFileNameAndPath = getHdfsPath() + "/" + classNameFileName;
		List<String> hareCellClassNames = this.getHareCellsClassName();
		
		ResultBean resultBean = new ResultBean();
		Map<String, List<HareCell>> resultMap = new HashMap<String, List<HareCell>>();
		
		String keyValueSeparated = HareResultBeanFileEncoder.getKeyValueSeparated();
	
		for(String readLine : readLines) {
			// Blank lines are skipped.
			if(!readLine.equals("")) {
				// Trailing empty strings are kept, so a line holding a key, the separator and one
				// empty cell gives that cell. A line without the separator maps to an empty list.
				String keyValues[] = readLine.split(keyValueSeparated, -1);
				
				if(keyValues.length > 1) { 
					List<HareCell> hareCells = getHareCellsInstance(keyValues[1], hareCellClassNames);
					// With a duplicate key, the later line replaces the earlier one.
					resultMap.put(keyValues[0], hareCells);
				} else {
					resultMap.put(keyValues[0], new ArrayList<HareCell>());
				}
			}	
		}// end for(String readLine : readLines) {
		
		resultBean.setResultMap(resultMap);
		
		return resultBean;
	}
	
	/**
	 * The file holds one class name per line, in the same order as the cells in each record.
	 */
	protected List<String> getHareCellsClassName() {
		try {
			List<String> hareCellClassNames = new ArrayList<String>();
			
			/*For header purpose, HareCells class name*/
			FileSystem hareCellClassNamefs = FileSystem.get(URI.create(
					classNameFileNameAndPath), getConfig());
			Path hareCellClassNamepath = new Path(classNameFileNameAndPath);
			
			InputStream hareCellClassInputStream = hareCellClassNamefs.open(hareCellClassNamepath);
			BufferedReader hareCellBrInputStream = new BufferedReader(new InputStreamReader(hareCellClassInputStream));
			
			while (hareCellBrInputStream.ready()) {
				hareCellClassNames.add(hareCellBrInputStream.readLine());
			}
			
			hareCellBrInputStream.close();

			return hareCellClassNames;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Field i is decoded by the decoder for class name i. A record needs at least as many fields
	 * as there are class names, and extra fields are ignored. Trailing empty fields are kept, so
	 * an empty last cell reads as an empty value.
	 */
	public List<HareCell> getHareCellsInstance(String records, 
			List<String> hareCellClassNames) {
		HareCellConvertFileDecoder hareCellConvertFileDecoder = new HareCellConvertFileDecoder();
		
		String fieldSeparated =  HareResultBeanFileEncoder.getFieldSeparated();
		List<HareCell> hareCells = new ArrayList<HareCell>();
		
		String fields[] = records.split(fieldSeparated, -1);

		int i = 0;
		for(String hareCellClassName : hareCellClassNames) {
			HareCellFileDecoder cellFileDecoder = hareCellConvertFileDecoder.getFileDecoder(hareCellClassName);
			HareCell hareCell = cellFileDecoder.getHareCellInstance(fields[i]);
			
			hareCells.add(hareCell);
			i++;
		}
		
		return hareCells;
	}
}
