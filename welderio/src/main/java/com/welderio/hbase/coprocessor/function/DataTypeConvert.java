/*
 * Turns raw HBase cell bytes into a double according to a type name, and picks the larger or
 * smaller of two doubles by a selector flag. The typed bytesToDouble and compare are independent
 * static helpers; MAX and MIN are the only selector values compare acts on.
 */
package com.welderio.hbase.coprocessor.function;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTypeConvert {
	private static final Logger logger = LoggerFactory
			.getLogger(DataTypeConvert.class);

	public static int MAX = 1;
	public static int MIN = 2;
	
	private static String SHORT = "SHORT";
	private static String INTEGER = "INTEGER";
	private static String FLOAT = "FLOAT";
	private static String LONG = "LONG";
	private static String DOUBLE = "DOUBLE";
	private static String STRING = "STRING";

	/**
	 *  byte轉換為double（目前固定回傳0.0）
	 * @param source	原始輸入資料
	 * @return			0.0
	 */
	public static double bytesToDouble(byte[] source) {
		logger.info("DataTypeConvert bytesToDouble");
	    if (source.length == 8) {
	    }
		return 0.0;
	}
	
	/**
	 * byte轉換為 指定資料型態
	 * @param source	原始輸入資料
	 * @param dataType		資料型態
	 * @return			轉換資料
	 */
	public static double bytesToDouble(byte[] source, String dataType) {
		logger.info("DataTypeConvert bytesToDouble");
	    double returnValue=0.0;
	    // Upper-casing lets callers pass "long" or "Long", and a null dataType throws here. The
	    // numeric branches decode the fixed-width big-endian layout that Bytes.toBytes writes,
	    // while STRING and any unknown name parse the bytes as text, so non-numeric text throws
	    // NumberFormatException.
	    String tempDataType=dataType.toUpperCase();
	    if (tempDataType.equals(STRING)) {
	    	returnValue=Double.valueOf(Bytes.toString(source));
	    }else if (tempDataType.equals(SHORT)) {
			returnValue=Bytes.toShort(source);
		}else if (tempDataType.equals(INTEGER)) {
			returnValue=Bytes.toInt(source);
		}else if (tempDataType.equals(FLOAT)) {
			returnValue=Bytes.toFloat(source);
		}else if (tempDataType.equals(LONG)) {
			returnValue=Bytes.toLong(source);
		}else if (tempDataType.equals(DOUBLE)) {
			returnValue=Bytes.toDouble(source);
		}else {
			returnValue=Double.valueOf(Bytes.toString(source));
		}
		
		return returnValue;
	}
	
	/**
	 * compare(3, 5, MAX) gives 5 and compare(3, 5, MIN) gives 3, while any other selector leaves
	 * the 0 default.
	 */
	public static double compare(double value1,double value2,int parameter){
		double result=0;
		if(parameter==MAX){
			if(value1>value2){
				result=value1;
			}else{
				result=value2;
			}
		}else if (parameter==MIN){
			if(value1>value2){
				result=value2;
			}else{
				result=value1;
			}
		}
		
		return result;
	}
}
