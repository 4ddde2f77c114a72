/*
 * Holds the property-key names, plus the two accepted values of the connection-method key, used to
 * look up settings for connections, query and data-delivery service endpoints, result-bean sizes,
 * a temp file path and HBase ZooKeeper access. The fields are public static and not final, so any
 * code can reassign them at run time.
 */
package com.welderio;

public class HareQLConfiguration {

  /**
   * Value can be:
   *  memory
   *  file
   */
  public static String CONNECTIONMETHOD = "com.welderio.server.connection";
  public static String CONNECTIONMETHOD_MEMORY = "memory";
  public static String CONNECTIONMETHOD_FILE = "file";

  /**
   * Properties related to query step service class.
   */
  public static String QUERYSERVICEADDRESS = "com.welderio.queryservice.address";
  public static String QUERYSERVICEPORT = "com.welderio.queryservice.port";
  public static String DATADELIVERSERVICEADDRESS = "com.welderio.datadeliverservice.address";
  public static String DATADELIVERSERVICEPORT = "com.welderio.datadeliverservice.port";
  public static String RELAYSTATIONVERSION = "com.welderio.hareql.relaystation.class";
  public static String FIRSTRESULTBEANSPLITSIZE = "com.welderio.hareql.first.resultBean.splitSize";
  public static String SECONDRESULTBEANSPLITSIZE = "com.welderio.hareql.second.resultBean.getSize";
  public static String QUERYTEMPFILEPATH = "com.welderio.hareql.temp.file.path";
  /**
   * HBase ZooKeeper connection properties.
   */
  public static String HBaseZookeeperHost = "hbase.zookeeper.quorum";
  /**
   * These two keys use the standard HBase client property names rather than the com.welderio
   * prefix.
   */
  public static String HBaseZookeeperPort = "hbase.zookeeper.property.clientPort";
}
