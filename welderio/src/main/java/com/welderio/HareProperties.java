/*
 * Looks up a named setting in the classpath resource hare.properties, rereading that resource into
 * one shared static Properties object on every call, so each lookup pays for a reload.
 */
package com.welderio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It loads hare.properties file
 */
public class HareProperties {

	private static final Logger logger = LoggerFactory
			.getLogger(HareProperties.class);

	private static Properties prop = null;
	
	public static final String XML_ENCODER = "XML_ENCODER";
	public static final String XML_DECODER = "XML_DECODER";
	
	public static String getProperty(String propertyName) {
		String propertyValue = "";
		if (prop == null) {
			prop = new Properties();
		}
		try (InputStream in = HareProperties.class.getClassLoader()
				.getResourceAsStream("hare.properties")) {
			prop.load(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// A key absent from the file yields null here, and the empty-string default above is
		// always overwritten.
		propertyValue = prop.getProperty(propertyName);
		logger.debug("name: " + propertyName + ", value: " + propertyValue);
		return propertyValue;
	}

}
