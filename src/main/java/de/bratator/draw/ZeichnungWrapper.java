/*
 * JAXB root element that wraps the list of Zeichnung drawings for XML marshalling; with field
 * access, the drawings field itself is serialized rather than its getter and setter.
 */
package de.bratator.draw;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BrataTor-Zeichnungen")
@XmlAccessorType(XmlAccessType.FIELD)
public class ZeichnungWrapper {
	private ObservableList<Zeichnung> drawings = FXCollections.observableArrayList();

    public ObservableList<Zeichnung> getDrawings() {
        return drawings;
    }

    public void setDrawings(ObservableList<Zeichnung> zeichnungen) {
        this.drawings = zeichnungen;
    }

}
