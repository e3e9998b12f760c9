/*
 * Points to a Zeichnung in XML by its drawing_id only. The drawing object is held in memory behind
 * an @XmlTransient getter, so it is null after unmarshalling until setDrawing is called.
 */
package de.bratator.model;

import de.bratator.draw.Zeichnung;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"drawing_id"})
public class SelectDrawing {
    public SelectDrawing() {
    }

    // With a null drawing, drawing_id stays 0 and drawing stays null.
    public SelectDrawing(Zeichnung drawing) {
        if (drawing != null) {
            this.drawing = drawing;
            this.drawing_id = drawing.getDrawing_id();
        }
    }

    private long drawing_id;
    private Zeichnung drawing = null;

    // Copies the id and the same Zeichnung reference, so the drawing object is shared, not
    // duplicated.
    @Override
    public SelectDrawing clone() {
        SelectDrawing clone = new SelectDrawing();
        clone.setDrawing_id(this.drawing_id);
        clone.setDrawing(this.drawing);
        return clone;
    }

    public long getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(long drawing_id) {
        this.drawing_id = drawing_id;
    }

    @XmlTransient
    public Zeichnung getDrawing() {
        return drawing;
    }

    public void setDrawing(Zeichnung drawing) {
        this.drawing = drawing;
    }
}
