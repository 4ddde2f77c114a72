package com.welderio.hbaseclient.core;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.io.compress.Compression;

/**
 * One column family of a {@link HareTable}: its name, the number of versions it keeps and its
 * compression. A new family keeps HBase's defaults (1 version, no compression).
 */
public class MetaColumnFamily {

	private String name;
	private int versions = HColumnDescriptor.DEFAULT_VERSIONS;
	private Compression.Algorithm compression = Compression.Algorithm.NONE;

	public MetaColumnFamily(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The same as {@link #getName()}. */
	public String getColumnFamilyName() {
		return name;
	}

	public int getVersions() {
		return versions;
	}

	public void setVersions(int versions) {
		this.versions = versions;
	}

	public Compression.Algorithm getCompression() {
		return compression;
	}

	/** null means no compression. */
	public void setCompression(Compression.Algorithm compression) {
		this.compression = compression == null ? Compression.Algorithm.NONE : compression;
	}

	/** A new descriptor with this family's name, versions and compression. */
	HColumnDescriptor toDescriptor() {
		return applyTo(new HColumnDescriptor(name));
	}

	/** Writes versions and compression onto an existing descriptor, keeping its other settings. */
	HColumnDescriptor applyTo(HColumnDescriptor hcd) {
		hcd.setMaxVersions(versions);
		hcd.setCompressionType(compression);
		return hcd;
	}

	static MetaColumnFamily fromDescriptor(HColumnDescriptor hcd) {
		MetaColumnFamily cf = new MetaColumnFamily(hcd.getNameAsString());
		cf.setVersions(hcd.getMaxVersions());
		cf.setCompression(hcd.getCompressionType());
		return cf;
	}

	@Override
	public String toString() {
		return String.format("%s (versions %d, compression %s)", name, versions, compression.getName());
	}
}
