package de.bratator.undo;

import de.bratator.model.Höhle;
import de.bratator.model.Linie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * Structural command (insert/delete) within a single cave.
 *
 * TWO REPRESENTATIONS are supported:
 *
 * 1) FULL SNAPSHOT: before/after hold all Linie objects of this cave. On
 *    undo/redo, all objects of this cave are removed from caveData and the
 *    snapshot is re-added.
 *
 * 2) DELTA: the command only stores the deleted and the inserted lines. On
 *    undo/redo the lines to remove are taken out, the lines to add are
 *    appended, and the remaining lines of this cave are renumbered in
 *    ascending ID order, skipping the IDs of the added lines.
 *
 * An optional nested EditCommand is undone/redone together with the
 * structural change.
 */
public class StructuralCommand implements UndoableCommand {
    /**
     * Above this number of touched lines the list is rebuilt in a single pass
     * instead of targeted removals/additions.
     */
    private static final int REBUILD_THRESHOLD = 1_000;

    /** Name of this command's cave (to filter the cave in the big list) */
    private final String höhlenName;

    /** Cave instance, for size synchronisation. */
    private final Höhle höhle;

    /** Cave size before/after the operation */
    private final long sizeBefore;
    /**
     * Both sizes are applied with setSize as given, never recomputed from caveData.
     */
    private final long sizeAfter;

    /** Line IDs to highlight after undo / after redo */
    private final List<Long> undoHighlightIds;
    /**
     * A null list means no direct highlight for that direction.
     */
    private final List<Long> redoHighlightIds;

    /** true = delta, false = full snapshot */
    private final boolean delta;

    /** lines deleted by the operation (delta) */
    private final List<Linie> deletedLines;

    /** lines inserted by the operation (delta) */
    private final List<Linie> insertedLines;

    /** snapshots (full case) */
    private final List<Linie> before;
    private final List<Linie> after;

    /** OPTIONAL nested field edits */
    private final EditCommand fieldEdits;

    /**
     * Full snapshot (before and after list) – change is applied via removal/
     * insertion within this cave.
     */
    public StructuralCommand(Höhle höhle, List<Linie> before, List<Linie> after,
                             long sizeBefore, long sizeAfter) {
        // Full snapshots built here get no redo highlight IDs, so after redo only the fallback can
        // find lines.
        this(höhle, before, after, sizeBefore, sizeAfter, null, null);
    }

    /**
     * Full snapshot with highlight IDs for undo.
     */
    public StructuralCommand(Höhle höhle,
                             List<Linie> before, List<Linie> after,
                             long sizeBefore, long sizeAfter, List<Long> undoHighlightIds) {
        this(höhle, before, after, sizeBefore, sizeAfter, undoHighlightIds, null);
    }

    public StructuralCommand(Höhle höhle,
                             List<Linie> before, List<Linie> after,
                             long sizeBefore, long sizeAfter,
                             List<Long> undoHighlightIds, List<Long> redoHighlightIds) {
        this.höhle = höhle;
        // The name is read once; lines are later matched against this string, not against the
        // instance.
        this.höhlenName = höhle.getHöhle();
        this.delta = false;
        this.before = before;
        this.after = after;
        this.deletedLines = null;
        this.insertedLines = null;
        this.fieldEdits = null;
        this.sizeBefore = sizeBefore;
        this.sizeAfter = sizeAfter;
        this.undoHighlightIds = undoHighlightIds;
        this.redoHighlightIds = redoHighlightIds;
    }

    /**
     * Creates a delta command that stores only the deleted and inserted lines.
     */
    public static StructuralCommand delta(Höhle höhle,
                                          List<Linie> deletedLines, List<Linie> insertedLines,
                                          long sizeBefore, long sizeAfter,
                                          List<Long> undoHighlightIds, List<Long> redoHighlightIds) {
        // The trailing null selects the private delta constructor; the public seven-argument
        // constructor builds a full snapshot.
        return new StructuralCommand(höhle, deletedLines, insertedLines,
                sizeBefore, sizeAfter, undoHighlightIds, redoHighlightIds, null);
    }

    /**
     * Like {@link #delta}, extended by a nested {@link EditCommand} with
     * accompanying in-place mutations of the same cave. Both are undone/redone
     * together as one undo step.
     */
    public static StructuralCommand delta(Höhle höhle,
                                          List<Linie> deletedLines, List<Linie> insertedLines,
                                          long sizeBefore, long sizeAfter,
                                          List<Long> undoHighlightIds, List<Long> redoHighlightIds,
                                          EditCommand fieldEdits) {
        return new StructuralCommand(höhle, deletedLines, insertedLines,
                sizeBefore, sizeAfter, undoHighlightIds, redoHighlightIds, fieldEdits);
    }

    /**
     * Delta variant – see class doc.
     */
    private StructuralCommand(Höhle höhle,
                              List<Linie> deletedLines, List<Linie> insertedLines,
                              long sizeBefore, long sizeAfter,
                              List<Long> undoHighlightIds, List<Long> redoHighlightIds, EditCommand fieldEdits) {
        this.höhle = höhle;
        this.höhlenName = höhle.getHöhle();
        this.delta = true;
        this.fieldEdits = fieldEdits;
        this.deletedLines = deletedLines;
        this.insertedLines = insertedLines;
        this.before = null;
        this.after = null;
        this.sizeBefore = sizeBefore;
        this.sizeAfter = sizeAfter;
        this.undoHighlightIds = undoHighlightIds;
        this.redoHighlightIds = redoHighlightIds;
    }

    /**
     * Number of Linie snapshot objects retained by this command, including
     * nested field edits.
     */
    public int getStoredLineCount() {
        int count = delta
                ? deletedLines.size() + insertedLines.size()
                : before.size() + after.size();
        if (fieldEdits != null) {
            count += fieldEdits.getStoredLineCount();
        }
        return count;
    }

    @Override
    public void undo(ObservableList<Linie> caveData) {
        if (delta) {
            // Undo reverses roles: inserted lines are removed and deleted lines appended again,
            // with sizeBefore.
            applyDelta(caveData, insertedLines, deletedLines, sizeBefore);
        } else {
            applySnapshot(caveData, before, sizeBefore);
        }
        // Runs after the structural step because EditCommand matches lines by (cave, ID), and
        // applyDelta may have renumbered IDs first.
        if (fieldEdits != null) {
            fieldEdits.undo(caveData);
        }
    }

    @Override
    public void redo(ObservableList<Linie> caveData) {
        if (delta) {
            applyDelta(caveData, deletedLines, insertedLines, sizeAfter);
        } else {
            applySnapshot(caveData, after, sizeAfter);
        }
        if (fieldEdits != null) {
            fieldEdits.redo(caveData);
        }
    }

    @Override
    public List<Linie> getAffectedLines(ObservableList<Linie> caveData, boolean wasUndo) {
        List<Linie> result = getDirectAffectedLines(caveData, wasUndo);
        if (!result.isEmpty()) {
            return result;
        }
        return getFallbackAffectedLines(caveData, wasUndo);
    }

    public List<Linie> getDirectAffectedLines(ObservableList<Linie> caveData, boolean wasUndo) {
        List<Long> ids = wasUndo ? undoHighlightIds : redoHighlightIds;
        if (ids == null) {
            return Collections.emptyList();
        }
        Set<Long> idSet = new HashSet<>(ids);
        // Match by cave name, not by instance.
        return caveData.stream()
                .filter(l -> l.getHöhle().equals(höhlenName) && idSet.contains(l.getId()))
                .collect(Collectors.toList());
    }

    public List<Linie> getFallbackAffectedLines(ObservableList<Linie> caveData, boolean wasUndo) {
        // The opposite direction's IDs belong to the lines just removed, so the highlight lands
        // next to where they were.
        List<Long> deletedIds = wasUndo ? redoHighlightIds : undoHighlightIds;
        if (deletedIds == null) {
            return Collections.emptyList();
        }
        // Example: removed IDs [5, 7] give minId 5; with remaining IDs 0..9 line 5 is chosen, with
        // 0..3 the last line, 3. An empty list gives minId 0.
        long minId = deletedIds.stream().mapToLong(Long::longValue).min().orElse(0);
        List<Linie> caveLines = caveData.stream()
                .filter(l -> l.getHöhle().equals(höhlenName))
                .sorted(Comparator.comparingLong(Linie::getId))
                .collect(Collectors.toList());
        if (caveLines.isEmpty()) {
            return Collections.emptyList();
        }
        // First line at or after the smallest ID, otherwise the last line.
        for (Linie l : caveLines) {
            if (l.getId() >= minId) {
                return Collections.singletonList(l);
            }
        }
        return Collections.singletonList(caveLines.get(caveLines.size() - 1));
    }

    // -------------------------------------------------------------------------

    /**
     * Delta application: removes all lines of this cave whose ID is in removeLines,
     * renumbers the remaining lines of this cave around the IDs of addLines and
     * appends addLines.
     */
    private void applyDelta(ObservableList<Linie> caveData,
                            List<Linie> removeLines, List<Linie> addLines,
                            long targetSize) {
        Set<Long> removeIds = new HashSet<>();
        // Removal matches by ID within this cave, not by object identity.
        for (Linie l : removeLines) removeIds.add(l.getId());
        Set<Long> addIds = new HashSet<>();
        for (Linie l : addLines) addIds.add(l.getId());

        // Single pass over caveData: split this cave's lines into removed ones
        // and survivors.
        List<Linie> survivors = new ArrayList<>();
        List<Linie> toRemove = new ArrayList<>();
        for (Linie l : caveData) {
            // Lines of other caves are neither removed nor renumbered.
            if (!l.getHöhle().equals(höhlenName)) {
                continue;
            }
            if (removeIds.contains(l.getId())) {
                toRemove.add(l);
            } else {
                survivors.add(l);
            }
        }

        // Renumber map: survivors in ascending ID order get the next free IDs,
        // skipping the IDs taken by the added lines.
        survivors.sort(Comparator.comparingLong(Linie::getId));
        long[] newIds = new long[survivors.size()];
        // Example: survivors 0, 1, 3, 4 with added IDs {1, 2} get 0, 3, 4, 5, while the added
        // lines keep 1 and 2. Numbering always starts at 0.
        long nextId = 0;
        for (int i = 0; i < survivors.size(); i++) {
            while (addIds.contains(nextId)) nextId++;
            newIds[i] = nextId++;
        }

        List<Linie> changed = new ArrayList<>();
        for (int i = 0; i < survivors.size(); i++) {
            // Only survivors whose ID actually changes count as touched.
            if (survivors.get(i).getId() != newIds[i]) changed.add(survivors.get(i));
        }

        // Counts every line that leaves, moves or arrives; above the threshold one clear and
        // addAll replace many single removals.
        int probe = toRemove.size() + changed.size() + addLines.size();
        if (probe > REBUILD_THRESHOLD) {
            // Rebuild the whole list in one pass.
            Set<Linie> removeSet = new HashSet<>(toRemove);
            List<Linie> rest = new ArrayList<>(caveData.size() - toRemove.size() + addLines.size());
            for (Linie l : caveData) {
                if (!removeSet.contains(l)) rest.add(l);
            }
            // Renumbering happens after clear, so listeners see renumbered lines only through the
            // following addAll.
            caveData.clear();
            for (int i = 0; i < survivors.size(); i++) {
                if (survivors.get(i).getId() != newIds[i]) survivors.get(i).setId(newIds[i]);
            }
            // Added lines go after all others, so list order afterwards need not follow IDs.
            rest.addAll(addLines);
            caveData.addAll(rest);
        } else {
            // Targeted update: remove the removed and renumbered lines, then
            // re-add the renumbered ones together with the added lines.
            Set<Linie> out = new HashSet<>(toRemove);
            out.addAll(changed);
            if (!out.isEmpty()) caveData.removeAll(out);
            // setId runs only after removeAll, since out holds the changed lines; a lookup would
            // miss them if Linie's hash depended on the ID.
            for (int i = 0; i < survivors.size(); i++) {
                if (survivors.get(i).getId() != newIds[i]) survivors.get(i).setId(newIds[i]);
            }
            List<Linie> in = new ArrayList<>(changed);
            in.addAll(addLines);
            // Renumbered lines move to the end of caveData, behind lines of other caves.
            if (!in.isEmpty()) caveData.addAll(in);
        }
        höhle.setSize(targetSize);
    }

    /** Full snapshot: replaces all lines of this cave. */
    private void applySnapshot(ObservableList<Linie> caveData, List<Linie> snapshot, long size) {
        // Removes every line with this cave name, including ones absent from the snapshot; the
        // snapshot objects are appended at the end.
        caveData.removeIf(l -> l.getHöhle().equals(höhlenName));
        caveData.addAll(snapshot);
        höhle.setSize(size);
    }
}
