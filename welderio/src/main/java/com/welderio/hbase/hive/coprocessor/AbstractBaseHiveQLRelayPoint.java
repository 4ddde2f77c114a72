/*
 * Declares executeRelayResultBean for subclasses and gives them bigResultMapDataSize, 100000
 * unless changed.
 */
package com.welderio.hbase.hive.coprocessor;

import java.util.List;

public abstract class AbstractBaseHiveQLRelayPoint {

	//Streaming resultBean MAX Size
	protected int bigResultMapDataSize = 100000;


	public abstract String executeRelayResultBean(String hiveQL,List<String> relayPaths,String unionSQLPath) throws Exception;

}
