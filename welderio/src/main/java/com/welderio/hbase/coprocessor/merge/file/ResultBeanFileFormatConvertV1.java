package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is a result bean file format implements for version 1.0
 * Use the new <code>ResultBean</code> class
 * And the CellSeparator is CTRL + a
 * And the ValueSeparator is CTRL + b
 */
public class ResultBeanFileFormatConvertV1 extends AbstractResultBeanFileFormatConvert {
	
	private final static Logger logger = LoggerFactory.getLogger(ResultBeanFileFormatConvertV1.class);
	private String cellSeparator="", valueSeparator="";

	public ResultBeanFileFormatConvertV1(){
		// Both separators are single control characters, which are not regex metacharacters, so
		// String.split treats them literally.
		cellSeparator = new Character((char) 1).toString();
		valueSeparator = new Character((char) 2).toString();
	}
	
	/**
	 * Convert a file content to ResultBean
	 */
	@Override
	public ResultBean convertToResultBean(List<String> readLines) {
		String className="", dataLine="";
		try {
			ResultBean resultBean = new ResultBean();
			Map<String, List<HareCell>> maps = new LinkedHashMap<String, List<HareCell>>();
			for (String readLine : readLines) {
				// Field 0 is the row key and each later field is one cell. A line with no
				// separator gives a key with an empty cell list.
				String[] datas = readLine.split(cellSeparator);
				List<HareCell> hareCells = new ArrayList<HareCell>();
				className="";
				// Start at 1 because datas[0] is the key, not a cell.
				for(int i=1;i<datas.length;i++){
					String[] cellValues = datas[i].split(valueSeparator);
					className = cellValues[0];
					dataLine = readLine;
					// The cell type comes from the line itself. It must name a HareCell class with
					// a public no-arg constructor, or the whole call fails.
					HareCell hareCell = (HareCell)Class.forName(cellValues[0]).newInstance();
					// Each cell needs a non-empty value. split drops a trailing empty field, so
					// [1] would be out of bounds.
					hareCell.addValue(cellValues[1]);
					// A key seen on an earlier line is merged cell by cell, by position. Both
					// lines must list the same cell types in the same order, and the later line
					// may not have more cells.
					List<HareCell> mapHareCells = maps.get(datas[0]);
					if(mapHareCells != null){
						HareCell mapHareCell = mapHareCells.get(i-1);
						mapHareCell.mergeCell(hareCell);
						hareCells.add(mapHareCell);
					}else{
						hareCells.add(hareCell);
					}
				}
				// This replaces the earlier list, but LinkedHashMap keeps the key at its first
				// position.
				maps.put(datas[0], hareCells);
			}
			resultBean.setResultMap(maps);
			return resultBean;
		} catch (Exception e) {
			logger.error("DataLine:"+dataLine);
			logger.error("Error ClassName:"+className);
			throw new RuntimeException(e);
		}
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
		try {
			Map<String, List<HareCell>> bigMaps = resultBean.getResultMap();
			Set<Map.Entry<String, List<HareCell>>> sets = bigMaps.entrySet();
			List<HareCell> hareCells;
			for (Map.Entry<String, List<HareCell>> set : sets) {
				String key = set.getKey();
				String data = key;
				hareCells = set.getValue();
				for(HareCell hareCell : hareCells){
					data += cellSeparator+hareCell.getClass().getName()+valueSeparator+hareCell.extractValue();
				}
			
				// data starts as the key, so it is empty only when the key is empty and there are
				// no cells.
				if(!data.equals("")){
					bw.write(data + "\n");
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
		// Only the key (field 0) is compared, using String.compareTo. Merged files must be sorted
		// in this same order.
		return leftString.split(cellSeparator)[0].compareTo(rightString.split(cellSeparator)[0]) == 0;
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
		return leftString.split(cellSeparator)[0].compareTo(rightString.split(cellSeparator)[0]) > 0;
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
		return leftString.split(cellSeparator)[0].compareTo(rightString.split(cellSeparator)[0]) < 0;
	}
}
