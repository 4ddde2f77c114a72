/*
 * Reads a single object from a java.beans XML file on the Hadoop file system that the configured
 * path names, checking first that the file exists.
 */
package com.welderio.xml.coder;

import java.beans.XMLDecoder;
import java.io.InputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaDefaultDecoder extends AbstractDecoder {

  private static final Logger logger = LoggerFactory.getLogger(JavaDefaultDecoder.class);

  public JavaDefaultDecoder() {
  };

  public JavaDefaultDecoder(Configuration config, String filePath) {
    super(config, filePath);
  }

  @Override
  public Object fromXML() {
    try {
      FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
      Path path = new Path(getFilePath());
      // The RuntimeException thrown here is also caught below, so callers see it as "fromXML
      // Exception: File not exists!".
      if (!fs.exists(path)) {
        throw new RuntimeException("File not exists!");
      }

      // Try-with-resources closes the decoder and the stream even when readObject throws.
      try (InputStream is = fs.open(path); XMLDecoder xmlDecoder = new XMLDecoder(is)) {
        Object obj = xmlDecoder.readObject();
        logger.debug(obj.toString());
        return obj;
      }
    } catch (Exception e) {
      logger.error("Error description", e);
      throw new RuntimeException("fromXML Exception: " + e.getMessage());
    }
  }

}
