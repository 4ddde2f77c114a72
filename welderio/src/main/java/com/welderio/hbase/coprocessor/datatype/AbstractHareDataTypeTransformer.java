/*
 * Subclasses implement one abstract method that turns raw bytes into text, given a target column
 * type string.
 */
package com.welderio.hbase.coprocessor.datatype;

public abstract class AbstractHareDataTypeTransformer {
	abstract public String toString(String targetColumnsType, byte[] srcData);
}
