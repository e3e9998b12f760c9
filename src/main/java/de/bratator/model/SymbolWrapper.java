/*
 * Serves as the XML root element for a whole symbol list. Because access is set to FIELD, JAXB
 * reads the symbole list field directly and writes each Symbol as a symbole element.
 */
package de.bratator.model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BrataTor-Symbole")
@XmlAccessorType(XmlAccessType.FIELD)
public class SymbolWrapper {
	
	private ObservableList<Symbol> symbole = FXCollections.observableArrayList();

	public ObservableList<Symbol> getSymbole() {
		return symbole;
	}

	public void setSymbole(ObservableList<Symbol> symbole) {
		this.symbole = symbole;
	}
}
