/*
 * Holds one string value for a HareCell; only setValue changes it, since addValue and mergeCell
 * leave it as it is.
 */
package com.welderio.hbase.hive.coprocessor.cell;

public class ValueCellByteArray extends HareCell{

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


    /**
     * Incoming values are ignored, so the value set through setValue stays in place.
     */
    @Override

    public void addValue(String value) {

    }


    @Override
    public String extractValue() {
        return this.value;
    }

    @Override
    public void mergeCell(HareCell cell) {
    }

    @Override
     public String toString(){
        // Returns null when no value has been set.
        return getValue();
    }

}
