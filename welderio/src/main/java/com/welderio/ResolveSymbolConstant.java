/*
 * Holds the string constants used to match parser tokens, keywords, symbols and aggregate names,
 * plus getters that each return a category of them as a list. Every getter is static and
 * synchronized, builds a brand-new ArrayList, stores it in its static field and returns it.
 * Callers therefore get an independent, mutable list on each call, and changing it does not affect
 * the next call. AggregationUtil and ColumnFunctionsPostOrderStack read these constants and lists
 * to classify the parsed column tokens.
 */
package com.welderio;

import java.util.ArrayList;
import java.util.List;

/**
 * constant
 *
 */
public class ResolveSymbolConstant {
	
	/**
	 * These fields start empty and are replaced by their getter on each call, so they only ever
	 * hold the list built most recently.
	 */
	private static List<String> columnToken = new ArrayList<String>();
	private static List<String> operatorToken = new ArrayList<String>();
	private static List<String> aggregateToken = new ArrayList<String>();
	private static List<String> relationalToken = new ArrayList<String>();
	private static List<String> nullToken = new ArrayList<String>();
	private static List<String> LogicalToken = new ArrayList<String>();
	private static List<String> NormalToken = new ArrayList<String>();
	private static List<String> symbolToken = new ArrayList<String>();
	private static List<String> betweenToken = new ArrayList<String>();
	private static List<String> likeToken = new ArrayList<String>();
	private static List<String> plusAndMinus = new ArrayList<String>();
	private static List<String> sortToken = new ArrayList<String>();
	
	/**
	 * Keyword constants are upper case; a membership test against them only matches after the
	 * caller upper-cases its token, as AggregationUtil does.
	 */
	public static final String SELECTSTRING = "SELECT";
	public static final String FROMSTRING = "FROM";
	public static final String KW_DESC = "DESC";
	public static final String KW_ASC = "ASC";
	public static final String KW_HIVEMAPHBASEROWKEY = ":key";
	public static final String SYM_DOT = ".";
	/**
	 * Despite its name, this holds the backtick character.
	 */
	public static final String SYM_SINGLEQUOTE = "`";

	/**
	 * Values matching parser tree node names exactly, so callers compare them by equals or
	 * contains against the raw token list.
	 */
	public static final String TOK_SELEXPR = "TOK_SELEXPR";
	public static final String TOK_TABLE_OR_COL = "TOK_TABLE_OR_COL";
	public static final String TOK_DISTINCT = "TOK_DISTINCT";
	public static final String TOK_GROUPBY = "TOK_GROUPBY";
	public static final String TOK_FUNCTIONDI = "TOK_FUNCTIONDI";
	public static final String TOK_TABNAME = "TOK_TABNAME";
	public static final String TOK_ALLCOLREF = "TOK_ALLCOLREF";
	public static final String TOK_FUNCTION = "TOK_FUNCTION";
	public static final String TOK_WHERE = "TOK_WHERE";
	public static final String TOK_ISNULL = "TOK_ISNULL";
	public static final String TOK_ISNOTNULL = "TOK_ISNOTNULL";
	public static final String TOK_HAVING = "TOK_HAVING";
	public static final String KW_ISNULL = "ISNULL";
	public static final String KW_ISNOTNULL = "ISNOTNULL";
	public static final String KW_AND = "AND";
	public static final String KW_OR = "OR";
	public static final String KW_NOT = "NOT";
	public static final String KW_BETWEEN = "BETWEEN";
	public static final String KW_LIKE  = "LIKE";
	public static final String KW_RLIKE = "RLIKE";
	public static final String KW_REGEXP = "REGEXP";
	public static final String KW_NOTLIKE  = "NOTLIKE";
	public static final String KW_NOTRLIKE = "NOTRLIKE";
	public static final String KW_NOTREGEXP = "NOTREGEXP";
	/**
	 * Unlike KW_AND or KW_NOT, whose values are the bare words, these two hold their own names as
	 * values, for example "KW_TRUE".
	 */
	public static final String KW_TRUE = "KW_TRUE";
	public static final String KW_FALSE = "KW_FALSE";
	public static final String SYM_AND = "&&";
	public static final String SYM_OR = "||";
	public static final String SYM_NOT = "!";
	public static final String SYM_EQUAL = "=";
	public static final String SYM_NOT_EQUAL = "!=";
	public static final String SYM_GREATER = ">";
	public static final String SYM_GREAT_OR_EQUAL  = ">=";
	public static final String SYM_LESS  = "<";
	public static final String SYM_LESS_OR_EQUAL  = "<=";
	public static final String SYM_EQUAL_SPECIAL = "<=>";
	public static final String SYM_NOT_EQUAL_SPECIAL = "<>";
	/**
	 * The aggregate names AggregationUtil.isFunction accepts, compared against the upper-cased
	 * column name, so "sum" and "Sum" both match SUM.
	 */
	public static final String Aggrega_SUM = "SUM";
	public static final String Aggrega_COUNT = "COUNT";
	public static final String Aggrega_AVG ="AVG";
	public static final String Aggrega_MIN = "MIN";
	public static final String Aggrega_MAX = "MAX";
	public static final String KW_ADD = "+";
	public static final String KW_SUBTRACT = "-";
	public static final String KW_MULTIPLY = "*";
	public static final String KW_DIVIDE = "/";
	public static final String KW_REMINDE = "%";
	public static final String KW_LO_AND = "&";
	public static final String KW_LO_OR = "|";
	public static final String KW_LO_XOR = "^";
	public static final String KW_LO_NOT = "~";
	public static final String KW_Colon = ":";
	public static final String HASH_ColonStr = "colonTag";
	/**
	 * This is the four-letter string "null", not a Java null reference.
	 */
	public static final String UN_CALCULATE_RESULT = "null";
	public static final String KW_ROOT = "ROOT";
	public static final String TOK_TABSORTCOLNAMEASC = "TOK_TABSORTCOLNAMEASC";
	public static final String TOK_TABSORTCOLNAMEDESC = "TOK_TABSORTCOLNAMEDESC";
	
	/**
	 * token of sorting
	 * @return
	 */
	public final static synchronized List<String> getSortToken(){
	
		// A new list is built on every call, so a caller that adds to or clears the returned list
		// changes nothing for later callers.
		sortToken = new ArrayList<String>();
		sortToken.add(TOK_TABSORTCOLNAMEASC);
		sortToken.add(TOK_TABSORTCOLNAMEDESC);
		
		return sortToken;
	}

	/**
	 * token of function for queries
	 * @return
	 */
	public final static synchronized List<String> getFunctionToken(){
	
		// Holds both function markers, which is what ColumnFunctionsPostOrderStack tests for
		// before it pops its stacks.
		columnToken = new ArrayList<String>();
		columnToken.add(TOK_FUNCTIONDI);
		columnToken.add(TOK_FUNCTION);
		
		return columnToken;
	}
	
	/**
	 * token of between for queries
	 * @return
	 */
	public final static synchronized List<String> getBetweenToken(){
	
		// A contains test on this list is true for BETWEEN and for either of the two boolean
		// marker strings.
		betweenToken = new ArrayList<String>();
		betweenToken.add(KW_BETWEEN);
		betweenToken.add(KW_TRUE);
		betweenToken.add(KW_FALSE);
		return betweenToken;
	}
	
	/**
	 * token of operators for queries
	 * @return
	 */
	public final static synchronized List<String> getOperatorToken(){
	
		// Nine entries, the five arithmetic operators first, then the four bitwise ones, including
		// the one-operand ~.
		operatorToken = new ArrayList<String>();
		operatorToken.add(KW_ADD);
		operatorToken.add(KW_SUBTRACT);
		operatorToken.add(KW_MULTIPLY);
		operatorToken.add(KW_DIVIDE);
		operatorToken.add(KW_REMINDE);
		operatorToken.add(KW_LO_AND);
		operatorToken.add(KW_LO_OR);
		operatorToken.add(KW_LO_XOR);
		operatorToken.add(KW_LO_NOT);
		return operatorToken;
	}
	
	public final static synchronized List<String> getPlusAndMinus(){
	
		// Just the first two entries of the operator list, + and -.
		plusAndMinus = new ArrayList<String>();
		plusAndMinus.add(KW_ADD);
		plusAndMinus.add(KW_SUBTRACT);
		return plusAndMinus;
	}
	
	/**
	 * token of relation for queries
	 * @return
	 */
	public final static synchronized List<String> getRelationalToken(){
	
		// The plain comparison symbols, then the two special forms <=> and <>.
		relationalToken = new ArrayList<String>();
		relationalToken.add(SYM_EQUAL);
		relationalToken.add(SYM_NOT_EQUAL);
		relationalToken.add(SYM_GREATER);
		relationalToken.add(SYM_GREAT_OR_EQUAL );
		relationalToken.add(SYM_LESS );
		relationalToken.add(SYM_LESS_OR_EQUAL );
		relationalToken.add(SYM_NOT_EQUAL);
		relationalToken.add(SYM_EQUAL);
		//special case add.
		relationalToken.add(SYM_EQUAL_SPECIAL);
		relationalToken.add(SYM_NOT_EQUAL_SPECIAL);
		return relationalToken;
	}
	
	/**
	 * token of aggregate functions for queries
	 * @return
	 */
	public final static synchronized List<String> getAggregateToken(){
	
		// Five entries in all; the test is on the whole string, so "SUMMARY" or "MAX_1" is not in
		// the list.
		aggregateToken = new ArrayList<String>();
		aggregateToken.add(Aggrega_SUM);
		aggregateToken.add(Aggrega_COUNT);
		aggregateToken.add(Aggrega_AVG);
		aggregateToken.add(Aggrega_MIN);
		aggregateToken.add(Aggrega_MAX);
		return aggregateToken;
	}
	
	/**
	 * token of null checks for queries
	 * @return
	 */
	public final static synchronized List<String> getNullToken(){
	
		// This getter and getKeyWordNullToken both reassign nullToken, so the field holds
		// whichever list was built last, while each returned list stays independent.
		nullToken = new ArrayList<String>();
		nullToken.add(TOK_ISNULL);
		nullToken.add(TOK_ISNOTNULL);
		return nullToken;
	}
	
	public final static synchronized List<String> getKeyWordNullToken(){
		
		// Same field as getNullToken, filled with the keyword forms instead of the TOK_ node
		// names.
		nullToken = new ArrayList<String>();
		nullToken.add(KW_ISNULL);
		nullToken.add(KW_ISNOTNULL);
		return nullToken;
	}
	
	/**
	 * token of logical operators for queries
	 * @return
	 */
	public final static synchronized List<String> getLogicalToken(){
	
		// Both the word forms AND and OR and the symbol forms && and || are listed.
		LogicalToken = new ArrayList<String>();
		LogicalToken.add(KW_AND);
		LogicalToken.add(KW_OR);
		LogicalToken.add(SYM_AND);
		LogicalToken.add(SYM_OR);
		return LogicalToken;
	}
	
	/**
	 * token of normal(column name and table name)
	 * 
	 * @return
	 */
	public final static synchronized List<String> getNormalToken(){
	
		// Mixes node names, the dot and keyword names; it holds TOK_FUNCTION but not
		// TOK_FUNCTIONDI, which is only in getFunctionToken.
		NormalToken = new ArrayList<String>();
		NormalToken.add(TOK_TABLE_OR_COL);
		NormalToken.add(SYM_DOT);
		NormalToken.add(TOK_WHERE);
		NormalToken.add(TOK_FUNCTION);
		NormalToken.add(TOK_ISNULL);
		NormalToken.add(TOK_ISNOTNULL);
		NormalToken.add(KW_BETWEEN);
		NormalToken.add(KW_LIKE);
		NormalToken.add(KW_RLIKE);
		NormalToken.add(KW_REGEXP);
		NormalToken.add(KW_NOTLIKE);
		NormalToken.add(KW_NOTRLIKE);
		NormalToken.add(KW_NOTREGEXP);
		return NormalToken;
	}

	
	/**
	 * token of symbols for queries
	 * @return
	 */
	public final static synchronized List<String> getSymbolToken(){
	
		// Only the parentheses and the comma.
		symbolToken = new ArrayList<String>();
		symbolToken.add("(");
		symbolToken.add(")");
		symbolToken.add(",");
		return symbolToken;
	}
	
	/**
	 * token of likes for queries
	 * @return
	 */
	public final static synchronized List<String> getLikeToken(){
	
		// The six pattern-match keywords, each negated form written as one word without a space,
		// such as NOTLIKE.
		likeToken = new ArrayList<String>();
		likeToken.add(KW_LIKE);
		likeToken.add(KW_RLIKE);
		likeToken.add(KW_REGEXP);
		likeToken.add(KW_NOTLIKE);
		likeToken.add(KW_NOTRLIKE);
		likeToken.add(KW_NOTREGEXP);
		return likeToken;
	}
	
}
