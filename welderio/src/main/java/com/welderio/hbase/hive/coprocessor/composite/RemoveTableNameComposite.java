package com.welderio.hbase.hive.coprocessor.composite;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.ColumnFunctionUsageBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link RemoveTableNameComposite} is used to remove the table name before the symbol "." In some cases, since
 * hbase does not have the table concept, the table name in hql statement is redundant and invalid to hbase. For example, if the hql statement is select u.order from user as u. In here the original result column name is u.order
 * the result of the RemoveTableNameComposite is order, so the table name u is removed to avoid problem.
 *
 */
public class RemoveTableNameComposite extends AbstractComposite {

  private static final Logger logger = LoggerFactory.getLogger(RemoveTableNameComposite.class);
  private String REGEXNUMBER = "-?\\d+(\\.\\d+)?";

  /**
   * Instantiates a new remove table name composite.
   *
   * @param environment the HBase environment
   * @param criteriaBean the criteria bean
   * @param resultBean the result bean
   * @param funBeans the function collection
   * @param scan the HBase scan object
   */
  public RemoveTableNameComposite(RegionCoprocessorEnvironment environment, CriteriaBean criteriaBean, ResultBean resultBean,
      ColumnFunctionUsageBean[] funBeans, Scan scan) {
    super(environment, criteriaBean, resultBean, funBeans, scan);
  }

  @Override
  public void operation() {
    // The four column lists are edited in place. The metadata map is rebuilt and replaced as a
    // whole.
    removeTableName(criteriaBean.getResultColumns());
    removeTableName(criteriaBean.getGroupByColumns());
    removeTableName(criteriaBean.getSortByColumns());
    removeTableName(criteriaBean.getOrderByColumns());
    removeTableName(criteriaBean.getMetaDataType());
  }

  /**
   * To remove the table name before the symbol "."
   *
   * @param columnBeans the column beans
   */
  private void removeTableName(List<ColumnBean> columnBeans) {
    // The copy only fixes which beans are visited. Each bean's name list is still changed in
    // place, so callers holding those lists see the stripped names.
    List<ColumnBean> newColumnNames = new ArrayList<ColumnBean>();
    newColumnNames.addAll(columnBeans);

    for (ColumnBean columnBean : newColumnNames) {
      List<String> columnPostOrder = columnBean.getColumnName();
      
      for(int i=0; i < columnPostOrder.size();i++){
        String tableNameAndColumnName = columnPostOrder.get(i);
        // Numeric literals such as "-3.5" are left whole, so their decimal point is not mistaken
        // for a table separator.
        if (!tableNameAndColumnName.matches(REGEXNUMBER)) {
          // Keeps what follows the first dot, so "u.order" gives "order". With no dot, indexOf is
          // -1, the start becomes 0 and the name is kept unchanged.
          String columnName = tableNameAndColumnName.substring(tableNameAndColumnName.indexOf(".") + 1);
          columnPostOrder.set(i, columnName);
        }
      }
    }
  }

  /**
   * To remove the table name in hive meta data before the symbol "."
   *
   * @param metaDataTypes the hive metadata
   */
  private void removeTableName(Map<String, Map<String, Map<String, String>>> metaDataTypes) {

    // LinkedHashMap keeps the source key order. The outer Hive table names are kept exactly as
    // they are.
    Map<String, Map<String, Map<String, String>>> newMetaDataTypes = new LinkedHashMap<String, Map<String, Map<String, String>>>();
    Set<Map.Entry<String, Map<String, Map<String, String>>>> metaDataTypesEntrySets = metaDataTypes.entrySet();
    for (Map.Entry<String, Map<String, Map<String, String>>> metaDataTypesEntrySet : metaDataTypesEntrySets) {
      Map<String, Map<String, String>> newhivehbaseDataTypeMaps = new LinkedHashMap<String, Map<String, String>>();
      String hiveTableName = metaDataTypesEntrySet.getKey();
      Map<String, Map<String, String>> hivehbaseDataTypeMaps = metaDataTypesEntrySet.getValue();
      Set<Map.Entry<String, Map<String, String>>> hivehbaseDataTypeEntrySets = hivehbaseDataTypeMaps.entrySet();
      for (Map.Entry<String, Map<String, String>> hivehbaseDataTypeEntrySet : hivehbaseDataTypeEntrySets) {
        String hiveColumnName = hivehbaseDataTypeEntrySet.getKey();
        Map<String, String> hbaseDataTypeMaps = hivehbaseDataTypeEntrySet.getValue();
        Set<Map.Entry<String, String>> hbaseDataTypeEntrySets = hbaseDataTypeMaps.entrySet();
        // One map per Hive column, so that each of its HBase columns is kept.
        Map<String, String> newhbaseDataTypeMaps = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> hbaseDataTypeEntrySetsEntry : hbaseDataTypeEntrySets) {
          String hbaseColumnName = hbaseDataTypeEntrySetsEntry.getKey();
          String hbaseColumnDataType = hbaseDataTypeEntrySetsEntry.getValue();
          newhbaseDataTypeMaps.put(this.removeMetaDataTableName(hbaseColumnName), hbaseColumnDataType);
          // When two Hive column names strip to the same key, the first one wins. A later name
          // that had no dot at all replaces it, so "u.order" followed by "order" ends with the
          // entry from "order".
          if (!newhivehbaseDataTypeMaps.containsKey(this.removeMetaDataTableName(hiveColumnName))) {
            newhivehbaseDataTypeMaps.put(this.removeMetaDataTableName(hiveColumnName), newhbaseDataTypeMaps);
          } else {
            if (hiveColumnName.indexOf(".") == -1) {
              newhivehbaseDataTypeMaps.put(this.removeMetaDataTableName(hiveColumnName), newhbaseDataTypeMaps);
            }
          }

        }
      }
      
      newMetaDataTypes.put(hiveTableName, newhivehbaseDataTypeMaps);
    }
    criteriaBean.setMetaDataType(newMetaDataTypes);
  }
  
  /**
   * Removes only up to and including the first dot, so "a.b.c" becomes "b.c".
   */
  private String removeMetaDataTableName(String tableName){
    int startPoint = tableName.indexOf(".") + 1;
    int endPoint = tableName.length();
    return tableName.substring(startPoint, endPoint);
  }
}
