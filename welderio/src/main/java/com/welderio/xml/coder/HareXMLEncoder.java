/*
 * Turns an object graph into an XML document and writes it as UTF-16 XML 1.1 to a Hadoop
 * FileSystem path, in the format HareXMLDecoder reads back. toXML checks the root class has a
 * public getter or setter, creates a root element with a version attribute, and calls writeObject,
 * which recurses through the graph. Each value becomes an object element typed with its runtime
 * class name, holding a data, list, set or map child, or one child per non-null getter result for
 * a bean. The builder and document fields are replaced by each toXML call and read by writeObject
 * and writeDocument.
 */
package com.welderio.xml.coder;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HareXMLEncoder extends AbstractEncoder {

	private static final Log logger = LogFactory.getLog(HareXMLEncoder.class);
	
	/**
	 * Element and attribute names shared with HareXMLDecoder; renaming one changes the file format
	 * both sides must agree on.
	 */
	public static final String TAG_ROOT = "root";
	public static final String TAG_OBJECT = "object";
	public static final String TAG_DATA = "data";
	public static final String TAG_LIST = "list";
	public static final String TAG_SET = "set";
	public static final String TAG_MAP = "map";
	public static final String TAG_KEY = "key";
	public static final String TAG_VALUE = "value";
	public static final String TAG_MAP_ELEMENT = "mapElement";
	public static final String ATT_VERSION = "version";
	public static final String ATT_GETTER_NAME = "getterName";
	public static final String ATT_TYPE = "type";
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private Document document;
	/**
	 * Names of the eight primitives and their wrappers, void and Void, and String; values of these
	 * types are written as text in a data element.
	 */
	private static final Set<String> primitiveTypes = createPrimitiveTypes();

	public HareXMLEncoder() {
	}

	public HareXMLEncoder(Configuration configuration, String filePath) {
		super(configuration, filePath);
	}

	/**
	 * Compares exact getName results such as java.lang.Integer or int; the decoder calls it too to
	 * choose decodePrimitive.
	 */
	public static boolean isPrimitiveType(String type) {
		return primitiveTypes.contains(type);
	}

	private static Set<String> createPrimitiveTypes() {
		Set<String> set = new HashSet<String>();
		set.add(Boolean.class.getName());
		set.add(Character.class.getName());
		set.add(Byte.class.getName());
		set.add(Short.class.getName());
		set.add(Integer.class.getName());
		set.add(Long.class.getName());
		set.add(Float.class.getName());
		set.add(Double.class.getName());
		set.add(Void.class.getName());
		set.add(boolean.class.getName());
		set.add(char.class.getName());
		set.add(byte.class.getName());
		set.add(short.class.getName());
		set.add(int.class.getName());
		set.add(long.class.getName());
		set.add(float.class.getName());
		set.add(double.class.getName());
		set.add(void.class.getName());
		set.add(String.class.getName());

		return set;
	}

	/**
	 * A null object throws NullPointerException at getClass; the file is written only after the
	 * whole DOM is built, so a failing getter leaves any existing file untouched.
	 */
	@Override
	public void toXML(Object object) {

		logger.info("Transform Object into XML File. Started.");

		documentBuilderFactory = DocumentBuilderFactory.newInstance();

		try {
			validateBeanClass(object.getClass().getName());
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException(e);
		}
		document = documentBuilder.newDocument();
		Element rootElement = document.createElement(HareXMLEncoder.TAG_ROOT);
		rootElement.setAttribute(HareXMLEncoder.ATT_VERSION, "Hare XML Coder 1.0");
		document.appendChild(rootElement);
		logger.debug("Append root into XML doc.");
		// The top object has no property name, so its element gets only a type attribute.
		writeObject(null, object, rootElement);

		try {
			writeDocument();
		} catch (Exception e) {
			logger.error("", e);
			throw new RuntimeException(e);
		}
		logger.info("Transform Object into XML File. Finished.");
	}

	/**
	 * Appends one object element for object under parentNode; kinds are tested in the order
	 * primitive, List, Set, Map, bean, so a bean that implements List is written as a list.
	 */
	private void writeObject(String getterName, Object object, Element parentNode) {
		// a null list element or map value is an object element without a type
		if (object == null) {
			parentNode.appendChild(document.createElement(HareXMLEncoder.TAG_OBJECT));
			return;
		}
		String type = object.getClass().getName();

		Element objectElement = document.createElement(HareXMLEncoder.TAG_OBJECT);
		objectElement.setAttribute(HareXMLEncoder.ATT_TYPE, type);
		if (getterName != null && !"".equals(getterName)) {
			objectElement.setAttribute(HareXMLEncoder.ATT_GETTER_NAME, getterName);
		}
		parentNode.appendChild(objectElement);

		if (isPrimitiveType(type)) {
			logger.debug("Is Primitive Type: " + type);
			Element data = document.createElement(HareXMLEncoder.TAG_DATA);
			// toString output such as 1.0E10 or NaN for a Double is what the decoder's parse
			// methods read back.
			data.setTextContent(object.toString());
			objectElement.appendChild(data);
		} else if (object instanceof List) {
			logger.debug("Is List: " + type);
			List<?> list = (List<?>) object;
			// An empty list removes its element entirely, so an empty property is absent from the
			// file and, nested in a list or map, nothing is written for it.
			if (list != null && list.size() > 0) {
				Element listElement = document.createElement(HareXMLEncoder.TAG_LIST);
				objectElement.appendChild(listElement);
				for (int i = 0; i < list.size(); i++) {
					writeObject(null, list.get(i), listElement);
				}
			} else {
				parentNode.removeChild(objectElement);
			}
		} else if (object instanceof Set) {
			logger.debug("Is Set: " + type);
			Set<?> set = (Set<?>) object;
			if (set != null && set.size() > 0) {
				Element setElement = document.createElement(HareXMLEncoder.TAG_SET);
				objectElement.appendChild(setElement);
				// toArray follows the set's iteration order, which the file then keeps.
				Object[] array = set.toArray();
				for (int i = 0; i < array.length; i++) {
					writeObject(null, array[i], setElement);
				}
			} else {
				parentNode.removeChild(objectElement);
			}
		} else if (object instanceof Map) {
			logger.debug("Is Map: " + type);
			// Unlike lists and sets, an empty map still writes an empty map element.
			Element mapElement = document.createElement(HareXMLEncoder.TAG_MAP);
			objectElement.appendChild(mapElement);
			Map<?, ?> map = (Map<?, ?>) object;
			Iterator<?> mapIt = map.keySet().iterator();
			Object mapKey = null;
			while (mapIt.hasNext()) {
				Element entryElement = document.createElement(HareXMLEncoder.TAG_MAP_ELEMENT);
				mapElement.appendChild(entryElement);
				mapKey = mapIt.next();
				Element keyElement = document.createElement(HareXMLEncoder.TAG_KEY);
				entryElement.appendChild(keyElement);
				writeObject(null, mapKey, keyElement);
				Element valueElement = document.createElement(HareXMLEncoder.TAG_VALUE);
				entryElement.appendChild(valueElement);
				// A key mapped to null writes a typeless object element under value, which the
				// decoder reads back as null.
				writeObject(null, map.get(mapKey), valueElement);
			}
		} else {
			logger.debug("Is Custom Object: " + type);
			// public getters, inherited ones too; getClass and get methods with parameters are no properties
			Method methods[] = object.getClass().getMethods();
			// getMethods returns methods in no particular order, so property order in the file may
			// vary; the decoder matches children by getterName, not position.
			for (Method method : methods) {
				String name = method.getName();
				if (name.startsWith("get") && method.getParameterTypes().length == 0 && method.getDeclaringClass() != Object.class) {
					try {
						Object value = method.invoke(object);
						// Null results are skipped, so the decoder never calls that setter and the
						// field keeps what the constructor gave it.
						if(value != null){
							writeObject(name, value, objectElement);
						}
					} catch (IllegalArgumentException e) {
						logger.error("", e);
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						logger.error("", e);
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						logger.error("", e);
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	/**
	 * Writes the DOM through an identity Transformer, indented by two spaces; create replaces an
	 * existing file, and try-with-resources closes the stream even when transform throws.
	 */
	private void writeDocument() throws Exception {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); // 생략여부
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // 줄간격 여부
		transformer.setOutputProperty(OutputKeys.VERSION, "1.1"); // 버젼
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); // 들여쓰기 간격 주의{}이기에 ""밖에 사용
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

		DOMSource source = new DOMSource(document);

		logger.info("Write XML File into " + getFilePath());
		FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
		try (OutputStream out = fs.create(new Path(getFilePath()))) {
			StreamResult result = new StreamResult(out);
			transformer.transform(source, result);
		}
	}

	/**
	 * Passes if any get or set method has modifiers exactly PUBLIC, so static, final or
	 * synchronized ones don't count; getClass, being public final native, never does. A failing
	 * check, and any error while loading the class, is rethrown wrapped in another
	 * RuntimeException.
	 */
	private void validateBeanClass(String classPath) {
		try {
			Class<?> targetClass;
			targetClass = Class.forName(classPath);
			Method methods[] = targetClass.getMethods();
			for (Method method : methods) {
				String name = method.getName();
				int modifiers = method.getModifiers();
				if ((name.startsWith("set") || name.startsWith("get")) && modifiers == Modifier.PUBLIC) {
					return;
				}
			}
			throw new RuntimeException("Plean write your object get/set Method.");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
