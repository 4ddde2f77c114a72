/*
 * Declares one operation that turns a ResultBean into another ResultBean.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.hbase.coprocessor.bean.ResultBean;

/**
 * 關於Distinct,Having,Limit,OrderBy等查詢語法中回傳資料再次處理的 介面 所有查询关键字重新处理方法定义
 */
public interface ResultBeanCalculation {
	/**
	 * Input and output share a type, so calls can feed each other.
	 */
	public ResultBean getSyntaxResultBean(ResultBean resultBean);

}
