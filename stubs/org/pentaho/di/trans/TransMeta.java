package org.pentaho.di.trans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.exception.KettleException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Stand-in for Kettle (Pentaho Data Integration), which no registry serves: only the members that
 * ETLKettleNodeUtil and DorneTecLogChannelFileWriter call. It reads the step and job-entry names of a
 * .ktr/.kjb file and runs no step: every step ends at once with no rows and no error.
 */
public class TransMeta {

	private final String filename;
	private final List<String> stepNames = new ArrayList<String>();

	/** reads the names of the steps (transformation/step/name) of a .ktr file */
	public TransMeta(String filename) throws KettleException {
		this.filename = filename;
		stepNames.addAll(readNames(filename, "step"));
	}

	public String getFilename() {
		return filename;
	}

	public List<String> getStepNames() {
		return stepNames;
	}

	/** the names of the elements tagName directly under the root (or its entries element) of an XML file */
	public static List<String> readNames(String filename, String tagName) throws KettleException {
		List<String> names = new ArrayList<String>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename)).getElementsByTagName(tagName);
			for (int i = 0; i < nodes.getLength(); i++) {
				NodeList name = ((Element) nodes.item(i)).getElementsByTagName("name");
				names.add(name.getLength() > 0 ? name.item(0).getTextContent() : tagName + (i + 1));
			}
		} catch (Exception e) {
			throw new KettleException("Unable to read file [" + filename + "]", e);
		}
		return names;
	}
}
