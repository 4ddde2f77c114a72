package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.HareResultBeanFileDecoder;
import com.welderio.xml.coder.HareResultBeanFileEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The class is a result bean file format implements for version 2.0
 * Use the new <code>ResultBean</code> class
 * Cells are encoded and decoded with HareResultBeanFileEncoder / HareResultBeanFileDecoder
 */
public class ResultBeanFileFormatConvertV2 extends AbstractResultBeanFileFormatConvert {

	/**
	 * The filesystem is chosen from the scheme of the class-name file path, using this
	 * configuration.
	 */
	private Configuration config;
	private List<String> hareCellClassNames = new ArrayList<String>();
	private String hdfsPath;
	
	public ResultBeanFileFormatConvertV2(Configuration config,String hdfsPath){
		this.config = config;
		this.hdfsPath = hdfsPath;
	}
	 
	/**
	 * Convert a file content to ResultBean
	 */
	@Override
	public ResultBean convertToResultBean(List<String> readLines) {
		HareResultBeanFileDecoder fileDecoder = new HareResultBeanFileDecoder();
		// The class-name file sits directly under hdfsPath. Decoded cells refer to classes in this
		// list.
		String classNameFileNameAndPath = hdfsPath + "/" + HareResultBeanFileEncoder.classNameFileName;
		// The list is loaded once per instance. If the file has no lines, the list stays empty and
		// the file is read again on every call.
		if(hareCellClassNames.size() == 0){
			getHareCellsClassName(classNameFileNameAndPath);
		}
		ResultBean resultBean = new ResultBean();
		// A HashMap keeps no line order. A repeated key replaces the earlier cells without
		// merging.
		Map<String, List<HareCell>> resultMap = new HashMap<String, List<HareCell>>();
		String keyValueSeparated = HareResultBeanFileEncoder.getKeyValueSeparated();
		for (String readLine : readLines) {
			// Empty lines are skipped instead of producing an empty key.
			if(!readLine.equals("")){
				// split takes a regex, so the encoder's key/value separator is used as a pattern;
				// trailing empty strings are kept, so a single empty cell is read as that cell.
				String[] keyValues = readLine.split(keyValueSeparated, -1);
				// A line without the separator maps to an empty cell list rather than being dropped.
				if(keyValues.length > 1){
					List<HareCell> hareCells = fileDecoder.getHareCellsInstance(keyValues[1], hareCellClassNames);
					resultMap.put(keyValues[0], hareCells);
				}else{
					resultMap.put(keyValues[0], new ArrayList<HareCell>());
				}
			}
		}
		resultBean.setResultMap(resultMap);
		return resultBean;
	}
	
	/**
	 * Convert one line string to ResultBean
	 */
	@Override
	public ResultBean convertToResultBean(String readLine) {
		List<String> readLines = new ArrayList<String>();
		readLines.add(readLine);
		return convertToResultBean(readLines);
	}
	
	/**
	 * Write a ResultBean to BufferedWriter
	 */
	@Override
	public void resultBeanWriteToFile(BufferedWriter bw, ResultBean resultBean) {
		HareResultBeanFileEncoder encoder = new HareResultBeanFileEncoder();
		try {
			Map<String, List<HareCell>> maps = resultBean.getResultMap();
			// A null result map writes nothing.
			if(maps != null){
				Set<Map.Entry<String, List<HareCell>>> sets = maps.entrySet();
				for (Map.Entry<String, List<HareCell>> set : sets) {
					String key = set.getKey();
					String value = "";
					List<HareCell> hareCells = set.getValue();
					// recurHareCell returns the cells with a field separator after each one,
					// including the last.
					value = encoder.recurHareCell(hareCells, value,true);
					// drop the trailing field separator; an empty cell list leaves the value empty
					if(value.length() >= HareResultBeanFileEncoder.getFieldSeparated().length()){
						value = value.substring(0, value.length()-HareResultBeanFileEncoder.getFieldSeparated().length());
					}
					// Line format: key, key/value separator, encoded cells, newline. This is the
					// form convertToResultBean splits back.
					bw.write(key + HareResultBeanFileEncoder.getKeyValueSeparated() + value + "\n");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * left == right will return true
	 * 
	 * @param leftString
	 * @param rightString
	 * @return whether the keys of both lines are equal
	 */
	@Override
	public boolean compareLeftAndRightEquals(String leftString,String rightString){
		// Only the part before the key/value separator is compared, using String.compareTo.
		return leftString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0].compareTo(rightString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0]) == 0;
	}
	
	/**
	 * left > right will return true
	 * 
	 * @param leftString
	 * @param rightString
	 * @return whether the left key is greater than the right key
	 */
	@Override
	public boolean compareLeftAndRightGreater(String leftString,String rightString){
		return leftString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0].compareTo(rightString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0]) > 0;
	}

	/**
	 * left < right will return true
	 * 
	 * @param leftString
	 * @param rightString
	 * @return whether the left key is less than the right key
	 */
	@Override
	public boolean compareLeftAndRightLess(String leftString,String rightString){
		return leftString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0].compareTo(rightString.split(HareResultBeanFileEncoder.getKeyValueSeparated())[0]) < 0;
	}

	private void getHareCellsClassName(String classNameFileNameAndPath) {
		try {
			// The list is replaced, not appended to, so a reload never duplicates class names.
			hareCellClassNames = new ArrayList<String>();
			FileSystem hareCellClassNamefs = FileSystem.get(URI.create(classNameFileNameAndPath),config);
			Path hareCellClassNamepath = new Path(classNameFileNameAndPath);
			InputStream hareCellClassInputStream = hareCellClassNamefs.open(hareCellClassNamepath);
			BufferedReader hareCellBrInputStream = new BufferedReader(new InputStreamReader(hareCellClassInputStream));
			while(hareCellBrInputStream.ready()){
				// Each line is one class name, kept in file order.
				hareCellClassNames.add(hareCellBrInputStream.readLine());
			}
			hareCellBrInputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
