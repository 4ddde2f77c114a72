/*
 * Produces the final result files for a query from per-region result files. The head file is
 * written first. MergeFilePartResultBean then joins the region files into one big file, which
 * BigFileResultBean reads back chunk by chunk. Each chunk has its combination cells merged and
 * passes through the distinct and having steps. Without ORDER BY, each chunk goes to its own
 * numbered temp file, and a LIMIT can stop the loop early. With ORDER BY, each sorted chunk goes
 * to a split sort file, and SortMergePartResultBean merges those, applying any limit, into one
 * final temp file.
 */
package com.welderio.hbase.hive.coprocessor;

import com.welderio.HareQLException;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.coprocessor.merge.file.BigFileResultBean;
import com.welderio.hbase.coprocessor.merge.file.MergeFilePartResultBean;
import com.welderio.hbase.coprocessor.merge.file.ResultBeanFileFormatConvertV2;
import com.welderio.hbase.coprocessor.result.DistinctResultBeanImpl;
import com.welderio.hbase.coprocessor.result.HavingResultBeanImpl;
import com.welderio.hbase.coprocessor.result.LimitResultBeanImpl;
import com.welderio.hbase.coprocessor.result.OrderByResultBeanImpl;
import com.welderio.hbase.coprocessor.result.ResultBeanCalculation;
import com.welderio.hbase.coprocessor.sort.SortMergePartResultBean;
import com.welderio.hbase.coprocessor.sort.SortResultBeanFileFormatConvert;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.AbstractEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHiveQLRelayPointV3 extends AbstractBaseHiveQLRelayPoint  {

	private static final Logger logger = LoggerFactory.getLogger(BaseHiveQLRelayPoint.class);
	
	private Configuration config;
	private CriteriaBean criteriaBean;
	private static String resultBeanXMLHeadFileName = "ServerHeadResultBean";


	public BaseHiveQLRelayPointV3(Configuration config,CriteriaBean criteriaBean) {
		this.config = config;
		this.criteriaBean = criteriaBean;
	}
	
	@Override	
	public String executeRelayResultBean(String hdfsDirectoryName,List<String> filePathNames,String tempMRFileName) throws Exception {
		logger.debug("relayResulBean instance:" + this.criteriaBean);
		String resultBeanHeadXMLFilePathName = "";
		// Chunk counter from 1: it numbers the temp files and split sort files, and after the loop
		// it names the merged sorted output.
		int count = 1;
		List<ColumnBean> resultHeads = null;

		ResultBean resultBean = new ResultBean();
		resultBean.setResultHeads(criteriaBean.getResultColumns());
		// Written before any merging, so its path is returned even when there is no data.
		resultBeanHeadXMLFilePathName = writeResultBeanHeadFile(hdfsDirectoryName,resultBean);
		List<ResultBeanCalculation> syntaxResultBeans = new ArrayList<>();
		// The same converter is given to the merger and to the chunk reader, so the big file is
		// written and parsed in one format.
		AbstractResultBeanFileFormatConvert fileConvert = new ResultBeanFileFormatConvertV2(config,hdfsDirectoryName);
		MergeFilePartResultBean mergeResultBean = new MergeFilePartResultBean(fileConvert,config,filePathNames);
		String bigResultBeanMapFile = mergeResultBean.mergeToFile(hdfsDirectoryName);
		// An empty name means no merged file; then only the head file exists and its path is
		// returned.
		if(!bigResultBeanMapFile.equals("")) {
			FileSystem fs = FileSystem.get(URI.create(bigResultBeanMapFile), config);
			Path path = new Path(bigResultBeanMapFile);
			InputStream is = fs.open(path);
			// Chunk size is the inherited bigResultMapDataSize.
			BigFileResultBean fileResultBean = new BigFileResultBean(fileConvert, new BufferedReader(new InputStreamReader(is)),bigResultMapDataSize);
			LimitResultBeanImpl limitResultBean = new LimitResultBeanImpl(this.criteriaBean);
			OrderByResultBeanImpl orderByResultBean = new OrderByResultBeanImpl(resultHeads, this.criteriaBean);
			SortResultBeanFileFormatConvert sortResultBeanWriteFile = new SortResultBeanFileFormatConvert();
			List<String> sortFileNameAndPaths = new ArrayList<>();
			// the distinct and having steps, made once and run on every chunk
			if (isDistinct(this.criteriaBean)) {
				logger.debug("merge distinct");
				syntaxResultBeans.add(new DistinctResultBeanImpl(this.criteriaBean));
			}
			if (this.criteriaBean.getHavingColumns().size() > 0) {
				logger.debug("merge having");
				syntaxResultBeans.add(new HavingResultBeanImpl(this.criteriaBean));
			}
			resultBean = null;
			while ((resultBean = fileResultBean.next()) != null) {
				if(resultBean.getResultMap() != null) {
					Set<Map.Entry<String, List<HareCell>>> sets = resultBean.getResultMap().entrySet();
					for (Map.Entry<String, List<HareCell>> entry : sets) {
						for (HareCell hareCell : entry.getValue()) {
							// Runs on every chunk before the distinct and having steps in that
							// same chunk.
							if (hareCell instanceof CombinationCell) {
								hareCell.mergeCell(null);
							}
						}
					}
				}

				for (ResultBeanCalculation syntaxResultBean : syntaxResultBeans) {
					// Each step receives the previous step's output.
					resultBean = syntaxResultBean.getSyntaxResultBean(resultBean);
				}

				// Each chunk is sorted on its own; overall order comes only from the sort merge
				// after the loop, and the limit is applied there, not per chunk.
				if (this.criteriaBean.getOrderByColumns().size() > 0) {
					resultBean = orderByResultBean.getSyntaxResultBean(resultBean);
					String splitSortFileName = hdfsDirectoryName + "/splitSortFile" + count + ".txt";
					Path sortPath = new Path(splitSortFileName);
					FileSystem sortFs = FileSystem.get(URI.create(splitSortFileName), config);
					BufferedWriter sortBw = new BufferedWriter(new OutputStreamWriter(sortFs.create(sortPath, true)));
					sortResultBeanWriteFile.resultBeanWriteToFile(sortBw, this.criteriaBean, resultBean);
					sortFileNameAndPaths.add(splitSortFileName);
					// Each split file is closed before the next chunk is read.
					sortBw.close();
				} else {
					if (this.criteriaBean.getLimitNumber() != null) {
						logger.debug("merge limit");
						// The returned bean is ignored; the step works on resultBean and sets a
						// break flag. When set, this chunk is written and the loop ends, leaving
						// later chunks unread.
						limitResultBean.getSyntaxResultBean(resultBean);
						if (limitResultBean.isLimitBreakFlag()){
							writeTempResultFile(tempMRFileName + count, resultBean);
							break;
						}
					}
					writeTempResultFile(tempMRFileName + count, resultBean);
				}
				count++;
				// Counts chunks, not rows; since count starts at 1, the first log comes after
				// 99,999 chunks.
				if (count % 100000 == 0) {
					logger.info("Result Count:" + count);
				}
			}
			if (this.criteriaBean.getOrderByColumns().size() > 0) {
				SortMergePartResultBean sortMergeFile = new SortMergePartResultBean(config,criteriaBean,sortFileNameAndPaths);
				if (criteriaBean.getLimitNumber() != null) {
					sortMergeFile.setLimit(true);
					sortMergeFile.setLimitSize(this.criteriaBean.getLimitNumber());
				}
				// Named with the count after the loop: three chunks leave split files 1 to 3 and
				// count 4, so the sorted result goes to tempMRFileName + "4".
				sortMergeFile.mergeSortFile(tempMRFileName + count);
			}
			// Closed only after the loop and any sort merge are finished.
			is.close();
		}
		return resultBeanHeadXMLFilePathName;
	}
	/**
	 * 寫出Result Bean Head檔案
	 * @param hdfsDirectoryName
	 * @param resultBean
	 * @return
	 * @throws IOException
	 */
	private String writeResultBeanHeadFile(String hdfsDirectoryName,ResultBean resultBean) throws IOException {
		try{
			String resultBeanXMLFilePathName = hdfsDirectoryName + "/" + resultBeanXMLHeadFileName;
			AbstractEncoder xml = (AbstractEncoder) Class.forName(AbstractEncoder.useEncodeStrategy()).newInstance();
			xml.setConfig(this.config);
			xml.setFilePath(resultBeanXMLFilePathName);
			if (resultBean.getResultHeads() != null)
				xml.toXML(resultBean.getResultHeads());
			return resultBeanXMLFilePathName;
		}catch(Exception e){
			throw new HareQLException("Exception:",e);
		}
	}

	/**
	 * 寫出Result Map檔案
	 * @param tempMRFileName
	 * @param resultBean
	 * @throws IOException
	 */
	private void writeTempResultFile(String tempMRFileName,ResultBean resultBean) throws IOException{
		try {
			int CONTROL_A = 1;
			String separator = new Character((char) CONTROL_A).toString();
			Path path = new Path(tempMRFileName);
			FileSystem fs = FileSystem.get(URI.create(tempMRFileName), this.config);
			BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
			// One line per map entry holding only the cell values, each followed by Control-A.
			for(Map.Entry<String, List<HareCell>> tempSet:resultBean.getResultMap().entrySet()){
				String value = "";
				for(HareCell hareCell:tempSet.getValue()){
					String extractValue = hareCell.extractValue();
					if (extractValue == null)
						extractValue = "null";
					else
						extractValue = extractValue.replace("\\","\\\\");
					value += extractValue + separator;
				}
				br.write(value + "\n");
			}
			br.close();
		} catch (Exception e) {
			throw new HareQLException("Exception:", e);
		}
	}

	/**
	 * 判斷查詢是否使用distinct
	 * @param criteriaBean
	 * @return
	 */
	private boolean isDistinct(CriteriaBean criteriaBean) {
		List<ColumnBean> resultColumnBeans = criteriaBean.getResultColumns();
		for(ColumnBean resultColumnBean:resultColumnBeans) {
			for (String columnOperator : resultColumnBean.getColumnName()) {
				// Any result column name part equal to TOK_FUNCTIONDI marks the query distinct
				// even when the criteria flag is unset.
				if (columnOperator.equals("TOK_FUNCTIONDI")) {
					return true;
				}
			}
		}
		if(criteriaBean.getIsDistinct())
			return true;
		return false;
	}
	
}
