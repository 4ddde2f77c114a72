/*
 * Stores named cluster entries as host elements under a hosts root in one XML file. Each save or
 * delete reads the whole file into a DOM, changes it and rewrites the file. read builds an empty
 * hosts document when the file is absent, so the first save creates the file and its parent
 * directories. Saving a name twice gives two entries, and a delete of that name removes both.
 */
package com.welderio.hbaseclient.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file of named cluster entries. Its path is the system property welderio.hostinfo.xml, by
 * default .welderio/hostinfo.xml under the user's home.
 */
public class HostInfoXml {

	/**
	 * When set as a system property it replaces the default path; it is read once, in the
	 * constructor, so changing it later does not move an existing instance.
	 */
	public static final String HOSTINFO_FILE_PROPERTY = "welderio.hostinfo.xml";

	private final File file;

	public HostInfoXml() {
		file = new File(System.getProperty(HOSTINFO_FILE_PROPERTY,
				System.getProperty("user.home") + File.separator + ".welderio" + File.separator + "hostinfo.xml"));
	}

	/**
	 * Adds an entry; a null value is left out of it.
	 */
	public void saveXml(String name, String zookeeperHost, String zookeeperPort, String jobTrackerHostPort,
			String nameNodeHostPort) throws Exception {
		Document document = read();
		Element host = document.createElement("host");
		setAttribute(host, "name", name);
		setAttribute(host, "zookeeperHost", zookeeperHost);
		setAttribute(host, "zookeeperPort", zookeeperPort);
		setAttribute(host, "jobTrackerHostPort", jobTrackerHostPort);
		setAttribute(host, "nameNodeHostPort", nameNodeHostPort);
		document.getDocumentElement().appendChild(host);
		write(document);
	}

	/**
	 * Removes every entry of that name.
	 */
	public void deleteHostInfoFromXml(String name) throws Exception {
		Document document = read();
		NodeList hosts = document.getElementsByTagName("host");
		// Walks backwards because getElementsByTagName returns a live list that shrinks as each
		// host is removed; walking forward would skip the element that follows each removed one.
		for (int i = hosts.getLength() - 1; i >= 0; i--) {
			Element host = (Element) hosts.item(i);
			// A null name is compared as an empty string, which is what getAttribute returns for
			// an entry saved without a name, so such entries are removed.
			if (host.getAttribute("name").equals(name == null ? "" : name)) {
				host.getParentNode().removeChild(host);
			}
		}
		// Writes even when nothing matched, so a delete on an absent file creates it with an empty
		// hosts root.
		write(document);
	}

	private void setAttribute(Element element, String attribute, String value) {
		if (value != null) {
			element.setAttribute(attribute, value);
		}
	}

	private Document read() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		if (file.exists()) {
			return factory.newDocumentBuilder().parse(file);
		}
		Document document = factory.newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("hosts"));
		return document;
	}

	private void write(Document document) throws Exception {
		// getParentFile is null for a bare file name, which is then written in the working
		// directory without creating any directory.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// StreamResult on the file replaces the whole file with the serialized document.
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}
}
