/*
 * Turns each row of a ResultBean into one text line for the sort-merge step and writes it to the
 * given writer. The line holds the order-by cells as value, control char 1, class, joined by
 * control char 2, then control char 3, then every cell as value, control char 4, class, joined by
 * control char 6. Any failure, including the writer's IOException, is rethrown as a
 * RuntimeException.
 */
package com.welderio.hbase.coprocessor.sort;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SortResultBeanFileFormatConvert {

	public SortResultBeanFileFormatConvert() {
	}

	public void resultBeanWriteToFile(BufferedWriter bw,CriteriaBean criteriaBean,ResultBean resultBean){
		try {
			//Order by 欄位
			List<ColumnBean> orderByColumnBeans = criteriaBean.getOrderByColumns();
			List<String> orderByIndexs = new ArrayList<>();

			//ASCII 控制字元 1
			int controlA = 0x01;
   			String aChar = new Character((char) controlA).toString();

			//ASCII 控制字元 2
			int controlB = 0x02;
   			String bChar = new Character((char) controlB).toString();

			//ASCII 控制字元 3
			int controlC = 0x03;
   			String cChar = new Character((char) controlC).toString();

			//ASCII 控制字元 4
			int controlD = 0x04;
   			String dChar = new Character((char) controlD).toString();


   			int controlE = 0x06;
   			String eChar = new Character((char) controlE).toString();

			for (ColumnBean orderByColumnBean : orderByColumnBeans) {
                String orderByIndex = "";
                for (String columnName : orderByColumnBean.getColumnName()) {
                    orderByIndex += columnName;
                }
				orderByIndexs.add(orderByIndex);
			}

			Set<Map.Entry<String, List<HareCell>>> resultBeanSets = resultBean.getResultMap().entrySet();
			for (Map.Entry<String, List<HareCell>> resultBeanSet : resultBeanSets) {
				String orderByValue = "";
				List<HareCell> hareCells = resultBeanSet.getValue();
				for (String orderByIndex : orderByIndexs) {
					// Removing every "C" from the joined column names gives the cell index, e.g.
					// "C3" gives 3.
					int index = Integer.parseInt(orderByIndex.replace("C", ""));
					String value = hareCells.get(index).extractValue();
					// Class.toString yields "class " plus the full name, which the merge matches
					// to pick string or number comparison.
					orderByValue += value+aChar+hareCells.get(index).getClass()+bChar;
				}
                // Drops the trailing control char 2; with no order-by columns the string is empty
                // and substring throws.
                orderByValue = orderByValue.substring(0, orderByValue.length() - 1);

				String dataValue = "";
				for (HareCell hareCell : hareCells) {
					dataValue += hareCell.extractValue()+dChar + hareCell.getClass() + eChar;
				}
				dataValue = dataValue.substring(0, dataValue.length() - 1);

				String writeLine = orderByValue + cChar + dataValue;

				//Data write to outPutFile
                bw.write(writeLine+"\n");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
