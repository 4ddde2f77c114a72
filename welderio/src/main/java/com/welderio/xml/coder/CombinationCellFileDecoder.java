/*
 * Rebuilds a combination cell from one line, which splits on the cell's separator into a bracketed
 * temp list and a finish flag. Each temp entry stays a string unless it holds a
 * CombinationBean{...} record. That record's TYPE, CELLS, FUNCTIONS and COLUMNS attributes are
 * parsed, and each sub-cell goes to the decoder chosen by its type name.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.coprocessor.bean.CombinationBean;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CombinationCellFileDecoder extends HareCellFileDecoder {
	private static final Logger logger = LoggerFactory.getLogger(CombinationCellFileDecoder.class);
	/**
	 * A nested combination type resolves to a new instance of this class.
	 */
	private HareCellConvertFileDecoder hareCellConvertFileDecoder = new HareCellConvertFileDecoder();

	@Override
	public HareCell getHareCellInstance(String readLine) {

		CombinationCell combinationCell = new CombinationCell();
		Stack<Object> temps = new Stack<Object>();
		logger.info(HareResultBeanFileEncoder.getCombinationCellTempSeparated());
		logger.info(HareResultBeanFileEncoder.getInnerFieldSeparated());
		// Index 0 must be the bracketed temp list and index 1 the finish flag.
		String[] dataValue = readLine.split(combinationCell.getSeparated());
		logger.debug("dataValue length " + dataValue.length);
		for (String d : dataValue) {
			logger.info("d = " + d);
		}
		// Drops the first and last character, e.g. "[x, y]" becomes "x, y".
		dataValue[0] = dataValue[0].substring(1, dataValue[0].length() - 1);
		logger.debug("dataValue[0] = " + dataValue[0]);
		String[] tempArr = null;
		// Prefers the encoder's temp separator when present, falling back to comma plus space.
		if (dataValue[0].indexOf(HareResultBeanFileEncoder.getCombinationCellTempSeparated()) != -1) {
			tempArr = dataValue[0].split(HareResultBeanFileEncoder.getCombinationCellTempSeparated());
		} else {
			tempArr = dataValue[0].split(", ");
		}
		logger.debug("cellValue size = " + tempArr.length);
		// Declared outside the loop, so CELLS uses the TYPE list read before it; TYPE must come
		// first or types is null.
		String[] types = null;
		for (String tempitem : tempArr) {
			logger.debug("cellValue = " + tempitem);
			if (tempitem.indexOf("CombinationBean{") != -1) {
				// temp is combinationbean
				CombinationBean combinBean = new CombinationBean();
				String combinBeanStr = tempitem.substring("CombinationBean{".length(), tempitem.length() - 1);
				String[] combinBeanAttr = combinBeanStr.split(HareResultBeanFileEncoder.getCombinationBeanSeparater());
				logger.info("combinBeanAttr size = " + combinBeanAttr.length);
				for (String attr : combinBeanAttr) {
					logger.debug("attr = " + attr);
					if (attr.indexOf("TYPE:[") != -1) {
						types = attr.replaceAll("TYPE:\\[", "").replaceAll("]", "").split(",");
					} else if (attr.indexOf("CELLS:") != -1) {
						List<HareCell> cells = new ArrayList<HareCell>();
						String[] subcells = (attr.replaceAll("CELLS:", "")).split(HareResultBeanFileEncoder.getInnerFieldSeparated());
						// Types and sub-cell texts pair by index, e.g. types [A, B] decode
						// subcells[0] with A's decoder and subcells[1] with B's.
						for (int i = 0; i < types.length; i++) {
							HareCellFileDecoder cellFileDecoder = hareCellConvertFileDecoder.getFileDecoder(types[i]);
							HareCell subCell = cellFileDecoder.getHareCellInstance(subcells[i]);
							cells.add(subCell);
						}
						combinBean.setCells(cells);
					} else if (attr.indexOf("FUNCTIONS:[") != -1) {
						String[] functionArr = attr.replaceAll("FUNCTIONS:\\[", "").replaceAll("]", "").split(", ");
						List<String> functionList = new ArrayList<String>(functionArr.length);
						for (String function : functionArr) {
							functionList.add(function);
						}
						combinBean.setFunction(functionList);
					} else if (attr.indexOf("COLUMNS:") != -1) {
						combinBean.setColumns((attr.replaceAll("COLUMNS:", "")));
					}
				}
				temps.add(combinBean);
			} else {
				// temp is string
				temps.add(tempitem);
			}
		}
		combinationCell.setTemp(temps);
		// Only "true", in any case, gives true; any other text gives false.
		combinationCell.setFinish(Boolean.parseBoolean(dataValue[1]));
		return combinationCell;
	}

}
