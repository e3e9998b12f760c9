package de.bratator.undo;

import de.bratator.model.Linie;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.collections.ObservableList;

/**
 * Manages the undo/redo stacks.
 *
 * Limits BOTH the number of steps (MAX_STEPS) AND the total number of retained
 * Linie snapshot objects (MAX_LINES). MAX_LINES is a soft limit: only older
 * steps are aged out, the most recently pushed step is always kept.
 *
 * Also holds a reference to the most recently undone/redone command together
 * with a flag for its direction.
 */
public class UndoManager {
    private static final int MAX_STEPS = 50;
    private static final int MAX_LINES = 250_000;

    /** Stack entry: the command plus its retained-line count. */
    private static class Entry {
        final UndoableCommand command;
        final int lines;
        Entry(UndoableCommand command, int lines) {
            this.command = command;
            this.lines = lines;
        }
    }

    private final Deque<Entry> undoStack = new ArrayDeque<>();
    private final Deque<Entry> redoStack = new ArrayDeque<>();
    private UndoableCommand lastCommand = null;
    /**
     * Starts true and is not reset by clear.
     */
    private boolean lastWasUndo = true;

    /** Sum of Entry.lines over undoStack – kept in sync on push/undo/redo/clear. */
    private int undoLines = 0;

    /** Records a command with weight 1. */
    public void push(UndoableCommand command) {
        // Weight 1 counts the command as a single line against MAX_LINES.
        push(command, 1);
    }

    /** Records a fresh command, clears the redo stack and ages out the oldest
     * steps while either limit is exceeded – never the command just pushed. */
    public void push(UndoableCommand command, int lines) {
        undoStack.push(new Entry(command, lines));
        undoLines += lines;
        // A new command discards the redo history.
        redoStack.clear();
        // Example: pushing a 300,000-line step drops every older step but keeps the new one,
        // leaving undoLines above MAX_LINES.
        while (undoStack.size() > MAX_STEPS
                || (undoLines > MAX_LINES && undoStack.size() > 1)) {
            // push adds at the head, so pollLast removes the oldest step.
            undoLines -= undoStack.pollLast().lines;
        }
    }

    /**
     * Undoes the last command; does nothing if there is nothing to undo.
     */
    public void undo(ObservableList<Linie> caveData) {
        if (undoStack.isEmpty()) return;
        Entry entry = undoStack.pop();
        // Entries on the redo stack count against neither limit.
        undoLines -= entry.lines;
        entry.command.undo(caveData);
        redoStack.push(entry);
        lastCommand = entry.command;
        lastWasUndo = true;
    }

    /**
     * Redoes the last undone command; does nothing if there is nothing to redo.
     */
    public void redo(ObservableList<Linie> caveData) {
        if (redoStack.isEmpty()) return;
        Entry entry = redoStack.pop();
        entry.command.redo(caveData);
        undoStack.push(entry);
        // Redo re-adds the weight without trimming, so undoLines can exceed MAX_LINES until the
        // next push.
        undoLines += entry.lines;
        lastCommand = entry.command;
        lastWasUndo = false;
    }

    /** Returns the last command that was undone or redone (may be null). */
    public UndoableCommand getLastCommand() { return lastCommand; }

    /**
     * Returns true if the last command was undone (not redone).
     */
    public boolean getLastWasUndo() { return lastWasUndo; }

    public boolean canUndo() { return !undoStack.isEmpty(); }
    public boolean canRedo() { return !redoStack.isEmpty(); }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
        undoLines = 0;
        lastCommand = null;
    }
}
