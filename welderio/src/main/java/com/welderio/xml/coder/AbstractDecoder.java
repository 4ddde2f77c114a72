/*
 * Holds a Hadoop Configuration, a file path and an optional HDFS path as settable state that
 * subclasses read when their fromXML builds and returns an object.
 */
package com.welderio.xml.coder;

import org.apache.hadoop.conf.Configuration;

public abstract class AbstractDecoder
{
	private Configuration config;
	private String filePath;
	private String hdfsPath;
	
	public AbstractDecoder()
	{
	}
	
	/**
	 * Leaves hdfsPath null; use the three-argument constructor or setHdfsPath when it is needed.
	 */
	public AbstractDecoder(Configuration config, String filePath)
	{
		super();
		this.config = config;
		this.filePath = filePath;
	}
	public AbstractDecoder(Configuration config, String hdfsPath, String filePath)
	{
		super();
		this.config = config;
		this.hdfsPath = hdfsPath;
		this.filePath = filePath;
	}

	public Configuration getConfig() { return config; }
	public void setConfig(Configuration config) { this.config = config; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	/**
	 * Static, so no instance is needed; it gives the class name as a string, not an object.
	 */
	public static String useDecodeStrategy() { return HareXMLDecoder.class.getName(); }
	public String getHdfsPath() { return hdfsPath; }
	public void setHdfsPath(String hdfsPath) { this.hdfsPath = hdfsPath; }


	public abstract Object fromXML();
	
}
