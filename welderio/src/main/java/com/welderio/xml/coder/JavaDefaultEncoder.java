/*
 * Writes one object as java.beans XML to a file at the configured path, choosing the Hadoop file
 * system from that path's URI scheme and the inherited configuration.
 */
package com.welderio.xml.coder;

import java.beans.XMLEncoder;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class JavaDefaultEncoder extends AbstractEncoder {

  public JavaDefaultEncoder() {
  };

  public JavaDefaultEncoder(Configuration config, String filePath) {
    super(config, filePath);
  }

  @Override
  public void toXML(Object object) {
    try {
      FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
      OutputStream out = fs.create(new Path(getFilePath()));

      XMLEncoder xmlEncoder = new XMLEncoder(out);
      xmlEncoder.writeObject(object);
      xmlEncoder.close();
      out.close();
    } catch (Exception e) {
      // Any I/O or encoding failure is rethrown unchecked, with the original exception kept as the
      // cause.
      throw new RuntimeException(e);
    }
  }

}
