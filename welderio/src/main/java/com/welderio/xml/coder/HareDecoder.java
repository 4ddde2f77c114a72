/*
 * Rebuilds an object from an XML file read through the Hadoop FileSystem of the configured path.
 * The root's name attribute is the class to instantiate. Each property element under the root
 * names a getter and a type: the getter becomes a setter by replacing a leading get with set, the
 * setter is found by reflection with the parameter type the type names, and the parsed value is
 * passed to it. Lists of strings, lists of beans (whose own properties may be lists or nested
 * beans), strings, ints, booleans and maps of keys to bean lists are rebuilt, with tag names taken
 * from HareEncoder's constants.
 */
package com.welderio.xml.coder;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HareDecoder extends AbstractDecoder {

    private static final Logger logger = LoggerFactory.getLogger(HareDecoder.class);

    public HareDecoder() {
    }

    /**
     * Hands both to AbstractDecoder; fromXML reads them back through getFilePath and getConfig.
     */
    public HareDecoder(Configuration config, String filePath) {
        super(config, filePath);
    }

    @Override
    public Object fromXML() {
        logger.info("Transform XML File into Object. Started.");
        // Declared outside the try so the finally block can close it on every path.
        InputStream is = null;
        try {
            Object object = null;
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // setFeature throws ParserConfigurationException on a parser without these features,
            // which the catch below turns into a RuntimeException before any file is opened.
            dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = null;
            Document doc = null;
            // URI.create on the path picks the file system by its scheme, so an hdfs path is read
            // from HDFS and a path without a scheme from the configuration's default file system.
            FileSystem fs = FileSystem.get(URI.create(getFilePath()), getConfig());
            Path path = new Path(getFilePath());
            // An absent path is reported before any parsing; the RuntimeException is wrapped again
            // by the catch below.
            if (!fs.exists(path)) {
                throw new RuntimeException("xml file not exists!");
            } else {
                docBuilder = dbfac.newDocumentBuilder();
                is = fs.open(path);
                doc = docBuilder.parse(is);
                Element root = doc.getDocumentElement();
                logger.debug("Root Node Name: " + root.getNodeName());
                Node nameNode = root.getAttributes().getNamedItem("name");
                if (nameNode == null) {
                    throw new RuntimeException("Cannot get object type.");
                } else {
                    logger.debug("Object Type: " + nameNode.getNodeValue());
                    // The attribute must be a full class name on the classpath. newInstance needs
                    // an accessible no-argument constructor, else InstantiationException or
                    // IllegalAccessException ends the call.
                    object = Class.forName(nameNode.getNodeValue()).newInstance();
                }
                // Only property elements directly under the root class element are read; the path
                // is absolute, so it is evaluated against the whole document.
                NodeList propertyNodes = searchNode(doc, "/" + HareEncoder.classTag + "/" + HareEncoder.propertyTag);
                for (int i = 0; i < propertyNodes.getLength(); i++) {
                    NodeList propertychildNodes = propertyNodes.item(i).getChildNodes();
                    NodeList methodNameNodes = searchNode(propertychildNodes, HareEncoder.methodNameTag);
                    // item(0) of an empty NodeList is null, so a property without a method name
                    // tag ends in NullPointerException.
                    String methodName = methodNameNodes.item(0).getTextContent();
                    // Example: getTableName becomes setTableName. The ^ anchor means only a
                    // leading get is replaced, and a name without it is used unchanged.
                    methodName = methodName.replaceFirst("^get", "set");
                    NodeList typeNameNodes = searchNode(propertychildNodes, HareEncoder.typeNameTag);
                    String typeName = typeNameNodes.item(0).getTextContent();
                    Method setter = null;
                    // getMethod matches parameter types exactly, so List and Map setters must be
                    // declared with the interface, not ArrayList or HashMap. int and boolean need
                    // their primitive Class objects because Class.forName cannot load a primitive
                    // name such as int.
                    if (typeName.equals(List.class.getName())) {
                        setter = object.getClass().getMethod(methodName, List.class);
                    } else if (typeName.equals(int.class.getName())) {
                        setter = object.getClass().getMethod(methodName, new Class[]{int.class});
                    } else if (typeName.equals(boolean.class.getName())) {
                        setter = object.getClass().getMethod(methodName, new Class[]{boolean.class});
                    } else if (typeName.equals(Map.class.getName())) {
                        setter = object.getClass().getMethod(methodName, Map.class);
                    } else {
                        // Any other type is loaded by its full name, e.g. java.lang.String; a name
                        // that cannot be loaded gives ClassNotFoundException.
                        setter = object.getClass().getMethod(methodName, Class.forName(typeName));
                    }
                    //getvalue -> setvalue
                    String dataType = typeNameNodes.item(0).getTextContent();
                    logger.debug("dataType = " + dataType);
                    if (List.class.getName().equals(dataType)) {
                        // elementTypeTag gives the class of the list's elements. For
                        // java.lang.String each child's text is one item; any other class is built
                        // as one bean per child.
                        NodeList elementType = searchNode(propertychildNodes, HareEncoder.elementTypeTag);
                        String strElementType = elementType.item(0).getTextContent();
                        NodeList valueNodes = searchNode(propertychildNodes, HareEncoder.valueTag);
                        NodeList elements = valueNodes.item(0).getChildNodes();
                        if (strElementType.equals(String.class.getName())) {
                            List<String> arrayLists = new ArrayList<String>();
                            for (int j = 0; j < elements.getLength(); j++) {
                                arrayLists.add(elements.item(j).getTextContent());
                            }
                            logger.debug("Invoke Method: " + setter.getName());
                            // The setter receives a new ArrayList built from the file, never a
                            // list the object already held.
                            setter.invoke(object, arrayLists);
                        } else {
                            List<Object> arrayLists = new ArrayList<Object>();
                            for (int j = 0; j < elements.getLength(); j++) {
                                NodeList methodNode = elements.item(j).getChildNodes();
                                // A new bean per list element. The loop below fills it through its
                                // setters, and it is added once every child has been handled.
                                Object objElementType = Class.forName(strElementType).newInstance();
                                for (int k = 0; k < methodNode.getLength(); k++) {
                                    //getMethodName -> setmethodname
                                    String beanMethodName = methodNode.item(k).getNodeName();
                                    String beanMethodValue = methodNode.item(k).getTextContent();
                                    logger.debug("beanMethodName = " + beanMethodName + ", beanMethodValue = " + beanMethodValue);
                                    // Children with empty text are skipped, leaving that bean
                                    // property at its default.
                                    if (!beanMethodValue.equals("") && beanMethodValue != null) {
                                        // Counts the grandchildren of the child's first node. It
                                        // is zero when the child holds plain text, because a text
                                        // node has no children, and more when the child holds
                                        // nested elements, which are handled as entries below.
                                        int isleaf = methodNode.item(k).getChildNodes().item(0).getChildNodes().getLength();
                                        if (isleaf > 0) {
                                            //column has subnode,such as 1D or 2D ArrayList
                                            NodeList listColumnTagNode = searchNode(methodNode, beanMethodName);
                                            List<NodeList> subcolumnNodeLists = new ArrayList<NodeList>();
                                            for (int m = 0; m < listColumnTagNode.getLength(); m++) {
                                                NodeList elementValueTagNode = listColumnTagNode.item(m).getChildNodes();
                                                Object beanObj = null;
                                                // An attributed entry replaces objElementType with
                                                // the bean it builds, so later setters and the list
                                                // add act on that instance. An entry without
                                                // attributes gets an empty String as beanObj and
                                                // keeps the current element.
                                                if (listColumnTagNode.item(m).getAttributes().getLength() > 0) {
                                                    String beanClassName = listColumnTagNode.item(m).getAttributes().item(0).getTextContent();
                                                    beanObj = Class.forName(beanClassName).newInstance();
                                                    // the element is made as its own class, which may differ from the first element's
                                                    objElementType = beanObj;
                                                } else {
                                                    beanObj = new String();
                                                }
                                                for (int n = 0; n < elementValueTagNode.getLength(); n++) {
                                                    // The first attribute of each sub-node is read as
                                                    // its getter's return type. For java.util.List, the
                                                    // children of the sub-node's second child become
                                                    // string items; any other type is set from the
                                                    // sub-node's text.
                                                    String functionReturnDataType = elementValueTagNode.item(n).getAttributes().item(0).getTextContent();
                                                    if (functionReturnDataType.equals(List.class.getName())) {
                                                        String beanMethodName1 = elementValueTagNode.item(n).getNodeName().replaceFirst("^get", "set");
                                                        List<Object> subColumnLists = new ArrayList<Object>();
                                                        NodeList elementValues = elementValueTagNode.item(n).getChildNodes().item(1).getChildNodes();
                                                        for (int p = 0; p < elementValues.getLength(); p++) {
                                                            subColumnLists.add(elementValues.item(p).getTextContent());
                                                        }
                                                        Method elementValue = objElementType.getClass().getMethod(beanMethodName1, List.class);
                                                        //invoke collection values
                                                        elementValue.invoke(objElementType, subColumnLists);
                                                    } else {
                                                        //set sub values to bean
                                                        String beanMethodName1 = elementValueTagNode.item(n).getNodeName().replaceFirst("^get", "set");
                                                        String beanMethodValue1 = elementValueTagNode.item(n).getTextContent();
                                                        Method beanMethod1 = beanObj.getClass().getMethod(beanMethodName1, String.class);
                                                        beanMethod1.invoke(objElementType, beanMethodValue1);
                                                    }
                                                }
                                            }
                                        } else {
                                            beanMethodName = beanMethodName.replaceFirst("^get", "set");
                                            logger.debug("beanMethodName = " + beanMethodName);
                                            Method elementValue = objElementType.getClass().getMethod(beanMethodName, String.class);
                                            logger.debug("Invoke Method: " + elementValue.getName());
                                            elementValue.invoke(objElementType, beanMethodValue);
                                        }
                                    }
                                }
                                // Added after all of its children, so when an attributed entry
                                // replaced objElementType, the replacement is the instance that
                                // ends up in the list.
                                arrayLists.add(objElementType);
                            }
                            logger.debug("Invoke Method: " + setter.getName());
                            setter.invoke(object, arrayLists);
                        }
                    } else if (String.class.getName().equals(dataType)) {
                        // A String property takes the text of its first value tag; an empty tag
                        // gives an empty string.
                        NodeList valueNodes = searchNode(propertychildNodes, HareEncoder.valueTag);
                        logger.debug("Invoke Method: " + setter.getName());
                        setter.invoke(object, valueNodes.item(0).getTextContent());
                    } else if (int.class.getName().equals(dataType)) {
                        //value is a integer
                        NodeList valueNodes = searchNode(propertychildNodes, HareEncoder.valueTag);
                        logger.debug("Invoke Method: " + setter.getName());
                        // Integer.parseInt throws NumberFormatException on text such as 12.0 or
                        // with surrounding spaces, which ends in a RuntimeException. invoke
                        // unboxes the Integer for the int setter.
                        setter.invoke(object, Integer.parseInt(valueNodes.item(0).getTextContent()));
                    } else if (boolean.class.getName().equals(dataType)) {
                        NodeList valueNodes = searchNode(propertychildNodes, HareEncoder.valueTag);
                        logger.debug("Invoke Method: " + setter.getName());
                        // Boolean.parseBoolean never throws: only true, in any letter case, gives
                        // true, and anything else, including an empty value, gives false.
                        setter.invoke(object, Boolean.parseBoolean(valueNodes.item(0).getTextContent()));
                    } else if (Map.class.getName().equals(dataType)) {
                        // Each map tag holds one key and its value groups. The key is stored as
                        // its text, so every key is a String whatever the map's declared type.
                        NodeList mapTagNodes = searchNode(propertychildNodes, HareEncoder.mapTag);
                        Map maps = new HashMap();
                        for (int j = 0; j < mapTagNodes.getLength(); j++) {
                            // One list per map entry collects the beans of all its value groups.
                            // Putting it after each group stores the same list under the same key,
                            // so the final entry holds them all; a key with no values tag is never
                            // put.
                            List<Object> valueList = new ArrayList<Object>();
                            NodeList mapkeyTagNodes = searchNode(mapTagNodes.item(j).getChildNodes(), HareEncoder.mapKeyTag);
                            Object mapKey = mapkeyTagNodes.item(0).getTextContent();
                            NodeList mapvalueTagNodes = searchNode(mapTagNodes.item(j).getChildNodes(), HareEncoder.valuesTag);
                            for (int k = 0; k < mapvalueTagNodes.getLength(); k++) {
                                NodeList elementType = searchNode(mapvalueTagNodes.item(k).getChildNodes(), HareEncoder.elementTypeTag);
                                NodeList elementvalue = searchNode(mapvalueTagNodes.item(k).getChildNodes(), HareEncoder.valueTag);
                                for (int m = 0; m < elementvalue.getLength(); m++) {
                                    NodeList elementAddTag = elementvalue.item(m).getChildNodes();
                                    for (int n = 0; n < elementAddTag.getLength(); n++) {
                                        // The first child of each item carries the bean's class as
                                        // its first attribute, and the new instance is filled from
                                        // that child's own children.
                                        NamedNodeMap nameNodeAtt = elementAddTag.item(n).getChildNodes().item(0).getAttributes();
                                        Object mapValueObj = Class.forName(nameNodeAtt.item(0).getTextContent()).newInstance();
                                        NodeList leafNode = elementAddTag.item(n).getChildNodes().item(0).getChildNodes();
                                        for (int p = 0; p < leafNode.getLength(); p++) {
                                            Node leafNode1 = elementAddTag.item(n).getChildNodes().item(0).getChildNodes().item(p);
                                            String leafMethodName = leafNode1.getNodeName();
                                            logger.debug("leafMethodName = " + leafMethodName);
                                            leafMethodName = leafMethodName.replaceFirst("^get", "set");
                                            // Each leaf's first attribute is its getter's return
                                            // type. java.util.List takes the text of the leaf's
                                            // second child's children as strings; any other type
                                            // is set from the leaf's text through a String setter.
                                            if (leafNode1.getAttributes().item(0).getTextContent().equals(List.class.getName())) {
                                                Method setleafValue = mapValueObj.getClass().getMethod(leafMethodName, List.class);
                                                List<String> strLists = new ArrayList<String>();
                                                NodeList addTags = leafNode1.getChildNodes().item(1).getChildNodes();
                                                for (int q = 0; q < addTags.getLength(); q++) {
                                                    strLists.add(addTags.item(q).getTextContent());
                                                }
                                                setleafValue.invoke(mapValueObj, strLists);
                                            } else {
                                                Method setleafValue = mapValueObj.getClass().getMethod(leafMethodName, String.class);
                                                logger.debug("Invoke Method: " + setleafValue.getName());
                                                setleafValue.invoke(mapValueObj, leafNode1.getTextContent());
                                            }

                                        }
                                        valueList.add(mapValueObj);
                                    }

                                }

                                maps.put(mapKey, valueList);
                            }
                        }
                        logger.debug("Invoke Method: " + setter.getName());
                        // The map is a HashMap, so the object gets its entries in no fixed order.
                        setter.invoke(object, maps);
                    }
                }
                // finally closes the stream again, which covers the paths that throw before this
                // point.
                is.close();
            	logger.info("Transform XML File into Object. Finished.");
                return object;
            }
        } catch (Exception e) {
            // Wraps every exception, including the RuntimeExceptions thrown above, so the caller
            // finds the original as the cause.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeStream(is);
        }
    }


    /**
     * Evaluates a path relative to a node list, such as a property's children. A new XPath is made
     * per call, and a bad path or evaluation error becomes a RuntimeException.
     */
    private NodeList searchNode(NodeList doc, String path) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(path);
            return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Same body as the node-list overload, but for absolute paths evaluated against the whole
     * document.
     */
    private NodeList searchNode(Document doc, String path) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile(path);
            return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
