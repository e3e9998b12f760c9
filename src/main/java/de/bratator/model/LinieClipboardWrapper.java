/*
 * JAXB root element "BrataTor-LineClipboard" holding a list of Linie objects; field access means
 * the list is bound through the field line, not through getLinien and setLinien.
 */
package de.bratator.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="BrataTor-LineClipboard")
public class LinieClipboardWrapper {
	private List<Linie> line;
	
	public LinieClipboardWrapper() {
		line = new ArrayList<Linie>();
	}

	public List<Linie> getLinien() {
		return line;
	}

	public void setLinien(List<Linie> line) {
		this.line = line;
	}
}
