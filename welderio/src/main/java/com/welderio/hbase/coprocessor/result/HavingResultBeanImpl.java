/*
 * Applies a HAVING clause to the result rows and keeps only the rows whose cells satisfy it. The
 * criteria's having columns form a postfix token list. Operands are column references, whose
 * second element is the cell index, or quoted literals. Relational and LIKE operators follow their
 * two operands, and IS NULL, IS NOT NULL and BETWEEN entries carry their own operands. Each row
 * turns the list into T/F strings mixed with logical operators, and setLogical reduces these like
 * a postfix stack. getSyntaxResultBean also replaces the result heads with the criteria's result
 * columns.
 */
package com.welderio.hbase.coprocessor.result;

import com.welderio.AggregationUtil;
import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellByteArray;
import com.welderio.hbase.hive.coprocessor.cell.ValueCellString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HavingResultBeanImpl implements ResultBeanCalculation{

	/**
	 * Codes returned by checkBetweenBoundType, telling which BETWEEN bounds are column references
	 * rather than literals.
	 */
	private final int ALLBOUNDARENUMBERS = 0;
    private final int LOWERISCOLUMN = 1;
    private final int UPPERISCOLUMN = 2;
    private final int ALLBOUNDARECOLUMN = 3;
    /**
     * Selects which bound getBetweenBoundMinus reads.
     */
    private enum BetweenBound{Upper,Lower}
    
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	private List<ColumnBean> resultHeads;
	CriteriaBean criteria;
	public HavingResultBeanImpl(CriteriaBean bean) {
		criteria = bean;
	}
    
	public HavingResultBeanImpl(List<ColumnBean> resultHeads, CriteriaBean bean) {
		this.resultHeads = resultHeads;
		criteria = bean;
    } 
	
	
	
	@Override
	public ResultBean getSyntaxResultBean(ResultBean resultBean) {
		
		resultBean.setResultHeads(criteria.getResultColumns());
		setHavingCondition(resultBean);
		
		return resultBean;
	}
	
	private void setHavingCondition(ResultBean rBean){
		logger.debug("rBean ResultMap size:"+rBean.getResultMap().size());
		logger.debug("rBean ResultMap Header Size:"+rBean.getResultHeads().size());
		logger.debug("Criteria Having Column Size:"+criteria.getHavingColumns().size());
		try {
			// Rows that pass go into a new HashMap, so after filtering the rows follow HashMap
			// iteration order.
			Map<String, List<HareCell>> tempMap = new HashMap<String, List<HareCell>>();
			// With no having columns the result map is left untouched. An exception during
			// filtering is logged, and the map is then also left as it was.
			if(criteria.getHavingColumns().size() > 0 ){
				for(Map.Entry<String, List<HareCell>> cell : rBean.getResultMap().entrySet()){
					boolean resultReturn = getRowHavingFilterResult(cell.getValue());
					if(resultReturn){
						tempMap.put(cell.getKey(), cell.getValue());
					}
				}
				rBean.setResultMap(tempMap);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	/**
	 * Builds tempLogicalList for one row. For example, a column operand, a literal '10', then >
	 * and AND with an IS NOT NULL entry produce [T, T, AND] when the cell exceeds 10 and the other
	 * cell is set. Any exception leaves the row rejected.
	 */
	private boolean getRowHavingFilterResult(List<HareCell> cellList){
		boolean resultReturn = false;
		List<String> tempLogicalList = new ArrayList<String>();
		logger.debug("criteria gethavingcolumns size:"+criteria.getHavingColumns().size());
		logger.debug("criteria gethavingcolumns :"+criteria.getHavingColumns());
		try {
			for(int i=0; i < criteria.getHavingColumns().size(); i++ ){
				List<String> cell = criteria.getHavingColumns().get(i);
				// These entries hold their own operands, so they evaluate straight to T or F.
				if(cell.contains(ResolveSymbolConstant.TOK_ISNOTNULL) || cell.contains(ResolveSymbolConstant.TOK_ISNULL) || cell.toString().toUpperCase().contains(ResolveSymbolConstant.KW_BETWEEN)) {
					String funcCompareResult = getFuncCompare(cellList, cell);
					logger.debug("TOK_ISNOTNULL or TOK_ISNULL:"+funcCompareResult);
					tempLogicalList.add(funcCompareResult);
				}else if(cell.size() == 1){
					if(ResolveSymbolConstant.getRelationalToken().contains(cell.get(0)) || ResolveSymbolConstant.getLikeToken().contains(cell.get(0).toUpperCase()) ){
						// The two entries just before the operator are its operands: the nearer
						// one is the right side and the farther one the left side.
						Map<Integer,List<String>> compareBound = getRelationBound(i);
						List<String> compareFront = compareBound.get(1);
						List<String> compareBack = compareBound.get(0);
						logger.debug("compareFront: "+compareFront +" === compareBack: "+compareBack);
						tempLogicalList.add(getNonlogicCompare(cellList, compareFront, compareBack, cell.get(0)));

					}else if(ResolveSymbolConstant.getLogicalToken().contains(cell.get(0).toUpperCase())){
						tempLogicalList.add(cell.get(0));
					}

				}	
			}
			logger.debug("tempLogicalList:"+tempLogicalList);
			resultReturn = setLogical(tempLogicalList);
			logger.debug("logical result:"+resultReturn);
		} catch (Exception e) {
			logger.error("getRowHavingFilterResult:"+e.getMessage());
		}
		return resultReturn;
	}
	
	/**
	 * Returns at most two preceding entries: key 0 for the entry directly before relationIndex and
	 * key 1 for the one before that. For example, relationIndex 5 gives {0: entry 4, 1: entry 3}.
	 * Near the start fewer keys are filled, and a missing key reads as null.
	 */
	private Map<Integer,List<String>> getRelationBound(int relationIndex){
		Map<Integer,List<String>> result = new HashMap<Integer,List<String>>();
		int mapInteger = 0;
		for(int i = relationIndex - 1; i >= 0; i--){
			List<String> element = criteria.getHavingColumns().get(i);
			if(mapInteger == 2){
				break;
			}
			
			result.put(mapInteger, element);
			mapInteger++;
		}
		
		return result;
	}
	
	/**
	 * Reduces the list in place. Each AND/OR (or &&/||) replaces itself and the two values before
	 * it with one T or F, and the index steps back by two so the scan resumes at the new value.
	 * For example, [T, F, AND, T, OR] becomes [F, T, OR] and then [T]. The row passes only when a
	 * single T remains. Any other leftover, or an operator with fewer than two values before it,
	 * gives false.
	 */
	private boolean setLogical(List<String> logicalList) throws Exception{
		boolean resultReturn = false;		
		
		logger.debug("logical List:"+logicalList+" logical size:"+logicalList.size());
		try {
			for(int i=0; i<logicalList.size(); i++){
				String tempBoolean = "";
				String token = logicalList.get(i);
				logger.debug("Token:"+token);
				if(ResolveSymbolConstant.getLogicalToken().contains(token.toUpperCase()) || ResolveSymbolConstant.getLogicalToken().contains(token.toUpperCase())){
					String compareFront = logicalList.get(i-2);
					String compareBack = logicalList.get(i-1);
					
					if(token.toUpperCase().equals("AND") || token.toUpperCase().equals("&&")){

						if(compareFront.equals("T") && compareBack.equals("T")){
							tempBoolean = "T";
						}else{
							tempBoolean = "F";
						}
						
					}else if(token.toUpperCase().equals("OR") || token.toUpperCase().equals("||")){
						if(compareFront.equals("T") || compareBack.equals("T")){
							tempBoolean = "T";
						}else{
							tempBoolean = "F";
						}
					}
					
					if(tempBoolean != ""){
						logger.debug("index:"+i);
						logicalList.set(i, tempBoolean);
						logicalList.remove(i-1);
						logicalList.remove(i-2);
						i = i - 2;
						logger.debug("backspace index:"+i);
						logger.debug("logicalList:"+logicalList);
					}
				}
			}
			
			if(logicalList.size() == 1){
				resultReturn = logicalList.get(0).equals("T") ? true : false ;
			}else{
				String errorMsg = "logicalList error,logicalList="+logicalList.toString();
				logger.info("Error:"+ errorMsg);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		return resultReturn;
	}
	
	
	/**
	 * Resolves an operand to a cell. IS NULL, IS NOT NULL and BETWEEN entries read the cell index
	 * from the element after the one AggregationUtil.getFunctionColumnIndex points to. Two-element
	 * entries read the index from their second element. Anything else becomes a string cell
	 * holding the first element with single quotes removed, so '10' becomes 10.
	 */
	private HareCell getMapCellValue(List<String> cell, List<HareCell> valueList){
		HareCell returnHareCell;
		int columnIndex = -1;
		
		if (cell.contains(ResolveSymbolConstant.TOK_ISNOTNULL) || cell.contains(ResolveSymbolConstant.TOK_ISNULL) || cell.toString().toUpperCase().contains(ResolveSymbolConstant.KW_BETWEEN)) {
			columnIndex = Integer.valueOf(cell.get( AggregationUtil.getFunctionColumnIndex(cell) + 1 ));
			returnHareCell = valueList.get(columnIndex);
		} else if (cell.size() == 2) {
			columnIndex = Integer.valueOf(cell.get(1));
			returnHareCell = valueList.get(columnIndex);
		}else {

			returnHareCell = new ValueCellString();
			returnHareCell.addValue(cell.get(0).replace("'", ""));
		}
		
		return returnHareCell;
	}
	
	/**
	 * IS NOT NULL and IS NULL test whether the cell's extracted value is null. A keyword that is
	 * neither of these nor BETWEEN gives F.
	 */
	private String getFuncCompare(List<HareCell> cellList ,List<String> funcColumnXpr){
		String resultReturn = "F";
		String strTokenKeyWord = funcColumnXpr.get(0).toUpperCase();
		logger.debug("getFuncCompare strTokenKeyWord:"+strTokenKeyWord);
		if(strTokenKeyWord.equals(ResolveSymbolConstant.KW_BETWEEN)){
			resultReturn = getBetweenCompare(cellList,  funcColumnXpr);
		
		}else{
			HareCell strColumnValue = getMapCellValue(funcColumnXpr, cellList);
		
			if(strTokenKeyWord.equals(ResolveSymbolConstant.TOK_ISNOTNULL)){
				if(strColumnValue.extractValue() == null){
					resultReturn = "F";
				}else{
					resultReturn = "T";
				}
			}else if(strTokenKeyWord.equals(ResolveSymbolConstant.TOK_ISNULL)){
				if(strColumnValue.extractValue() == null){
					resultReturn = "T";
				}else{
					resultReturn = "F";
				}
			}

		}
		return resultReturn;
	}

	/**
	 * Get the between compare.
	 * @param cellList
	 * @param funcColumnXpr
	 * @return "T" or "F"
	 */
	private String getBetweenCompare(List<HareCell> cellList ,List<String> funcColumnXpr) {
		
		String resultReturn = "F";
		// KW_FALSE in the second element selects the inclusive in-range test, and any other value
		// selects the out-of-range test.
		String KWBoolean = funcColumnXpr.get(1).toUpperCase();
		HareCell targetCell = getMapCellValue(funcColumnXpr, cellList);
		String targetValue = targetCell.extractValue();
		boolean isCellString = isHareCellString(targetCell);
		String strLowerBound = getBetweenBoundMinus(BetweenBound.Lower, funcColumnXpr,cellList);
		String strUpperBound = getBetweenBoundMinus(BetweenBound.Upper, funcColumnXpr,cellList);
		
		logger.debug("getBetweenCompare strLowerBound:"+strLowerBound);
		logger.debug("getBetweenCompare strUpperBound:"+strUpperBound);
		logger.debug("getBetweenCompare targetValue:"+targetValue);
		
		boolean isNumLowerBound = AggregationUtil.isNumber(strLowerBound);
		boolean isNumUpperBound = AggregationUtil.isNumber(strUpperBound);
		// Numeric bounds are compared only with a non-string cell, and text bounds only with a
		// string cell, ignoring case. A mixed pairing stays F. For example, bounds 10 and 20 with
		// target 15 give differences -5 and 5, which pass the in-range test.
		if(isNumLowerBound && isNumUpperBound && (!isCellString) ){
			double dLowerResult = (Double.valueOf(strLowerBound) - Double.valueOf(targetValue));
			double dUpperResult = (Double.valueOf(strUpperBound) - Double.valueOf(targetValue));
			resultReturn = getBetweenCompareByKWBoolean( KWBoolean, dLowerResult, dUpperResult );	
		}else if((!isNumLowerBound) && (!isNumUpperBound) && isCellString ){
			int lowerResult = strLowerBound.compareToIgnoreCase(targetValue);	
			int upperResult = strUpperBound.compareToIgnoreCase(targetValue);
			resultReturn = getBetweenCompareByKWBoolean( KWBoolean, lowerResult, upperResult );
		}
				

		return resultReturn;
	}
	
	/**
	 * BetweenCompare Bound  
	 * @param bound 
	 * @param funcColumnXpr
	 * @param cellList
	 * @return
	 */
	private String getBetweenBoundMinus( BetweenBound bound, List<String> funcColumnXpr, List<HareCell> cellList){
		String resultReturn = "";
		List<Integer> columnList = new ArrayList<Integer>();
		//Column Type (C)
		for(int i=0;i < funcColumnXpr.size(); i++){
			 
			// Records the position of every C marker. The digits of these positions identify the
			// bound layout.
			if(funcColumnXpr.get(i).equals("C")){
				columnList.add(i);
			}
		}
		
		int boundType = checkBetweenBoundType(columnList);
		int lastFuncTokenIndex = funcColumnXpr.size()-1;
		// When a bound is a literal, the lower one sits at index 4 and the upper one is the last
		// token.
		int lowerBoundIndex = 4;
		
		/*
		 * A bound is a literal, or "C" and a column index: [BETWEEN, KW_FALSE, C, target, lower,
		 * upper], [.., C, target, C, lower, upper], [.., C, target, lower, C, upper] or
		 * [.., C, target, C, lower, C, upper].
		 */
		
		if(bound.equals(BetweenBound.Lower)){
			if((boundType == ALLBOUNDARENUMBERS) || (boundType == UPPERISCOLUMN)){
				resultReturn = funcColumnXpr.get(lowerBoundIndex).replace("'", "");
			}else{
				// A column lower bound has its index right after the second C marker, at position
				// 5 in [.., C, target, C, lower, upper].
				int boundCellIndex = Integer.valueOf(funcColumnXpr.get(columnList.get( 1 ) + 1 )) ;
				resultReturn = cellList.get(boundCellIndex).extractValue();
			}
			
		}else if(bound.equals(BetweenBound.Upper)){
			
			if((boundType == ALLBOUNDARENUMBERS) || (boundType == LOWERISCOLUMN)){
				resultReturn = funcColumnXpr.get(lastFuncTokenIndex).replace("'", "");
			}else{
				// A column upper bound has its index right after the last C marker, at position 6
				// when the markers sit at 2 and 5.
				int boundCellIndex = Integer.valueOf(funcColumnXpr.get(columnList.get( columnList.size()-1 ) + 1 )) ;
				resultReturn = cellList.get(boundCellIndex).extractValue();
			}
			
		}

		
		return resultReturn;
	}
	
	/**
	 * Check between bound type is column index.
	 * @param cIndexList
	 * @return 0=allboundnumber , 1 = lowerIsColumn, 2= upper is column, 3=all bound are column number 
	 */
	private int checkBetweenBoundType(List<Integer> cIndexList){
		int result = -1;
		if(cIndexList.size() > 0){
			// Joins the marker positions into one number: [2] gives 2, [2, 4] gives 24, [2, 5]
			// gives 25 and [2, 4, 6] gives 246. Any other pattern, or no markers at all, leaves
			// -1.
			int target = Integer.valueOf(cIndexList.toString().replace("[","").replace("]", "").replace(",", "").replace(" ", ""));
			switch(target){
			case 2:
				result = ALLBOUNDARENUMBERS;
				break;
			case 24:
				result = LOWERISCOLUMN;
				break;
			case 25:
				result = UPPERISCOLUMN;
				break;
			case 246:
				result = ALLBOUNDARECOLUMN;
				break;
			}
		}
		return result;
	}
	
	private String getBetweenCompareByKWBoolean(String kwBoolean, Number lowerResult, Number upperResult){
		String resultReturn = "F";
		
		// Both inputs are the bound minus the target, so lower ≤ 0 and upper ≥ 0 means lower ≤
		// target ≤ upper. The other branch passes only when the target lies below the lower bound
		// or above the upper bound.
		if(kwBoolean.equals(ResolveSymbolConstant.KW_FALSE)){
			if(lowerResult.doubleValue() <=  0 && upperResult.doubleValue() >= 0){
				resultReturn = "T";
			}
		}else{
			if(lowerResult.doubleValue() >  0 || upperResult.doubleValue() < 0){
				resultReturn = "T";
			}
		}
		
		return resultReturn;
	}
	
	private boolean isHareCellString(HareCell hCell){
		boolean result = false;
		if(hCell instanceof ValueCellString){
			result = true;
		}
		
		return result;
	}
	
	private String getNonlogicCompare(List<HareCell> cellList, List<String> compareFront ,List<String> compareBack ,String relationalToken ){
		String resultReturn = "F";
		
		// A null on either side fails every operator, including != and LIKE.
		if( null == ( getMapCellValue(compareFront, cellList).extractValue()) || null == (getMapCellValue(compareBack, cellList).extractValue()) ){
			return resultReturn;
		}
		
		// Only the sign of the comparison counts: cells 7 and 10 give -3, so < and <= pass.
		double result = compareValue( getMapCellValue(compareFront, cellList), getMapCellValue(compareBack, cellList) );
		
		if(relationalToken.equals("=") || relationalToken.equals("<=>") ){
			if(result == 0){
				resultReturn = "T";
			}
		}else if(relationalToken.equals("!=") || relationalToken.equals("<>")){
			
			if( result != 0 ){
				resultReturn = "T";
			}
		}else if(relationalToken.equals(">")){

			if(result >  0){
				resultReturn = "T";
			}

		}else if(relationalToken.equals(">=")){
			if(result >=  0){
				resultReturn = "T";
			}
		}else if(relationalToken.equals("<")){
			if(result <  0){
				resultReturn = "T";
			}
		}else if(relationalToken.equals("<=")){
			if(result <=  0){
				resultReturn = "T";
			}
		}else if(ResolveSymbolConstant.getLikeToken().contains(relationalToken.toUpperCase())){
			// For LIKE operators the left operand is the tested text and the right operand is the
			// pattern.
			resultReturn = getLikeCompare(relationalToken.toUpperCase() ,  getMapCellValue(compareFront, cellList).extractValue(),  getMapCellValue(compareBack, cellList).extractValue());
		}else{
			
			resultReturn = "F";
		}
		
		return resultReturn;
	}
	
	private double compareValue(String frontValue, String backValue, boolean isBothNumber){
		double result = -1;
		if(isBothNumber){
			// Numbers compare by their difference, and other text compares by String.compareTo,
			// which is case-sensitive.
			result = Double.valueOf(frontValue) - Double.valueOf(backValue);
		}else{
			result = frontValue.compareTo(backValue);
		}
		
		return result;
	}
	private double compareValue(HareCell frontValue, HareCell backValue){
        double result = -1;
        if ((frontValue instanceof ValueCellByteArray)
            || (backValue instanceof ValueCellByteArray)) {
            HareDataType haredatatype = new HareDataType();
            // If either side is a byte-array cell, both values are converted by HareDataType under
            // the Byte type name and compared with HBase's Bytes.compareTo.
            byte[] bufferValue1 = haredatatype.toByteArray(Byte.class.getName(), frontValue.extractValue());
            byte[] bufferValue2 = haredatatype.toByteArray(Byte.class.getName(), backValue.extractValue());
            result = Bytes.compareTo(bufferValue1, bufferValue2);
        } else {
            // other cells compare as numbers when both values are numbers, else as text
            String front = frontValue.extractValue();
            String back = backValue.extractValue();
            result = compareValue(front, back, AggregationUtil.isNumber(front) && AggregationUtil.isNumber(back));
        }
        return result;
    }
	

	private String getLikeCompare(String likeOperator , String expr1, String expr2 ){
		String resultReturn = "F";
		boolean matchResult = false;

		expr1 = replaceLikeRegex(likeOperator, expr1);
		expr2 = replaceLikeRegex(likeOperator, expr2);
		logger.debug("getLikeCompare likeOperator:"+likeOperator);
		logger.debug("getLikeCompare expr1:"+expr1);
		logger.debug("getLikeCompare expr2:"+expr2);
		// String.matches needs the whole text to match the pattern, and both sides pass through
		// replaceLikeRegex first.
		if( expr1.matches(expr2) ){
			matchResult = true;
		}

		logger.debug("getLikeCompare expr2:"+expr2);
		
		matchResult = checkTokenUpSideDown(likeOperator, matchResult);
			
		if(matchResult){
			resultReturn = "T";
		}
		
		return resultReturn;
	}
	
	private String replaceLikeRegex(String likeOperator, String regexStatement){
		String resultReturn=regexStatement;
		if (likeOperator.equals("LIKE") || likeOperator.equals("NOTLIKE")) {
			// The SQL wildcards become regex: % matches any run of characters and _ matches one
			// character, so a% matches apple.
			resultReturn = resultReturn.replace("%", ".*?").replace("_", ".");
			resultReturn = resultReturn.replace("[", "[").replace("]", "]")
					.replace("^", "^");
		} else if (likeOperator.equals("RLIKE") || likeOperator.equals("NOTRLIKE")) {
			// RLIKE gets a trailing .*? so the text may continue after the match; for example, ab
			// matches abc.
			resultReturn = resultReturn + ".*?";
		}
		
		return resultReturn;
	}
	private boolean checkTokenUpSideDown(String likeOperator, boolean matchResult){
		boolean result = matchResult;
		String notString = "NOT";
		// Any operator containing NOT, such as NOTLIKE or NOTRLIKE, inverts the match.
		if(likeOperator.toUpperCase().contains(notString)){
			result = !matchResult;
		}
		
		return result;
	}
	
}
