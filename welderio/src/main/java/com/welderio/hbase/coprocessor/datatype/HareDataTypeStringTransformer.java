/*
 * Decodes every value as a UTF-8 string whatever the type; HareDataType uses it when no
 * transformer class is configured.
 */
package com.welderio.hbase.coprocessor.datatype;

import org.apache.hadoop.hbase.util.Bytes;

public class HareDataTypeStringTransformer extends AbstractHareDataTypeTransformer
{

    @Override
    public String toString(String dataType, byte[] value)
    {
        return Bytes.toString(value);
    }

}
