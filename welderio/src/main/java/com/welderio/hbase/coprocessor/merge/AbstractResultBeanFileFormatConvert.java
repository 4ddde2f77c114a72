/*
 * Declares, with no state or shared code, what a subclass must supply: building a ResultBean from
 * text lines, writing a ResultBean through a BufferedWriter, and comparing two text lines.
 */
package com.welderio.hbase.coprocessor.merge;

import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.io.BufferedWriter;
import java.util.List;

public abstract class AbstractResultBeanFileFormatConvert {


    /**
     * Builds a single ResultBean from several lines; each subclass decides how the lines combine.
     */
    public abstract ResultBean convertToResultBean(List<String> dataLineList);

    public abstract ResultBean convertToResultBean(String dataLine);

    public abstract void resultBeanWriteToFile(BufferedWriter bufferedWriter, ResultBean resultBean);

    /**
     * Each of the three comparisons takes two raw lines and returns a boolean, so callers compare
     * text lines directly.
     */
    public abstract boolean compareLeftAndRightEquals(String leftDataLine, String rightDataLine);

    public abstract boolean compareLeftAndRightGreater(String leftDataLine, String rightDataLine);

    public abstract boolean compareLeftAndRightLess(String leftDataLine, String rightDataLine);


}
