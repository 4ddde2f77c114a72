/*
 * Holds a start and stop row key, an operator string and a flag as a mutable bean, whose text form
 * shows only the two keys.
 */
package com.welderio.hbase.coprocessor.bean;

public class RowKeyStartAndStopBean {
	private String startRowkey;
	private String stopRowkey;
	private String operator;
	/**
	 * Stays false until setIsRowkey is called.
	 */
	private boolean isRowkey = false;
	
	public String getStartRowkey() {
		return startRowkey;
	}
	public void setStartRowkey(String startRowkey) {
		this.startRowkey = startRowkey;
	}
	public String getStopRowkey() {
		return stopRowkey;
	}
	public void setStopRowkey(String stopRowkey) {
		this.stopRowkey = stopRowkey;
	}
	public boolean getIsRowkey() {
		return isRowkey;
	}
	public void setIsRowkey(boolean isRowkey) {
		this.isRowkey = isRowkey;
	}	
	
	 public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
     * string that represents start row and stop row
     * @return a string that represents the object
     */
    @Override
    public String toString() {
    	// Operator and isRowkey are left out, and a null key prints as the text null, for example
    	// start key:null stop key:b.
    	return new StringBuilder()  
   		         .append("start key:").append(startRowkey).append(" ")  
   		         .append("stop key:").append(stopRowkey).toString();  
    }
}
