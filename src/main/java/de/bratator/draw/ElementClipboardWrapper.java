/*
 * Wraps a list of Element as the XML root BrataTor-ElementClipboard. With FIELD access, the field
 * element itself is mapped and each entry becomes an element child, while the getter and setter
 * are plain accessors.
 */
package de.bratator.draw;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "BrataTor-ElementClipboard")
public class ElementClipboardWrapper 
{
	private List<Element> element = new ArrayList<Element>();

	public List<Element> getElementen() {
		return element;
	}

    public void setElementen(List<Element> element) {
		this.element = element;
	}
}
