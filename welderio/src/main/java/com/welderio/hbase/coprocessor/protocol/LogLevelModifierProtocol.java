/*
 * Coprocessor contract with one call that takes a class name and a level and returns a string.
 */
package com.welderio.hbase.coprocessor.protocol;

import java.io.IOException;

import org.apache.hadoop.hbase.Coprocessor;

public interface LogLevelModifierProtocol extends Coprocessor {

    String changeLogLevel(String className,String level) throws IOException;

}
