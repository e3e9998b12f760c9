package de.bratator.draw;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.paint.Color;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes the XML properties in this order, and every name here must match a bound property of
 * the class.
 */
@XmlType(propOrder = {"drawing_id", "bezeichnung", "displayType", "ma\u00dfstab", "drawGrid", "drawMesslinien", "regel",
        "auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror",
        "draftDisplay", "elements" })
public class Zeichnung {

	// The extractor makes the list report an update whenever an element's order or selected
	// property changes, so anything observing elements, such as a sorted view, sees reorders and
	// selection changes as well as adds and removes.
	private ObservableList<Element> elements = FXCollections.observableArrayList(e -> new Observable[] { e.orderProperty(), e.selectedProperty() });

	private SortedList<Element> sortedElements;

	// Each entry is a clone made just before an edit. Entries from one user action share an undo
	// group number.
	private ObservableList<Element> undoList = FXCollections.observableArrayList();
	private ObservableList<Element> redoList = FXCollections.observableArrayList();

	// Undo/Redo
	public void changeEntryLineSelected(boolean entry) {
		// The next group number is one above the group of the last undo entry, or 0 when the undo
		// list is empty. Every element changed in this call shares it, so one undo step reverts
		// them all.
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.LINE) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				// The snapshot is taken before the type is switched, so it holds the state to
				// restore.
				undoList.add(e.clone());

				// Each base line type maps to its _E counterpart when entry is true, and back when
				// it is false. A type with no counterpart keeps its type but still gets an undo
				// entry.
				if (entry) {
					if (e.getType() == DrawTypes.LINE_1) {
						e.setType(DrawTypes.LINE_1_E);
					} else if (e.getType() == DrawTypes.LINE_2) {
						e.setType(DrawTypes.LINE_2_E);
					} else if (e.getType() == DrawTypes.LINE_3) {
						e.setType(DrawTypes.LINE_3_E);
					} else if (e.getType() == DrawTypes.PUIT_1) {
						e.setType(DrawTypes.PUIT_1_E);
					} else if (e.getType() == DrawTypes.PUIT_2) {
						e.setType(DrawTypes.PUIT_2_E);
					} else if (e.getType() == DrawTypes.PUIT_3) {
						e.setType(DrawTypes.PUIT_3_E);
					} else if (e.getType() == DrawTypes.PUIT_4) {
						e.setType(DrawTypes.PUIT_4_E);
					} else if (e.getType() == DrawTypes.PUIT_5) {
						e.setType(DrawTypes.PUIT_5_E);
					} else if (e.getType() == DrawTypes.PUIT_6) {
						e.setType(DrawTypes.PUIT_6_E);
					} else if (e.getType() == DrawTypes.RESS_1) {
						e.setType(DrawTypes.RESS_1_E);
					} else if (e.getType() == DrawTypes.RESS_2) {
						e.setType(DrawTypes.RESS_2_E);
					} else if (e.getType() == DrawTypes.RESS_3) {
						e.setType(DrawTypes.RESS_3_E);
					} else if (e.getType() == DrawTypes.DASH_1) {
						e.setType(DrawTypes.DASH_1_E);
					} else if (e.getType() == DrawTypes.DASH_2) {
						e.setType(DrawTypes.DASH_2_E);
					} else if (e.getType() == DrawTypes.DASH_3) {
						e.setType(DrawTypes.DASH_3_E);
					} else if (e.getType() == DrawTypes.DASH_4) {
						e.setType(DrawTypes.DASH_4_E);
					} else if (e.getType() == DrawTypes.DASH_5) {
						e.setType(DrawTypes.DASH_5_E);
					} else if (e.getType() == DrawTypes.DASH_6) {
						e.setType(DrawTypes.DASH_6_E);
					} else if (e.getType() == DrawTypes.PUIT_1_2) {
						e.setType(DrawTypes.PUIT_1_2_E);
					} else if (e.getType() == DrawTypes.PUIT_4_2) {
						e.setType(DrawTypes.PUIT_4_2_E);
					} else if (e.getType() == DrawTypes.RESS_1_2) {
						e.setType(DrawTypes.RESS_1_2_E);
					} else if (e.getType() == DrawTypes.DASH_1_2) {
						e.setType(DrawTypes.DASH_1_2_E);
					} else if (e.getType() == DrawTypes.DASH_4_2) {
						e.setType(DrawTypes.DASH_4_2_E);
					} else if (e.getType() == DrawTypes.PUIT_2_2) {
						e.setType(DrawTypes.PUIT_2_2_E);
					} else if (e.getType() == DrawTypes.PUIT_5_2) {
						e.setType(DrawTypes.PUIT_5_2_E);
					} else if (e.getType() == DrawTypes.RESS_2_2) {
						e.setType(DrawTypes.RESS_2_2_E);
					} else if (e.getType() == DrawTypes.DASH_2_2) {
						e.setType(DrawTypes.DASH_2_2_E);
					} else if (e.getType() == DrawTypes.DASH_5_2) {
						e.setType(DrawTypes.DASH_5_2_E);
					} else if (e.getType() == DrawTypes.PUIT_3_2) {
						e.setType(DrawTypes.PUIT_3_2_E);
					} else if (e.getType() == DrawTypes.PUIT_6_2) {
						e.setType(DrawTypes.PUIT_6_2_E);
					} else if (e.getType() == DrawTypes.RESS_3_2) {
						e.setType(DrawTypes.RESS_3_2_E);
					} else if (e.getType() == DrawTypes.DASH_3_2) {
						e.setType(DrawTypes.DASH_3_2_E);
					} else if (e.getType() == DrawTypes.DASH_6_2) {
						e.setType(DrawTypes.DASH_6_2_E);
					} else if (e.getType() == DrawTypes.DOT_1) {
						e.setType(DrawTypes.DOT_1_E);
					} else if (e.getType() == DrawTypes.DOT_2) {
						e.setType(DrawTypes.DOT_2_E);
					} else if (e.getType() == DrawTypes.DOT_3) {
						e.setType(DrawTypes.DOT_3_E);
					} else if (e.getType() == DrawTypes.DOT_1_2) {
						e.setType(DrawTypes.DOT_1_2_E);
					} else if (e.getType() == DrawTypes.DOT_2_2) {
						e.setType(DrawTypes.DOT_2_2_E);
					} else if (e.getType() == DrawTypes.DOT_3_2) {
						e.setType(DrawTypes.DOT_3_2_E);
					}
				} else {
					if (e.getType() == DrawTypes.LINE_1_E) {
						e.setType(DrawTypes.LINE_1);
					} else if (e.getType() == DrawTypes.LINE_2_E) {
						e.setType(DrawTypes.LINE_2);
					} else if (e.getType() == DrawTypes.LINE_3_E) {
						e.setType(DrawTypes.LINE_3);
					} else if (e.getType() == DrawTypes.PUIT_1_E) {
						e.setType(DrawTypes.PUIT_1);
					} else if (e.getType() == DrawTypes.PUIT_2_E) {
						e.setType(DrawTypes.PUIT_2);
					} else if (e.getType() == DrawTypes.PUIT_3_E) {
						e.setType(DrawTypes.PUIT_3);
					} else if (e.getType() == DrawTypes.PUIT_4_E) {
						e.setType(DrawTypes.PUIT_4);
					} else if (e.getType() == DrawTypes.PUIT_5_E) {
						e.setType(DrawTypes.PUIT_5);
					} else if (e.getType() == DrawTypes.PUIT_6_E) {
						e.setType(DrawTypes.PUIT_6);
					} else if (e.getType() == DrawTypes.RESS_1_E) {
						e.setType(DrawTypes.RESS_1);
					} else if (e.getType() == DrawTypes.RESS_2_E) {
						e.setType(DrawTypes.RESS_2);
					} else if (e.getType() == DrawTypes.RESS_3_E) {
						e.setType(DrawTypes.RESS_3);
					} else if (e.getType() == DrawTypes.DASH_1_E) {
						e.setType(DrawTypes.DASH_1);
					} else if (e.getType() == DrawTypes.DASH_2_E) {
						e.setType(DrawTypes.DASH_2);
					} else if (e.getType() == DrawTypes.DASH_3_E) {
						e.setType(DrawTypes.DASH_3);
					} else if (e.getType() == DrawTypes.DASH_4_E) {
						e.setType(DrawTypes.DASH_4);
					} else if (e.getType() == DrawTypes.DASH_5_E) {
						e.setType(DrawTypes.DASH_5);
					} else if (e.getType() == DrawTypes.DASH_6_E) {
						e.setType(DrawTypes.DASH_6);
					} else if (e.getType() == DrawTypes.PUIT_1_2_E) {
						e.setType(DrawTypes.PUIT_1_2);
					} else if (e.getType() == DrawTypes.PUIT_4_2_E) {
						e.setType(DrawTypes.PUIT_4_2);
					} else if (e.getType() == DrawTypes.RESS_1_2_E) {
						e.setType(DrawTypes.RESS_1_2);
					} else if (e.getType() == DrawTypes.DASH_1_2_E) {
						e.setType(DrawTypes.DASH_1_2);
					} else if (e.getType() == DrawTypes.DASH_4_2_E) {
						e.setType(DrawTypes.DASH_4_2);
					} else if (e.getType() == DrawTypes.PUIT_2_2_E) {
						e.setType(DrawTypes.PUIT_2_2);
					} else if (e.getType() == DrawTypes.PUIT_5_2_E) {
						e.setType(DrawTypes.PUIT_5_2);
					} else if (e.getType() == DrawTypes.RESS_2_2_E) {
						e.setType(DrawTypes.RESS_2_2);
					} else if (e.getType() == DrawTypes.DASH_2_2_E) {
						e.setType(DrawTypes.DASH_2_2);
					} else if (e.getType() == DrawTypes.DASH_5_2_E) {
						e.setType(DrawTypes.DASH_5_2);
					} else if (e.getType() == DrawTypes.PUIT_3_2_E) {
						e.setType(DrawTypes.PUIT_3_2);
					} else if (e.getType() == DrawTypes.PUIT_6_2_E) {
						e.setType(DrawTypes.PUIT_6_2);
					} else if (e.getType() == DrawTypes.RESS_3_2_E) {
						e.setType(DrawTypes.RESS_3_2);
					} else if (e.getType() == DrawTypes.DASH_3_2_E) {
						e.setType(DrawTypes.DASH_3_2);
					} else if (e.getType() == DrawTypes.DASH_6_2_E) {
						e.setType(DrawTypes.DASH_6_2);
					} else if (e.getType() == DrawTypes.DOT_1_E) {
						e.setType(DrawTypes.DOT_1);
					} else if (e.getType() == DrawTypes.DOT_2_E) {
						e.setType(DrawTypes.DOT_2);
					} else if (e.getType() == DrawTypes.DOT_3_E) {
						e.setType(DrawTypes.DOT_3);
					} else if (e.getType() == DrawTypes.DOT_1_2_E) {
						e.setType(DrawTypes.DOT_1_2);
					} else if (e.getType() == DrawTypes.DOT_2_2_E) {
						e.setType(DrawTypes.DOT_2_2);
					} else if (e.getType() == DrawTypes.DOT_3_2_E) {
						e.setType(DrawTypes.DOT_3_2);
					}
				}
			}
		}
		// Any new edit discards the redo history, even when no element matched and nothing was
		// recorded.
		redoList.clear();
	}

	public void changePolylineSelected(boolean polyline) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.LINE) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setPolyline(polyline);
			}
		}
		redoList.clear();
	}

	public void changeStyleSelected(FontStyle style) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.TEXT) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setStyle(style);
			}
		}
		redoList.clear();
	}

	public void changeAlignSelected(FontAlign align) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.TEXT) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setAlign(align);
			}
		}
		redoList.clear();
	}

	// Aligns the selected elements along their longer spread. The bounding box is taken from
	// element positions only.
	public void alignSelected() {
		// bestimmen, ob in x oder y-Richtung vergrößert wird
		double xMin = Double.MAX_VALUE;
		double xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE;
		double yMax = -Double.MAX_VALUE;
		for (Element element : elements) {
			if (element.isSelected()) {
				xMin = Math.min(xMin, element.getX());
				xMax = Math.max(xMax, element.getX());
				yMin = Math.min(yMin, element.getY());
				yMax = Math.max(yMax, element.getY());
			}
		}
		// For example, points (0,0) and (2,10) give a y spread of 10 and an x spread of 2, so the
		// result is vertical and both get x = 0. Equal spreads fall to horizontal alignment. With
		// nothing selected the loop below changes nothing.
		boolean vertical = (yMax - yMin > xMax - xMin); // vertikal ausrichten

		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected()) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				// x,y ändern
				if (vertical) { // vertikal
					// Vertical spread means the elements are lined up in a column at the smallest
					// x. Otherwise they go in a row at the smallest y.
					e.setX(xMin);
				} else {
					e.setY(yMin);
				}
			}
		}
		redoList.clear();
	}

	public void changeScaleSelected(double scale) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.TEXT) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setScale(scale);
			}

		}
		redoList.clear();
	}

	// Only the listed shape types are affected. Their width is written to the element's scale
	// value.
	public void changeWidthSelected(double width) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && (e.getType() == DrawTypes.FRAME || e.getType() == DrawTypes.STRAIGHT || e.getType() == DrawTypes.CIRCLE || e.getType() == DrawTypes.POLY || e.getType() == DrawTypes.POINTER || e.getType() == DrawTypes.CURVE)) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setScale(width);
			}
		}
		redoList.clear();
	}

	public void invertSelected() {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.LINE) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				// Negating the scale twice restores the original value.
				e.setScale(-e.getScale());
			}
		}
		redoList.clear();
	}

	public void colorSelected(Color color) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected()) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setColor(color);
			}
		}
		redoList.clear();
	}

	public void colorFillSelected(Color color) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			if (e.isSelected()) {
				// neue undo/redo-Gruppe
				e.setUndoCommand(UndoCommand.CHANGE);
				e.setUndoGroup(undogroup);
				e.setUndoRef(e);
				undoList.add(e.clone());

				e.setFill(color);
			}
		}
		redoList.clear();
	}

	// Gives the selected elements consecutive order values, keeping their current relative order.
	public void orderSelected(boolean up) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		// When moving down, the start is shifted so the block ends at the value from getOrder. For
		// example, getOrder(false) = 5 with 3 selected gives orders 3, 4 and 5. When moving up,
		// the block starts at that value and counts upward.
		long order = getOrder(up);
		if (!up) {
			order = order - countElementSelected() + 1;
		}
		// The selection is collected before any order changes. setOrder fires updates through the
		// extractor on elements, so sortedElements is not walked while orders are being rewritten.
		ObservableList<Element> orderList = FXCollections.observableArrayList();
		for (Element element : sortedElements) {
			if (element.isSelected()) {
				orderList.add(element);
			}
		}
		for (Element e : orderList) {
			// neue undo/redo-Gruppe
			e.setUndoCommand(UndoCommand.CHANGE);
			e.setUndoGroup(undogroup);
			e.setUndoRef(e);
			undoList.add(e.clone());

			e.setOrder(order++);
		}
		redoList.clear();
	}

	// Same reordering as orderSelected, but it adds no undo entry and leaves the redo list intact.
	public void orderSelectedNoUndo(boolean up) {
		long order = getOrder(up);
		if (!up) {
			order = order - countElementSelected() + 1;
		}
		ObservableList<Element> orderList = FXCollections.observableArrayList();
		for (Element element : sortedElements) {
			if (element.isSelected()) {
				orderList.add(element);
			}
		}
		for (Element e : orderList) {
			e.setOrder(order++);
		}
	}

}
