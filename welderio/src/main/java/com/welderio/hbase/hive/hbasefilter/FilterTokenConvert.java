/*
 * Maps operator and node strings from a parsed filter expression to enum constants in four groups:
 * logical, relational, other node types, and arithmetic or bitwise. Each convert method
 * upper-cases its input and compares it with fixed spellings, returning null for anything
 * unmatched, so callers must handle null. A null input throws NullPointerException at toUpperCase.
 * The methods share no state, so one instance can serve any number of calls.
 */
package com.welderio.hbase.hive.hbasefilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterTokenConvert {
	private static final Logger logger = LoggerFactory.getLogger(FilterTokenConvert.class);
	public enum EnumLogicalToken
	{
		AND,
		OR
	}
	
	public enum EnumRelationalToken
	{
		EQUAL,
		NOT_EQUAL,
		GREATER,
		GREATER_OR_EQUAL,
		LESS,
		LESS_OR_EQUAL
	}
	
	public enum EnumNormalToken
	{
		DONOTHING,
		TOK_TABLE_OR_COL,
		SYM_DOT,
		FUNCTION,
		IS_NULL,
		IS_NOT_NULL,
		BETWEEN,
		LIKE,
		RLIKE,
		REGEXP,
		NOTLIKE,
		NOTRLIKE,
		NOTREGEXP
	}
	
	/**
	 * REMINDE is the constant returned for "%".
	 */
	public enum EnumArithmeticToken{
		PLUS,
		SUBTRACT,
		MULTIPLY,
		DIVISION,
		REMINDE,
		LO_AND,
		LO_OR,
		LO_XOR,
		LO_NOT
	}
	
	public FilterTokenConvert(){	
	}
	
	/**
	 * Upper-casing lets "and" and "Or" match, alongside the symbol forms && and ||.
	 */
	public EnumLogicalToken enumLogicalTokenConvert(String operator)
	{	
		logger.debug("FilterTokenConvert enumLogicalTokenConvert");
		operator=operator.toUpperCase();
		if(operator.equals("AND")||operator.equals("&&")){
			return  EnumLogicalToken.AND;
		}else if(operator.equals("OR")||operator.equals("||")){
			return EnumLogicalToken.OR;
		}else{
			return null;
		}
	}
	
	/**
	 * = and <=> both give EQUAL, and != and <> both give NOT_EQUAL; RelationalOperator treats the
	 * same pairs alike. Upper-casing has no effect on these symbols.
	 */
	public EnumRelationalToken enumRelationalTokenConvert(String operator)
	{
		logger.debug("FilterTokenConvert enumRelationalTokenConvert");
		operator=operator.toUpperCase();
		if(operator.equals("=")||operator.equals("<=>")){
			return EnumRelationalToken.EQUAL;
		}else if(operator.equals("!=")||operator.equals("<>")){
			return EnumRelationalToken.NOT_EQUAL;
		}
		else if(operator.equals(">")){
			return EnumRelationalToken.GREATER;
		}else if(operator.equals(">=")){
			return EnumRelationalToken.GREATER_OR_EQUAL;
		}else if(operator.equals("<")){
			return EnumRelationalToken.LESS;
		}else if(operator.equals("<=")){
			return EnumRelationalToken.LESS_OR_EQUAL;
		}else{
			return null;
		}
	}
	
	/**
	 * TOK_WHERE and NOT both map to DONOTHING, so the result cannot tell them apart. Input is
	 * upper-cased first, so "tok_isnull" also gives IS_NULL.
	 */
	public EnumNormalToken enumNormalTokenConvert(String operator)
	{
		logger.debug("FilterTokenConvert enumNormalTokenConvert");
		EnumNormalToken enumNormalToken;
		operator=operator.toUpperCase();
		if(operator.equals("TOK_TABLE_OR_COL")){
			enumNormalToken=EnumNormalToken.TOK_TABLE_OR_COL;
		}
		else if (operator.equals("TOK_WHERE")){
			enumNormalToken=EnumNormalToken.DONOTHING;
		}
		else if (operator.equals("NOT")){
			enumNormalToken=EnumNormalToken.DONOTHING;
		}
		else if(operator.equals(".")){
			enumNormalToken=EnumNormalToken.SYM_DOT;
		}
		else if(operator.equals("TOK_FUNCTION")){
			enumNormalToken=EnumNormalToken.FUNCTION;
		}
		else if(operator.equals("TOK_ISNULL")){
			enumNormalToken=EnumNormalToken.IS_NULL;
		}
		else if(operator.equals("TOK_ISNOTNULL")){
			enumNormalToken=EnumNormalToken.IS_NOT_NULL;
		}
		else if(operator.equals("BETWEEN")){
			enumNormalToken=EnumNormalToken.BETWEEN;
		}
		else if(operator.equals("LIKE")){
			enumNormalToken=EnumNormalToken.LIKE;
		}
		else if(operator.equals("RLIKE")){
			enumNormalToken=EnumNormalToken.RLIKE;
		}
		else if(operator.equals("REGEXP")){
			enumNormalToken=EnumNormalToken.REGEXP;
		}
		else if(operator.equals("NOTLIKE")){
			enumNormalToken=EnumNormalToken.NOTLIKE;
		}
		else if(operator.equals("NOTRLIKE")){
			enumNormalToken=EnumNormalToken.NOTRLIKE;
		}
		else if(operator.equals("NOTREGEXP")){
			enumNormalToken=EnumNormalToken.NOTREGEXP;
		}
		else{
			enumNormalToken=null;
		}
		return enumNormalToken;
	}
	
	/**
	 * Only single symbols match, so "&&" returns null here, while enumLogicalTokenConvert maps it
	 * to AND.
	 */
	public EnumArithmeticToken enumArithmeticTokenConvert(String operator)
	{
		logger.debug("FilterTokenConvert enumArithmeticTokenConvert");
		EnumArithmeticToken enumArithmeticToken;
		operator=operator.toUpperCase();
		if(operator.equals("+")){
			enumArithmeticToken = EnumArithmeticToken.PLUS;
		}
		else if(operator.equals("-")){
			enumArithmeticToken = EnumArithmeticToken.SUBTRACT;
		}
		else if(operator.equals("*")){
			enumArithmeticToken = EnumArithmeticToken.MULTIPLY;
		}
		else if(operator.equals("/")){
			enumArithmeticToken = EnumArithmeticToken.DIVISION;
		}
		else if(operator.equals("%")){
			enumArithmeticToken = EnumArithmeticToken.REMINDE;
		}
		else if(operator.equals("&")){
			enumArithmeticToken = EnumArithmeticToken.LO_AND;
		}
		else if (operator.equals("|")){
			enumArithmeticToken = EnumArithmeticToken.LO_OR;
		}
		else if (operator.equals("^")){
			enumArithmeticToken = EnumArithmeticToken.LO_XOR;
		}
		else if (operator.equals("~")){
			enumArithmeticToken = EnumArithmeticToken.LO_NOT;
		}
		else{
			enumArithmeticToken=null;
		}
		return enumArithmeticToken;
	}
}
