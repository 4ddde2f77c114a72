/*
 * Serializes an object's property values into an XML document through reflection, then writes that
 * document to a Hadoop file system path. toXML builds a fresh DOM in the shared doc field and
 * calls each declared non-void method. It picks a builder by the declared return type: String, int
 * and boolean become one value, a List of Strings becomes add elements, other Lists become
 * per-object column entries, and a Map becomes key entries. writeXmlFile then serializes doc to
 * getFilePath(). The private builders all append to doc, so they only work after toXML has created
 * it.
 */
package com.welderio.xml.coder;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The main function of HareEncoder is Cell XML encoder.
 */
public class HareEncoder extends AbstractEncoder {
	
	/**
	 * Initialize variable define
	 */
	private static final Logger logger = LoggerFactory.getLogger(HareEncoder.class);
	
	/**
	 * Element names shared by every instance and read at call time, so reassigning one changes
	 * every document built afterwards.
	 */
	public static String classTag = "class";
	public static String propertyTag = "property";
	public static String methodNameTag = "methodName";
	public static String typeNameTag = "typeName";
	public static String valueTag = "value";
	public static String valuesTag = "values";
	public static String addTag = "add";
	public static String elementTypeTag = "elementType";
	public static String listColumnTag = "listColumn";
	public static String mapTag = "map";
	public static String mapKeyTag = "key";
	
	/**
	 * Names for the per-object wrapper element, its class-name attribute and the return-type
	 * attribute that createColumnBodyElement puts on each getter element.
	 */
	public static String valuesDataTypeTag = "addElementDataType";
	public static String attElementDataType = "attElementDataType";
	public static String functionReturnDataTypeTag = "functionReturnDataType";
	
	/**
	 * Replaced on each toXML call; two toXML calls running together on one instance would share
	 * the same doc.
	 */
	private DocumentBuilderFactory dbfac;
	private DocumentBuilder docBuilder;
	private Document doc;
	
	
	public HareEncoder() {}
	
	public HareEncoder(Configuration config, String fileXml) {
		super(config, fileXml);
	}
	
	@Override
	public void toXML(Object object) {
		try {
			dbfac = DocumentBuilderFactory.newInstance();
			docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.newDocument();
			
			Element root = doc.createElement(classTag);
			root.setAttribute("name", object.getClass().getName());
			doc.appendChild(root);
					
			// getDeclaredMethods returns only methods declared by the object's own class, not
			// inherited ones, and in no particular order, so property order in the output can
			// vary.
			Method[] methods = object.getClass().getDeclaredMethods();
			
			for (Method method : methods) {
				String methodName = method.getName();
				System.out.println("Method name : "+methodName);
				
				String returnType = method.getReturnType().getName();
				
				if(!returnType.equals("void")) {
					// getMethod needs a public method of this name that takes no arguments; if
					// there is none, the NoSuchMethodException ends toXML as a RuntimeException.
					Method getter = object.getClass().getMethod(methodName);
					
					// Each branch below invokes the getter again, so a getter runs two or three
					// times per property; a null result adds nothing.
					if(getter.invoke(object) != null) {
						Element bodyElement = null;
						
						// The declared return type must be exactly java.util.List; a getter
						// declared as ArrayList or Collection matches no branch and is skipped.
						if(returnType.equals(List.class.getName())) {
							List<?> objLists = (List<?>)getter.invoke(object);
							
							if(objLists.size() > 0) {
								// Only the first element's class is checked to choose the
								// encoding; an empty list adds no element at all.
								String listElementType = objLists.get(0).getClass().getName();
								
								if(listElementType.equals(String.class.getName())) {
									List<String> strLists = (List<String>)getter.invoke(object);
									bodyElement = createBodyElement(methodName, returnType, strLists, listElementType, true);
									root.appendChild(bodyElement);
								} else {
									List<?> columnLists = (List<?>)getter.invoke(object);
									bodyElement = createColumnBodyElement(methodName, returnType, columnLists, listElementType);
									root.appendChild(bodyElement);
								} // end if(listElementType.equals(String.class.getName())) {
							} // end if(objLists.size() > 0 ) {
						} else if(returnType.equals(Map.class.getName())) {
							Map<?, ?> objMaps = (Map<?, ?>)getter.invoke(object);
							
							// Empty maps are skipped, so createColumnMapsBodyElement always
							// receives at least one key.
							if(objMaps.size() > 0) {
								Map<?, ?> columnMaps = (Map<?, ?>)getter.invoke(object);
								bodyElement = createColumnMapsBodyElement(methodName, returnType, columnMaps);
								root.appendChild(bodyElement);
							} // end if(objMaps.size() > 0) {
						} else if(returnType.equals(String.class.getName()) 
								|| returnType.equals(int.class.getName()) 
								|| returnType.equals(boolean.class.getName())) {
							// invoke returns int results boxed, so a getter returning 5 writes the
							// text 5; return types such as long or custom classes match no branch
							// and are skipped.
							bodyElement = createBodyElement(methodName, returnType, getter.invoke(object));
							root.appendChild(bodyElement);
						} 	// end if (returnType.equals(List.class.getName())) {
					}	// if(getter.invoke(object) != null) {
				}	// end if(!returnType.equals("void")) {
			} // end for
			
			// Reached only after every property was encoded; an exception before this point means
			// nothing is written.
			writeXmlFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void writeXmlFile() throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		
		// The file system is chosen from the URI scheme of the path, and create(Path) replaces an
		// existing file.
		FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
		try (OutputStream out = fs.create(new Path(getFilePath()))) {
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
		}
	}
	
	private Element createBodyElement(String methodName, String typeName) {
		Element propertyElement = doc.createElement(propertyTag);
		
		Element methodElement = doc.createElement(methodNameTag);
		methodElement.setTextContent(methodName);
		Element typeElement = doc.createElement(typeNameTag);
		typeElement.setTextContent(typeName);
		
		propertyElement.appendChild(methodElement);
		propertyElement.appendChild(typeElement);
		
		return propertyElement;
	}
	
	/**
	 * The caller has already checked value for null before toString is called.
	 */
	private Element createBodyElement(String methodName, String typeName,  Object value) {
		Element propertyElement = createBodyElement(methodName, typeName);
		
		Element valueElement = doc.createElement(valueTag);
		valueElement.setTextContent(value.toString());
		
		propertyElement.appendChild(valueElement);
		
		return propertyElement;
	}
	
	/**
	 * With isProperty false, the wrapper is named after the method itself, as in nested bean
	 * lists. Items go inside an element named value, one add each: [a, b] gives value containing
	 * add a and add b.
	 */
	private Element createBodyElement(String methodName, String typeName,  List<String> lists, String elementTypeName, boolean isProperty) {
		Element propertyElement = null;
		
		if(isProperty) {
			propertyElement = createBodyElement(methodName, typeName);
		} else {
			propertyElement = doc.createElement(methodName);
		}
		
		Element elementType = doc.createElement(elementTypeTag);
		elementType.setTextContent(elementTypeName);
		
		propertyElement.appendChild(elementType);
		
		Element valuesElements = doc.createElement(valueTag);

		for(String list : lists) {
			Element valueElements = doc.createElement(addTag);
			valueElements.setTextContent(list.toString());
			
			valuesElements.appendChild(valueElements);
		}
		
		propertyElement.appendChild(valuesElements);
		
		return propertyElement;
	}
	
	/**
	 * Null methodName or typeName gives a bare values wrapper with no name, type or elementType,
	 * as used for map entries. Each object becomes an add element holding an addElementDataType
	 * element, which records the object's class and holds one child per matching getter.
	 */
	private Element createColumnBodyElement(String methodName, String typeName, List<?> lists, String elementTypeName) { 
		
		try{
			Element propertyElement = null;
			
			if(methodName == null || typeName == null) {
				propertyElement = doc.createElement(valuesTag);
			} else {
				propertyElement = createBodyElement(methodName, typeName);
				
				Element elementType = doc.createElement(elementTypeTag);
				elementType.setTextContent(elementTypeName);
				
				propertyElement.appendChild(elementType);
			}
			
			Element valuesElements = doc.createElement(valueTag);
			
			for(Object column : lists){
				Element valueElements = doc.createElement(addTag);
				
				Element valueElementsDataType = doc.createElement(valuesDataTypeTag);
				valueElementsDataType.setAttribute(attElementDataType, column.getClass().getName());
				valueElements.appendChild(valueElementsDataType);
				
				Method[] methods = column.getClass().getDeclaredMethods();
				for (Method method : methods) {
					String returnType = method.getReturnType().getName();
					String childMethodName = method.getName();
					
					// Only get-prefixed, non-void methods are read; other return types, and String
					// getters returning null, add nothing.
					if(!returnType.equals("void") && childMethodName.startsWith("get")) {
						if(returnType.equals(String.class.getName())) {
							 String value = (String)method.invoke(column);
							 
							 if(value != null) {
								 Element beanElements = doc.createElement(childMethodName);
								 beanElements.setAttribute(functionReturnDataTypeTag, returnType);
								 beanElements.setTextContent(value);
							
								 valueElementsDataType.appendChild(beanElements);
							 }
						} else if(returnType.equals(List.class.getName()) && method.invoke(column) != null) {
							// List getters that return null produce no element either.
							List<String> columnLists = (List<String>) method.invoke(column);
							String elementDataType = "";
							
							if(columnLists.size() > 0) {
								// An empty nested list is labelled java.lang.String; otherwise the
								// first element's class names the type.
								elementDataType = columnLists.get(0).getClass().getName();
							} else {
								elementDataType = String.class.getName();
							}
							
							Element beanElements = createBodyElement(childMethodName, List.class.getName(), columnLists, elementDataType, false);
							beanElements.setAttribute(functionReturnDataTypeTag, returnType);
							valueElementsDataType.appendChild(beanElements);
						}
					}// end 	if(!returnType.equals("void") && childMethodName.startsWith("get")) {
				}
		  
				valuesElements.appendChild(valueElements);
			}
			
			propertyElement.appendChild(valuesElements);
			
			return propertyElement;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each entry becomes a map element with a key child. Only values whose class is exactly
	 * ArrayList get a nested values element; any other value leaves the entry with just its key.
	 */
	private Element createColumnMapsBodyElement(String methodName, String typeName, Map<?, ?> maps) {
		Element propertyElement = createBodyElement(methodName, typeName);
		
		Iterator<?> it = maps.keySet().iterator();
		
		Object key = null;
		if(it.hasNext()) {
			key = it.next();
		}
		
		// The elementType for the whole map comes from the value of the first key in iteration
		// order; toXML passes only non-empty maps, so key is set here.
		String elementTypeName = maps.get(key).getClass().getName();
		
		Element elementType = doc.createElement(elementTypeTag);
		elementType.setTextContent(elementTypeName);
		
		propertyElement.appendChild(elementType);
		
		it = maps.keySet().iterator();
		
		while (it.hasNext()) {
			 Element mapElement = doc.createElement(mapTag);
			 // Keys must be Strings; any other key type throws ClassCastException at this cast.
			 String mapsKey = (String) it.next();
			 
			 Element mapsKeyElement = doc.createElement(mapKeyTag);
			 mapsKeyElement.setTextContent(mapsKey);
			 
			 mapElement.appendChild(mapsKeyElement);
			 
			 Object mapValueElement = maps.get(mapsKey);

			 String mapValueType = maps.get(mapsKey).getClass().getName();
			 
			 if(mapValueType.equals(ArrayList.class.getName())) {
				 List<?> lists = (List<?>)mapValueElement;
	
				 // The list needs at least one element, because get(0) supplies its element type.
				 Element valuesElement = createColumnBodyElement(null, null, lists, lists.get(0).getClass().getName());
				 mapElement.appendChild(valuesElement);
			 }
			 
			 	propertyElement.appendChild(mapElement);
		}

		return propertyElement;
	}
	
}
