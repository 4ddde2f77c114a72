/*
 * Decodes HBase cell bytes into text according to a fully qualified wrapper class name. It uses
 * the HBase Bytes decoders, base64 output for Byte, and a scale-zero BigDecimal built from the
 * bytes as a two's-complement integer. Null bytes give null before the type is looked at. A null
 * type decodes the bytes as a UTF-8 string, and an unknown type throws.
 */
package com.welderio.hbase.coprocessor.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.apache.hadoop.hbase.util.Bytes;

public class HareDataTypeObjectTransformer extends AbstractHareDataTypeTransformer
{
    @Override
    public String toString(String dataType, byte[] value)
    {
        String dataValue = "";
        // A null cell value short-circuits to null even when dataType names an unsupported type.
        if (value == null)
        {
            dataValue = null;
        }
        else
        if (dataType == null)
        {
            dataValue = toString(value);
        }
        else if(dataType.equals(Boolean.class.getName()))
        {
            dataValue = toBoolean(value).toString();
        }
        else if (dataType.equals(Double.class.getName()))
        {
            dataValue = toDouble(value).toString();
        }
        else if (dataType.equals(Float.class.getName()))
        {
            dataValue = toFloat(value).toString();
        }
        else if (dataType.equals(Integer.class.getName()))
        {
            // Reads the big-endian layout that HareDataType.toByteArray writes for Integer, so the
            // two round-trip.
            dataValue = toInt(value).toString();
        }
        else if (dataType.equals(Long.class.getName()))
        {
            dataValue = toLong(value).toString();
        }
        else if (dataType.equals(Short.class.getName()))
        {
            dataValue = toShort(value).toString();
        }
        else if (dataType.equals(String.class.getName()))
        {
            dataValue = toString(value);
        }
        else if(dataType.equals(Byte.class.getName()))
        {
        	// The inverse of the base64 decoding HareDataType.toByteArray does for Byte: raw bytes
        	// come back as base64 text.
        	dataValue = DatatypeConverter.printBase64Binary(value);
        }
        else if(dataType.equals(BigDecimal.class.getName()))
        {
        	// HareDataType.toByteArray has no BigDecimal branch, so this type is decoded here but
        	// not encoded there.
        	dataValue = toBigDecimal(value).toString();
        }
        else
        {
            throw new RuntimeException("Not Support DataType!");
        }
        return dataValue;
    }

    public Boolean toBoolean(byte []value)
    {
        return	Bytes.toBoolean(value);
    }

    public Double toDouble(byte []value)
    {
        return Bytes.toDouble(value);
    }

    private Float toFloat(byte []value)
    {
        return Bytes.toFloat(value);
    }

    private Integer toInt(byte []value)
    {
        return Bytes.toInt(value);
    }

    private Long toLong(byte []value)
    {
        return Bytes.toLong(value);
    }

    private Short toShort(byte []value)
    {
        return Bytes.toShort(value);
    }

    private String toString(byte []value)
    {
        return Bytes.toString(value);
    }

    private byte[] toBytes(String value)
    {
    	return null;
    }
    
    /**
     * The bytes are a big-endian two's-complement integer with scale 0: {0x01, 0x00} gives 256,
     * "256". An empty array makes BigInteger throw NumberFormatException.
     */
    private BigDecimal toBigDecimal(byte[] value){
    	BigInteger temp = new BigInteger(value);
    	return new BigDecimal(temp, 0);
    }
}
