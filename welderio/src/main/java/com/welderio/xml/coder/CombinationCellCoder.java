/*
 * Rebuilds a combination cell from a bracketed temp list, the cell separator and a finish flag.
 * Entries holding a CombinationBean block become beans whose nested cells are decoded through the
 * factory by their recorded type. Other entries stay plain strings.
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

class CombinationCellCoder extends AbstractCellCoder {
  private static final Logger logger =  LoggerFactory.getLogger(CombinationCellCoder.class);
  /**
   * Finds the coder for each nested cell named in a bean's TYPE list.
   */
  private CellCoderFactory  coderFactory = new CellCoderFactory();
  @Override
  public HareCell decode(String dataValue) {
    CombinationCell cell = new CombinationCell();
    Stack<Object> temps = new Stack<>();
    logger.info(HareResultBeanFileEncoder.getCombinationCellTempSeparated());
    logger.info(HareResultBeanFileEncoder.getInnerFieldSeparated());
    // values[0] is the bracketed temp list and values[1] is the finish flag.
    String[] values = dataValue.split(cell.getSeparated());
    logger.debug("dataValue length " + values.length);
    for (String d :values) {
      logger.info("d = " + d);
    }
    
    // strip the surrounding brackets of the temp list
    values[0] = values[0].substring(1, values[0].length() - 1);
    logger.debug("dataValue[0] = " + values[0]);
    String[] cellValues;
    // Entries are split on the encoder's temp separator when it occurs, and otherwise on ", ", so
    // "a, b" gives "a" and "b".
    if (values[0].indexOf(HareResultBeanFileEncoder.getCombinationCellTempSeparated()) != -1) {
      cellValues = values[0].split(HareResultBeanFileEncoder.getCombinationCellTempSeparated());
    } else {
      cellValues = values[0].split(", ");
    }
    logger.debug("cellValue size = " + cellValues.length);
    // TYPE sets this and CELLS reads it, so TYPE must come before CELLS within a bean.
    String[] types = null;
    for (String cellValue : cellValues) {
      logger.debug("cellValue = " + cellValue);
      if( cellValue.indexOf("CombinationBean{") != -1) {
        
        CombinationBean bean = new CombinationBean();
        // Drops the "CombinationBean{" prefix and the last character, the closing brace.
        String beanText = cellValue.substring("CombinationBean{".length(),cellValue.length() - 1);
        String[] combinBeanAttrs = beanText.split(HareResultBeanFileEncoder.getCombinationBeanSeparater());
        logger.info("combinBeanAttr size = " + combinBeanAttrs.length);
        for (String attr : combinBeanAttrs) {
          logger.debug("attr = " + attr);
          if (attr.indexOf("TYPE:[") != -1) {
            // For example "TYPE:[x,y]" becomes "x,y" and then types x and y; every ] in the
            // attribute is removed.
            String typeValue = attr.replaceAll("TYPE:\\[", "").replaceAll("]", "");
            types = typeValue.split(",");
          } else if (attr.indexOf("CELLS:") != -1) {
            List<HareCell> cells = new ArrayList<>();
            String[] cellTexts = attr.replaceAll("CELLS:", "").split(HareResultBeanFileEncoder.getInnerFieldSeparated());
            // The i-th cell text is decoded with the i-th type, so there must be at least as many
            // cell texts as types.
            for (int i = 0; i < types.length; i++) {
              cells.add(coderFactory.getCoder(types[i]).decode(cellTexts[i]));
            }
            bean.setCells(cells);
          } else if (attr.indexOf("FUNCTIONS:[") != -1) {
            
            String[] functions = attr.replaceAll("FUNCTIONS:\\[", "").replaceAll("]", "").split(", ");
            List<String> functionList = new ArrayList<>(functions.length);
            for (String functionName : functions) {
              functionList.add(functionName);
            }
            bean.setFunction(functionList);
          } else if (attr.indexOf("COLUMNS:") != -1) {
            bean.setColumns(attr.replaceAll("COLUMNS:", ""));
          }
        }
        temps.add(bean);
      } else {
        temps.add(cellValue);
      }
    }
    
    cell.setTemp(temps);
    // parseBoolean gives false for anything but "true", ignoring case.
    cell.setFinish(Boolean.parseBoolean(values[1]));
    return cell;
  }

}
