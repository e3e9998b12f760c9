/*
 * Points to a Höhle in XML by its cave_id only. The Höhle object itself is kept in memory behind
 * an @XmlTransient getter, so after unmarshalling cave is null until setCave is called.
 */
package de.bratator.model;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"cave_id"})
public class Select {
    public Select() {
    }

    // A null cave leaves cave_id at 0 and cave null.
    public Select(Höhle cave) {
        if (cave != null) {
            this.cave = cave;
            this.cave_id = cave.getCave_id();
        }
    }

    private long cave_id;
    private Höhle cave = null;

    // A shallow copy: the clone refers to the same Höhle object, not a copy of it.
    @Override
    public Select clone() {
        Select clone = new Select();
        clone.setCave_id(this.cave_id);
        clone.setCave(this.cave);
        return clone;
    }

    public long getCave_id() {
        return cave_id;
    }

    public void setCave_id(long cave_id) {
        this.cave_id = cave_id;
    }

    @XmlTransient
    public Höhle getCave() {
        return cave;
    }

    public void setCave(Höhle cave) {
        this.cave = cave;
    }
}
