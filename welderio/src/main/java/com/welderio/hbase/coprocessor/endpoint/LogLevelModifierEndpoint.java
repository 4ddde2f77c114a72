/*
 * Lets a caller change the log4j level of a named logger at run time. changeLogLevel returns an
 * empty string on success or a message when the level name is unknown. The BaseRowProcessor and
 * coprocessor lifecycle methods have empty bodies or return null or false, and keep no state.
 */
package com.welderio.hbase.coprocessor.endpoint;

import com.google.protobuf.Message;
import com.welderio.hbase.coprocessor.protocol.LogLevelModifierProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.BaseRowProcessor;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogLevelModifierEndpoint extends BaseRowProcessor implements LogLevelModifierProtocol
{
	private static final Logger logger = LoggerFactory.getLogger(LogLevelModifierEndpoint.class);
	
	@Override
	public String changeLogLevel(String packageName, String logLevel) throws IOException
	{
		String failmessage = "";
		// The request is logged before the level name is checked, so rejected requests appear here
		// too.
		logger.info("Change Log Level to " + logLevel + " on package " + packageName);
		
		// An unrecognized level name leaves the level as it is and is answered in the failure
		// message. An unknown packageName creates that logger instead of failing.
		Level level = Level.toLevel(logLevel, null);
		if (level == null) {
			failmessage = "Unknown log level: " + logLevel;
		} else {
			// Under log4j inheritance the new level also applies to descendant loggers that have
			// no level of their own.
			LogManager.getLogger(packageName).setLevel(level);
		}
		
		// The empty string on success.
		return failmessage;
	}

	/**
	 * start and stop have empty bodies; the endpoint needs nothing from the coprocessor
	 * environment.
	 */
	public void start(CoprocessorEnvironment env) throws IOException {
		
	}

	public void stop(CoprocessorEnvironment env) throws IOException {
		
	}

	public Collection getRowsToLock() {
		return null;
	}

	public Message getResult() {
		return null;
	}

	public boolean readOnly() {
		return false;
	}

	/**
	 * process adds no mutations, so running this as a row processor writes nothing to the region.
	 */
	public void process(long now, HRegion region, List mutations, WALEdit walEdit) throws IOException {
		
	}

	public Message getRequestData() throws IOException {
		return null;
	}

	public void initialize(Message msg) throws IOException {
		
	}


	

}
