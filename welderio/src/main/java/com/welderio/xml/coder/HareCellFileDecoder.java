/*
 * Base for decoders that each turn one text line into a cell.
 */
package com.welderio.xml.coder;

import com.welderio.hbase.hive.coprocessor.cell.HareCell;

abstract class HareCellFileDecoder {

	public abstract HareCell getHareCellInstance(String readLine);
}
