package de.bratator.undo;

import de.bratator.model.Linie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

/**
 * Field edit command (in-place mutations).
 *
 * Identifies lines by the key (caveName, line ID) rather than list position.
 *
 * Applies the stored snapshot back into the MATCHING EXISTING objects via their
 * setters – never substitutes them.
 */
public class EditCommand implements UndoableCommand {
    /**
     * Snapshots are kept by reference; only their field values are read back, never inserted into
     * caveData.
     */
    private final List<Linie> before; // state before edit
    private final List<Linie> after;  // state after edit

    public EditCommand(List<Linie> before, List<Linie> after) {
        this.before = before;
        this.after  = after;
    }

    /**
     * Number of Linie snapshot objects retained by this command (before + after).
     */
    public int getStoredLineCount() {
        return before.size() + after.size();
    }

    @Override
    public void undo(ObservableList<Linie> caveData) {
        applySnapshot(caveData, before);
    }

    @Override
    public void redo(ObservableList<Linie> caveData) {
        applySnapshot(caveData, after);
    }

    private void applySnapshot(ObservableList<Linie> caveData,
                               List<Linie> snapshot) {
        // Build an index (caveName\nID) → Linie over caveData.
        Map<String, Linie> index = buildIndex(caveData);

        for (Linie source : snapshot) {
            // Lines absent from caveData, for example deleted since, are skipped without error.
            Linie target = index.get(key(source));
            if (target != null) {
                // Mutating the found object keeps its position in caveData and every outside
                // reference to it valid.
                copyFields(source, target);
            }
        }
    }

    @Override
    public List<Linie> getAffectedLines(ObservableList<Linie> caveData,
                                        boolean wasUndo) {
        Map<String, Linie> index = buildIndex(caveData);
        List<Linie> result = new ArrayList<>();
        // Keys from before serve both directions: copyFields changes neither cave name nor ID, so
        // the same objects are found after undo and redo.
        for (Linie source : before) {
            Linie l = index.get(key(source));
            if (l != null) result.add(l);
        }
        return result;
    }

    private Map<String, Linie> buildIndex(ObservableList<Linie> caveData) {
        Map<String, Linie> index = new HashMap<>();
        for (Linie linie : caveData) {
            // With duplicate keys the later line in caveData wins.
            index.put(key(linie), linie);
        }
        return index;
    }

    /** Key: (cave name, line ID). */
    private String key(Linie linie) {
        // The newline separator keeps keys distinct: ("A1", 2) gives "A1\n2" and ("A", 12) gives
        // "A\n12", which plain concatenation would merge into "A12".
        return linie.getHöhle() + '\n' + linie.getId();
    }

    /**
     * Copies the data fields from source into target (the ID is not copied).
     */
    private void copyFields(Linie s, Linie t) {
        // Neither ID nor cave name is copied, so the key of target stays the same.
        t.setStatus(s.getStatus());
        t.setRefHöhle(s.getRefHöhle());
        t.setRefGang(s.getRefGang());
        t.setRefPunkt(s.getRefPunkt());
        t.setGang(s.getGang());
        t.setPunkt(s.getPunkt());
        t.setStart(s.getStart());
        t.setEnde(s.getEnde());
        t.setLänge(s.getLänge());
        t.setAzimut(s.getAzimut());
        t.setNeigung(s.getNeigung());
        t.setTiefe(s.getTiefe());
        t.setRefTiefe(s.getRefTiefe());
        t.setQuerschnitt(s.getQuerschnitt());
        t.setLinks(s.getLinks());
        t.setRechts(s.getRechts());
        t.setOben(s.getOben());
        t.setUnten(s.getUnten());
        t.setGerät(s.getGerät());
        t.setRichtung(s.getRichtung());
        t.setGewicht(s.getGewicht());
        t.setRing(s.getRing());
        t.setFarbe(s.getFarbe());
        t.setEbene(s.getEbene());
        t.setDatum(s.getDatum());
        t.setVermesser(s.getVermesser());
        t.setBezeichnung(s.getBezeichnung());
        t.setInfo(s.getInfo());
        t.setMaterial(s.getMaterial());
        t.setMaßnahmen(s.getMaßnahmen());
        t.setBemerkung(s.getBemerkung());
        t.setRefX(s.getRefX());
        t.setRefY(s.getRefY());
        t.setRefZ(s.getRefZ());
        t.setX(s.getX());
        t.setY(s.getY());
        t.setZ(s.getZ());
        t.setProfil(s.getProfil());
        t.setProfilX(s.getProfilX());
        t.setProfilY(s.getProfilY());
        t.setLinked(s.getLinked());
    }
}
