/*
 * Pairs a list of function names with a column string and a list of cells, and totals the values
 * of those cells. toString returns that total, so printing a bean runs the summation.
 */
package com.welderio.hbase.coprocessor.bean;

import com.welderio.hbase.hive.coprocessor.cell.CellSelector;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class CombinationBean {

	private List<String> function;
	private List<HareCell> cells;
	private String columns;
	
	/**
	 * With this constructor, cells stays null until setCells is called; only the two-argument
	 * constructor creates the empty list.
	 */
	public CombinationBean(){}
	
	public CombinationBean(List<String> function, String columns){
		this.function = function;
		this.columns = columns;
		cells = new ArrayList<HareCell>();
	}

	public List<String> getFunction() {
		return function;
	}

	public String getColumns() {
		return columns;
	}

	public List<HareCell> getCells() {
		return cells;
	}
	
	public void setFunction(List<String> function) {
		this.function = function;
	}

	public void setCells(List<HareCell> cells) {
		this.cells = cells;
	}
	
	public void setColumns(String columns) {
		this.columns = columns;
	}
	
	/**
	 * The loop does not stop early, and an empty function list returns true because nothing sets
	 * result to false.
	 */
	public boolean isAllSum(){
		boolean result = true;
		for(String func : function){
			if(!CellSelector.STRATEGY_SUM.equals(func)){
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return takeTotalValue();
	}
	
	public String takeTotalValue(){
		
		BigDecimal result = BigDecimal.ZERO;
		// If any function equals STRATEGY_DISTINCT, the method returns "0" without reading any
		// cell.
		if(CollectionUtils.containsAny(function, Arrays.asList(new String[]{CellSelector.STRATEGY_DISTINCT}))){
			return result.toString();
		}else{
			for(HareCell cell : cells){
				// Each cell's extracted string is parsed as a BigDecimal, so addition is exact.
				// For example, "1.5" plus "2.25" gives "3.75".
				result = result.add(new BigDecimal(cell.extractValue()));
			}
		}
		
		return result.toString();
	}
}
