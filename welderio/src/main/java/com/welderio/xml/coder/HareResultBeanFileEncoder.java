/*
 * Flattens a ResultBean's map of keys to HareCell lists into text lines and writes them to Hadoop
 * file system paths. toXML first gathers the cell class names from one entry and writes them, one
 * per line, to resultBeanMapHareInstance under getHdfsPath(), but only if that file is absent. It
 * then turns each entry into a line of key, key-value separator and cells joined by the field
 * separator. HareResultBeanFileDecoder splits lines with these same static separator methods.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Writes a ResultBean as separator-delimited data lines, plus a file
 *  listing the HareCell class names.
 */
public class HareResultBeanFileEncoder extends AbstractEncoder {

	/**
	 * Initialize variable define
	 */
	private static final Logger logger = LoggerFactory.getLogger(HareResultBeanFileEncoder.class);
	
	/**
	 * The decoder holds its own copy of this file name, so the two must change together.
	 */
	public static String classNameFileName = "resultBeanMapHareInstance";
	private String classNameFileNameAndPath = "";
	
	/**
	 * Both lists are cleared when a bean is read, so a second toXML call on one instance writes
	 * only the new bean.
	 */
	private List<String> dataLines = new ArrayList<String>();
	private List<String> hareCellClassNames = new ArrayList<String>();
	
	public HareResultBeanFileEncoder() {}
	
	public HareResultBeanFileEncoder(Configuration config, String hdfsPath, String dataFileNameAndPath) {
		super(config, hdfsPath, dataFileNameAndPath);
	}

	@Override
	public void toXML(Object object) {
		
		classNameFileNameAndPath = getHdfsPath() + "/" + classNameFileName;
		
		this.readResultBeanMetaObject(object);
		this.resultBeanClassNameWriteToFile();
		
		this.readResultBeanDataObject(object);
		this.resultBeanDataWriteToFile();
	}
	
	/**
	 * Writes data lines into the caller's writer without flushing or closing it, so the caller
	 * owns that stream; the class name file is handled as in toXML(Object).
	 */
	public void toXML(BufferedWriter bufferedWriter, Object object) {
		
		classNameFileNameAndPath = getHdfsPath() + "/" + classNameFileName;
		
		this.readResultBeanMetaObject(object);
		this.resultBeanClassNameWriteToFile();
		
		this.readResultBeanDataObject(object);
		this.resultBeanDataWriteToFile(bufferedWriter);
	}

	/**
	 * Returns a new two-character string on each call; the decoder passes it to String.split, so
	 * both sides must build the same pair.
	 */
	public static String getFieldSeparated() {
		int controlB = 0x02;
		String bChar = new Character((char)controlB).toString();
		int controlO = 0x0F;
		String oChar = new Character((char)controlO).toString();
		
		return bChar + oChar;
	}
	
	public static String getCombinationCellTempSeparated() {
		int controlE = 0x05;
		String eChar = new Character((char)controlE).toString();
		int controlO = 0x0F;
		String oChar = new Character((char)controlO).toString();
		
		return eChar + oChar;
	}
	
	public static String getCombinationBeanSeparater() {
		int controlH = 0x08;
		String hChar = new Character((char)controlH).toString();
		int controlO = 0x0F;
		String oChar = new Character((char)controlO).toString();
		
		return hChar + oChar;
	}
	
	/**
	 * Used for cells nested in a CombinationBean, so splitting a record on the field separator
	 * keeps nested cells together.
	 */
	public static String getInnerFieldSeparated() {
		int controlD = 0x04;
		String dChar = new Character((char)controlD).toString();
		int controlP = 0x10;
		String pChar = new Character((char)controlP).toString();
		
		return dChar + pChar;
	}
	
	public static String getKeyValueSeparated() {
		int controlC = 0x03;
		String cChar = new Character((char)controlC).toString();
		int controlO = 0x0F;
		String oChar = new Character((char)controlO).toString();
		
		return cChar + oChar;
	}
	
	/**
	 * Class names come from the first entry, in the map's iteration order, whose list is
	 * non-empty; if every list is empty, no names are collected.
	 */
	private void readResultBeanMetaObject(Object object) {
		hareCellClassNames.clear();
		ResultBean resultBean = (ResultBean) object;
		Map<String, List<HareCell>> maps = resultBean.getResultMap();
		
		// A null result map has no class names.
		if(maps == null) {
			return;
		}
		Set<Map.Entry<String, List<HareCell>>> sets = maps.entrySet();
	
		
		  for(Map.Entry<String, List<HareCell>> set : sets) {
			  List<HareCell> hareCells = set.getValue();
				
			  for(HareCell hareCell : hareCells) {
				  hareCellClassNames.add(hareCell.getClass().getName());
			  }
			  
			  if(hareCellClassNames.size() > 0) {
				  break;
			  }
		  }  
	}
	
	private void resultBeanClassNameWriteToFile() {
		try {
			Path path = new Path(classNameFileNameAndPath);
			FileSystem fs = FileSystem.get(URI.create(classNameFileNameAndPath), getConfig());	
			
			// write the class name file only if it does not exist yet
			if(!fs.exists(path)) {			
				// Because an existing file is kept, the class list from the first bean written
				// under getHdfsPath() stays for later beans. If create fails, only a warning is
				// logged, and toXML still writes the data file.
				FSDataOutputStream fsDataOutputStream = null;
				
				try {
					fsDataOutputStream = fs.create(path, false);
				} catch(IOException e) {
					logger.warn(e.getMessage());	
					return;
				}
				
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fsDataOutputStream));
				
				for(String hareCellClassName : this.hareCellClassNames) {
					bufferedWriter.write(hareCellClassName + "\n");
				}
				
				bufferedWriter.close();
			}
		} catch(Exception e) {			
			throw new RuntimeException(e);	
		}
	}
	
	private void readResultBeanDataObject(Object object) {
		dataLines.clear();
		ResultBean resultBean = (ResultBean) object;
	
		Map<String, List<HareCell>> maps = resultBean.getResultMap();
	
		if(maps != null) {
			Set<Map.Entry<String, List<HareCell>>> sets = maps.entrySet();
			
			for(Map.Entry<String, List<HareCell>> set : sets) {
				String key = set.getKey();
				String value = "";
				List<HareCell> hareCells = set.getValue();
	
				// For cells A and B the recursion returns A, FS, B, FS, and the trailing field
				// separator is cut to give A, FS, B. An empty list yields an empty value shorter
				// than the separator, so the line is just the key and the key-value separator.
				value = recurHareCell(hareCells, value, true);
				if(value.length() >= getFieldSeparated().length()) {
					value = value.substring(0,  value.length() - getFieldSeparated().length());
				}
				
				dataLines.add(key + getKeyValueSeparated() + value);
			}
		}
	}

	/**
	 * Appends each cell's toString() and a separator: the field separator when firstRecure is
	 * true, the inner separator in nested calls, where the trailing one is kept.
	 */
	public String recurHareCell(List<HareCell> hareCells, String value, boolean firstRecure) {
		for(HareCell hareCell : hareCells) {		
			  if(!(hareCell instanceof CombinationCell)) {
				  if(firstRecure) {
					  value += hareCell + getFieldSeparated();
				  } else {
					  value += hareCell + getInnerFieldSeparated();
				  }
			  } else {
				  CombinationCell combinCell = (CombinationCell)hareCell;
				  String result = "";
				  
				  // A CombinationCell becomes its temp elements in brackets, each followed by the
				  // temp separator, then getSeparated() and getFinish(): temp [x, y] gives [x TS y
				  // TS] followed by separated and finish.
				  String tempStr = "[";
				  
				  for(Iterator<Object> it = combinCell.getTemp().iterator(); it.hasNext();) {
					  Object elm = it.next();
					  
					  if(elm instanceof CombinationBean) {
						  CombinationBean combinBean = (CombinationBean)elm;

						  // A CombinationBean becomes CombinationBean{TYPE:[...] CELLS:...
						  // FUNCTIONS:... COLUMNS:...}, with the bean separator after the first
						  // three parts; cells of classes P and Q give TYPE:[P,Q].
						  String cellType = "TYPE:[";

						  for(int c=0; c < combinBean.getCells().size(); c++) {
							  HareCell cell = combinBean.getCells().get(c);
							  
							  cellType += cell.getClass().getName();
							  
							  if(c+1 < combinBean.getCells().size()) {
								  cellType += ",";
							  }
						  }
						  
						  cellType += "]" + getCombinationBeanSeparater();

						  String cellsStr = "CELLS:" + recurHareCell(combinBean.getCells(), "", false) + getCombinationBeanSeparater(); 
						  
						  String function = "FUNCTIONS:" + combinBean.getFunction() + getCombinationBeanSeparater(); 

						  String column = "COLUMNS:" + combinBean.getColumns();

						  logger.debug("CELLS = " + cellsStr);
						  logger.debug("TYPE= = " + cellType);
						  logger.debug("FUNCTION = " + function);
						  logger.debug("COLUMNs = " + column);
						  
						  tempStr += "CombinationBean{" +
								  			cellType +
								  			cellsStr +
								  			function +
								  			column + "}";
					  } else {
						  tempStr += elm;
					  }

					  tempStr += getCombinationCellTempSeparated();
				  }

				  tempStr += "]";
				  result = tempStr + combinCell.getSeparated() + combinCell.getFinish();
				  
				  if(firstRecure) {
					  value += result + getFieldSeparated();
				  } else {
					  value += result + getInnerFieldSeparated();
				  }
			  }
		}
		
		return value;
	}

	public void resultBeanDataWriteToFile(BufferedWriter bufferedWriter) {
		try {				
			for(String dataLine : this.dataLines) {
				bufferedWriter.write(dataLine + "\n");
			}
			
		} catch(Exception e) {			
			 throw new RuntimeException(e);	
		}
	}
	
	/**
	 * create with overwrite true replaces any earlier data file, unlike the class name file, which
	 * is only created once.
	 */
	public void resultBeanDataWriteToFile() {
		try {				
			Path path = new Path(getFilePath());
			FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());	
			
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
			this.resultBeanDataWriteToFile(bufferedWriter);
			bufferedWriter.close();
			
		} catch(Exception e) {			
			 throw new RuntimeException(e);	
		}
	}
}
