/*
 * Bundles several StructuralCommands into one undo step: undo and redo pass the shared caveData to
 * each command in list order. Highlighting gathers the direct hits of every command and only falls
 * back to a single nearby line when none exist.
 */
package de.bratator.undo;

import de.bratator.model.Linie;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Compound entry: several StructuralCommands applied/reverted as one undo step.
 */
public class MultiStructuralCommand implements UndoableCommand {
    private final List<StructuralCommand> commands;

    public MultiStructuralCommand(List<StructuralCommand> commands) {
        this.commands = commands;
    }

    @Override
    public void undo(ObservableList<Linie> caveData) {
        // Undo walks the list in the same forward order as redo.
        commands.forEach(c -> c.undo(caveData));
    }

    @Override
    public void redo(ObservableList<Linie> caveData) {
        commands.forEach(c -> c.redo(caveData));
    }

    @Override
    public List<Linie> getAffectedLines(ObservableList<Linie> caveData,
                                        boolean wasUndo) {
        List<Linie> result = new ArrayList<>();
        for (StructuralCommand c : commands) {
            result.addAll(c.getDirectAffectedLines(caveData, wasUndo));
        }
        if (!result.isEmpty()) {
            return result;
        }
        // Reached only when no command yielded direct lines; the first command with a non-empty
        // fallback decides, later ones are not asked.
        for (StructuralCommand c : commands) {
            List<Linie> fallback = c.getFallbackAffectedLines(caveData, wasUndo);
            if (!fallback.isEmpty()) {
                return fallback;
            }
        }
        return result;
    }
}
