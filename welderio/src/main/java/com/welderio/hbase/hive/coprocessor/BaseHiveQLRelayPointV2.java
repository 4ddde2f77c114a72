/*
 * Relays per-region result files for a query. executeRelayResultBean decodes each file in
 * filePathNames with HareResultBeanFileDecoder, one at a time. It writes each file's rows to its
 * own temp file, named tempMRFileName followed by 1, 2 and so on. It then encodes the query's
 * result column heads into a fixed head file in the HDFS directory and returns that path. Only one
 * decoded region bean is held at a time.
 */
package com.welderio.hbase.hive.coprocessor;

import com.welderio.HareQLException;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.cell.HareCell;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.AbstractEncoder;
import com.welderio.xml.coder.HareResultBeanFileDecoder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHiveQLRelayPointV2 extends AbstractBaseHiveQLRelayPoint  {

	private static final Logger logger = LoggerFactory.getLogger(BaseHiveQLRelayPoint.class);
	
	private Configuration config;
	private CriteriaBean criteriaBean;
	/**
	 * Joined to the HDFS directory to form the head file path that executeRelayResultBean returns.
	 */
	private static String resultBeanXMLHeadFileName = "ServerHeadResultBean";


	public BaseHiveQLRelayPointV2(Configuration config,CriteriaBean criteriaBean) {
		this.config = config;
		this.criteriaBean = criteriaBean;
	}
	
	/**
	 * Returns only the head file path; the row files are found by callers as tempMRFileName plus 1
	 * up to the number of input files.
	 */
	@Override	
	public String executeRelayResultBean(String hdfsDirectoryName,List<String> filePathNames,String tempMRFileName) throws Exception {
		logger.debug("relayResulBean instance:" + this.criteriaBean);
		//第一次Merge的結果
		ResultBean resultBean = this.firstPhaseResultBeanMerge(hdfsDirectoryName,tempMRFileName,filePathNames);
		//寫出Result Bean Head檔案
		String resultBeanHeadXMLFilePathName = writeResultBeanHeadFile(hdfsDirectoryName,resultBean);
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
			// The encoder class is picked at run time from the name useEncodeStrategy returns; any
			// reflection or encoding failure is wrapped in HareQLException.
			AbstractEncoder xml = (AbstractEncoder) Class.forName(AbstractEncoder.useEncodeStrategy()).newInstance();
			xml.setConfig(this.config);
			xml.setFilePath(resultBeanXMLFilePathName);
			// With null heads nothing is encoded, yet the path is still returned.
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
		BufferedWriter br = null;
		try {
			// Character 1 (Control-A), Hive's default field delimiter, separates cell values on
			// each line.
			int CONTROL_A = 1;
			String separator = new Character((char) CONTROL_A).toString();
			Path path = new Path(tempMRFileName);
			FileSystem fs = FileSystem.get(URI.create(tempMRFileName), this.config);
			// The overwrite flag is true, so an existing file at this path is replaced.
			br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));
			// One line per map entry; the key is not written, only the cell values. Example: cells
			// "a", null, "b" give a^Anull^Ab^A followed by a newline, with a separator after the
			// last value too.
			for(Map.Entry<String, List<HareCell>> tempSet:resultBean.getResultMap().entrySet()){
				String value = "";
				for(HareCell hareCell:tempSet.getValue()){
					String extractValue = hareCell.extractValue();
					if (extractValue == null)
						extractValue = "null";
					value += extractValue + separator;
				}
				br.write(value + "\n");
			}
			// Closing inside try lets a flush failure be wrapped as HareQLException; closeStream
			// in finally covers the failure path and ignores close errors.
			br.close();
		} catch (Exception e) {
			throw new HareQLException("Exception:", e);
		} finally {
			IOUtils.closeStream(br);
		}
	}

	/**
	 * Result Bean的第一次Merge
	 * 逐一讀入每個region結果檔(phase 1 的行檔)成為ResultBean，並各自寫出暫存結果檔
	 * @param filePathNames 所有的region結果檔路徑
	 * @return 只含欄位標頭與空Result Map的ResultBean
	 * @throws Exception
	 */
	private ResultBean firstPhaseResultBeanMerge(String hdfsDirectoryName,String tempMRFileName,List<String> filePathNames) throws Exception{
		Map<String,List<HareCell>> tempResultMap = new HashMap<>();
		int count = 0;
		for(String filePathName:filePathNames){
			// Incremented before use, so the first region's temp file is tempMRFileName + "1".
			count++;
			// phase 1 writes line files (HareResultBeanFileEncoder), with the cell class names
			// in the same directory
			AbstractDecoder xmlObj = new HareResultBeanFileDecoder();
			xmlObj.setConfig(this.config);
			xmlObj.setHdfsPath(hdfsDirectoryName);
			xmlObj.setFilePath(filePathName);

			// Each decoded bean lives only for this iteration, so its rows are written out and not
			// kept.
			ResultBean resultBean = (ResultBean) xmlObj.fromXML();

			// 寫出暫存結果檔
			writeTempResultFile(tempMRFileName + count,resultBean);
			logger.info("Result Bean Writer File:" + count);
		}
		// 重組ResultBean
		ResultBean resultBean = new ResultBean();
		resultBean.setResultMap(tempResultMap);
		// Heads come from the criteria's result columns, not from the decoded files.
		resultBean.setResultHeads(criteriaBean.getResultColumns());
		return resultBean;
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
				// A result column whose name parts include the token TOK_FUNCTIONDI marks the
				// query distinct even when the criteria flag is unset.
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
