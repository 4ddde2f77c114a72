/*
 * Decides whether a binary comparison between two operands holds for one row. execute has
 * handleFilterValue turn the token list into a stack of CellValue operands, then pops the right
 * operand and then the left. goToCompare compares them by numeric value through BigDecimal when
 * both are numeric, and by bytes otherwise. The operator, tokens and column data sit in fields
 * that the constructor sets.
 */
package com.welderio.hbase.hive.coprocessor.datafilter.filter;

import com.welderio.hbase.hive.coprocessor.datafilter.CellValue;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class RelationalOperator extends AbstractOperator {
	private static final Logger logger = LoggerFactory.getLogger(RelationalOperator.class);
	
	public RelationalOperator() {}

	// Only the arithmetic token is read from tokensBean, so a null tokensBean throws here.
	public RelationalOperator(String operator, 
			List<String> tokens, 
			Map<String, byte[]> requiredColumnDataMap, 
			Map<String, Map<String, String>> metaDataType, 
			OperatorTokenBean tokensBean) {
		super();
		this.operator = operator;
		this.tokens = tokens;
		this.requiredColumnDataMap = requiredColumnDataMap;
		this.metaDataType = metaDataType;
		this.arithmeticToken = tokensBean.getArithmeticToken();
		
	}

	public boolean execute() throws Exception{
		logger.debug("RelationalOperator execute");
		boolean result;
		Stack<CellValue> values = this.handleFilterValue(this.tokens);
		// The right-hand operand is on top of the stack, so it is popped first. A stack with fewer
		// than two entries makes pop throw EmptyStackException.
		CellValue value2 = values.pop();
		CellValue value1 = values.pop();
		result=this.goToCompare(value1, value2);
		return result;
	}

	private boolean goToCompare(CellValue value1, CellValue value2) throws Exception{
		logger.debug("RelationalOperator goToCompare");
		boolean result=false;
		// A column missing from the row (null) passes no comparison, as NULL in SQL.
		if(value1.getValueString()==null||value2.getValueString()==null){
			return result;
		}
		logger.debug("value1 : "+value1.toString());
		value1.checkDataType();
		logger.debug("value2 : "+value2.toString());
		value2.checkDataType();
		byte[] bufferValue1= null,bufferValue2= null;
		
		// The numeric comparison ignores scale, so 1.0 = 1 holds. With 10 and 9, compareTo gives 1
		// and ">" is true, whereas a byte comparison of "10" and "9" would make ">" false. The
		// non-short-circuit & runs both isNumeric calls.
		if(value1.isNumeric()&value2.isNumeric()){
			BigDecimal bigDecimal1 = new BigDecimal(value1.getValueString());
			BigDecimal bigDecimal2 = new BigDecimal(value2.getValueString());
			int compareResult = bigDecimal1.compareTo(bigDecimal2);
			if(operator.equals("=")||
					operator.equals("<=>"))
			{
				result=(compareResult==0);
			}else if (
					operator.equals("!=")||
					operator.equals("<>")){
				result=(compareResult!=0);
			}else if(operator.equals(">")){
				result=compareResult>0;
			}else if(operator.equals(">=")){
				result=compareResult>=0;
			}else if (operator.equals("<")){
				result=compareResult<0;
			}else if (operator.equals("<=")){
				result=compareResult<=0;
			}
			else{
				throw new Exception("Not supported relation operator : "+operator);
			}	
		}else{
			// If either side is a byte array, both sides are read as byte arrays. Otherwise both
			// strings are encoded as UTF-8 and compared byte by byte as unsigned values, so "abc"
			// < "abd".
			if(value1.isByteArray()||value2.isByteArray()){
				bufferValue1=value1.getValueByteArray();
				bufferValue2=value2.getValueByteArray();
			}else{
				bufferValue1= Bytes.toBytes(value1.getValueString());
				bufferValue2= Bytes.toBytes(value2.getValueString());
			}
			if(operator.equals("=")||
					operator.equals("<=>"))
			{
				result=(0==Bytes.compareTo(bufferValue1, bufferValue2));
			}else if (
					operator.equals("!=")||
					operator.equals("<>")){
				result=(0!=Bytes.compareTo(bufferValue1, bufferValue2));
			}else if(operator.equals(">")){
				// result starts false, so a comparison that does not hold leaves it false.
				if(0<Bytes.compareTo(bufferValue1, bufferValue2))
					result=true;
			}else if(operator.equals(">=")){
				if(0<=Bytes.compareTo(bufferValue1, bufferValue2))
					result=true;
			}else if (operator.equals("<")){
				if(0>Bytes.compareTo(bufferValue1, bufferValue2))
					result=true;
			}else if (operator.equals("<=")){
				if(0>=Bytes.compareTo(bufferValue1, bufferValue2))
					result=true;
			}
			else{
				throw new Exception("Not supported relation operator : "+operator);
			}
		}
		return result;
	}
}
