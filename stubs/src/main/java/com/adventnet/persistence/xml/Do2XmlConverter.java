// Stand-in for the host's DataObject-to-XML converter: a root element with an element per row, its non-null columns as lower-case attributes.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;

public class Do2XmlConverter {
	public static Element getXmlFromDO(DataObject dObj, String rootName, boolean unused) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		for (String table : dObj.getTableNames()) {
			dObj.getRowsAsStream(table).forEach(row -> {
				Element e = doc.createElement(row.getTableName());
				row.getColumns().forEach(col -> {
					if (row.get(col) != null) {
						e.setAttribute(col.toLowerCase(), row.get(col).toString());
					}
				});
				root.appendChild(e);
			});
		}
		return root;
	}
}
