/*
 * Stores one string value for a HareCell; setValue, addValue and mergeCell each replace it
 * outright, and extractValue and toString hand it back unchanged.
 */
package com.welderio.hbase.hive.coprocessor.cell;

public class ValueCellString extends HareCell{

    private String value;

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public void addValue(String value) {
        // Replaces the current value, so adding "a" then "b" leaves "b", not "ab".
        this.value = value;
    }


    @Override
    public String extractValue() {
        return this.value;
    }

    @Override
    public void mergeCell(HareCell cell) {
        // Copies the other cell's extracted value over this one's.
        this.value = cell.extractValue();
    }

    @Override
    public String toString(){
        return getValue();
    }

}
