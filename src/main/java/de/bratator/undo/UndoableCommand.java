package de.bratator.undo;

import de.bratator.model.Linie;

import java.util.List;

import javafx.collections.ObservableList;

/**
 * A single, undoable edit operation on the master caveData list.
 */
public interface UndoableCommand {
    /**
     * UndoManager calls undo and redo alternately on the same instance; both mutate caveData in
     * place.
     */
    void undo(ObservableList<Linie> caveData);
    void redo(ObservableList<Linie> caveData);

    /**
     * Returns the lines affected by this command as they exist in the current
     * (already undone/redone) caveData, for highlighting after undo/redo.
     *
     * @param caveData current master list
     * @param wasUndo  true if this command was just UNDONE, false if just REDONE
     */
    List<Linie> getAffectedLines(ObservableList<Linie> caveData, boolean wasUndo);
}
