/*
 * Holds the whole application state as one JAXB root element named "BrataTor": version string,
 * settings, ribbon controls, colors, view, contour, and observable lists of devices, levels,
 * cavers, sheets, caves, lines, symbols and color templates. Field access is used, so the XML
 * element names come from the field names and not from the getter names. Every list field starts
 * as an empty observable list, so its getter returns a non-null list until a setter passes in
 * something else. The single-object fields stay null until set.
 */
package de.bratator.model;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each of the fourteen fields appears once in propOrder. A newly added field must be named here
 * too, because JAXB rejects a propOrder that omits a mapped property.
 */
@XmlRootElement( name = "BrataTor" )
@XmlType( propOrder = {"version", "settings", "controls", "contour", "colors", "colorTemplates", "view", "device", "level", "caver", "symbols", "sheet", "cave", "line"} )
@XmlAccessorType( XmlAccessType.FIELD )
public class DataModelWrapper {
    private String version;
    private Setup settings;
    private Ribbon controls;
    private Farben colors;
    private Ansicht view;
    private Contour contour;
    // Set to an empty observable list here, so callers can add items right away without first
    // calling the setter.
    private ObservableList<Gerät> device = FXCollections.observableArrayList();
    private ObservableList<Ebene> level = FXCollections.observableArrayList();
    private ObservableList<Vermesser> caver = FXCollections.observableArrayList();
    private ObservableList<Sheet> sheet;
    private ObservableList<Höhle> cave;
    private ObservableList<Linie> line;
    private ObservableList<Symbol> symbols = FXCollections.observableArrayList();
    private ObservableList<ColorTemplate> colorTemplates = FXCollections.observableArrayList();

    // This no-argument constructor is the one JAXB uses when unmarshalling. It creates the three
    // remaining lists, so none of the fourteen fields' lists starts out null.
    public DataModelWrapper(){
        sheet = FXCollections.observableArrayList();
        cave = FXCollections.observableArrayList();
        line = FXCollections.observableArrayList();
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String val) {
        version = val;
    }

    public ObservableList<Symbol> getSymbols() {
        return symbols;
    }
    public void setSymbols(ObservableList<Symbol> val) {
        symbols = val;
    }
    public ObservableList<ColorTemplate> getColorTemplates() {
        return colorTemplates;
    }
    public void setColorTemplates(ObservableList<ColorTemplate> val) {
        colorTemplates = val;
    }

    // Returns the field "sheet". Because of field access, the XML element is written as "sheet",
    // not "caveSheet".
    public ObservableList<Sheet> getCaveSheet() {
        return sheet;
    }
    // Replaces the list reference. Listeners attached to the previous list are not moved over and
    // stop seeing changes.
    public void setCaveSheet(ObservableList<Sheet> val) {
        sheet = val;
    }
    public ObservableList<Höhle> getCaveList() {
        return cave;
    }
    public void setCaveList(ObservableList<Höhle> val) {
        cave = val;
    }
    public ObservableList<Linie> getCaveData() {
        return line;
    }
    public void setCaveData(ObservableList<Linie> val) {
        line = val;
    }

    public Setup getSetup() {
        return settings;
    }
    public void setSetup(Setup val) {
        settings = val;
    }
    public Farben getColors() {
        return colors;
    }
    public void setColors(Farben val) {
        colors = val;
    }
    public Ribbon getRibbon() {
        return controls;
    }
    public void setRibbon(Ribbon val) {
        controls = val;
    }
    public Ansicht getAnsicht() {
        return view;
    }
    public void setAnsicht(Ansicht val) {
        view = val;
    }
    public Contour getContour() {
        return contour;
    }
    public void setContour(Contour val) {
        contour = val;
    }
    public ObservableList<Gerät> getGeräte() {
        return device;
    }
    public void setGeräte(ObservableList<Gerät> val) {
        device = val;
    }
    public ObservableList<Ebene> getEbenen() {
        return level;
    }
    public void setEbenen(ObservableList<Ebene> val) {
        level = val;
    }
    public ObservableList<Vermesser> getVermesser() {
        return caver;
    }
    public void setVermesser(ObservableList<Vermesser> val) {
        caver = val;
    }
}
