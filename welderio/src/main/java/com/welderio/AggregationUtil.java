package com.welderio;

import static com.welderio.ResolveSymbolConstant.KW_BETWEEN;
import static com.welderio.ResolveSymbolConstant.TOK_ISNOTNULL;
import static com.welderio.ResolveSymbolConstant.TOK_ISNULL;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregationUtil {

	private static final Logger logger = LoggerFactory
			.getLogger(AggregationUtil.class);
	/**
	 * Whole-string pattern: optional sign, digits, optional fraction. "-3.5" and "+7" match; ".5"
	 * and "3." do not.
	 */
	public static final String regExpressionDouble = "^[-+]?\\d+(\\.\\d+)?$";
	public static final String regExpressionInteger = "\\-?[0-9]+";

	/**
	 * trans function name to uppercase
	 * 
	 * @param functionName
	 * @return
	 */
	public static String getUpperCaseFunctionName(String functionName) {
		logger.info("getUpperCaseFunctionName() started.");
		return functionName.toUpperCase();
	}

	/** determined the name is "count" or "sum" or "avg" or "max" or "min", in any case */
	public static boolean isFunction(String columnName){
		
		// Whole-name test on the upper-cased name, so "max" and "Sum" are functions while a column
		// named "summary" or "MAX_1" is not. A null name throws.
		return ResolveSymbolConstant.getAggregateToken().contains(columnName.toUpperCase());
	}
	
	/** determined String is number */
	public static boolean isNumber(String str) {
		Pattern patternDouble = Pattern.compile(AggregationUtil.regExpressionDouble);
		Pattern patternInt = Pattern.compile(AggregationUtil.regExpressionInteger);
		Matcher isDouble = patternDouble.matcher(str);
		Matcher isInt = patternInt.matcher(str);
		// True when either pattern matches the whole string.
		if (!isDouble.matches() && !isInt.matches()) {
			return false;
		}
		return true;
	}
	
	/**
	 * if function is null or is not null then the index of value starts from 1,<br>
	 * if function contains between then the index of value starts from 2, otherwise 0<br>
	 * [TOK_FUNCTION [is null] column] or [TOK_FUNCTION [between] column]<br>
	 * eq: [[TOK_FUNCTION [between] [value 4] [value 5]]] is format <br>
	 * @param columnSelexprList [TOK_FUNCTION [between] [value 4] [value 5]]
	 * @return
	 */
	public static int getFunctionColumnIndex(List<String> columnSelexprList){
		
		int returnIndex = 0;			
		// The list's text is joined and upper-cased, so the not-null and between tests below match
		// a substring anywhere in any element.
		String upperString = columnSelexprList.toString().toUpperCase();
		/** <code>is null</code> and <code>is not null</code> */			
		if(upperString.contains(TOK_ISNOTNULL) || 
			columnSelexprList.contains(TOK_ISNULL)){
			returnIndex = 1;
			/** <code>between</code> and <code>not between</code> */
		} else if(upperString.contains(KW_BETWEEN)){
			returnIndex = 2;
		}
		return returnIndex;
	}
 
}
