/*
 * Turns text into HBase cell bytes and hands byte-to-text decoding to a pluggable transformer. The
 * constructor reads the classpath resource /hare.properties and instantiates the class named by
 * HAREDATATYPE. When that key is missing or empty, it falls back to HareDataTypeStringTransformer.
 * toString only delegates to that transformer. toByteArray does its own encoding by comparing the
 * type against wrapper class names and using HBase Bytes, with Byte meaning base64 text. Any
 * failure while loading or instantiating ends the constructor with a RuntimeException.
 */
package com.welderio.hbase.coprocessor.datatype;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HareDataType
{
    private static final Logger logger = LoggerFactory.getLogger(HareDataType.class);
    /**
     * 抽象的解析datatype. 透過properties填入的datatype的類別名稱. 來呼叫指定的向上抽象類別
     */
    private AbstractHareDataTypeTransformer convertDataType;

    /**
     * The properties are read again on every construction. A missing resource gives a null stream,
     * so prop.load fails and the constructor throws instead of falling back.
     */
    public HareDataType()
    {
        //props to read properties
        try (InputStream inStream = HareDataType.class.getResourceAsStream("/hare.properties"))
        {
            Properties prop = new Properties();
            prop.load(inStream);
            String className = prop.getProperty("HAREDATATYPE");
            if (className != null && !"".equals(className))
            {
                // The named class needs a public no-argument constructor and must extend
                // AbstractHareDataTypeTransformer; otherwise newInstance or the cast fails and is
                // rethrown as RuntimeException.
                convertDataType = (AbstractHareDataTypeTransformer) Class.forName(className).newInstance();
            }
            else
            {
                convertDataType = new HareDataTypeStringTransformer();
            }
            
        }
        catch (Exception e)
        {
           throw new RuntimeException(e);
        }
    }

    public String toString(String dataType, byte[] value)
    {
        // The result depends entirely on the transformer chosen from the properties, not on this
        // class.
        return convertDataType.toString(dataType, value);
    }

    /**
     * dataType is a fully qualified wrapper name such as "java.lang.Integer", matched exactly; any
     * other name throws. Text that does not parse as the chosen number type propagates
     * NumberFormatException, and a null value throws NullPointerException.
     */
    public byte[] toByteArray(String dataType, String value)
    {
        byte[] result = null;

        // A null type is encoded exactly like java.lang.String.
        if(null==dataType)
        {
            String svalue="";
            // A value starting with a single quote loses its first and last characters, so "'abc'"
            // becomes "abc". An empty value throws StringIndexOutOfBoundsException here.
            if(value.substring(0, 1).equals("'"))
            {
                svalue = value.substring(1, value.length()-1);
            }
            else
            {
                svalue = value;
            }
            result = Bytes.toBytes(svalue);
            
        }
        else
        if(dataType.equals(Boolean.class.getName()))
        {
            // Any text other than "true", in any letter case, encodes as false.
            Boolean bool = Boolean.valueOf(value);
            result = Bytes.toBytes(bool.booleanValue());
        }
        else if (dataType.equals(Double.class.getName()))
        {
            double dValue = Double.valueOf(value);
            result = Bytes.toBytes(dValue);
        }
        else if (dataType.equals(Float.class.getName()))
        {
            float fvalue = Float.valueOf(value);
            result = Bytes.toBytes(fvalue);
        }
        else if (dataType.equals(Integer.class.getName()))
        {
            int ivalue = Integer.valueOf(value);
            // Encoded as four big-endian bytes, so "258" becomes 0x00 0x00 0x01 0x02.
            result = Bytes.toBytes(ivalue);
        }
        else if (dataType.equals(Long.class.getName()))
        {
            long lvalue = Long.valueOf(value);
            result = Bytes.toBytes(lvalue);
        }
        else if (dataType.equals(Short.class.getName()))
        {
            short svalue = Short.valueOf(value);
            result = Bytes.toBytes(svalue);
        }
        else if (dataType.equals(String.class.getName()))
        {
            String svalue="";
                      
            if(value.substring(0, 1).equals("'"))
            {
                svalue = value.substring(1, value.length()-1);
            }
            else
            {
                svalue = value;
            }            
            result = Bytes.toBytes(svalue);
        }
        else if(dataType.equals(Byte.class.getName()))
        {
        	// For the Byte type the value is base64 text and is decoded into raw bytes.
        	result = DatatypeConverter.parseBase64Binary(value);
        }        
        else
        {
            throw new RuntimeException("Not Support DataType!");
        }
        return result;
    }

    public AbstractHareDataTypeTransformer getDataTypeInstance()
    {
        return convertDataType;
    }
}
