/*
 * Rebuilds a CombinationCell from one text line. The line is split on the cell's separator. The
 * first field holds a bracketed list of entries, and an optional second field holds a finish flag.
 * Each entry is either kept as a plain string or, when it contains a CombinationBean{...} block,
 * parsed into a CombinationBean whose TYPE list picks a decoder for each nested cell through
 * CellDecoderSelector. The parsed objects are pushed onto a stack in entry order and stored as the
 * cell's temp contents.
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

class CombinationCellDecoder extends HareCellDecoder {
    private static final Logger log = LoggerFactory.getLogger(CombinationCellDecoder.class);
    /**
     * Maps each nested TYPE name to the decoder that parses the matching CELLS field.
     */
    private CellDecoderSelector cellDecoderSelector = new CellDecoderSelector();

    @Override
    public HareCell decode(String dataLine) {

        CombinationCell cc = new CombinationCell();

        Stack<Object> stack = new Stack<Object>();

        log.info(HareResultBeanFileEncoder.getCombinationCellTempSeparated());
        log.info(HareResultBeanFileEncoder.getInnerFieldSeparated());

        String[] dataValue = dataLine.split(cc.getSeparated(), -1);
        log.debug("dataValue length " + dataValue.length);
        for (String d : dataValue) log.info("d = " + d);

        // Drops the first and last characters, the enclosing brackets, so "[a, b]" becomes "a, b";
        // a field shorter than two characters makes substring throw.
        dataValue[0] = dataValue[0].substring(1, dataValue[0].length() - 1);
        log.debug("dataValue[0] = " + dataValue[0]);
        String[] cellValue = null;

        // Splits on the encoder's temp separator when it appears, otherwise on comma-space.
        if (dataValue[0].indexOf(HareResultBeanFileEncoder.getCombinationCellTempSeparated()) != -1) {
            cellValue = dataValue[0].split(HareResultBeanFileEncoder.getCombinationCellTempSeparated(), -1);
        } else {
            cellValue = dataValue[0].split(", ", -1);
        }

        log.debug("cellValue size = " + cellValue.length);

        // Declared outside both loops, so a bean without its own TYPE reuses the previous bean's
        // types, and CELLS must follow a TYPE attribute or this is still null.
        String[] type = null;
        for (String perCell : cellValue) {
            log.debug("cellValue = " + perCell);
            if (perCell.indexOf("CombinationBean{") != -1) {
                CombinationBean cb = new CombinationBean();
                // Cuts from the prefix length, not from indexOf, so the entry must start with the
                // prefix, and its last character, the closing brace, is dropped.
                String detail = perCell.substring("CombinationBean{".length(), perCell
                        .length() - 1);
                String[] combinBeanAttr = detail.split(HareResultBeanFileEncoder.getCombinationBeanSeparater(), -1);
                log.info("combinBeanAttr size = " + combinBeanAttr.length);

                for (String attr : combinBeanAttr) {
                    log.debug("attr = " + attr);
                    if (attr.indexOf("TYPE:[") != -1) {
                        // Every "]" is removed, so "TYPE:[x,y]" gives {"x","y"}; type names are
                        // split on a bare comma.
                        type = attr.replaceAll("TYPE:\\[", "").replaceAll("]", "")
                                .split(",", -1);
                        continue;
                    } else if (attr.indexOf("CELLS:") != -1) {
                        List<HareCell> cells = new ArrayList();
                        String[] cellData = attr.replaceAll("CELLS:", "").split(
                                HareResultBeanFileEncoder.getInnerFieldSeparated(), -1);
                        // Cells pair with types by position, so fewer data fields than types
                        // throws, while extra fields are ignored.
                        for (int i = 0; i < type.length; i++) {
                            cells.add(cellDecoderSelector.select(type[i]).decode(cellData[i]));
                        }
                        cb.setCells(cells);
                        continue;
                    } else if (attr.indexOf("FUNCTIONS:[") != -1) {
                        // Functions are split on comma-space, unlike TYPE, which uses a bare
                        // comma.
                        String[] function = attr.replaceAll("FUNCTIONS:\\[", "")
                                .replaceAll("]", "").split(", ", -1);
                        List<String> functionList = new ArrayList(function.length);
                        for (String f : function) {
                            functionList.add(f);
                        }
                        cb.setFunction(functionList);
                        continue;
                    } else if (attr.indexOf("COLUMNS:") != -1) {
                        // Columns stay as raw text, and an attribute matching no marker is
                        // skipped.
                        cb.setColumns(attr.replaceAll("COLUMNS:", ""));
                    }
                }
                stack.add(cb);
            } else {
                // Plain strings and beans share one stack, so readers must check each element's
                // type.
                stack.add(perCell);
            }
        }

        cc.setTemp(stack);

        // Boolean.parseBoolean is true only for "true", ignoring case; with no second field, the
        // finish flag is left unset.
        if (dataValue.length > 1) {
            cc.setFinish(Boolean.parseBoolean(dataValue[1]));
        }

        return cc;
    }
}
