/*
 * Reads an XML file written by HareXMLEncoder from a Hadoop FileSystem and rebuilds the object
 * graph it describes. fromXML parses the file into a DOM, finds the object element under the root
 * and hands it to decodeObject. decodeObject dispatches on the type attribute to decodePrimitive,
 * decodeList, decodeSet, decodeMap or decodeCustomObject, and each of these calls decodeObject
 * again for every nested object element. Beans are created with their no-argument constructor and
 * filled through setters named after each child's getterName attribute. The index range from the
 * four-argument constructor limits which entries of a map are kept, and checked reflection and
 * parsing exceptions are logged and rethrown as RuntimeException.
 */
package com.welderio.xml.coder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HareXMLDecoder extends AbstractDecoder {

	private static final Logger logger = LoggerFactory.getLogger(HareXMLDecoder.class);
	
	/**
	 * Half-open range of map entries kept when useRange is set, counted in document order from 0,
	 * so start 2 and end 5 keeps the third, fourth and fifth entries.
	 */
	private int rangeStart = 0;
	private int rangeEnd = 0;
	/**
	 * Set only by the four-argument constructor; while false, the range fields are ignored and
	 * every map entry is kept.
	 */
	private boolean useRange = false;

	public HareXMLDecoder() {
	}

	public HareXMLDecoder(Configuration configuration, String filePath) {
		super(configuration, filePath);
	}
	
	/**
	 * start is inclusive and end exclusive, so an end not above start keeps no entries of a ranged
	 * map.
	 */
	public HareXMLDecoder(Configuration configuration, String filePath, int start, int end) {
		super(configuration, filePath);
		rangeStart = start;
		rangeEnd = end;
		useRange = true;
	}

	/**
	 * Returns null when the file doesn't exist or the root holds no object element, and throws
	 * when the root holds two or more.
	 */
	@Override
	public Object fromXML() {

		Object retObject = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(false);
		DocumentBuilder builder = null;
		Document document = null;
		Element docElement = null;

		try {
			// The file system is picked from the scheme of the path's URI, so the same code reads
			// hdfs or local paths.
			FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
			Path path = new Path(getFilePath());
			if (fs.exists(path)) {
				// the encoder never writes a DOCTYPE, so refuse one to keep external entities out
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder = factory.newDocumentBuilder();
				document = builder.parse(fs.open(path));
				docElement = document.getDocumentElement();

				// Only direct children of the root are scanned; whitespace text nodes left by the
				// encoder's indenting are among them and fail the name check.
				NodeList nodeList = docElement.getChildNodes();
				int objectCnt = 0;
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node dataNode = nodeList.item(i);
					if (HareXMLEncoder.TAG_OBJECT.equals(dataNode.getNodeName())) {
						// Each object child is decoded as soon as it is found, so a second one
						// throws only after the first has been fully decoded.
						if (objectCnt < 1) {
							++objectCnt;
							logger.debug("Start Reading XML by Root.");
							retObject = decodeObject(dataNode);
						} else {
							throw new RuntimeException("Expected One Object Node, But The Number of Nodes is over 1.");
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} catch (SAXException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} 
		
		return retObject;
	}

	/**
	 * Returns null for a node that isn't an object element or has no attributes; an element that
	 * has attributes must carry a type attribute.
	 */
	private Object decodeObject(Node node) {

		Object ret = null;

		// an object element without a type is a null list element or map value
		if (HareXMLEncoder.TAG_OBJECT.equals(node.getNodeName()) && node.hasAttributes()) {
			
			NamedNodeMap namedNodeMap = node.getAttributes();
			String type = namedNodeMap.getNamedItem(HareXMLEncoder.ATT_TYPE).getNodeValue();

			try {
				// Order matters: a type is tried as a primitive or String first, then as list, set
				// and map, and whatever is left is loaded as a bean class.
				if (HareXMLEncoder.isPrimitiveType(type)) {
					logger.debug("Is Primitive Type: " + type);
					ret = decodePrimitive(node);
				} else if (isListType(type)) {
					logger.debug("Is List: " + type);
					ret = decodeList(node, ret, type);
				} else if (isSetType(type)) {
					logger.debug("Is Set: " + type);
					ret = decodeSet(node, ret, type);
				} else if (isMapType(type)) {
					logger.debug("Is Map: " + type);
					ret = decodeMap(node, ret, type);
				} else {
					logger.debug("Is Custom Object: " + type);
					ret = decodeCustomObject(node, ret, type);
				}
			} catch (SecurityException e) {
				logger.error("", e);
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				logger.error("", e);
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				logger.error("", e);
				throw new RuntimeException(e);
			} catch (DOMException e) {
				logger.error("", e);
				throw new RuntimeException(e);
			}
		}

		return ret;
	}

	/**
	 * Parses the text of the data child by type, with wrapper and primitive names giving the same
	 * boxed result, e.g. type int and text 42 give Integer 42. No data child, or Void, gives null;
	 * Character and char throw; with several data children the last one wins.
	 */
	private Object decodePrimitive(Node node) {

		Object ret = null;

		NamedNodeMap namedNodeMap = node.getAttributes();
		String type = namedNodeMap.getNamedItem(HareXMLEncoder.ATT_TYPE).getNodeValue();
		
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			if (HareXMLEncoder.TAG_DATA.equals(childNode.getNodeName())) {

				if (Boolean.class.getName().equals(type) || boolean.class.getName().equals(type)) {
					// parseBoolean yields true only for text equal to true ignoring case, so any
					// other text, such as yes, becomes false rather than failing.
					ret = Boolean.parseBoolean(nodeList.item(i).getTextContent());
				} else if (Character.class.getName().equals(type) || char.class.getName().equals(type)) {
					throw new RuntimeException("Not Handled Primitive Type: " + type);
				} else if (Byte.class.getName().equals(type) || byte.class.getName().equals(type)) {
					ret = Byte.parseByte(nodeList.item(i).getTextContent());
				} else if (Short.class.getName().equals(type) || short.class.getName().equals(type)) {
					ret = Short.parseShort(nodeList.item(i).getTextContent());
				} else if (Integer.class.getName().equals(type) || int.class.getName().equals(type)) {
					// A NumberFormatException on unreadable text, e.g. 4.0 for an int, is an
					// IllegalArgumentException, so decodeObject logs it and rethrows it wrapped.
					ret = Integer.parseInt(nodeList.item(i).getTextContent());
				} else if (Long.class.getName().equals(type) || long.class.getName().equals(type)) {
					ret = Long.parseLong(nodeList.item(i).getTextContent());
				} else if (Float.class.getName().equals(type) || float.class.getName().equals(type)) {
					ret = Float.parseFloat(nodeList.item(i).getTextContent());
				} else if (Double.class.getName().equals(type) || double.class.getName().equals(type)) {
					ret = Double.parseDouble(nodeList.item(i).getTextContent());
				} else if (Void.class.getName().equals(type) || void.class.getName().equals(type)) {
				} else if (String.class.getName().equals(type)) {
					ret = nodeList.item(i).getTextContent();
				} else {
					throw new RuntimeException("Not Handled Primitive Type: " + type);
				}
			}
		}
		return ret;
	}

	/**
	 * Fills a new list from the list child in document order, adding null for each typeless object
	 * element. ArrayList and LinkedList are built directly, other names through newCollection;
	 * with no list child the null passed in from decodeObject is returned.
	 */
	private Object decodeList(Node node, Object ret, String type) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			if (HareXMLEncoder.TAG_LIST.equals(childNode.getNodeName())) {
				List<Object> list = null;
				if (type.equals(ArrayList.class.getName())) {
					list = new ArrayList<Object>();
				} else if (type.equals(LinkedList.class.getName())) {
					list = new LinkedList<Object>();
				} else {
					list = (List<Object>) newCollection(type, new ArrayList<Object>());
				}

				NodeList listValueNodes = nodeList.item(i).getChildNodes();
				for (int t = 0; t < listValueNodes.getLength(); t++) {
					if (HareXMLEncoder.TAG_OBJECT.equals(listValueNodes.item(t).getNodeName())) {
						list.add(decodeObject(listValueNodes.item(t)));
					}
				}
				ret = list;
			}
		}

		return ret;
	}

	/**
	 * Builds the set like decodeList builds a list, from the set child, with LinkedHashSet as the
	 * default so document order is kept for unknown set classes.
	 */
	private Object decodeSet(Node node, Object ret, String type) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			if (HareXMLEncoder.TAG_SET.equals(childNode.getNodeName())) {
				Set<Object> set = null;
				if (type.equals(HashSet.class.getName())) {
					set = new HashSet<Object>();
				} else if (type.equals(LinkedHashSet.class.getName())) {
					set = new LinkedHashSet<Object>();
				} else if (type.equals(TreeSet.class.getName())) {
					// A TreeSet orders by natural ordering, so its elements must be mutually
					// Comparable and not null, or add throws.
					set = new TreeSet<Object>();
				} else {
					set = (Set<Object>) newCollection(type, new LinkedHashSet<Object>());
				}

				NodeList setValueNodes = nodeList.item(i).getChildNodes();
				for (int t = 0; t < setValueNodes.getLength(); t++) {
					if (HareXMLEncoder.TAG_OBJECT.equals(setValueNodes.item(t).getNodeName())) {
						set.add(decodeObject(setValueNodes.item(t)));
					}
				}
				ret = set;
			}
		}

		return ret;
	}

	/**
	 * Rebuilds a map from its mapElement entries, decoding the object under key and under value
	 * for each; a missing key or value child leaves that side null.
	 */
	private Object decodeMap(Node node, Object ret, String type) {
		NodeList nodeList = node.getChildNodes();
		int cnt = 0; //range 계산을 위한 변수
		// the range limits the outermost map; a map inside its keys or values is read whole
		boolean ranged = useRange;
		// Every ancestor is checked, so a map anywhere below a mapElement, even inside a bean
		// stored as a value, is read whole; a map reached only through lists, sets or bean
		// properties is still ranged.
		for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
			if (HareXMLEncoder.TAG_MAP_ELEMENT.equals(parent.getNodeName())) {
				ranged = false;
			}
		}
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			if (HareXMLEncoder.TAG_MAP.equals(childNode.getNodeName())) {
				Map<Object, Object> map = null;
				if (type.equals(HashMap.class.getName())) {
					map = new HashMap<Object, Object>();
				} else if (type.equals(LinkedHashMap.class.getName())) {
					map = new LinkedHashMap<Object, Object>();
				} else {
					map = (Map<Object, Object>) newCollection(type, new LinkedHashMap<Object, Object>());
				}

				NodeList mapNodeList = nodeList.item(i).getChildNodes();
				for (int j = 0; j < mapNodeList.getLength(); j++) {
					Node mapElement = mapNodeList.item(j);
					if (HareXMLEncoder.TAG_MAP_ELEMENT.equals(mapElement.getNodeName())) {
						Object key = null;
						Object value = null;
						NodeList mapElementNodeList = mapElement.getChildNodes();
						for (int k = 0; k < mapElementNodeList.getLength(); k++) {
							Node mapElementNode = mapElementNodeList.item(k);
							if (HareXMLEncoder.TAG_KEY.equals(mapElementNode.getNodeName())) {
								NodeList keyNodeList = mapElementNode.getChildNodes();
								for (int t = 0; t < keyNodeList.getLength(); t++) {
									if (HareXMLEncoder.TAG_OBJECT.equals(keyNodeList.item(t).getNodeName())) {
										key = decodeObject(keyNodeList.item(t));
									}
								}
							} else if (HareXMLEncoder.TAG_VALUE.equals(mapElementNode.getNodeName())) {
								NodeList valueNodeList = mapElementNode.getChildNodes();
								for (int t = 0; t < valueNodeList.getLength(); t++) {
									if (HareXMLEncoder.TAG_OBJECT.equals(valueNodeList.item(t).getNodeName())) {
										value = decodeObject(valueNodeList.item(t));
									}
								}
							}
						}
						
						//range 체크
						if(ranged && cnt >= rangeStart && cnt < rangeEnd){
							// With rangeStart 1 and rangeEnd 3, five entries get cnt 0 to 4 and
							// only those at 1 and 2 are put; keys and values of skipped entries
							// are still decoded.
							map.put(key, value);
						}
						
						//range를 사용안할 경우
						if(ranged == false){
							// A duplicate key keeps the later value, as put replaces the earlier
							// one.
							map.put(key, value);
						}
						
						// Counted for every entry, kept or not, so positions always follow the
						// document.
						cnt++;
					}
				}
				
				ret = map;
			}
		}

		return ret;
	}

	/**
	 * Creates the bean with newInstance, which needs a public no-argument constructor, then, for
	 * each child object element that has a getterName, finds a public setter and passes it the
	 * decoded child. Children without getterName are skipped; the setter's parameter type is
	 * chosen from the child's type attribute.
	 */
	@SuppressWarnings("unchecked")
	private Object decodeCustomObject(Node node, Object ret, String type) throws NoSuchMethodException {
		try {
			ret = Class.forName(type).newInstance();
			NodeList nodeList = node.getChildNodes();

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node childNode = nodeList.item(i);
				
				if (HareXMLEncoder.TAG_OBJECT.equals(childNode.getNodeName())) {
					NamedNodeMap namedNodeMap = nodeList.item(i).getAttributes();
					Node getterNameNode = namedNodeMap.getNamedItem(HareXMLEncoder.ATT_GETTER_NAME);
					if(getterNameNode == null) continue;
					String childType = namedNodeMap.getNamedItem(HareXMLEncoder.ATT_TYPE).getNodeValue();
					String getterName = getterNameNode.getNodeValue();
					logger.debug("Child Getter Name: " + getterName + ", Type: " + childType);
					// The anchor changes only a leading get, so getItems becomes setItems and any
					// other name is left as it is.
					String setterName = getterName.replaceFirst("^get", "set");
					Method method = null;
					Class<?> clazz = null;
					// getMethod needs an exact parameter type, so setters for collections must
					// take List, Set or Map, not ArrayList or HashMap.
					if (isListType(childType)) {
						clazz = List.class;
						method = ret.getClass().getMethod(setterName, clazz);
					} else if (isSetType(childType)) {
						clazz = Set.class;
						method = ret.getClass().getMethod(setterName, clazz);
					} else if (isMapType(childType)) {
						clazz = Map.class;
						method = ret.getClass().getMethod(setterName, clazz);
					} else if (Boolean.class.getName().equals(childType) || boolean.class.getName().equals(childType)) {
						clazz = Boolean.class;
						method = ret.getClass().getMethod(setterName, boolean.class);
					} else if (Byte.class.getName().equals(childType) || byte.class.getName().equals(childType)) {
						clazz = Byte.class;
						method = ret.getClass().getMethod(setterName, byte.class);
					} else if (Short.class.getName().equals(childType) || short.class.getName().equals(childType)) {
						clazz = Short.class;
						method = ret.getClass().getMethod(setterName, short.class);
					} else if (Integer.class.getName().equals(childType) || int.class.getName().equals(childType)) {
						clazz = Integer.class;
						try {
							method = ret.getClass().getMethod(setterName, Integer.class);
						} catch (NoSuchMethodException e) {
							// an int setter, as the other primitives take
							method = ret.getClass().getMethod(setterName, int.class);
						}
					} else if (Long.class.getName().equals(childType) || long.class.getName().equals(childType)) {
						clazz = Long.class;
						method = ret.getClass().getMethod(setterName, long.class);
					} else if (Float.class.getName().equals(childType) || float.class.getName().equals(childType)) {
						clazz = Float.class;
						method = ret.getClass().getMethod(setterName, float.class);
					} else if (Double.class.getName().equals(childType) || double.class.getName().equals(childType)) {
						clazz = Double.class;
						method = ret.getClass().getMethod(setterName, double.class);
					} else if (Void.class.getName().equals(childType) || void.class.getName().equals(childType)) {
						continue;
					} else {
						// A nested bean or any other class needs a setter whose parameter is
						// exactly that class; one taking a superclass or interface isn't found.
						clazz = Class.forName(childType);
						method = ret.getClass().getMethod(setterName, Class.forName(childType));
					}
					// The child is decoded only after its setter is found, and exceptions thrown
					// inside the setter arrive as InvocationTargetException.
					method.invoke(ret, clazz.cast(decodeObject(nodeList.item(i))));
				}
			}
		} catch (ClassNotFoundException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			logger.error("", e);
			throw new RuntimeException(e);
		} 
		return ret;
	}

	/**
	 * A collection class outside the lists above, such as a TreeMap, is made by its no-argument
	 * constructor, or as the given default where it has none (the list of Arrays.asList).
	 */
	private Object newCollection(String type, Object orElse) {
		try {
			// Any failure gives the default: java.util.List, for example, loads but is an
			// interface, so newInstance throws and the caller's ArrayList is used.
			return Class.forName(type).newInstance();
		} catch (Exception e) {
			return orElse;
		}
	}

	/**
	 * True when the named class is kind or a subtype of it; a name that can't be loaded, such as
	 * the primitive int, gives false instead of throwing.
	 */
	private boolean isType(Class<?> kind, String type) {
		try {
			return kind.isAssignableFrom(Class.forName(type));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The named classes are only a shortcut, since isType alone would accept each of them as
	 * assignable to List.
	 */
	private boolean isListType(String type) {
		if (type.equals(List.class.getName()) || type.equals(ArrayList.class.getName()) || type.equals(LinkedList.class.getName()) || isType(List.class, type)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isSetType(String type) {
		if (type.equals(Set.class.getName()) || type.equals(HashSet.class.getName()) || type.equals(LinkedHashSet.class.getName()) || type.equals(TreeSet.class.getName()) || isType(Set.class, type)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any other Map class, e.g. TreeMap, qualifies through isType and is then built by
	 * newCollection.
	 */
	private boolean isMapType(String type) {
		if (type.equals(Map.class.getName()) || type.equals(HashMap.class.getName()) || type.equals(LinkedHashMap.class.getName()) || isType(Map.class, type)) {
			return true;
		} else {
			return false;
		}
	}
}
