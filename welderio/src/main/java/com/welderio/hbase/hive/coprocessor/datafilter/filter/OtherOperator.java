/*
 * Evaluates the keyword conditions: IS NULL, IS NOT NULL, BETWEEN in its in-range and outside
 * forms, and the LIKE, RLIKE and REGEXP families with their NOT variants. execute first builds the
 * operand stack from the token list through handleFilterValue, then each test pops the operands it
 * needs, top first. An operator name that matches no branch yields false rather than an error.
 */
package com.welderio.hbase.hive.coprocessor.datafilter.filter;

import com.welderio.hbase.hive.coprocessor.datafilter.CellValue;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherOperator extends AbstractOperator {
	private static final Logger logger = LoggerFactory.getLogger(OtherOperator.class);

	public OtherOperator() {

	}

	public OtherOperator(String operator, List<String> tokens,
			Map<String, byte[]> requiredColumnDataMap,
			Map<String, Map<String, String>> metaDataType,
			OperatorTokenBean tokensBean) {
		this.operator = operator;
		this.tokens = tokens;
		this.requiredColumnDataMap = requiredColumnDataMap;
		this.metaDataType = metaDataType;

		// Only the arithmetic list is taken from the bean; handleFilterValue needs it to recognise
		// arithmetic tokens among the operands.
		this.arithmeticToken = tokensBean.getArithmeticToken();
	}

	@Override
	public boolean execute() throws Exception {
		logger.debug("OtherOperator execute");

		boolean result = false;
		Stack<CellValue> values = handleFilterValue(tokens);
		if (operator.equals("TOK_ISNULL")) {
			result = kwIsNullOperator(true, values);
		} else if (operator.equals("TOK_ISNOTNULL")) {
			result = kwIsNullOperator(false, values);
		} else if (operator.equals("BETWEEN")) {
			result = kwBetweenOperator(values);
		} else if (operator.equals("LIKE")) {
			result = kwLikeOperator(1, values);
		} else if (operator.equals("RLIKE")) {
			result = kwLikeOperator(2, values);
		} else if (operator.equals("REGEXP")) {
			result = kwLikeOperator(3, values);
		} else if (operator.equals("NOTLIKE")) {
			result = kwLikeOperator(4, values);
		} else if (operator.equals("NOTRLIKE")) {
			result = kwLikeOperator(5, values);
		} else if (operator.equals("NOTREGEXP")) {
			result = kwLikeOperator(6, values);
		}
		return result;
	}

	/**
	 * Check if the value is null. bool is true, check if it is null, false,
	 * contrary.
	 * 
	 * @param bool
	 * @param values
	 * @return boolean result 
	 */
	private boolean kwIsNullOperator(boolean bool, Stack<CellValue> values) throws Exception {
		logger.debug("OtherOperator kwIsNullOperator");

		// Only the top operand is examined, and only a null string counts as null; an empty string
		// does not.
		String value = values.pop().getValueString();
		boolean isNull = false;
		boolean result = false;
		if (value == null) {
			isNull = true;
		}

		if (bool) {
			if (isNull) {
				result = true;
			} else {
				result = false;
			}
		} else {
			if (isNull) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Different actions are based on different conditions.
	 * 
	 * @param action
	 * @param values
	 * @return boolean
	 */
	private boolean kwLikeOperator(int action, Stack<CellValue> values) {
		logger.debug("OtherOperator kwLikeOperator");

		// The pattern is on top and the tested value beneath it, so for "name LIKE 'a%'" the
		// pattern "a%" is popped first.
		String value2 = values.pop().getValueString();
		String value1 = values.pop().getValueString();

		Pattern pattern;
		Matcher matcher;
		boolean result = false;
		// A column missing from the row (null) matches neither a pattern nor its negation.
		if (value1 == null) {
			return result;
		}
		// Actions 1 to 6 are LIKE, RLIKE, REGEXP and their NOT forms, in that order; each negated
		// form inverts the same test.
		switch (action) {
		// % becomes .*? and _ becomes one-character wildcard, and the whole text must match: "ab%"
		// matches "abc" but not "xab". Every other character of the pattern is literal text.
		case 1:
			// like
			value2 = Pattern.quote(value2).replace("%", "\\E.*?\\Q").replace("_", "\\E.\\Q");
			// For "a_%", Pattern.quote gives \Qa_%\E and the replacements give \Qa\E.\Q\E.*?\Q\E,
			// so "ab" and "abx" match but "a" does not.
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = matcher.matches();
			break;
		case 2:
			// rlike
			value2 = value2 + ".*?";
			// find succeeds when the expression matches any part of the value, so "b.c" matches
			// "abcd". An invalid expression throws PatternSyntaxException.
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = matcher.find();
			break;
		case 3:
			// regexp
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = matcher.find();
			break;
		case 4:
			// not like
			value2 = Pattern.quote(value2).replace("%", "\\E.*?\\Q").replace("_", "\\E.\\Q");
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = !matcher.matches();
			break;
		case 5:
			// not rlike
			value2 += ".*?";
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = !matcher.find();
			break;
		case 6:
			// not regexp
			pattern = Pattern.compile(value2);
			matcher = pattern.matcher(value1);
			result = !matcher.find();
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * If betweeType is true, the range of calculation results outside. If
	 * betweenType is false, the range of calculation results.
	 * 
	 * @param values
	 * @return boolean
	 */
	private boolean kwBetweenOperator(Stack<CellValue> values) {
		logger.debug("OtherOperator kwBetweenOperator");

		// From the bottom of the stack, the operands are the between type, the tested value, the
		// lower bound and the upper bound. KW_FALSE selects the inclusive in-range test and
		// KW_TRUE the outside test.
		CellValue value3 = values.pop();
		CellValue value2 = values.pop();
		CellValue value1 = values.pop();
		CellValue betweenType = values.pop();

		// A column missing from the row (null) is neither inside nor outside the range.
		if (value1.getValueString() == null) {
			return false;
		}
		// checkDataType runs only after the null guard because it cannot take a null string, so
		// both bounds must be non-null too.
		value3.checkDataType();
		value2.checkDataType();
		value1.checkDataType();
		byte[] bufferValue1 = null;
		byte[] bufferValue2 = null;
		byte[] bufferValue3 = null;
		boolean result = false;
		if (betweenType.getValueString().equals("KW_FALSE")) {
			// The numeric comparison applies only when all three values are numeric, and the
			// bounds are inclusive: 10 with bounds 1 and 10 gives true.
			if (value1.isNumeric() && value2.isNumeric() && value3.isNumeric()){
				BigDecimal bigdecimal1 = new BigDecimal(value1.getValueString());
				BigDecimal bigdecimal2 = new BigDecimal(value2.getValueString());
				BigDecimal bigdecimal3 = new BigDecimal(value3.getValueString());
				if (bigdecimal1.compareTo(bigdecimal2) >= 0 && bigdecimal1.compareTo(bigdecimal3) <= 0){
					result = true;
				}
			} else {
				// Otherwise the values are compared as unsigned lexicographic bytes: "apple" lies
				// between "a" and "b". If any of the three is Byte-typed, all three use
				// getValueByteArray.
				if (!(value1.isByteArray() || value2.isByteArray() || value3.isByteArray())) {
					bufferValue1 = Bytes.toBytes(value1.getValueString());
					bufferValue2 = Bytes.toBytes(value2.getValueString());
					bufferValue3 = Bytes.toBytes(value3.getValueString());
				} else {
					bufferValue1 = value1.getValueByteArray();
					bufferValue2 = value2.getValueByteArray();
					bufferValue3 = value3.getValueByteArray();
				}
				if (0 <= Bytes.compareTo(bufferValue1, bufferValue2) && 
					0 >= Bytes.compareTo(bufferValue1, bufferValue3)) {
					result = true;
				}
			}
		} else if (betweenType.getValueString().equals("KW_TRUE")) {
			if (value1.isNumeric() && value2.isNumeric() && value3.isNumeric()){
				BigDecimal bigdecimal1 = new BigDecimal(value1.getValueString());
				BigDecimal bigdecimal2 = new BigDecimal(value2.getValueString());
				BigDecimal bigdecimal3 = new BigDecimal(value3.getValueString());
				// True only when the value is strictly below the lower bound or strictly above the
				// upper one: with bounds 1 and 10, 0 and 11 give true and 10 gives false.
				if (bigdecimal1.compareTo(bigdecimal2) == -1 ||
					bigdecimal1.compareTo(bigdecimal3) == 1){
					result = true;
				}
			} else {
				if (!(value1.isByteArray() || value2.isByteArray() || value3.isByteArray())) {
					bufferValue1 = Bytes.toBytes(value1.getValueString());
					bufferValue2 = Bytes.toBytes(value2.getValueString());
					bufferValue3 = Bytes.toBytes(value3.getValueString());
				} else {
					bufferValue1 = value1.getValueByteArray();
					bufferValue2 = value2.getValueByteArray();
					bufferValue3 = value3.getValueByteArray();
				}
				if (0 > Bytes.compareTo(bufferValue1, bufferValue2) || 
					0 < Bytes.compareTo(bufferValue1, bufferValue3)) {
					result = true;
				}
			}
		}
		// A between type other than KW_FALSE or KW_TRUE leaves the result false.
		return result;
	}
}
