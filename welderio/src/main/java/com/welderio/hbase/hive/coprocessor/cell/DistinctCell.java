/*
 * Collects distinct string values for one column. extractValue returns null, and the result comes
 * from extractValues, which returns the cell's own list rather than a copy. mergeCell joins both
 * lists, sorts them by String.compareTo and drops repeats, so a merged list is sorted while an
 * unmerged one keeps the order values arrived in.
 */
package com.welderio.hbase.hive.coprocessor.cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistinctCell extends HareCell {
	
	private static final Logger logger = LoggerFactory.getLogger(DistinctCell.class);

	private List<String> distinctValues = new ArrayList<String>();

	@Override
	public void addValue(String value) {
		// Duplicates are detected with equals() by scanning the list, and first-seen order is kept
		// until a merge. A null value (no value in that row) is not a distinct value.
		if(value != null && !distinctValues.contains(value)) {
			distinctValues.add(value);
		}
	}

	@Override
	public String extractValue() {
		return null;
	}

	@Override
	public List<String> extractValues() {
		return distinctValues;
	}

	@Override
	public void mergeCell(HareCell cell) {
		logger.debug("Merge Distinct start");
		if(cell instanceof DistinctCell){
			// When both lists come from addValue or earlier merges, each value appears at most
			// twice after the join, and sorting puts the two copies side by side so one pass drops
			// the second.
			List<String> otherValues = ((DistinctCell) cell).getDistinctValues();
			List<String> ownValues = this.distinctValues;
			
			List<String> distinctTemps = new ArrayList<String>();
			distinctTemps.addAll(otherValues);
			distinctTemps.addAll(ownValues);
			// compareTo orders by UTF-16 code units, so "B" sorts before "a"; addValue never
			// stores null, so no element is null here.
			Collections.sort(distinctTemps, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			for(int i=1;i<distinctTemps.size();i++){
				if(distinctTemps.get(i).equals(distinctTemps.get(i - 1))){
					distinctTemps.remove(i);
				}
			}
			
			// The merged list replaces the old one, so a list obtained earlier from extractValues
			// no longer shows later changes.
			this.setDistinctValues(distinctTemps);
			logger.debug("Merge Distinct finish");
		}else{
			throw new RuntimeException("Not The Same HareCell Instance Type!!!");
		}
	}

	public List<String> getDistinctValues() {
		return distinctValues;
	}

	public void setDistinctValues(List<String> distinctValues) {
		this.distinctValues = distinctValues;
	}

	@Override
	public String toString() {
		return getDistinctValues().toString();
	}
	
}
