/*
 * Parses text lines into a ResultBean, where each line holds a key and then CTRL-A-separated
 * cells, each cell being a class name and a value joined by CTRL-B. Each named HareCell class is
 * created by reflection and its stored value is set directly. Keys fill an insertion-ordered map,
 * and a later line with the same key replaces the earlier cell list. The single-line, write and
 * compare operations only return null, write nothing or return false.
 */
package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.hive.coprocessor.cell.CountCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.MaxCell;
import com.welderio.hbase.hive.coprocessor.cell.MinCell;
import com.welderio.hbase.hive.coprocessor.cell.SumCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellNumber;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A result bean file format that only reads files, setting the stored cell values directly
 * And the CellSeparator is CTRL + a
 * And the ValueSeparator is CTRL + b 
 */
public class ResultBeanFileFormatShow extends AbstractResultBeanFileFormatConvert {
	
	private final static Logger logger = LoggerFactory.getLogger(ResultBeanFileFormatShow.class);
	private String cellSeparator="", valueSeparator="";

	public ResultBeanFileFormatShow(){
		cellSeparator = new Character((char) 1).toString();
		valueSeparator = new Character((char) 2).toString();
	}
	
	/**
	 * Convert a file content to ResultBean
	 */
	@Override
	public ResultBean convertToResultBean(List<String> readLines) {
		// These are declared outside the try so the catch block can log the line and class name
		// being parsed when the failure happened.
		String className="", dataLine="";
		try {
			ResultBean resultBean = new ResultBean();
			Map<String, List<HareCell>> maps = new LinkedHashMap<String, List<HareCell>>();
			for (String readLine : readLines) {
				// For example "k" CTRL-A "pkg.X" CTRL-B "5" gives key "k" and one cell field; a
				// line with no CTRL-A gives only the key and an empty cell list.
				String[] datas = readLine.split(cellSeparator);
				List<HareCell> hareCells = new ArrayList<HareCell>();
				className="";
				for(int i=1;i<datas.length;i++){
					// A field without a CTRL-B, or with nothing after it, leaves cellValues with
					// one element, so reading cellValues[1] throws and is rethrown as a
					// RuntimeException after logging.
					String[] cellValues = datas[i].split(valueSeparator);
					className = cellValues[0];
					dataLine = readLine;
					// The class must be loadable and have an accessible no-argument constructor,
					// or the whole conversion fails.
					HareCell hareCell = (HareCell)Class.forName(cellValues[0]).newInstance();
					// The checks run in order and the first match wins, so a type that passes more
					// than one check gets the earlier setter.
					if(hareCell instanceof CountCell){
						((CountCell) hareCell).setCount(cellValues[1]);
					}else if(hareCell instanceof ValueCellString){
						((ValueCellString) hareCell).setValue(cellValues[1]);
					}else if(hareCell instanceof SumCell){
						((SumCell) hareCell).setSum(cellValues[1]);
					}else if(hareCell instanceof MaxCell){
						((MaxCell) hareCell).setMax(cellValues[1]);
					}else if(hareCell instanceof MinCell){
						((MinCell) hareCell).setMin(cellValues[1]);
					}else if(hareCell instanceof ValueCellNumber){
						((ValueCellNumber) hareCell).setValue(cellValues[1]);
					}else{
						// Cell types not listed above receive the value through addValue instead
						// of a direct setter.
						hareCell.addValue(cellValues[1]);
					}
					hareCells.add(hareCell);
				}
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
	 * Not supported, always returns null
	 */
	@Override
	public ResultBean convertToResultBean(String readLine) {
		return null;
	}
	
	/**
	 * Not supported, writes nothing
	 */
	@Override
	public void resultBeanWriteToFile(BufferedWriter bw, ResultBean resultBean) {
		
	}

	/**
	 * Not supported, always returns false
	 */
	@Override
	public boolean compareLeftAndRightEquals(String leftString,String rightString){
		return false;
	}

	/**
	 * Not supported, always returns false
	 */
	@Override
	public boolean compareLeftAndRightGreater(String leftString,String rightString){
		return false;
	}

	/**
	 * Not supported, always returns false
	 */
	@Override
	public boolean compareLeftAndRightLess(String leftString,String rightString){
		return false;
	}
}
