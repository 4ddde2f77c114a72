/*
 * Base class for merging ResultBeans whose methods do nothing by default: mergeToFile returns an
 * empty string and every mergeResultBean overload returns null, so subclasses override only the
 * operations they support.
 */
package com.welderio.hbase.coprocessor.merge;

import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.List;

public abstract class AbstractMergePartResultBean {
	
	public String mergeToFile(String hdfsDirectoryName){
		return "";
	}
	
	public ResultBean mergeResultBean(ResultBean left,ResultBean right){
		return null;
	}
	
	public ResultBean mergeResultBean(ResultBean... multiResultBean){
		return null;
	}
	
	public ResultBean mergeResultBean(List<ResultBean> resultBeans){
		return null;
	}

}
