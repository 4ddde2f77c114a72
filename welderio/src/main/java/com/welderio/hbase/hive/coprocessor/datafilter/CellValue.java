/*
 * Wraps one operand of a filter expression as text, as bytes, or both, plus an optional type name.
 * Cells built from row bytes get their text through HareDataType, while literals start as text and
 * get bytes only when getValueByteArray is first called. checkDataType must run before isNumeric,
 * isString or isByteArray mean anything; until then all three are false.
 */
package com.welderio.hbase.hive.coprocessor.datafilter;

import com.welderio.hbase.coprocessor.datatype.HareDataType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.util.Bytes;

public class CellValue {
    private String dataType;
    private byte[] valueByteArray;
    private String valueString;
    private boolean isNumeric = false;
    private boolean isString = false;
    private boolean isByteArray = false;

    public CellValue(String datatype, byte[] value){
        setDataType(datatype);
        setValueByteArray(value);
        HareDataType hareDataType = new HareDataType();
		// A null type name is handled as text, so the bytes are converted under the String class
		// name.
		if (datatype == null) {
			setValueString(hareDataType.toString(String.class.getName(), value));
		} else {
        	setValueString(hareDataType.toString(datatype, value));
		}
    }

    public CellValue(String value) {
        setValueString(value);
    }


    public void checkDataType() {
        if (Byte.class.getName().equals(dataType)) {
        	isByteArray = true;
        } else {
        	// Only signed digits with an optional fraction count as numeric: "-12" and "+3.50" are
        	// numeric, while "1e3", ".5" and "" are strings. valueString must not be null here,
        	// since Pattern.matcher throws NullPointerException on null.
        	String regex = "^[-+]?\\d+(\\.\\d+)?$";
        	Pattern pattern = Pattern.compile(regex);
        	Matcher matcher = null;
        	matcher = pattern.matcher(valueString);
        	boolean bool = matcher.matches();
        	if (bool) {
        		isNumeric = true;
        	} else {
        		isString = true;
        	}
        }
    }
    
    
    public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public byte[] getValueByteArray() {
		// The derived bytes are stored in the field, so later calls return the same array.
		if (valueByteArray == null){
	        HareDataType hareDataType = new HareDataType();
			valueByteArray = hareDataType.toByteArray(Byte.class.getName(), valueString);
		}
		return valueByteArray;
	}
	

	public void setValueByteArray(byte[] valueByteArray) {
		this.valueByteArray = valueByteArray;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public boolean isNumeric() {
		return isNumeric;
	}
	
	public boolean isString() {
		return isString;
	}

	public boolean isByteArray() {
		return isByteArray;
	}

	@Override
    public String toString() {
        return String.format("%s (%s, %s, %s)", getClass().getSimpleName(), dataType, valueString, Bytes.toString(valueByteArray));
    }

}
