/*
 * Merges partial query results, read one XML file at a time from an HDFS directory, into a single
 * result keyed by row key. It then applies the distinct, having, order-by and limit steps the
 * criteria ask for, in that order. The final rows are written as a Ctrl-A delimited text file and
 * the column heads as an XML file. executeRelayResultBean drives the whole sequence and returns
 * the path of the head file. The Hadoop configuration and the criteria are fixed at construction
 * and shared by every step.
 */
package com.welderio.hbase.hive.coprocessor;

import com.welderio.HareQLException;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.result.DistinctResultBeanImpl;
import com.welderio.hbase.coprocessor.result.HavingResultBeanImpl;
import com.welderio.hbase.coprocessor.result.LimitResultBeanImpl;
import com.welderio.hbase.coprocessor.result.OrderByResultBeanImpl;
import com.welderio.hbase.coprocessor.result.ResultBeanCalculation;
import com.welderio.hbase.hive.coprocessor.cell.CombinationCell;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.AbstractEncoder;
import com.welderio.xml.coder.HareResultBeanFileDecoder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHiveQLRelayPoint extends AbstractBaseHiveQLRelayPoint {
	
	private static final Logger logger = LoggerFactory
			.getLogger(BaseHiveQLRelayPoint.class);
	private Configuration config;
	private CriteriaBean criteriaBean;
	private static String resultBeanXMLHeadFileName ="ServerHeadResultBean";

	/**
	 * The configuration is used for every HDFS read and write. The criteria decide which steps run
	 * and supply the result heads.
	 */
	public BaseHiveQLRelayPoint(Configuration config, CriteriaBean criteriaBean) {
		this.config = config;
		this.criteriaBean = criteriaBean;
	}

	@Override
	public String executeRelayResultBean(String hdfsDirectoryName,
			List<String> filePathNames, String tempMRFileName) throws Exception {
		logger.debug("relayResulBean instance:" + criteriaBean);
		// Each calculation added below takes the previous one's output, so the order distinct,
		// having, order by, limit matters. Limit comes last so it cuts rows that are already
		// filtered and sorted.
		List<ResultBeanCalculation> syntaxResultBeans = new ArrayList<ResultBeanCalculation>();
		ResultBean resultBean = firstPhaseResultBeanMerge(hdfsDirectoryName,
				filePathNames);

		logger.debug("ResultBean Instance and filePathNames:" + resultBean
				+ "   " + filePathNames);

		// Every CombinationCell gets one mergeCell(null) call, with no partner cell, after all
		// files are merged. A null result map skips this step.
		if (resultBean.getResultMap() != null) {
			Set<Entry<String, List<HareCell>>> sets = resultBean.getResultMap()
					.entrySet();
			for (Entry<String, List<HareCell>> entry : sets) {
				for (HareCell hareCell : entry.getValue()) {
					if (hareCell instanceof CombinationCell) {
						hareCell.mergeCell(null);
					}
				}
			}
		}

		if (isDistinct(criteriaBean)) {
			logger.debug("merge distinct");
			syntaxResultBeans.add(new DistinctResultBeanImpl(criteriaBean));
		}

		if (criteriaBean.getHavingColumns().size() > 0) {
			logger.debug("merge having");
			syntaxResultBeans.add(new HavingResultBeanImpl(criteriaBean));
		}

		if (criteriaBean.getOrderByColumns().size() > 0) {
			logger.debug("merge orderBy");
			syntaxResultBeans.add(new OrderByResultBeanImpl(criteriaBean));
		}

		if (criteriaBean.getLimitNumber() != null) {
			logger.debug("merge limit");
			syntaxResultBeans.add(new LimitResultBeanImpl(criteriaBean));
		}

		for (ResultBeanCalculation syntaxResultBean : syntaxResultBeans) {
			resultBean = syntaxResultBean.getSyntaxResultBean(resultBean);
		}

		// The data file is written before the head file. Only the head file's path is returned.
		writeTempResultFile(tempMRFileName, resultBean);
		String resultBeanHeadXMLFilePathName = writeResultBeanHeadFile(
				hdfsDirectoryName, resultBean);
		return resultBeanHeadXMLFilePathName;
	}

	private String writeResultBeanHeadFile(String hdfsDirectoryName,
			ResultBean resultBean) throws IOException {
		try {
			String resultBeanXMLFilePathName = hdfsDirectoryName
					+ "/" + resultBeanXMLHeadFileName;

			// The encoder class is looked up by the name from useEncodeStrategy and created by
			// reflection. Any failure here is wrapped in a HareQLException.
			AbstractEncoder xml = (AbstractEncoder) Class.forName(
					AbstractEncoder.useEncodeStrategy()).newInstance();
			xml.setConfig(config);
			xml.setFilePath(resultBeanXMLFilePathName);

			// When there are no heads, no XML is written, but the path is still returned.
			if (resultBean.getResultHeads() != null) {
				xml.toXML(resultBean.getResultHeads());
			}

			return resultBeanXMLFilePathName;
		} catch (Exception e) {
			throw new HareQLException("Exception:", e);
		}
	}

	private void writeTempResultFile(String tempMRFileName, ResultBean resultBean)
			throws IOException {
		BufferedWriter br = null;
		try {
			// Ctrl-A, Hive's default field delimiter
			int controlA = 001;
			String aChar = new Character((char) controlA).toString();

			Path pt = new Path(tempMRFileName);
			FileSystem fs = FileSystem.get(URI.create(tempMRFileName),
					this.config);
			br = new BufferedWriter(new OutputStreamWriter(
					fs.create(pt, true)));
			// Each map key gives one line, and every cell value is followed by a Ctrl-A. For
			// example, cells "a" and null give "a", Ctrl-A, "null", Ctrl-A, then a newline.
			for (Entry<String, List<HareCell>> tempSet : resultBean
					.getResultMap().entrySet()) {
				String value = "";
				for (HareCell hareCell : tempSet.getValue()) {
					String extractValue = hareCell.extractValue();
					if (extractValue == null) {
						extractValue = "null";
					}
					// A single backslash becomes two, so each backslash in a value is escaped.
					extractValue = extractValue.replace("\\", "\\\\");
					value += extractValue + aChar;
				}
				br.write(value + "\n");
			}
			// The explicit close lets flush errors be wrapped like other errors. closeStream in
			// the finally block covers the failure paths.
			br.close();
		} catch (Exception e) {
			throw new HareQLException("Exception:", e);
		} finally {
			IOUtils.closeStream(br);
		}
	}

	private ResultBean firstPhaseResultBeanMerge(String hdfsDirectoryName,
			List<String> filePathNames) throws Exception {
		Map<String, List<HareCell>> tempResultMap = new HashMap<String, List<HareCell>>();
		ResultBean resultBean;
		List<ColumnBean> resultHeads = null;
		// Files are read in list order. When a key was already seen, each new cell at position i
		// merges with cell i of the stored list, so the stored list must be at least as long. The
		// new list then replaces the stored one. For example, file two's k cells merge with file
		// one's k cells.
		for (String filePathName : filePathNames) {
			AbstractDecoder xmlObj = new HareResultBeanFileDecoder();
			xmlObj.setConfig(this.config);
			xmlObj.setHdfsPath(hdfsDirectoryName);
			xmlObj.setFilePath(filePathName);
			resultBean = (ResultBean) xmlObj.fromXML();

			if (resultBean.getResultMap() != null) {
				Map<String, List<HareCell>> resultMaps = resultBean
						.getResultMap();
				Set<Entry<String, List<HareCell>>> sets = resultMaps.entrySet();
				for (Entry<String, List<HareCell>> set : sets) {
					String resultBeanKey = set.getKey();
					List<HareCell> resultBeanValue = set.getValue();
					List<HareCell> temphareCells = tempResultMap
							.get(resultBeanKey);
					if (temphareCells != null) {
						int i = 0;
						for (HareCell hareCell : resultBeanValue) {
							hareCell.mergeCell(temphareCells.get(i));
							i++;
						}
					}
					tempResultMap.put(resultBeanKey, resultBeanValue);
				}
			}

			resultHeads = resultBean.getResultHeads();
		}

		// The heads of the merged result come from the criteria's result columns, not from the
		// files.
		resultBean = new ResultBean();
		resultBean.setResultMap(tempResultMap);
		resultBean.setResultHeads(criteriaBean.getResultColumns());

		return resultBean;
	}

	/**
	 * Distinct applies when any name part of a result column is "TOK_FUNCTIONDI", or when the
	 * criteria's distinct flag is set.
	 */
	private boolean isDistinct(CriteriaBean criteriaBean) {
		List<ColumnBean> resultColumnBeans = criteriaBean.getResultColumns();
		for (ColumnBean resultColumnBean : resultColumnBeans) {
			for (String columnOperator : resultColumnBean.getColumnName()) {
				if (columnOperator.equals("TOK_FUNCTIONDI")) {
					return true;
				}
			}
		}
		if (criteriaBean.getIsDistinct()) {
			return true;
		}
		return false;
	}

}
