package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.DistinctCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.util.ArrayList;
import java.util.List;

class DistinctCellFileDecoder extends HareCellFileDecoder {
		
	@Override
	public HareCell getHareCellInstance(String readLine) {
		
		DistinctCell distinctCell = new DistinctCell();
		List<String> distinctValues = new ArrayList<String>();
		readLine = readLine.replace("[", "").replace("]","");
		String[] datas = readLine.split(", ");
		for(String data : datas){
			distinctValues.add(data);
		}
		distinctCell.setDistinctValues(distinctValues);
		return distinctCell;
	}

}
