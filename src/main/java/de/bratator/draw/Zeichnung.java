/*
 * Keeps one drawing layer as an observable list of Element objects and offers editing, clipboard
 * exchange, drawing on a JavaFX GraphicsContext and export as SVG text. The constructor wraps the
 * list in a SortedList ordered by each element's order value and then by selection. Both
 * drawElements and exportElements walk that sorted view and ask prepareDrawElement for the stroke,
 * fill, dash and symbol settings of each element type. Nearly every edit first records a snapshot
 * in undoList under a group number one above the last entry and clears redoList; undoLast and
 * redoLast then move whole groups between the two lists. A click is handed in through
 * setSelectedPoint and used up by the next drawElements call, which toggles the element it hits
 * and clears the stored point.
 */
package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Maßstab;
import de.bratator.enums.Regel;
import de.bratator.model.Höhle;
import de.bratator.model.Setup;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import de.bratator.bundles.Messages;
import de.bratator.enums.KeyModusTypes;
import de.bratator.model.Ribbon;
import de.bratator.model.Symbol;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.prefs.Preferences;
import javafx.geometry.VPos;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
		"auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror",
		"draftDisplay", "elements" })
public class Zeichnung {

	// A LongProperty, so UI code can bind to the id; JAXB reads and writes it through
	// getDrawing_id and setDrawing_id.
	private LongProperty drawing_id = new SimpleLongProperty();

	// Used only by textVariablen when $ placeholders in texts are filled in; while it is null
	// those placeholders stay as typed.
	private Höhle höhle;
	// Offset added to every element position when drawing, exporting and in calcZeichnung; paths
	// stay relative to their element, so moving the offset moves the whole layer.
	private double xZeichnung;
	private double yZeichnung;
	// The bounding box is filled by calcZeichnung and holds absolute coordinates, that is element
	// positions plus xZeichnung and yZeichnung.
	private double minx;
	private double miny;
	private double maxx;
	private double maxy;
	private String bezeichnung;
	private DisplayTypes displayType;
	private Maßstab maßstab;
	private boolean selected;
	// The extractor makes the list fire update events when an element's order or selected property
	// changes. sortedElements depends on those events to move an element as soon as setOrder or
	// setSelected runs; without them a reordered element would keep its old place until the list
	// itself changed.
	private ObservableList<Element> elements = FXCollections.observableArrayList(p -> new Observable[] { p.orderProperty(), p.selectedProperty() });
	// Sorted view built over the list above in the constructor; drawElements, exportElements,
	// orderSelected and the ROCK handling after a click all walk this view, not the raw list.
	private SortedList<Element> sortedElements;

	// Stack of snapshots. Each entry carries an undo command (ADD, REMOVE or CHANGE), a group
	// number and an undo reference to the live element that the step concerns. All entries of one
	// user action share one group number.
	private ObservableList<Element> undoList = FXCollections.observableArrayList();
	// Filled only by undoLast and emptied again by every new edit, so redo works only straight
	// after undo.
	private ObservableList<Element> redoList = FXCollections.observableArrayList();

	// Stored by reference through setClipboardElements. It has to be set before copySelected,
	// pasteSelected or pasteSelectedCursor runs, because these call clear and size on it; the list
	// that the caller passes is emptied and refilled in place.
	private ObservableList<Element> clipboardElements;

	// Background image settings read by drawDraft: file name, offset in drawing units, zoom in
	// percent, angle in degrees (passed as is to GraphicsContext.rotate) and the mirror flag.
	private String draftFile;
	private double draftX;
	private double draftY;
	private double draftZoom;
	private double draftAngle;
	// The mirror flag takes effect in drawDraft only when the ribbon display type is not
	// GRUNDRISS.
	private boolean draftMirror = false;
	private boolean draftDisplay = false;

	private boolean drawMesslinien = true;
	private String auswahl;
	private Regel regel = Regel.KEINE;
	private boolean drawGrid = false;
	// When true, selectPath and drawElements look only at elements for which isRandlinienType
	// returns true, and drawElements strips them down to a plain 1.5 point stroke (except FLOOD
	// and AREA).
	private boolean filter = false;

	private Bezier b = new Bezier();
	// A pending click in drawing coordinates. drawElements tests every visible element against it,
	// toggles the topmost hit and sets it back to null at the end, so one click is handled by
	// exactly one draw pass.
	private Point2D selectedKoor = null;
	private Point2D selectedPosition = null;
	// Holds the one element picked by the last selection or paste; operations that pick more than
	// one element reset it to null, so callers can tell a single pick from a group.
	private Element lastSelectedElement = null;
	// The starting mode is VIEW. Several branches in prepareDrawElement and drawElements treat
	// VIEW, DRAW and VORLAGE as display modes and all other modes as edit modes that get highlight
	// colors.
	DrawModus modus = DrawModus.VIEW;
	// WHITE makes prepareDrawElement swap black and white in element colors; GRAY makes
	// drawElements paint every unselected element in gray tones.
	Color defaultColor = Color.BLACK;
	// Color used to paint BACK, FRONT and ERASE elements outside the edit modes.
	Color eraseColor = Color.WHITE;

	// Three lists kept in step by index: the file name that was asked for, the path where it was
	// found and the loaded Image. Entries are only added, never removed.
	private ArrayList<String> cacheImagePath = new ArrayList<>();
	private ArrayList<String> cacheImageFile = new ArrayList<>();
	private ArrayList<Image> cacheImage = new ArrayList<>();

	// getCacheImage dereferences this when a file is missing at its given path, so it must be set
	// through setMainApp before such an image is drawn or exported.
	BrataTor mainApp;

	// The three string properties start as empty strings, so their getters do not return null for
	// a new drawing, and a new drawing starts selected.
	public Zeichnung() {
		setBezeichnung("");
		setDraftFile("");
		setAuswahl("");
		this.selected = true;
		this.sortedElements = new SortedList<>(this.elements);
		// Sort rule: nulls first, then ascending order value. For equal order values an unselected
		// element comes before a selected one, so a selected element is drawn after its equals and
		// appears on top. Example: two elements with order 3, the second one selected, give the
		// sequence unselected then selected.
		this.sortedElements.setComparator(new Comparator<Element>() {

			@Override
			public int compare(Element o1, Element o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null) {
					return -1;
				} else if (o2 == null) {
					return 1;
				} else if (o1.getOrder() < o2.getOrder()) {
					return -1;
				} else if (o1.getOrder() > o2.getOrder()) {
					return 1;
				} else {
					// Only reached for equal order values; keeps selected elements later in the
					// view, which also makes them win the click test in drawElements, because the
					// last hit in draw order is the one that gets toggled.
					if (!o1.isSelected() && o2.isSelected())
						return -1;
					else if (o1.isSelected() && !o2.isSelected())
						return 1;
					else {
						return 0;
					}
				}
			}

		});
	}

	public final long getDrawing_id() {
		return drawing_id.get();
	}

	public final void setDrawing_id(long id) {
		this.drawing_id.set(id);
	}

	// Gives bindings direct access to the property behind getDrawing_id.
	public LongProperty drawing_idProperty() {
		return drawing_id;
	}
	
	// Not written to XML, so after loading the caller has to set the höhle again before
	// textVariablen can fill placeholders.
	@XmlTransient
	public Höhle getHöhle() {
		return höhle;
	}

	public void setHöhle(Höhle höhle) {
		this.höhle = höhle;
	}

	// The offset is not saved with the drawing and has to be set again after loading.
	@XmlTransient
	public double getxZeichnung() {
		return xZeichnung;
	}
	
	public void setxZeichnung(double xZeichnung) {
		this.xZeichnung = xZeichnung;
	}

	@XmlTransient
	public double getyZeichnung() {
		return yZeichnung;
	}

	public void setyZeichnung(double yZeichnung) {
		this.yZeichnung = yZeichnung;
	}

	// The bounds are transient; they are recomputed by calcZeichnung and are not saved.
	@XmlTransient
	public double getMinx() {
		return minx;
	}

	public void setMinx(double minx) {
		this.minx = minx;
	}

	@XmlTransient
	public double getMiny() {
		return miny;
	}

	public void setMiny(double miny) {
		this.miny = miny;
	}

	@XmlTransient
	public double getMaxx() {
		return maxx;
	}

	public void setMaxx(double maxx) {
		this.maxx = maxx;
	}

	@XmlTransient
	public double getMaxy() {
		return maxy;
	}

	public void setMaxy(double maxy) {
		this.maxy = maxy;
	}

	// Builds a new Point2D from maxx and maxy on each call; it is a snapshot and does not follow
	// later changes of the bounds.
	public final Point2D getMax() {
		return new Point2D(this.maxx, this.maxy);
	}

	// Same for the lower left corner of the bounds computed by calcZeichnung.
	public final Point2D getMin() {
		return new Point2D(this.minx, this.miny);
	}

	public Maßstab getMaßstab() {
		return maßstab;
	}

	public void setMaßstab(Maßstab maßstab) {
		this.maßstab = maßstab;
	}

	public String getAuswahl() {
		return auswahl;
	}

	public void setAuswahl(String auswahl) {
		this.auswahl = auswahl;
	}

	public Regel getRegel() {
		return regel;
	}

	public void setRegel(Regel regel) {
		this.regel = regel;
	}

	public boolean isDrawMesslinien() {
		return drawMesslinien;
	}

	public void setDrawMesslinien(boolean drawMesslinien) {
		this.drawMesslinien = drawMesslinien;
	}

	public DisplayTypes getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayTypes displayType) {
		this.displayType = displayType;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	// The constructor starts every drawing as selected; this flag is saved to XML under the name
	// "selected".
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getDraftFile() {
		return draftFile;
	}

	public void setDraftFile(String draftFile) {
		this.draftFile = draftFile;
	}

	public double getDraftX() {
		return draftX;
	}

	public void setDraftX(double draftX) {
		this.draftX = draftX;
	}

	public double getDraftY() {
		return draftY;
	}

	public void setDraftY(double draftY) {
		this.draftY = draftY;
	}

	public double getDraftZoom() {
		return draftZoom;
	}

	public void setDraftZoom(double draftZoom) {
		this.draftZoom = draftZoom;
	}

	public boolean isDraftDisplay() {
		return draftDisplay;
	}

	public void setDraftDisplay(boolean draftDisplay) {
		this.draftDisplay = draftDisplay;
	}

	public double getDraftAngle() {
		return draftAngle;
	}

	public void setDraftAngle(double draftAngle) {
		this.draftAngle = draftAngle;
	}

	public boolean isDraftMirror() {
		return draftMirror;
	}

	public void setDraftMirror(boolean draftMirror) {
		this.draftMirror = draftMirror;
	}

	public boolean isDrawGrid() {
		return drawGrid;
	}

	public void setDrawGrid(boolean drawGrid) {
		this.drawGrid = drawGrid;
	}

	// Transient, so the outline filter is always off after loading.
	@XmlTransient
	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	// Returns true only for the types listed: FLOOD, AREA, CLOSE, LINE_2, LINE_3, the _3 and _6
	// types and their _2 variants as listed, and every _E variant of LINE, RESS, PUIT, DASH and
	// DOT. LINE_1 and the plain _1 and _2 types other than LINE_2 fall to default and return
	// false. The result decides which elements selectPath and drawElements keep while the filter
	// is on.
	private boolean isRandlinienType(DrawTypes e) {
		switch (e) {
		case FLOOD:
		case AREA:
		case CLOSE:
		case LINE_2:
		case LINE_3:
		case PUIT_3:
		case PUIT_6:
		case RESS_3:
		case DASH_3:
		case DASH_6:
		case DOT_3:
		case SINTER_3:
		case UNDER_3:
		case CEILING_3:
		case PUIT_3_2:
		case PUIT_6_2:
		case RESS_3_2:
		case DASH_3_2:
		case DASH_6_2:
		case DOT_3_2:
		case SINTER_3_2:
		case UNDER_3_2:
		case CEILING_3_2:

		case LINE_1_E:
		case LINE_2_E:
		case LINE_3_E:

		case RESS_1_E:
		case RESS_2_E:
		case RESS_3_E:
		case RESS_1_2_E:
		case RESS_2_2_E:
		case RESS_3_2_E:

		case PUIT_1_E:
		case PUIT_2_E:
		case PUIT_3_E:
		case PUIT_4_E:
		case PUIT_5_E:
		case PUIT_6_E:
		case PUIT_1_2_E:
		case PUIT_2_2_E:
		case PUIT_3_2_E:
		case PUIT_4_2_E:
		case PUIT_5_2_E:
		case PUIT_6_2_E:

		case DASH_1_E:
		case DASH_2_E:
		case DASH_3_E:
		case DASH_4_E:
		case DASH_5_E:
		case DASH_6_E:
		case DASH_1_2_E:
		case DASH_2_2_E:
		case DASH_3_2_E:
		case DASH_4_2_E:
		case DASH_5_2_E:
		case DASH_6_2_E:

		case DOT_1_E:
		case DOT_2_E:
		case DOT_3_E:
		case DOT_1_2_E:
		case DOT_2_2_E:
		case DOT_3_2_E:
			return true;
		default:
			return false;
		}
	}

	// Stored as given; prepareDrawElement and drawElements compare it with equals against WHITE,
	// BLACK and GRAY, so only those exact colors turn on the special handling.
	public void setDefaultColor(Color defaultColor) {
		this.defaultColor = defaultColor;
	}

	// Used as both stroke and fill of BACK, FRONT and ERASE elements outside the edit modes.
	public void setEraseColor(Color eraseColor) {
		this.eraseColor = eraseColor;
	}

	// Returns the live list. Changes made straight on it bypass undoList and redoList, but
	// sortedElements still picks them up.
	public ObservableList<Element> getElements() {
		return this.elements;
	}

	// Replaces the field with the given list; JAXB calls this when reading a drawing.
	public void setElements(ObservableList<Element> elements) {
		this.elements = elements;
	}
	
	@XmlTransient
	public Bezier getB() {
		return b;
	}
	
	// Transient, so the editing mode is not saved and a loaded drawing starts in VIEW.
	@XmlTransient	
	public DrawModus getModus() {
		return modus;
	}
	
	public void setModus(DrawModus modus) {
		this.modus = modus;
	}
	
	// Keeps the reference, not a copy; see the clipboardElements field.
	public void setClipboardElements(ObservableList<Element> clipboardElements) {
		this.clipboardElements = clipboardElements;
	}
	
	// selectedKoor must be in drawing coordinates, including the layer offset, since drawElements
	// compares it with element positions plus xZeichnung and yZeichnung. The click stays pending
	// until the next drawElements call handles it.
	public void setSelectedPoint(Point2D selectedPosition, Point2D selectedKoor) {
		this.selectedPosition = selectedPosition;
		this.selectedKoor = selectedKoor;
	}
	
	// The caller must have built a path on gc beforehand, because GraphicsContext.isPointInPath
	// tests against the current path. Only each element's anchor point is tested, mapped to canvas
	// pixels with the y axis turned over. Example: view centre (10,20), anchor (12,18), zoom 5,
	// canvas 800x600 gives pixel (410,310). Elements inside are added to the selection; nothing is
	// deselected.
	public void selectPath(GraphicsContext gc, double w, double h, Point2D drawCenterCornerWorld, double zoom) {
		int cnt = 0;
		for (Element e : elements) {
			// While the filter is on, only outline types can be picked, which matches what
			// drawElements shows in that state.
			if (!this.filter || isRandlinienType(e.getType())) {
				if (gc.isPointInPath((-drawCenterCornerWorld.getX() + e.getX()) * zoom + w / 2,
						(drawCenterCornerWorld.getY() - e.getY()) * zoom + h / 2)) {
					e.setSelected(true);
					lastSelectedElement = e;
					cnt++;
				} 
			}
		}
		// When several elements fell inside the path, no single element counts as last selected.
		if (cnt > 1)
			lastSelectedElement = null;
	}
	
	public Element getLastSelectedElement () {
		return lastSelectedElement;
	}
	
	// Returns the first text element, in raw list order, whose rotated box contains p; selection
	// state plays no part. The zoom argument goes into the same point to drawing unit conversion
	// as the map scale in calcZeichnung and drawElements, so the three box tests agree only if
	// they are changed together.
	public Element getFirstText(Point2D p, double zoom, Setup setup) {
		for (Element e: getElements()) {
			if (getDrawGroup(e.getType())==DrawGroup.TEXT) {
				// TEXT_N and any other text type keep Arial; the three setup fonts apply to
				// TEXT_A, TEXT_T and TEXT_C.
				String fontname="Arial";
				switch (e.getType()) {
				case TEXT_A:
					fontname=setup.getFont1();
					break;
				case TEXT_T:
					fontname=setup.getFont2();
					break;
				case TEXT_C:
					fontname=setup.getFont3();
					break;
				default:
					break;
				}
	
				// Font height in drawing units: points / 72 * 2.54 gives centimetres, then times
				// zoom / 100. Example: 12 pt at zoom 100 gives 12/72*2.54 = 0.4233.
				double s1=e.getScale()/72D*2.54*zoom/100D;
				Text text = new Text(e.getText());
				text.setFont(new Font(fontname, e.getScale()));
				// The text width is measured with a JavaFX Text node in the same font, converted
				// the same way, plus a quarter of the font height as margin on the right end.
				double breite=text.getLayoutBounds().getWidth()/72D*2.54*zoom/100D+s1/4D;
				double xmin,xmax;
				// The box depends on alignment: LEFT runs from the anchor to the right, RIGHT ends
				// at the anchor, anything else is centred on it.
				if (e.getAlign()==FontAlign.LEFT) {
					xmin=0;
					xmax=breite;
				} else if (e.getAlign()==FontAlign.RIGHT) {
					xmin=-breite;
					xmax=0;
				} else {
					xmin=-breite/2D;
					xmax=breite/2D;
				}
				double dxAngle=e.getAngle()/180D*Math.PI;
				double px=p.getX()-e.getX();
				double py=p.getY()-e.getY();
				// Moves the point into the text's own frame by rotating the offset from the anchor
				// by the element angle, so an axis-aligned box test works for rotated texts.
				double dx=Math.cos(dxAngle)*px-Math.sin(dxAngle)*py;
				double dy=Math.sin(dxAngle)*px+Math.cos(dxAngle)*py;
				// Each newline adds one line, and the allowed vertical distance grows with the
				// line count.
				int z=1;
				for (int i=0; i<e.getText().length(); i++) {
					if (e.getText().charAt(i)=='\n') z++;
				}
				// Vertical test: |dy| at most height * lines / 1.75. Example: two lines of height
				// 0.4233 allow |dy| up to 0.4837.
				if (dx>=xmin && dx<=xmax && Math.abs(dy)<=(s1)*z/1.75 ) {
					return e;
				}
			}
		}
		return null;
	}
	
	// Also clears lastSelectedElement, so no single pick survives.
	public void deselectAll() {
		for (Element e: elements) {
			e.setSelected(false);
		}
		this.lastSelectedElement=null;
	}
	
	// Stops at the first selected element; false for an empty list.
	public boolean isElementSelected() {
		for (Element e: elements) {
			if (e.isSelected()) return true;
		}
		return false;
	}
	
	// Counts by walking the whole list; orderSelected uses the count to reserve a block of order
	// values.
	public long countElementSelected() {
		long cnt=0;
		for (Element e: elements) {
			if (e.isSelected()) cnt++;
		}
		return cnt;
	}
	
	// Next free undo group: the last undoList entry's group plus one, or 0 when the list is empty.
	// Example: last group 7 gives 8. Several edit methods compute the same value inline, so the
	// numbering rule is spread across the class.
	public int undoGroup() {
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		return ug;
	}

	// Gives the same value as undoGroup; callers that need several remove and add calls in one
	// undo step fetch the number once and pass it to the two-argument add and remove.
	public int getNextUndoGroup() {
		int group=0;
		if (undoList.size()>0) {
			group=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		return group;
	}

	// top true: the highest order value plus one; top false: the lowest minus one. The search
	// starts from 0, so the result is never below 1 for top and never above -1 for bottom.
	// Example: orders {2,5} give 6 for top and -1 for bottom; an empty list gives 1 or -1.
	public long getOrder(boolean top) {
		long order=0;
		long next;
		if (top) {
			for (Element e: elements) {
				order=Math.max(order, e.getOrder());
			}
			next=order+1;
		} else {
			for (Element e: elements) {
				order=Math.min(order, e.getOrder());
			}
			next=order-1;
		}
		return next;
	}

	// Puts e into the live list and records an ADD snapshot in its own new group. The undo fields
	// are set before clone(), so the recorded copy carries the command, group and reference back
	// to e that undoLast needs to take e out again. Any redo history is dropped because a new edit
	// starts a new branch.
	public void add(Element e) {
		elements.add(e);
		e.setUndoCommand(UndoCommand.ADD);
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		e.setUndoGroup(ug);
		e.setUndoRef(e);
		undoList.add(e.clone());
		redoList.clear();
	}

	// Same as add(e) but with a group given by the caller, so several elements, or a remove and an
	// add, are undone as one step.
	public void add(Element e, int group) {
		elements.add(e);
		e.setUndoCommand(UndoCommand.ADD);
		e.setUndoGroup(group);
		e.setUndoRef(e);
		Element e2 = e.clone();
		undoList.add(e2);
		redoList.clear();
	}

	// For a removal the element itself goes into undoList, not a clone; undoLast puts that same
	// reference back into the list.
	public void remove(Element e) {
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		e.setUndoCommand(UndoCommand.REMOVE);
		e.setUndoGroup(ug);
		e.setUndoRef(e);
		undoList.add(e);
		elements.remove(e);
		redoList.clear();
	}

	// Group-sharing variant used by the split, join, point delete and mirror operations, which
	// remove the originals and add the results under one group.
	public void remove(Element e, int ug) {
		e.setUndoCommand(UndoCommand.REMOVE);
		e.setUndoGroup(ug);
		e.setUndoRef(e);
		undoList.add(e);
		elements.remove(e);
		redoList.clear();
	}

	// Removals are collected first and done with removeAll after the loop, because removing from
	// elements while its for-each loop runs would throw ConcurrentModificationException. All
	// removed elements share one group, so a single undo brings them all back.
	public void removeSelected() {
		ObservableList<Element> removeList=FXCollections.observableArrayList();
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		for (Element e: elements) {
			if (e.isSelected()) {
				e.setUndoCommand(UndoCommand.REMOVE);
				e.setUndoGroup(ug);
				e.setUndoRef(e);
				removeList.add(e);
				undoList.add(e);
			}
		}
		elements.removeAll(removeList);
		redoList.clear();
	}

	// Elemente als XML-Block für das System-Clipboard; liefert null bei Fehlern.
	private String elementenToXml(List<Element> liste) {
		// Any JAXBException yields null, and writeElementenToSystemClipboard then leaves the
		// system clipboard untouched.
		try {
			ElementClipboardWrapper wrapper = new ElementClipboardWrapper();
			wrapper.setElementen(liste);
			JAXBContext context = JAXBContext.newInstance(ElementClipboardWrapper.class);
			Marshaller marshaller = context.createMarshaller();
			// Formatted output, so the clipboard text is indented XML.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(wrapper, writer);
			return writer.toString();
		} catch (JAXBException e) {
			return null;
		}
	}

	// Liest nur Texte, die den Clipboard-Block enthalten; sonst oder bei Fehlern null.
	private List<Element> xmlToElementen(String xml) {
		// Text without the marker is not parsed at all, so ordinary text on the clipboard leads to
		// null and the paste methods fall back to the internal clipboard list.
		if (xml == null || !xml.contains("BrataTor-ElementClipboard")) {
			return null;
		}
		try {
			JAXBContext context = JAXBContext.newInstance(ElementClipboardWrapper.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			// External entities and DTDs are switched off on the StAX reader, so a DOCTYPE or
			// entity reference in pasted text is not resolved while reading.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
			ElementClipboardWrapper wrapper = (ElementClipboardWrapper) unmarshaller
					.unmarshal(reader);
			// The result can be null or empty; both paste methods check for that before they
			// replace the clipboard list.
			return wrapper.getElementen();
		} catch (JAXBException | XMLStreamException e) {
			return null;
		}
	}

	// Schreibt die Clipboard-Elemente als XML-Text in das System-Clipboard.
	private void writeElementenToSystemClipboard() {
		// Copies into a plain ArrayList, since elementenToXml takes a List.
		String xml = elementenToXml(new ArrayList<>(clipboardElements));
		if (xml != null) {
			ClipboardContent content = new ClipboardContent();
			content.putString(xml);
			Clipboard.getSystemClipboard().setContent(content);
		}
	}
	
	// Puts clones of the selected elements into the clipboard list, so later edits to the
	// originals do not change what gets pasted, then also places them on the system clipboard as
	// XML.
	public void copySelected() {
		clipboardElements.clear();
		for (Element e:elements) {
			if (e.isSelected()) 
				clipboardElements.add(e.clone());
		}
		writeElementenToSystemClipboard();
	}
	
	// An element block on the system clipboard takes priority and replaces the internal list;
	// otherwise the list from the last copySelected is used. Each element is cloned again, so
	// pasting twice gives two independent sets, all in one new undo group and at their original
	// positions.
	public void pasteSelected() {
		// Enthält das System-Clipboard einen XML-Element-Block, wird dieser übernommen.
		Clipboard systemClipboard = Clipboard.getSystemClipboard();
		if (systemClipboard.hasString()) {
			List<Element> importiert = xmlToElementen(systemClipboard.getString());
			if (importiert != null && !importiert.isEmpty()) {
				clipboardElements.clear();
				clipboardElements.addAll(importiert);
			}
		}
		// Nothing to paste: returns before any undo group is used or redo history dropped.
		if (clipboardElements.size()==0) return;
		int cnt=0;
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		for (Element e0:clipboardElements) {
			Element e=e0.clone();
			e.setUndoCommand(UndoCommand.ADD);
			e.setUndoGroup(ug);
			e.setUndoRef(e);
			// The bezier list is rebuilt from path and curve through b.interpolate, so a pasted
			// element does not rely on a bezier list read from XML.
			e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
			elements.add(e);
			// The undo copy is taken before setSelected(true) and before lastSelectedElement is
			// set.
			undoList.add(e.clone());
			e.setSelected(true);
			lastSelectedElement=e;
			cnt++;
		}
		redoList.clear();
		// With more than one element pasted, no single element counts as last selected.
		if (cnt>1) lastSelectedElement=null;
	}
	
	// Like pasteSelected, but the set is moved so that its first element lands on pos and the rest
	// keep their distance from it. Example: first at (10,10), another at (12,15), pos (100,50):
	// they land at (100,50) and (102,55). Paths are relative and stay unchanged.
	public void pasteSelectedCursor(Point2D pos) {
		// Enthält das System-Clipboard einen XML-Element-Block, wird dieser übernommen.
		Clipboard systemClipboard = Clipboard.getSystemClipboard();
		if (systemClipboard.hasString()) {
			List<Element> importiert = xmlToElementen(systemClipboard.getString());
			if (importiert != null && !importiert.isEmpty()) {
				clipboardElements.clear();
				clipboardElements.addAll(importiert);
			}
		}
		if (clipboardElements.size()==0) return;
		int cnt=0;
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		for (Element e0:clipboardElements) {
			Element e=e0.clone();
			// The shift is measured from the first clipboard element, so the list order decides
			// which element ends up under the cursor.
			e.setX(e.getX()-clipboardElements.get(0).getX()+pos.getX());
			e.setY(e.getY()-clipboardElements.get(0).getY()+pos.getY());
			e.setUndoCommand(UndoCommand.ADD);
			e.setUndoGroup(ug);
			e.setUndoRef(e);
			e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
			elements.add(e);
			undoList.add(e.clone());
			e.setSelected(true);
			lastSelectedElement=e;
			cnt++;
		}
		redoList.clear();
		if (cnt>1) lastSelectedElement=null;
	}
	


      // -----------------------------------------------------------------------------------------------------------------
      // Methoden für den Cursor oder die Maus
      // -----------------------------------------------------------------------------------------------------------------

      public void mirrorSelectedCursor(Point2D mp)
      {
            // für Undo-Redo
            ObservableList<Element> dList = FXCollections.observableArrayList();
            // Mirrors the selected elements across the vertical line x = mp.x, making a changed
            // clone of each, then swaps each original for its clone in one undo group. Example:
            // mp.x 5 and anchor x 8 give anchor x 2, while y is kept.
            Element tmp = null;

            int ug = 0;

            // One group number serves both the removal of each original and the addition of its
            // mirror image, so one undo restores the state before the mirror.
            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // Spiegelung der markierten Elemente um die Maus Position
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        // Undo muss zweimal gesetzt werden, weil die Elemente nacher getauscht werden
                        tmp = e.clone();

                        tmp.setUndoGroup(ug);
                        // The clone remembers its original through the undo reference; the loop at
                        // the end uses it to know which element to remove.
                        tmp.setUndoRef(e);

                        tmp.setX(2 * mp.getX() - e.getX());

                        DrawGroup dg = getDrawGroup(e.getType());

                        // Texts and legend symbols get the negated angle, free and random symbols
                        // get 180 minus the angle, and LINE elements get the negated scale, which
                        // moves their side symbols and parallel line to the other side.
                        if (dg == DrawGroup.TEXT || dg == DrawGroup.SYMBOL_LEGENDE) tmp.setAngle(-e.getAngle());

                        if (dg == DrawGroup.SYMBOL_FREE || dg == DrawGroup.SYMBOL_RANDOM)
                              tmp.setAngle(180 - e.getAngle());

                        if (dg == DrawGroup.LINE)
                              tmp.setScale(-e.getScale());

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              // Path points are relative to the anchor, so mirroring them only
                              // negates x.
                              lp.add(new Point2D(-e.getPath().get(i).getX(), e.getPath().get(i).getY()));
                        }

                        tmp.setPath(lp);

                        // The bezier list is rebuilt from the mirrored path, since the old one
                        // still has the unmirrored shape.
                        tmp.setBezier(b.interpolate(tmp.getPath(), tmp.getCurve()));

                        tmp.setSelected(true);

                        dList.add(tmp);
                  }
            }

            // The swap is done after the loop because remove and add change elements, which the
            // loop above was iterating.
            for (Element e : dList)
            {
                  // Removes the original under the shared group, then add(e, ug) inserts the clone
                  // and makes it its own undo reference.
                  remove(e.getUndoRef(), ug);
                  add(e, ug);
            }
            redoList.clear();
      }

      // Scales the selected elements about mp by the factor 1 + s; records no undo entry itself.
      // Example: mp (0,0), anchor (10,5), s 0.1 give anchor (11,5.5) with every path point times
      // 1.1. s = -1 collapses everything onto mp.
      public void scaleSelectedCursor(Point2D mp, double s)
      {
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        double x0 = e.getX() - mp.getX();
                        double y0 = e.getY() - mp.getY();

                        double x1 = (1 + s) * x0;
                        double y1 = (1 + s) * y0;

                        double xp = x1 + mp.getX();
                        double yp = y1 + mp.getY();

                        e.setX(xp);
                        e.setY(yp);

                        // Only SYMBOL_RANDOM elements grow in scale as well; other types keep
                        // their scale and only their position and path change.
                        if (getDrawGroup(e.getType()) == DrawGroup.SYMBOL_RANDOM)
                              e.setScale(e.getScale() * (1 + s));

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              double x = e.getPath().get(i).getX();
                              double y = e.getPath().get(i).getY();

                              lp.add(new Point2D((1 + s) * x, (1 + s) * y));
                        }

                        e.setPath(lp);

                        // The bezier list is rebuilt from the scaled path.
                        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
                  }
            }
      }

      // Rotates the selected elements about mp by deg degrees, with no undo entry. Bitmaps are
      // left out altogether.
      public void rotateSelectedCursor(Point2D mp, double deg)
      {
            // TEXT-ELEMENTE gedreht?
            boolean text_r = true;

            // Texts turn with the selection only when every selected element is a text; in a mixed
            // selection texts move around mp but stay upright.
            for (Element e : elements)
            {
                  if (e.isSelected() && getDrawGroup(e.getType()) != DrawGroup.TEXT)
                        text_r = false;
            }

            // Drehung der markierten Elemente um die Maus Position
            for (Element e : elements)
            {
                  if (e.isSelected() && e.getType() != DrawTypes.BITMAP && e.getType() != DrawTypes.BITMAP_FIT)
                  {
                        double x0 = e.getX() - mp.getX();
                        double y0 = e.getY() - mp.getY();

                        // In the y-up drawing frame this turns clockwise for positive deg.
                        // Example: deg 90 takes the offset (1,0) to (0,-1).
                        double x1 = x0 * Math.cos(deg / 180 * Math.PI) + y0 * Math.sin(deg / 180 * Math.PI);
                        double y1 = -x0 * Math.sin(deg / 180 * Math.PI) + y0 * Math.cos(deg / 180 * Math.PI);

                        double xp = x1 + mp.getX();
                        double yp = y1 + mp.getY();

                        e.setX(xp);
                        e.setY(yp);

                        DrawGroup dg = getDrawGroup(e.getType());

                        // The angle is changed only for texts (under the rule above), free and
                        // random symbols, and custom symbols whose Symbol allows rotating; other
                        // types are turned only through their path points.
                        if (dg == DrawGroup.TEXT && text_r || dg == DrawGroup.SYMBOL_FREE || dg == DrawGroup.SYMBOL_RANDOM || (dg == DrawGroup.SYMBOL_CUSTOM && e.getSymbol() != null && e.getSymbol().isRotate()))
                              e.setAngle(e.getAngle() + deg);

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              double x = e.getPath().get(i).getX();
                              double y = e.getPath().get(i).getY();

                              // Path points are rotated about the anchor by the same angle, since
                              // they are stored relative to it.
                              double x2 = x * Math.cos(deg / 180 * Math.PI) + y * Math.sin(deg / 180 * Math.PI);
                              double y2 = -x * Math.sin(deg / 180 * Math.PI) + y * Math.cos(deg / 180 * Math.PI);

                              lp.add(new Point2D(x2, y2));
                        }

                        e.setPath(lp);

                        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
                  }
            }
      }

      // Adds vp to each selected anchor; paths are relative and move with the anchor, so the
      // bezier list needs no update. No undo entry is written.
      public void moveSelected(Point2D vp)
      {
            // Translation der markierten Elemente
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        e.setX(e.getX() + vp.getX());
                        e.setY(e.getY() + vp.getY());
                  }
            }
      }

      // Records a CHANGE snapshot of every selected element in one new group. It must run before
      // the change, since the clone is taken from the current state; move, scale and rotate write
      // no undo entries of their own.
      public void changeSelected()
      {
            // für UNDO
            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // markierte Elemente im Undo-Stack sichern
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        undoList.add(e.clone());
                  }
            }

            redoList.clear();
      }

      // Single-element form of changeSelected: the snapshot must be taken before e is changed.
      public void change(Element e)
      {
            // für UNDO
            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // Element im Undo-Stack sichern
            e.setUndoCommand(UndoCommand.CHANGE);
            e.setUndoGroup(ug);
            e.setUndoRef(e);
            undoList.add(e.clone());

            redoList.clear();
      }

      // Only a LINE or TEXT target type is accepted; any other returns at once without undo
      // entries. Only selected elements already in the target's group change type. Example: TEXT_C
      // turns selected texts to TEXT_C and leaves selected lines alone.
      public void changeTypeSelected(DrawTypes dt)
      {
            // für UNDO, nur für Linien und Text
            int ug = 0;

            // The group of the target type limits which selected elements are changed.
            DrawGroup dg = getDrawGroup(dt);

            if (dg != DrawGroup.LINE && dg != DrawGroup.TEXT)
                  return;

            if (undoList.size() > 0)
                  ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // markierte Elemente im Undo-Stack sichern
            for (Element e : elements)
            {
                  if (e.isSelected() && getDrawGroup(e.getType()) == dg)
                  {
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        // The snapshot is recorded before setType, so undo brings back the
                        // previous type.
                        undoList.add(e.clone());

                        e.setType(dt);
                  }
            }

            redoList.clear();
      }

      // Switches selected LINE elements between their base types and the _2 variants. Every
      // selected LINE element gets an undo entry, even when its type has no counterpart and stays
      // as it is.
      public void changeSmallLineSelected(boolean small)
      {
            // für Undo-Redo
            // markierte Elemente im Undo-Stack sichern

            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            for (Element e : elements)
            {
                  if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.LINE)
                  {
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        undoList.add(e.clone());

                        if (small)
                        {
                              // Maps each base type to its _2 variant. UNDER maps to UNDER_2, and
                              // OVER shares the DASH_2_2 target with DASH_2, so making OVER large
                              // again yields DASH_2.
                              if (e.getType() == DrawTypes.PUIT_1)
                                    e.setType(DrawTypes.PUIT_1_2);
                              else if (e.getType() == DrawTypes.PUIT_2)
                                    e.setType(DrawTypes.PUIT_2_2);
                              else if (e.getType() == DrawTypes.PUIT_3)
                                    e.setType(DrawTypes.PUIT_3_2);
                              else if (e.getType() == DrawTypes.PUIT_4)
                                    e.setType(DrawTypes.PUIT_4_2);
                              else if (e.getType() == DrawTypes.PUIT_5)
                                    e.setType(DrawTypes.PUIT_5_2);
                              else if (e.getType() == DrawTypes.PUIT_6)
                                    e.setType(DrawTypes.PUIT_6_2);
                              else if (e.getType() == DrawTypes.RESS_1)
                                    e.setType(DrawTypes.RESS_1_2);
                              else if (e.getType() == DrawTypes.RESS_2)
                                    e.setType(DrawTypes.RESS_2_2);
                              else if (e.getType() == DrawTypes.RESS_3)
                                    e.setType(DrawTypes.RESS_3_2);
                              else if (e.getType() == DrawTypes.DASH_1)
                                    e.setType(DrawTypes.DASH_1_2);
                              else if (e.getType() == DrawTypes.DASH_2 || e.getType() == DrawTypes.OVER)
                                    e.setType(DrawTypes.DASH_2_2);
                              else if (e.getType() == DrawTypes.DASH_3)
                                    e.setType(DrawTypes.DASH_3_2);
                              else if (e.getType() == DrawTypes.DASH_4)
                                    e.setType(DrawTypes.DASH_4_2);
                              else if (e.getType() == DrawTypes.DASH_5)
                                    e.setType(DrawTypes.DASH_5_2);
                              else if (e.getType() == DrawTypes.DASH_6)
                                    e.setType(DrawTypes.DASH_6_2);

                                  // FARBIG A
                              else if (e.getType() == DrawTypes.PUIT_1_E)
                                    e.setType(DrawTypes.PUIT_1_2_E);
                              else if (e.getType() == DrawTypes.PUIT_4_E)
                                    e.setType(DrawTypes.PUIT_4_2_E);
                              else if (e.getType() == DrawTypes.RESS_1_E)
                                    e.setType(DrawTypes.RESS_1_2_E);
                              else if (e.getType() == DrawTypes.DASH_1_E)
                                    e.setType(DrawTypes.DASH_1_2_E);
                              else if (e.getType() == DrawTypes.DASH_4_E)
                                    e.setType(DrawTypes.DASH_4_2_E);


                                  // FARBIG B
                              else if (e.getType() == DrawTypes.PUIT_2_E)
                                    e.setType(DrawTypes.PUIT_2_2_E);
                              else if (e.getType() == DrawTypes.PUIT_5_E)
                                    e.setType(DrawTypes.PUIT_5_2_E);
                              else if (e.getType() == DrawTypes.RESS_2_E)
                                    e.setType(DrawTypes.RESS_2_2_E);
                              else if (e.getType() == DrawTypes.DASH_2_E)
                                    e.setType(DrawTypes.DASH_2_2_E);
                              else if (e.getType() == DrawTypes.DASH_5_E)
                                    e.setType(DrawTypes.DASH_5_2_E);

                                  // FARBIG C
                              else if (e.getType() == DrawTypes.PUIT_3_E)
                                    e.setType(DrawTypes.PUIT_3_2_E);
                              else if (e.getType() == DrawTypes.PUIT_6_E)
                                    e.setType(DrawTypes.PUIT_6_2_E);
                              else if (e.getType() == DrawTypes.RESS_3_E)
                                    e.setType(DrawTypes.RESS_3_2_E);
                              else if (e.getType() == DrawTypes.DASH_3_E)
                                    e.setType(DrawTypes.DASH_3_2_E);
                              else if (e.getType() == DrawTypes.DASH_6_E)
                                    e.setType(DrawTypes.DASH_6_2_E);
                              else if (e.getType() == DrawTypes.UNDER_1)
                                    e.setType(DrawTypes.UNDER_1_2);
                              else if (e.getType() == DrawTypes.UNDER)
                                    e.setType(DrawTypes.UNDER_2);
                              else if (e.getType() == DrawTypes.UNDER_3)
                                    e.setType(DrawTypes.UNDER_3_2);
                              else if (e.getType() == DrawTypes.CEILING_1)
                                    e.setType(DrawTypes.CEILING_1_2);
                              else if (e.getType() == DrawTypes.CEILING_2)
                                    e.setType(DrawTypes.CEILING_2_2);
                              else if (e.getType() == DrawTypes.CEILING_3)
                                    e.setType(DrawTypes.CEILING_3_2);
                              else if (e.getType() == DrawTypes.SINTER_1)
                                    e.setType(DrawTypes.SINTER_1_2);
                              else if (e.getType() == DrawTypes.SINTER_2)
                                    e.setType(DrawTypes.SINTER_2_2);
                              else if (e.getType() == DrawTypes.SINTER_3)
                                    e.setType(DrawTypes.SINTER_3_2);
                              else if (e.getType() == DrawTypes.DOT_1)
                                    e.setType(DrawTypes.DOT_1_2);
                              else if (e.getType() == DrawTypes.DOT_2)
                                    e.setType(DrawTypes.DOT_2_2);
                              else if (e.getType() == DrawTypes.DOT_3)
                                    e.setType(DrawTypes.DOT_3_2);
                              else if (e.getType() == DrawTypes.DOT_1_E)
                                    e.setType(DrawTypes.DOT_1_2_E);
                              else if (e.getType() == DrawTypes.DOT_2_E)
                                    e.setType(DrawTypes.DOT_2_2_E);
                              else if (e.getType() == DrawTypes.DOT_3_E)
                                    e.setType(DrawTypes.DOT_3_2_E);
                        }
                        else
                        {
                              // Reverse mapping from the _2 variants to the base types; UNDER_2
                              // goes back to UNDER.
                              if (e.getType() == DrawTypes.PUIT_1_2)
                                    e.setType(DrawTypes.PUIT_1);
                              else if (e.getType() == DrawTypes.PUIT_2_2)
                                    e.setType(DrawTypes.PUIT_2);
                              else if (e.getType() == DrawTypes.PUIT_3_2)
                                    e.setType(DrawTypes.PUIT_3);
                              else if (e.getType() == DrawTypes.PUIT_4_2)
                                    e.setType(DrawTypes.PUIT_4);
                              else if (e.getType() == DrawTypes.PUIT_5_2)
                                    e.setType(DrawTypes.PUIT_5);
                              else if (e.getType() == DrawTypes.PUIT_6_2)
                                    e.setType(DrawTypes.PUIT_6);
                              else if (e.getType() == DrawTypes.RESS_1_2)
                                    e.setType(DrawTypes.RESS_1);
                              else if (e.getType() == DrawTypes.RESS_2_2)
                                    e.setType(DrawTypes.RESS_2);
                              else if (e.getType() == DrawTypes.RESS_3_2)
                                    e.setType(DrawTypes.RESS_3);
                              else if (e.getType() == DrawTypes.DASH_1_2)
                                    e.setType(DrawTypes.DASH_1);
                              else if (e.getType() == DrawTypes.DASH_2_2)
                                    e.setType(DrawTypes.DASH_2);
                              else if (e.getType() == DrawTypes.DASH_3_2)
                                    e.setType(DrawTypes.DASH_3);
                              else if (e.getType() == DrawTypes.DASH_4_2)
                                    e.setType(DrawTypes.DASH_4);
                              else if (e.getType() == DrawTypes.DASH_5_2)
                                    e.setType(DrawTypes.DASH_5);
                              else if (e.getType() == DrawTypes.DASH_6_2)
                                    e.setType(DrawTypes.DASH_6);

                                  // FARBIG A
                              else if (e.getType() == DrawTypes.PUIT_1_2_E)
                                    e.setType(DrawTypes.PUIT_1_E);
                              else if (e.getType() == DrawTypes.PUIT_4_2_E)
                                    e.setType(DrawTypes.PUIT_4_E);
                              else if (e.getType() == DrawTypes.RESS_1_2_E)
                                    e.setType(DrawTypes.RESS_1_E);
                              else if (e.getType() == DrawTypes.DASH_1_2_E)
                                    e.setType(DrawTypes.DASH_1_E);
                              else if (e.getType() == DrawTypes.DASH_4_2_E)
                                    e.setType(DrawTypes.DASH_4_E);

                                  // FARBIG B
                              else if (e.getType() == DrawTypes.PUIT_2_2_E)
                                    e.setType(DrawTypes.PUIT_2_E);
                              else if (e.getType() == DrawTypes.PUIT_5_2_E)
                                    e.setType(DrawTypes.PUIT_5_E);
                              else if (e.getType() == DrawTypes.RESS_2_2_E)
                                    e.setType(DrawTypes.RESS_2_E);
                              else if (e.getType() == DrawTypes.DASH_2_2_E)
                                    e.setType(DrawTypes.DASH_2_E);
                              else if (e.getType() == DrawTypes.DASH_5_2_E)
                                    e.setType(DrawTypes.DASH_5_E);

                                  // FARBIG C
                              else if (e.getType() == DrawTypes.PUIT_3_2_E)
                                    e.setType(DrawTypes.PUIT_3_E);
                              else if (e.getType() == DrawTypes.PUIT_6_2_E)
                                    e.setType(DrawTypes.PUIT_6_E);
                              else if (e.getType() == DrawTypes.RESS_3_2_E)
                                    e.setType(DrawTypes.RESS_3_E);
                              else if (e.getType() == DrawTypes.DASH_3_2_E)
                                    e.setType(DrawTypes.DASH_3_E);
                              else if (e.getType() == DrawTypes.DASH_6_2_E)
                                    e.setType(DrawTypes.DASH_6_E);
                              else if (e.getType() == DrawTypes.UNDER_1_2)
                                    e.setType(DrawTypes.UNDER_1);
                              else if (e.getType() == DrawTypes.UNDER_2)
                                    e.setType(DrawTypes.UNDER);
                              else if (e.getType() == DrawTypes.UNDER_3_2)
                                    e.setType(DrawTypes.UNDER_3);
                              else if (e.getType() == DrawTypes.CEILING_1_2)
                                    e.setType(DrawTypes.CEILING_1);
                              else if (e.getType() == DrawTypes.CEILING_2_2)
                                    e.setType(DrawTypes.CEILING_2);
                              else if (e.getType() == DrawTypes.CEILING_3_2)
                                    e.setType(DrawTypes.CEILING_3);
                              else if (e.getType() == DrawTypes.SINTER_1_2)
                                    e.setType(DrawTypes.SINTER_1);
                              else if (e.getType() == DrawTypes.SINTER_2_2)
                                    e.setType(DrawTypes.SINTER_2);
                              else if (e.getType() == DrawTypes.SINTER_3_2)
                                    e.setType(DrawTypes.SINTER_3);
                              else if (e.getType() == DrawTypes.DOT_1_2)
                                    e.setType(DrawTypes.DOT_1);
                              else if (e.getType() == DrawTypes.DOT_2_2)
                                    e.setType(DrawTypes.DOT_2);
                              else if (e.getType() == DrawTypes.DOT_3_2)
                                    e.setType(DrawTypes.DOT_3);
                              else if (e.getType() == DrawTypes.DOT_1_2_E)
                                    e.setType(DrawTypes.DOT_1_E);
                              else if (e.getType() == DrawTypes.DOT_2_2_E)
                                    e.setType(DrawTypes.DOT_2_E);
                              else if (e.getType() == DrawTypes.DOT_3_2_E)
                                    e.setType(DrawTypes.DOT_3_E);
                        }
                  }
            }

            redoList.clear();
      }

	// Undo/Redo
	public void changeEntryLineSelected(boolean entry) {
		// Switches selected LINE elements between base types and their _E variants, including the
		// _2 sizes. Types without a counterpart in the chain, such as SINTER, UNDER or CEILING,
		// keep their type but still get an undo entry.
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

				// entry true maps base types to _E types, false maps them back; the two chains are
				// exact mirrors of each other.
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
		redoList.clear();
	}

	// Only sets the polyline flag on the selected LINE elements; the curve and bezier list are not
	// recomputed here, and calcBezier is where the flag turns into a curve of 0.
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

	// Applies a font style to the selected texts only, with one undo group for all of them.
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

	// Sets the alignment of the selected texts; drawElements, getFirstText and calcZeichnung all
	// build their boxes from it.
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

	// Lines up the selected anchors along the longer side of their bounding box. Example: anchors
	// (0,0), (1,10), (3,4) span 3 in x and 10 in y, so the line-up is vertical and every x becomes
	// 0. With an equal spread the y values are set to yMin.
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
		// A strict comparison: equal spreads count as horizontal.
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
					e.setX(xMin);
				} else {
					e.setY(yMin);
				}
			}
		}
		redoList.clear();
	}

	// Sets the point size of the selected texts; other selected types are left alone.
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

	// Only these six types use their scale as stroke width (see prepareDrawElement), so only they
	// are changed.
	public void changeWidthSelected(double width) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		for (Element e : elements) {
			// The width is stored in the scale field.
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

	// Negates the scale of selected LINE elements; drawElements and exportElements multiply symbol
	// size and offset by that scale, so the side symbols and the parallel line move to the
	// opposite side.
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

				e.setScale(-e.getScale());
			}
		}
		redoList.clear();
	}

	// Sets the stroke color of every selected element, of any type, under one undo group.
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

	// Sets the fill color of every selected element; prepareDrawElement then decides per type
	// whether the fill is used.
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

	// Moves the selection to the top or bottom of the stacking order as one block, keeping its
	// internal order. Example: orders {0,1,2,3} with 1 and 3 selected: up gives 4 and 5; down
	// gives -2 and -1, since the block starts at getOrder(false) - count + 1.
	public void orderSelected(boolean up) {
		int undogroup = 0;
		if (undoList.size() > 0) {
			undogroup = undoList.get(undoList.size() - 1).getUndoGroup() + 1;
		}
		long order = getOrder(up);
		if (!up) {
			order = order - countElementSelected() + 1;
		}
		ObservableList<Element> orderList = FXCollections.observableArrayList();
		// The selected elements are gathered from the sorted view first, because setOrder makes
		// sortedElements re-sort through the extractor, and walking it while its order changes
		// would skip or repeat elements.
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

			// Order values go up one per element, so the first in the current stacking order ends
			// up lowest in the new block.
			e.setOrder(order++);
		}
		redoList.clear();
	}

	// Same block move as orderSelected without undo entries.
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

	
	/**
	 * Hilfsroutinen Split
	 */
	
	public void clipSelected( Point2D mouse, KeyModusTypes mode ) {
		
		// Splits the first selected LINE element with at least two points, or the first STRAIGHT
		// with exactly two, at the curve point nearest to the mouse. The original is removed and
		// one or both halves are added in one undo group.
		Element toClip = null;
		Element element1 = null;
		Element element2 = null;
		Point2D bestpoint = null;
		int bestindex = 0;
		double length1 = 0, length2 = 0;
		double bestdist = Double.MAX_VALUE;
		
		for ( Element element : elements ) {
			if ( element.isSelected() &&
					  (  ( getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() >= 2 )
					  || ( getDrawGroup(element.getType()) == DrawGroup.STRAIGHT && element.getPath().size() == 2 )
					  ) 
				) {
				
				toClip = element;
				element1 = element.clone();
				element2 = element.clone();
				// Each segment is sampled 1000 times, so the split point is off from the true
				// nearest point by at most one step.
				double precision = 0.001;
				
				// Absolute positions are the anchor plus the relative point; the search starts
				// from the first path point.
				bestpoint = element.getPoint().add( element.getPath().get(0) ) ;
				for (int i=0; i < element.getPath().size() - 1; i++ )
					for (double j=0; j < 1.0; j+=precision ) {
						Point2D currentpoint;
						// For LINE elements the samples come from the bezier list, four entries
						// per segment starting at 3 * i, so the list must hold 3 * (n - 1) + 1
						// points for n path points.
						if ( getDrawGroup(element.getType()) == DrawGroup.LINE )
							currentpoint = element.getPoint().add(b.bezierInterpolation(j,   // Bezier-Kurve berechnen
											element.getBezier().get(3 * i),
											element.getBezier().get(3 * i + 1),
											element.getBezier().get(3 * i + 2),
											element.getBezier().get(3 * i + 3)));
						else
							currentpoint = new Point2D( element.getPath().get(i).getX() + j*element.getPath().get(i+1).getX(),
									element.getPath().get(i).getY() + j*element.getPath().get(i+1).getY() ).add(element.getPoint()) ;
						
						// Keeps the nearest sample and its segment index; the index decides which
						// path points go to which half.
						if (currentpoint.distance(mouse) < bestdist) {
							bestpoint = currentpoint;
							bestindex = i;
							bestdist = currentpoint.distance(mouse);
						}
					}
				
				// The first half keeps the original anchor and points 0 to bestindex, then ends at
				// the split point turned back into a relative offset.
				ArrayList<Point2D> path1 = new ArrayList<>();
				for (int i=0; i <= bestindex; i++ )
					path1.add(element.getPath().get(i));

				path1.add(bestpoint.subtract(element.getPoint()));
				element1.setPath(path1);
				if ( getDrawGroup(element.getType()) == DrawGroup.LINE ) element1.setBezier( b.interpolate( element1.getPath(), element1.getCurve() ) );	
				element1.setSelected(false);
				
				// The second half is anchored at the split point and starts with (0,0); its
				// remaining points are moved so that they stay relative to the new anchor.
				element2.setX( bestpoint.getX());
				element2.setY( bestpoint.getY());
				ArrayList<Point2D> path2 = new ArrayList<>();
				path2.add(new Point2D(0,0));
				for (int i=bestindex + 1; i < element.getPath().size(); i++ )
					path2.add(element.getPoint().add(element.getPath().get(i)).subtract(bestpoint));  // Relativkoordinaten zum neuen Ausgangspunkt
				
				element2.setPath(path2);
				if ( getDrawGroup(element.getType()) == DrawGroup.LINE ) element2.setBezier( b.interpolate( element2.getPath(), element2.getCurve() ) );	
				element2.setSelected(false);
				
				// Only the first fitting element is split, whatever else is selected.
				break;   // nur für den ersten Kandidaten
				
			} // if ( element.isSelected()... 
		} // for ( Element element : elements )
		
		if ( toClip != null ) {

	       	// Lengths are summed straight distances between path points, with curvature ignored;
	       	// they only decide which half is kept or selected.
	       	for (int i=0; i < element1.getPath().size() - 1; i++ ) length1+= element1.getPath().get(i).distance( element1.getPath().get(i+1)); 
        	for (int i=0; i < element2.getPath().size() - 1; i++ ) length2+= element2.getPath().get(i).distance( element2.getPath().get(i+1)); 
				
			int undo = 0;
			if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
			
			// The original goes in the same group as the halves, so one undo restores it.
			remove(toClip, undo);		//  alter Pfad wird gelöscht
			
	        // With CTRL both halves are kept and the longer one is selected. Otherwise NONE keeps
	        // only the longer half and any other mode keeps only the shorter; a half kept this way
	        // is not selected. Example: lengths 30 and 10 give element1 for NONE and element2 for
	        // the other modes.
	        if (mode == KeyModusTypes.CTRL) {	//  beide Elemente hinzufügen, das längere anwählen
	        		if ( length1 > length2 ) element1.setSelected(true);
	        			else element2.setSelected(true);
	        		add(element1, undo);	
	        		add(element2, undo);	// Anfügen an UndoGroup = alte
	        }
	        else if ( ( length1 > length2 && mode==KeyModusTypes.NONE) || ( length1 < length2 && mode!=KeyModusTypes.NONE) )
		           	add(element1, undo);	// längeres Element auswählen, wenn kein Modus
			else add(element2, undo);	// höchste Priorität hat natürlich der Modus!

		}
		
		redoList.clear(); // Redo-Liste löschen, zur Vorsicht
	}

	
	/*
	 * Punkt auf Linie in der Nähe löschen
	 */
	public void deletePoint(  Point2D mouse ) {
		
		// Deletes the path point nearest to the mouse from the first selected LINE element with
		// more than two points; the result replaces the original in one undo group. The search
		// covers points 0 to size - 2.
		Element toDelete = null;
		Element result = null;
		Point2D bestpoint = null;
		int bestindex = 0;

		double bestdist = Double.MAX_VALUE;
		
		for ( Element element : elements ) {
			if ( element.isSelected() &&
					  ( getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() > 2 )
				)
			{
				toDelete = element;
				result = element.clone();
				
				for (int i=0; i < element.getPath().size() - 1; i++ )

					if ( element.getPath().get(i).add(element.getPoint()).distance(mouse) < bestdist) {
						bestpoint =  element.getPath().get(i);
						bestindex = i;
						bestdist = bestpoint.add(element.getPoint()).distance(mouse);
					}
							   
				Point2D zero;
				// Deleting point 0 makes point 1 the new origin; otherwise the shift is point 0
				// itself. Example: path (0,0),(2,0),(5,1) without point 0 moves the anchor by
				// (2,0) and leaves (0,0),(3,1); without point 1 it leaves (0,0),(5,1).
				if (bestindex == 0)	zero = result.getPath().get(1);		// am Anfang wird der zweite Punkt zum ersten
					else zero = result.getPath().get(0);				// sonst Ursprung ändern

				
				result.getPath().clear();
				// The anchor moves by the shift and every kept point is moved back by the same
				// amount, so the absolute shape stays in place.
				result.setPoint( result.getPoint().add( zero ) );   // Neuer Punkt addiert
				
				for (int i=0; i < element.getPath().size(); i++ )
					if ( i != bestindex )  		// alle Punkte außer dem löschen
						result.getPath().add(element.getPath().get(i).subtract( zero ));   // plus jeweilige Verschiebung
				
				break;   // nur für den ersten Kandidaten
				
			} // if ( element.isSelected()... 
		} // for ( Element element : elements )
		
		// Nothing happens, and no undo group is used, when no fitting element was found.
		if ( toDelete != null ) {
			int undo = 0;
			if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
			
			remove(toDelete, undo);		//  alter Path wird gelöscht
			// The bezier list is rebuilt because the path lost a point.
			result.setBezier( b.interpolate(result.getPath(), result.getCurve() ) );	
			result.setSelected(true);
			add(result, undo);		// Anfügen an UndoGroup = alte
			redoList.clear(); // Redo-Liste löschen, zur Vorsicht
		}
		
	}	// deletePoint

	

	/**
	 * zwei Linien verbinden
	 */
	public void connectLines() {
		
		// Joins the first two selected LINE elements with at least two points into one element at
		// their nearest pair of ends. Every element visited before the second line is found, the
		// first line included, is deselected on the way.
		Element toConnect1 = null;
		Element toConnect2 = null;
		Element result = null;
		
		for ( Element element : elements ) {
			
			if ( element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE && 
					element.getPath().size() >= 2 ) {
				
				if ( toConnect1 == null )  toConnect1 = element;
				else {
					toConnect2 = element;
					break;
				}
			}
			element.setSelected(false);
		}
	
		// Fewer than two lines: returns without undo entries, but the deselection above has
		// already happened.
		if ( toConnect1 == null || toConnect2 == null ) return;   // Nix zum Verbinden da
		
		// Endpunkt-Kombinationen durchspielen und Minimum berechnen :)
		int undo = 0;
		if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
		
		// A line's start is its anchor and its end is the anchor plus the last path point, so the
		// path is expected to begin at (0,0).
		Point2D start1 = toConnect1.getPoint();
		Point2D end1 = toConnect1.getPoint().add( toConnect1.getPath().get( toConnect1.getPath().size()-1 ));
		Point2D start2 = toConnect2.getPoint();
		Point2D end2 = toConnect2.getPoint().add( toConnect2.getPath().get( toConnect2.getPath().size()-1 ));
		
		double ss = start1.distance(start2);
		double se = start1.distance(end2);
		double es = end1.distance(start2);
		double ee = end1.distance(end2);
		
		// The smallest of the four end-to-end distances decides the join; on ties the checks below
		// run in the order ss, se, es, ee.
		double min = Math.min(ss, Math.min(se, Math.min(es, ee)));
		
		// Start to start: the first line is reversed, re-anchored at its old end, and the second
		// line follows from its second point. Example: A from (0,0) to (10,0) and B from (1,0) to
		// (5,0) give a path from (10,0) through (0,0) to (5,0).
		if ( ss == min ) {
			result = toConnect1.clone();
			result.getPath().clear();
			result.setPoint(end1);
			
			for (int i=toConnect1.getPath().size() - 1; i>=0; i-- )
				result.getPath().add( start1.add(toConnect1.getPath().get(i)).subtract( end1 ));
				
			for (int i=1; i< toConnect2.getPath().size(); i++ )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( end1 ));
		}
		else if ( se == min ) {
			result = toConnect2.clone();
			for (int i=1; i< toConnect1.getPath().size(); i++ )
				result.getPath().add( start1.add(toConnect1.getPath().get(i)).subtract( start2 ));
			
		} 
		else if ( es == min ) {
			result = toConnect1.clone();
			for (int i=1; i< toConnect2.getPath().size(); i++ )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( start1 ));
			
		}
		else if ( ee == min ) {
			result = toConnect1.clone();
			
			for (int i=toConnect2.getPath().size() - 2; i>=0; i-- )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( start1 ));
			
		}
		
		if ( result != null ) {
			// Both originals are removed and the result added under one group, so one undo splits
			// them again.
			remove(toConnect1, undo);		//  alter Path wird gelöscht
			remove(toConnect2, undo);
			
			result.setBezier( b.interpolate(result.getPath(), result.getCurve() ) );
			result.setSelected(true);
			add(result, undo);		// Anfügen an UndoGroup = alte
			redoList.clear(); // Redo-Liste löschen, zur Vorsicht
		}
		
	}

	
	/**
	 * rückgängig machen
	 */
	public void undoLast() {	// undoGroup ist für jeden Befehl eindeutig
		
		// Undoes the newest group: its entries are popped from the end, so they are undone in
		// reverse order of recording, and each is renumbered to the group after the top of
		// redoList so the set can be redone as one step.
		if ( undoList.size() == 0 ) return;  // nix zu undo
		
		int group = undoList.get(undoList.size()-1).getUndoGroup();
		int next = 0;
        // Renumbering keeps group numbers rising towards the top of each stack, which is what the
        // group checks in undoLast and redoLast rely on.
        if ( redoList.size() > 0 ) next = redoList.get(redoList.size()-1).getUndoGroup() + 1;
		
		while ( undoList.size() > 0 && group == undoList.get(undoList.size()-1).getUndoGroup() )
		{
			Element element = undoList.get(undoList.size()-1);
			element.setUndoGroup(next);
			element.setSelected(false);
			
			// An ADD is undone by removing the live element that the undo reference points to; the
			// entry moves to redo unchanged.
			if ( element.getUndoCommand() == UndoCommand.ADD ) {	// Add wird zu Remove
				if ( element.getUndoRef() != null ) elements.remove(element.getUndoRef());  // Sicherheitsnetz
				redoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.REMOVE ) {   // Remove wird zu Add
				// A REMOVE is undone by putting the element back at the end of the list; the
				// sorted view still places it by its order value.
				if ( element.getUndoRef() != null ) elements.add(element.getUndoRef());   // Sicherheitsnetz
				redoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.CHANGE ) {   // Änderung
				if ( element.getUndoRef() != null ) {
					element.getUndoRef().setSelected(false);
					// For a CHANGE, the live element's current state is cloned into redoList
					// before the snapshot is copied back, so redoLast can apply it again; the
					// CHANGE entry itself is dropped.
					redoList.add(element.getUndoRef().clone()); // alten Zustand merken
					redoList.get( redoList.size() - 1 ).setUndoGroup( next );
					element.copy(element.getUndoRef());  // alten Zustand wieder zurückspielen
				}
			}
			
			undoList.remove(undoList.size()-1); // und hier von hinten
		}
		
	}

	
	
	/**
	 * redo
	 */
	public void redoLast() {	// undoGroup ist für jeden Befehl eindeutig
		
		// Mirror image of undoLast: pops the newest redo group, renumbers it above the top of
		// undoList and applies it again. Unlike undoLast it ends by deselecting everything.
		if ( redoList.size() == 0 ) return;  // nix zu redo
		
		int group = redoList.get(redoList.size()-1).getUndoGroup();
		int next = 0;
        if ( undoList.size() > 0 ) next = undoList.get(undoList.size()-1).getUndoGroup() + 1;
		
		while ( redoList.size() > 0 && group == redoList.get(redoList.size()-1).getUndoGroup() )
		{
			Element element = redoList.get(redoList.size()-1);
			element.setUndoGroup(next);
			element.setSelected(false);
			
			if ( element.getUndoCommand() == UndoCommand.ADD ) {	// Add erneut ausführen
				// An ADD is done again by putting the referenced element back into the list.
				if ( element.getUndoRef() != null ) elements.add(element.getUndoRef());  // Sicherheitsnetz
				undoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.REMOVE ) {   // Remove erneut ausführen
				if ( element.getUndoRef() != null ) elements.remove(element.getUndoRef());   // Sicherheitsnetz
				undoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.CHANGE ) {   // Änderung
				if ( element.getUndoRef() != null ) {
					element.getUndoRef().setSelected(false);
					// The current state is recorded in undoList before the redo snapshot is copied
					// back, so the change can be undone once more.
					undoList.add(element.getUndoRef().clone()); // alten Zustand merken
					undoList.get( undoList.size() - 1 ).setUndoGroup( next );
					element.copy(element.getUndoRef());  // alten Zustand wieder zurückspielen
				}

			}
			
			redoList.remove(redoList.size()-1);
		}
        deselectAll();
	}

	
	
	/**
	 * Zeichnungsdaten ermitteln
	 */
	public void calcZeichnung( Setup setup, double scale ) {

		// Starting at +MAX and -MAX means an empty layer leaves min above max; callers must not
		// read the bounds as a real box in that case.
		setMinx( Double.MAX_VALUE );
		setMiny( Double.MAX_VALUE );
		setMaxx( -Double.MAX_VALUE );
		setMaxy( -Double.MAX_VALUE );
			
		for ( Element element : elements ) {

			// Every anchor and every path point counts, both shifted by the layer offset.
			setMinx( Math.min( getMinx(), xZeichnung + element.getX() ) );
			setMiny( Math.min( getMiny(), yZeichnung + element.getY() ) );
			setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() ) );
			setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() ) );
			
			for (int i=0; i < element.getPath().size(); i++ ) {
				setMinx( Math.min( getMinx(), xZeichnung + element.getX() + element.getPath().get(i).getX() ) );
				setMiny( Math.min( getMiny(), yZeichnung + element.getY() + element.getPath().get(i).getY() ) );
				setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + element.getPath().get(i).getX() ) );
				setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + element.getPath().get(i).getY() ) );
			}
			
			String font = "";
			// Only text types get a font and so a text box; circles add their radius on all four
			// sides; other types count only their points.
			switch( element.getType() ) {
			
				case TEXT_A :
					font = setup.getFont1();
					break;
				case TEXT_T :
					font = setup.getFont2();
					break;
				case TEXT_C:
					font = setup.getFont3();
					break;
				case TEXT_N:
					font = "Arial";
					break;
					
				case CIRCLE: case CIRCLE_FILL:
					double radius = 0;
					// The radius is the length of the second path point, the same value the circle
					// drawing uses.
					if ( element.getPath().size() >= 2 ) radius = Math.abs(element.getPath().get(1).magnitude());
					
					setMinx( Math.min( getMinx(), xZeichnung + element.getX() - radius ) );
					setMiny( Math.min( getMiny(), yZeichnung + element.getY() - radius ) );
					setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + radius ) );
					setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + radius ) );
					break;
					
			}
			
			// Tricky - Höhe und Breite des Textes ermitteln
			
			if (!font.isEmpty() && element.getText() != null) {
				
				// Text height in drawing units, the same conversion as in getFirstText. Example:
				// 10 pt at scale 200 gives 10/72*2.54*2 = 0.7056.
				double fontsizeInMM = element.getScale() / 72.0 * 2.54 * scale / 100.0;
				
				Text text = new Text(element.getText());
				text.setFont( new Font(font, element.getScale() ) );
				// The width gets a quarter of the font height as margin, as in the click test.
				double textLength = text.getLayoutBounds().getWidth() / 72.0 * 2.54 * scale / 100.0 + fontsizeInMM / 4; // 1/4 Zeichen als Rand
				double left = 0;
				double right = 0;
				if (element.getAlign() == FontAlign.LEFT ) {
					left = 0;
					right = textLength;
				}
				else if (element.getAlign() == FontAlign.RIGHT ) {
					left = -textLength;
					right = 0;
				}
				else {
					left = -textLength/2;
					right = textLength/2;					
				}

				// The box is axis-aligned and ignores the text angle, so a rotated text can reach
				// outside these bounds.
				int anzahlZeilen = 1;   // Newline's im Text finden, um die Höhe mehrzeiliger Texte zu schätzen
				for ( int i=0; i < element.getText().length(); i++  )
					if ( element.getText().charAt(i) == '\n' ) anzahlZeilen++;
				
				setMinx( Math.min( getMinx(), xZeichnung + element.getX() + left ) );
				// Half-height per line count is height * lines / 1.75; one 0.7056 line adds 0.403
				// above and below the anchor.
				setMiny( Math.min( getMiny(), yZeichnung + element.getY() - fontsizeInMM * anzahlZeilen / 1.75) );
				setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + right ) );
				setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + fontsizeInMM * anzahlZeilen / 1.75) );
				
			}
			
		}
		
	}

	
	
	/**
	 * Bezier-Kurven neu berechnen bei change pro Element
	 */
	public void calcBezier() {
		
		// Resets the curve of every element from its type (0 for polylines, 0.1 for LINE_P, 0.15
		// for DEBRIS, 0.2 for STONE, otherwise 0.25) and rebuilds its bezier list; curves set
		// earlier are overwritten.
		double curve = 0;
		
		for ( Element element : elements ) {
			
			if ( element.isPolyline() ) curve = 0;
			else if ( element.getType() == DrawTypes.LINE_P ) curve = 0.1;
			else if ( element.getType() == DrawTypes.DEBRIS ) curve = 0.15;
			else if ( element.getType() == DrawTypes.STONE ) curve = 0.2;
			else curve = 0.25;
			
			element.setCurve( curve );
			element.setBezier( b.interpolate(element.getPath(), element.getCurve()) );	
		}
  	
	}

	
	
	/*
	 *   Punkt finden, der in der Nähe liegt
	 *   
	 *   maxdist = Max. Distanz
	 */
	public Point2D findClosest( Point2D mouse, double maxdist, DrawTypes type ) {
		
		// Finds the snapping end nearest to the mouse among elements that may join the type being
		// drawn; returns null when none is within maxdist. Example: maxdist 0.5 and nearest end
		// 0.3 away returns that end; 0.6 away returns null.
		double dist = Double.MAX_VALUE;
		double bestdist = Double.MAX_VALUE;
		Point2D bestpoint = null;

		// Steine, Schutt u.ä. ignorieren
		if ( type == DrawTypes.DEBRIS || type == DrawTypes.STONE || type == DrawTypes.ROCK  ) return null;
		
		for ( Element element : elements ) {
			
			// Steine, Schutt u.ä. erstmal ignorieren
			// Alle Linien (die will ich ziehen).
			// Umgekehrt Punkte ignorieren, die kommen aus der Linie
			// alles andere erstmal trotzdem ignorieren (Ich will Linien an Linien an Linien ziehen?)
			if ( element.getType() == DrawTypes.DEBRIS || element.getType() == DrawTypes.STONE || element.getType() == DrawTypes.ROCK  ) continue;
			// Lines snap to line ends, PROFIL to PROFIL, survey types to each other, and POINT to
			// survey ends; only the anchor and last point count, not the inner points.
			if ( element.getPath().size() >= 2 && 
				 ( ( getDrawGroup( type ) == DrawGroup.LINE && getDrawGroup( element.getType() ) == DrawGroup.LINE )
					|| (type == DrawTypes.PROFIL && element.getType() == DrawTypes.PROFIL)
					|| (type == DrawTypes.SURVEY && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.SURVEY_DASH && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.SURVEY && element.getType() == DrawTypes.SURVEY_DASH)
					|| (type == DrawTypes.SURVEY_DASH && element.getType() == DrawTypes.SURVEY_DASH)
					|| (type == DrawTypes.POINT && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.POINT && element.getType() == DrawTypes.SURVEY_DASH)
					)
				) {
				
					// Jetzt alle Start- und Endpunkte :=)
				
					dist = mouse.distance(element.getPoint());
					if (dist < bestdist) {
						bestdist = dist;
						bestpoint = element.getPoint();
					}
					
					dist = mouse.distance(element.getPoint().add( element.getPath().get(element.getPath().size()-1) ) );
					if (dist < bestdist) {
						bestdist = dist;
						bestpoint = element.getPoint().add( element.getPath().get(element.getPath().size()-1 ));
					}
			}
			
			else if ( ( type == DrawTypes.SURVEY || type == DrawTypes.SURVEY_DASH ) && element.getType() == DrawTypes.POINT ) {
				dist = mouse.distance(element.getPoint());
				if (dist < bestdist) {
					bestdist = dist;
					bestpoint = element.getPoint();
				}
			}
			
			
		}
		
		// The comparison is inclusive: an end exactly maxdist away still counts.
		if (bestdist <= maxdist) return bestpoint;
		return null;
	}	

	
	
	// Referenz auf die Hauptklasse setzen
	public void setMainApp(BrataTor mainApp) {
		// Needed by getCacheImage to look for images next to the current file.
		this.mainApp = mainApp;
	}

	
	// Bild -einmalig- in den Cache laden 
	public Image getCacheImage( String filename_old ) {
		
		// Hits are found by the name first asked for, so an image found in the fallback folder is
		// still found under its original name later on.
		for (int i=0; i < cacheImagePath.size(); i++) {
			if ( cacheImagePath.get(i).equals(filename_old) )
				return cacheImage.get(i);
		}
		
		// Neu in den Cache laden
		if ( !filename_old.isEmpty() ) {
			File f = new File(filename_old);
			if ( f != null ) {
				// When the path does not exist, the same file name is tried in the folder of the
				// current file; mainApp must be set for this branch.
				if ( !f.exists() && mainApp.getFile() != null ) {
					f = new File ( mainApp.getFile().getParent(), f.getName() );
				}
				if ( f != null && f.exists() ) {
					// A file URL is built from the path; JavaFX marks an image it cannot decode as
					// an error with zero size, which is why callers check for a width and height
					// above 0.
					Image img = new Image("file:///" + f.getPath() ); 
					cacheImagePath.add(filename_old);
					cacheImageFile.add(f.getPath());
					cacheImage.add(img);
					return img;
				}
			}
		}
		
		// Nothing is cached for a file that is not found, so it is looked for again on every later
		// call.
		return null;
	}

	
	public String getCacheImageFile( String filename_old ) {
		
		// Returns the resolved path of an image loaded earlier through getCacheImage, or null;
		// exportElements calls getCacheImage first so the entry exists.
		for (int i=0; i < cacheImagePath.size(); i++) {
			if ( cacheImagePath.get(i).equals(filename_old) )
				return cacheImageFile.get(i);
		}
		return null;
	}

    /**
     * Zeichnet die Gitterlinien
     * @param g
     * @param width
     * @param height
     * @param w
     * @param maßstap
     * @param drucken
     * @param color Zeichenfarbe der Beschriftungen
     */
    public void drawGrid(GraphicsContext g, double width, double height, Point2D w, double maßstap, double drucken, Color color) {
        // Grid step in drawing units: the power of ten at or below 250 / maßstap, with 0.1 as the
        // floor. Example: maßstap 3 px per unit gives 83.3 and so a step of 10; maßstap 300 gives
        // 0.833, which becomes 0.1.
        double ds = Math.max(0.1, Math.pow(10, Math.floor(Math.log10(250 / maßstap))));
        // Visible range around the view centre w, snapped inwards to multiples of the step.
        double xm = Math.ceil((w.getX() - width / 2 / maßstap) / ds) * ds;
        double xM = Math.floor((w.getX() + width / 2 / maßstap) / ds) * ds;
        double ym = Math.ceil((w.getY() - height / 2 / maßstap) / ds) * ds;
        double yM = Math.floor((w.getY() + height / 2 / maßstap) / ds) * ds;

        //Hier wird die Rasterweite oben links ausgegeben
        g.setFont(Font.font("Arial", 12));
        g.setFill(color);
        String dx = "";
        // Step label: km from 1000, m from 1, else cm, so a step of 0.1 reads "10 cm".
        if (ds >= 1000) {
            dx = String.format("%.0f km", ds / 1000);
        } else if (ds >= 1) {
            dx = String.format("%.0f m", ds);
        } else {
            dx = String.format("%.0f cm", ds * 100);
        }
        g.fillText(Messages.getString("Zeichnung.Raster") + " = " + dx, 12, 20);

        g.setStroke(Color.GRAY);
        double x;
        // The 0.1 added to the bound allows for rounding error from adding ds again and again.
        for (x = xm; x <= xM + 0.1; x += ds) {
            // Line index counted from zero; every fifth line gets a label and every tenth a
            // heavier stroke.
            long xn = Math.round(x / ds);
            // Labels closer than 120 px to the left edge are left out so they do not cover the
            // step text at the top left.
            if (xn % 5 == 0 && width / 2 + (x-w.getX()) * maßstap > 120) {
                if (ds >= 1000) {
                    g.fillText(String.format("%.0f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else if (ds >= 1 && Math.abs(x) >= 10000) {
                    if (ds >= 100) {
                        g.fillText(String.format("%.1f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    } else if (ds >= 10) {
                        g.fillText(String.format("%.2f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    } else {
                        g.fillText(String.format("%.3f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                    }
                } else if(ds >= 1){
                    g.fillText(String.format("%.0f m",x), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else if (Math.abs(x) >= 10000) {
                    g.fillText(String.format("%.4f km",x / 1000), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                } else {
                    // For steps below 1 the label is index times step, which avoids the rounding
                    // error carried in x.
                    g.fillText(String.format("%.1f m", xn * ds), 6 + width / 2 + (x-w.getX()) * maßstap, 20);
                }
            }

            // Every tenth line is drawn 1.0 wide, the others 0.5.
            g.setLineWidth(xn % 10 == 0 ? 1.0 : 0.5);
            g.beginPath();
            g.moveTo(width / 2 + (x-w.getX()) * maßstap, 0);
            g.lineTo(width / 2 + (x-w.getX()) * maßstap, height - 1);
            g.stroke();
        }
        double y;
        for (y = ym; y <= yM + 0.1; y += ds) {
            long yn = Math.round(y / ds);
            // Y grows upwards in the drawing, so screen y is height/2 + (centre y - y) * maßstap;
            // labels within 50 px of the top are left out.
            if (yn % 5 == 0 && height / 2 + (-y + w.getY()) * maßstap > 50) {
                if (ds >= 1000) {
                    g.fillText(String.format("%.0f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else if (ds >= 1 && Math.abs(y) >= 10000) {
                    if (ds >= 100) {
                        g.fillText(String.format("%.1f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    } else if (ds >= 10) {
                        g.fillText(String.format("%.2f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    } else {
                        g.fillText(String.format("%.3f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                    }
                } else if(ds >= 1){
                    g.fillText(String.format("%.0f m",y), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else if (Math.abs(y) >= 10000) {
                    g.fillText(String.format("%.4f km",y / 1000), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                } else {
                    g.fillText(String.format("%.1f m", yn * ds), 12, -8 + height / 2 + (-y + w.getY()) * maßstap);
                }
            }
            g.setLineWidth(yn % 10 == 0 ? 1.0 : 0.5);
            g.beginPath();
            g.moveTo(0,height / 2 + (-y + w.getY()) * maßstap);
            g.lineTo(width - 1,height / 2 + (-y + w.getY()) * maßstap);
            g.stroke();
        }
    }

    //----------------------------------------------------- Hintergrund Zeichnen --------------------------------------------------------------------

    /**
     * Zeichnet die Draft-Datei im Hintergrund
     *
     * @param g
     * @param width
     * @param height
     * @param w
     * @param maßstap
     * @param drucken
     * @param ribbon
     * @param ladenBild
     * @param elements
     */
    public void drawDraft(GraphicsContext g, double width, double height, Point2D w, double maßstap, double drucken, Ribbon ribbon, Image ladenBild, ObservableList<Element> elements) {
        // Nothing is drawn unless the draft is switched on and the ribbon shows the drawing
        // layout.
        if (!draftDisplay)
            return;     //Draft soll nicht gezeichnet werden
        if (!ribbon.isLayoutZeichnung()) return;
        double fliessenX = 1;
        // Mirroring applies only outside the GRUNDRISS display type.
        if (ribbon.getDisplayType() != DisplayTypes.GRUNDRISS && draftMirror) {
            fliessenX = -1;
        }
        if (ladenBild != null) {
            // Transforms are applied in this order: centre of canvas, scale to pixels, move to the
            // draft offset relative to the view centre (y turned over), rotate by draftAngle
            // degrees, zoom in percent with optional x mirror, and centre the image on the origin.
            g.save();
            g.translate(width / 2, height / 2);
            g.scale(maßstap, maßstap);
            g.translate(-w.getX() + draftX, w.getY() - draftY);
            g.rotate(draftAngle);
            g.scale(fliessenX * draftZoom / 100, draftZoom / 100);
            g.translate(-ladenBild.getWidth() / 2, -ladenBild.getHeight() / 2);
            // The image is drawn at half opacity and the alpha set back to 1, so later drawing is
            // not faded.
            g.setGlobalAlpha(.5);
            g.drawImage(ladenBild, 0, 0, ladenBild.getWidth(), ladenBild.getHeight());
            g.setGlobalAlpha(1);
            g.restore();
        } else if (!elements.isEmpty()) {
            // The stroke is at least 0.75 px on screen. Example: drucken 100 and maßstap 10 give f
            // = 0.03528, 0.75 / (10 * f) = 2.126, times f = 0.075 units, which at 10 px per unit
            // is 0.75 px.
            double linienbreite = Math.max(.75,.75 / (maßstap * drucken/100/72*2.54));
            linienbreite = linienbreite * (drucken / 100 / 72 * 2.54);
            g.setLineWidth(linienbreite);
            g.setLineCap(StrokeLineCap.ROUND);
            g.setLineDashes(null);
            for (Element e : elements) {
                // Elements with fewer than two points are skipped; the rest are drawn as straight
                // segments between path points, not as curves.
                if (e.getPath().size() >= 2) {
                    g.save();
                    g.beginPath();
                    g.translate(width / 2, height / 2);
                    g.scale(maßstap, maßstap);
                    g.translate(-w.getX() + draftX, w.getY() - draftY);
                    g.rotate(draftAngle);
                    g.scale(draftZoom / 100, draftZoom / 100);

                    g.setStroke(e.getColor());
                    for (int i = 1; i < e.getPath().size(); i++) {
                        // The mirror factor applies only to x; y is negated because screen y grows
                        // downwards.
                        g.strokeLine(fliessenX * (e.getX() + e.getPath().get(i - 1).getX()), (-e.getY() - e.getPath().get(i - 1).getY()), fliessenX * (e.getX() + e.getPath().get(i).getX()), (-e.getY() - e.getPath().get(i).getY()));
                    }
                    g.stroke();
                    g.restore();
                }
            }
        }
    }

    // Turns an element's type, colors, mode and zoom into a DrawElement holding the stroke width,
    // dashes, symbol path and spacing, font, entry line and final colors. drawElements and
    // exportElements both call it, so screen and SVG share one set of style rules. For ENTRY, SAND
    // and the symbol types it also writes to the element (scale or Symbol).
    private DrawElement prepareDrawElement(Element element, double scaleEffect, double waterScale, double legendScale, Setup setup,
            ObservableList<Symbol> symbols) {
        double drawDistance = 0.0;
        double drawWidth = 0.75;
        double drawSymbolWidth = 0.75;
        double drawDash = 0.0;
        double drawDashEmpty = 0.0;
        double drawPointEmpty = 0.0;
        double drawSinterDash = 0.0;
        double drawSinterDashEmpty = 0.0;
        double drawLegende = 0.0;
        boolean drawUnder = false;
        boolean drawFill = false;
        boolean drawStroke = true;
        boolean drawSymbolFill = false;
        boolean drawHatch = false;
        boolean drawDetail = true;
        boolean drawRoundCap = true;
        boolean drawPattern = false;
        double xdist = 0.0;
        double ydist = 0.0;
        double xsymb = 0.0;
        double ysymb = 0.0;
        double xrand = 0.0;
        double yrand = 0.0;
        boolean rotRand = false;
        String font = "";
        String symbolPath = "";
        String symbolName = "";
        double symbolScale = 0.03;
        boolean symbolError = false;
        double drawEntry = 0.0;
        double distanceEntry = 0.0;
        // Widths, dash lengths and spacings below are in points; callers multiply them by the
        // point to drawing unit factor.
        DrawTypes type = element.getType();
        DrawGroup drawGroup = getDrawGroup(type);
        Color color = element.getColor();
        Color fill = element.getFill();
        // A fill-type element with a fully transparent fill is filled with its stroke color and
        // loses its outline; bitmaps get neither stroke nor fill here.
        if ((type == DrawTypes.FILL || type == DrawTypes.AREA || type == DrawTypes.FRONT || type == DrawTypes.BACK || type == DrawTypes.ERASE
                || type == DrawTypes.CIRCLE_FILL || type == DrawTypes.POLY_FILL || type == DrawTypes.FRAME_FILL || type == DrawTypes.FLOOD)
                && fill.getOpacity() == 0.0) {
            fill = color;
            color = Color.TRANSPARENT;
        } else if (type != DrawTypes.BITMAP && type != DrawTypes.BITMAP_FIT) {
            // Points, sand and entries are always filled with their stroke color and have no
            // outline.
            if (type == DrawTypes.POINT || type == DrawTypes.SAND || type == DrawTypes.ENTRY) {
                fill = color;
                color = Color.TRANSPARENT;
            }
        } else {
            fill = Color.TRANSPARENT;
            color = Color.TRANSPARENT;
        }
        // Zeichnungsfarbe umkehren/ersetzen
        if (defaultColor.equals(Color.WHITE) && color.equals(Color.WHITE)) {
            color = Color.BLACK;
        } else if (defaultColor.equals(Color.WHITE) && color.equals(Color.BLACK)) {
            color = Color.WHITE;
        }
        if (defaultColor.equals(Color.WHITE) && fill.equals(Color.WHITE)) {
            fill = Color.BLACK;
        } else if (defaultColor.equals(Color.WHITE) && fill.equals(Color.BLACK)) {
            fill = Color.WHITE;
        }
        // Linien und Flächen ohne sichtbare Farbe markieren (nicht in den Modi VIEW, DRAW und VORLAGE)
        if (modus != DrawModus.VIEW && modus != DrawModus.DRAW && modus != DrawModus.VORLAGE) {
            if (defaultColor.equals(Color.BLACK)
                    && (fill.equals(Color.WHITE) || fill.getOpacity() == 0.0) && (color.equals(Color.WHITE) || color.getOpacity() == 0.0)) {
                // Nur weiß auf schwarz!
                fill = Color.web("#ffc0ff");
            } else if (defaultColor.equals(Color.WHITE)
                    && (fill.equals(Color.BLACK) || fill.getOpacity() == 0.0) && (color.equals(Color.BLACK) || color.getOpacity() == 0.0)) {
                // Nur schwarz auf weiß!
                fill = Color.web("#ffc0ff");
            }
            if (defaultColor.equals(Color.BLACK) && (color.equals(Color.WHITE) || color.getOpacity() == 0.0)) {
                // Nur weiß auf schwarz!
                color = Color.MAGENTA;
            } else if (defaultColor.equals(Color.WHITE) && (color.equals(Color.BLACK) || color.getOpacity() == 0.0)) {
                // Nur schwarz auf weiß!
                color = Color.MAGENTA;
            }
        }
        // Texts are drawn with fillText, so their fill takes the stroke color; FLOOD takes its
        // outline from its fill.
        if (drawGroup == DrawGroup.TEXT) {
            fill = color;
        } else if (type == DrawTypes.FLOOD) {
            color = fill;
        }
        // Separate copies, so the type-based overrides below (LEARN, CLOSE, erase types, symbol
        // errors) change only the colors passed on.
        Color colorElement = color;
        Color fillElement = fill;
        // Per-type style. Several cases fall through on purpose: DASH_6, DASH_6_2, DASH_5_2 and
        // DASH_5 add a dot gap and then take the dash settings of the next case, and STRAIGHT,
        // POINTER, FRAME and POLY switch to square caps before taking CURVE's width.
        switch (type) {
        case FLOOD:
            drawWidth = 1.25;
            drawFill = true;
            drawStroke = true;
            break;
        case AREA:
        case BACK:
        case FRONT:
        case ERASE:
            drawWidth = 0.25;
            drawFill = true;
            drawStroke = false;
            break;
        case CLOSE:
            drawWidth = 1.5;
            break;
        case LINE_2:
        case SINTER_2:
        case SINTER_2_2:
            drawWidth = 1.5;
            break;
        case PROFIL:
            drawWidth = 1.5;
            break;
        case LINE_3:
        case SINTER_3:
        case SINTER_3_2:
            drawWidth = 2.5;
            break;
        case PUIT_3:
            drawDistance = 8.0;
            drawWidth = 2.5;
            drawSymbolFill = true;
            // Symbol paths are SVG path text in the symbol's own frame; drawElements places them
            // along the line at drawDistance spacing, scaled by the element scale.
            symbolPath = "M -3.38 0 0 -8.0 3.38 0 Z";
            break;
        case PUIT_6:
            drawDistance = 8.0;
            drawWidth = 2.5;
            symbolPath = "M -3.06 0 0 -7.1 3.06 0 Z";
            break;
        case RESS_3:
            drawDistance = 8.0;
            drawWidth = 2.5;
            symbolPath = "M 0 0 L 0 -7.25";
            break;
        case DASH_6:
            // Falls through into DASH_3, so DASH_6 is DASH_3's dash pattern with an added 5 point
            // dot gap.
            drawPointEmpty = 5.0;
        case DASH_3:
            drawDashEmpty = 8.0;
            drawDash = 5.0;
            drawWidth = 2.5;
            break;
        case DOT_3:
            drawPointEmpty = 5.0;
            drawWidth = 2.5;
            break;
        case UNDER_3:
            drawDistance = 16.0;
            drawSymbolWidth = 0.75;
            // drawUnder suppresses the main stroke; only the symbols along the line are drawn.
            drawUnder = true;
            symbolPath = "M -5 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 10 0 a 0.875 0.875 0 0 1 0 1.75 l -10 0"
                    + "M -5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 10 0 a 0.375 0.375 0 0 1 0 0.75 l -10 0 "
                    + "M -0.75 -1.25 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -1.25 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case CEILING_3:
            drawDistance = 20.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -7 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 14 0 a 0.875 0.875 0 0 1 0 1.75 l -14 0 M -7 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 14 0 a 0.375 0.375 0 0 1 0 0.75 l -14 0 M 0 -1.25 l 0 -6";
            break;
        case PUIT_3_2:
            drawDistance = 5.33;
            drawWidth = 2.5;
            drawSymbolFill = true;
            symbolPath = "M -2.54 0 0 -6 2.54 0 Z";
            break;
        case PUIT_6_2:
            drawDistance = 5.33;
            drawWidth = 2.5;
            symbolPath = "M -2.22 0 0 -5.25 2.22 0 Z";
            break;
        case RESS_3_2:
            drawDistance = 5.33;
            drawWidth = 2.5;
            symbolPath = "M 0 0 L 0 -5.25";
            break;
        case DASH_6_2:
            drawPointEmpty = 4.0;
        case DASH_3_2:
            drawDashEmpty = 5.33;
            drawDash = 3.33;
            drawWidth = 2.5;
            break;
        case DOT_3_2:
            drawPointEmpty = 4.0;
            drawWidth = 2.5;
            break;
        case UNDER_3_2:
            drawDistance = 11.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 6 0 a 0.875 0.875 0 0 1 0 1.75 l -6 0"
                    + "M -3 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 6 0 a 0.375 0.375 0 0 1 0 0.75 l -6 0 "
                    + "M -0.5 -1.25 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -1.25 l 1 0 ";
            break;
        case CEILING_3_2:
            drawDistance = 13.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -4 0.875 a 0.875 0.875 0 0 1 0 -1.75 l 8 0 a 0.875 0.875 0 0 1 0 1.75 l -8 0 M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0 M 0 -1.25 l 0 -4";
            break;
        case LINE_1_E:
        case LINE_2_E:
        case LINE_3_E:
        case LINE_1:
        case SINTER_1:
        case SINTER_1_2:
            drawWidth = 0.75;
            break;
        case RESS_1_E:
        case RESS_2_E:
        case RESS_3_E:
        case RESS_1:
            drawDistance = 8.0;
            drawWidth = 0.75;
            symbolPath = "M 0 0 L 0 -6";
            break;
        case RESS_1_2_E:
        case RESS_2_2_E:
        case RESS_3_2_E:
        case RESS_1_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            symbolPath = "M 0 0 L 0 -4";
            break;
        case PUIT_1_E:
        case PUIT_2_E:
        case PUIT_3_E:
        case PUIT_1:
            drawDistance = 8.0;
            drawWidth = 0.75;
            drawSymbolFill = true;
            symbolPath = "M -2.85 0 0 -6.75 2.85 0 Z";
            break;
        case PUIT_4_E:
        case PUIT_5_E:
        case PUIT_6_E:
        case PUIT_4:
            drawDistance = 8.0;
            drawWidth = 0.75;
            symbolPath = "M -2.5 -0.1 0 -5.9 2.5 -0.1 Z";
            break;
        case PUIT_1_2_E:
        case PUIT_2_2_E:
        case PUIT_3_2_E:
        case PUIT_1_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            drawSymbolFill = true;
            symbolPath = "M -1.9 0 0 -4.5 1.9 0 Z";
            break;
        case PUIT_4_2_E:
        case PUIT_5_2_E:
        case PUIT_6_2_E:
        case PUIT_4_2:
            drawDistance = 5.33;
            drawWidth = 0.75;
            symbolPath = "M -1.66 -0.05 0 -3.73 1.66 -0.05 Z";
            break;
        case DASH_1_E:
        case DASH_2_E:
        case DASH_3_E:
        case DASH_1:
        case SURVEY_DASH:
            drawDashEmpty = 6.0;
            drawDash = 5.0;
            drawWidth = 0.75;
            break;
        case DASH_4_E:
        case DASH_5_E:
        case DASH_6_E:
        case DASH_4:
            drawPointEmpty = 3.0;
            drawDashEmpty = 6.0;
            drawDash = 5.0;
            drawWidth = 0.75;
            break;
        case DASH_1_2_E:
        case DASH_2_2_E:
        case DASH_3_2_E:
        case DASH_1_2:
            drawDashEmpty = 3.33;
            drawDash = 3.33;
            drawWidth = 0.75;
            break;
        case DASH_4_2_E:
        case DASH_5_2_E:
        case DASH_6_2_E:
        case DASH_4_2:
            drawPointEmpty = 2.0;
            drawDashEmpty = 3.33;
            drawDash = 3.33;
            drawWidth = 0.75;
            break;
        case DOT_1_E:
        case DOT_2_E:
        case DOT_3_E:
        case DOT_1:
            drawPointEmpty = 3.0;
            drawWidth = 0.75;
            break;
        case DOT_1_2_E:
        case DOT_2_2_E:
        case DOT_3_2_E:
        case DOT_1_2:
            drawPointEmpty = 2.0;
            drawWidth = 0.75;
            break;
        case TEXT_A:
            font = setup.getFont1();
            break;
        case TEXT_T:
            font = setup.getFont2();
            break;
        case TEXT_C:
            font = setup.getFont3();
            break;
        case TEXT_N:
            font = "Arial";
            break;
        case CIRCLE:
            // Circles use their scale as stroke width; the circle drawing takes the radius from
            // the path and works the width back out.
            drawWidth = element.getScale();
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case CIRCLE_FILL:
            drawWidth = element.getScale();
            drawFill = true;
            drawStroke = false;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case HATCH:
        case SURVEY:
        case DEBRIS:
        case STONE:
        case ROCK:
        case LINE_P:
        case LINE_ISO:
        case LINE:
            drawWidth = 0.75;
            break;
        case LAKE:
        case SIPHON:
        case GRID:
        case GRID_P:
            drawWidth = 0.75;
            drawHatch = true;
            break;
        case LEARN:
            colorElement = Color.MAGENTA;
            drawWidth = 1.0;
            break;
        case ENTRY:
            symbolPath = "M -100 40 L 100 0 L -100 -40 Z";
            drawFill = true;
            drawStroke = false;
            // Writes the fixed scale 24 into the element each time it is prepared.
            element.setScale(24.0);
            break;
        case NORTH:
            drawWidth = 4.0;
            drawRoundCap = false;
            // North arrows are half the size of the scale bars. Example: scale 200 and legendScale
            // 10 give 5 for NORTH and 10 for SCALE_H.
            drawLegende = element.getScale() / 200.0 * legendScale / 2.0;
            symbolPath = "M 0 100 L 0 -90 M -30 -50 L 0 -100 L 30 -50 M -30 60 L -30 -20 M -25.15 -17.4 L 25.15 57.4"
                    + " M 30 60 L 30 -20";
            break;
        case SCALE_H:
            drawWidth = 1.5;
            font = "Arial";
            drawLegende = element.getScale() / 200.0 * legendScale;
            symbolPath = "M -100 -10 L 100 -10 L 100 10 L -100 10 L -100 -10 ZM -60 -10 L -60 10 M -20 -10 L -20 10 M 20 -10 L 20 10 M 60 -10 L 60 10";
            break;
        case SCALE_V:
            drawWidth = 1.5;
            font = "Arial";
            drawLegende = element.getScale() / 200.0 * legendScale;
            symbolPath = "M -10 -100 L -10 100 L 10 100 L 10 -100 L -10 -100 ZM -10 -60 L 10 -60 M -10 -20 L 10 -20 M -10 20 L 10 20 M -10 60 L 10 60";
            break;
        case STRAIGHT:
        case POINTER:
        case FRAME:
        case POLY:
            // Falls through into CURVE, so these types take their scale as width as well and also
            // get square caps.
            drawRoundCap = false;
        case CURVE:
            drawWidth = element.getScale();
            break;
        case FRAME_FILL:
        case BITMAP:
        case BITMAP_FIT:
        case POLY_FILL:
            drawWidth = 0.75;
            drawFill = true;
            drawStroke = false;
            break;
        case WATER_00:
            // Water widths are divided by waterScale, which callers pass as the same factor that
            // later multiplies the width, so the width comes out fixed in drawing units. Example:
            // WATER_1 with factor 0.07 gives 0.25 / 0.07 * 0.07 = 0.25.
            drawWidth = 0.0625 / waterScale;
            break;
        case WATER_0:
            drawWidth = 0.125 / waterScale;
            break;
        case WATER_1:
            drawWidth = 0.25 / waterScale;
            break;
        case WATER_2:
            drawWidth = 0.5 / waterScale;
            break;
        case WATER_3:
            drawWidth = 1.0 / waterScale;
            break;
        case WATER_00_D:
            drawDashEmpty = 0.25 / waterScale;
            drawDash = 0.25 / waterScale;
            drawWidth = 0.0625 / waterScale;
            break;
        case WATER_0_D:
            drawDashEmpty = 0.5 / waterScale;
            drawDash = 0.5 / waterScale;
            drawWidth = 0.125 / waterScale;
            break;
        case WATER_1_D:
            drawDashEmpty = 1.0 / waterScale;
            drawDash = 1.0 / waterScale;
            drawWidth = 0.25 / waterScale;
            break;
        case WATER_2_D:
            drawDashEmpty = 2.0 / waterScale;
            drawDash = 2.0 / waterScale;
            drawWidth = 0.5 / waterScale;
            break;
        case WATER_3_D:
            drawDashEmpty = 4.0 / waterScale;
            drawDash = 4.0 / waterScale;
            drawWidth = 1.0 / waterScale;
            break;
        case RESS_2_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            symbolPath = "M 0 0 L 0 -4.75";
            break;
        case RESS_2:
            drawDistance = 8.0;
            drawWidth = 1.5;
            symbolPath = "M 0 0 L 0 -6.75";
            break;
        case PUIT_2_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            drawSymbolFill = true;
            symbolPath = "M -2.23 0 0 -5.25 2.23 0 Z";
            break;
        case PUIT_2:
            drawDistance = 8.0;
            drawWidth = 1.5;
            drawSymbolFill = true;
            symbolPath = "M -3.17 0 0 -7.5 3.17 0 Z";
            break;
        case PUIT_5_2:
            drawDistance = 5.33;
            drawWidth = 1.5;
            symbolPath = "M -1.9 0 0 -4.5 1.9 0 Z";
            break;
        case PUIT_5:
            drawDistance = 8.0;
            drawWidth = 1.5;
            symbolPath = "M -2.7 0 0 -6.35 2.7 0 Z";
            break;
        case DASH_5_2:
            drawPointEmpty = 2.66;
        case DASH_2_2:
            drawDashEmpty = 4.33;
            drawDash = 3.33;
            drawWidth = 1.5;
            break;
        case DASH_5:
            drawPointEmpty = 4.0;
        case DASH_2:
        case OVER:
            drawDashEmpty = 7.0;
            drawDash = 5.0;
            drawWidth = 1.5;
            break;
        case DOT_2_2:
            drawPointEmpty = 2.66;
            drawWidth = 1.5;
            break;
        case DOT_2:
            drawPointEmpty = 4.0;
            drawWidth = 1.5;
            break;
        case CEILING_1:
            drawDistance = 14.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -5 0 l 10 0 M 0 -0.375 l 0 -6";
            break;
        case CEILING_2:
            drawDistance = 17.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -6 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 12 0 a 0.375 0.375 0 0 1 0 0.75 l -12 0"
                    + " M 0 -0.75 l 0 -6";
            break;
        case CEILING_1_2:
            drawDistance = 9.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3 0 l 6 0 M 0 -0.375 l 0 -4";
            break;
        case CEILING_2_2:
            drawDistance = 11.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 7 0 a 0.375 0.375 0 0 1 0 0.75 l -7 0"
                    + " M 0 -0.75 l 0 -4";
            break;
        case UNDER_1:
            drawDistance = 10.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -3.5 0 l 7 0"
                    + " M -0.75 -0.375 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.375 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case UNDER:
            drawDistance = 12.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -4 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 8 0 a 0.375 0.375 0 0 1 0 0.75 l -8 0"
                    + " M -0.75 -0.75 l 0 -1.5 l 1.5 0 l 0 1.5 M -0.375 -0.75 l 0 -1.5 l 0.75 0 l 0 1.5 ";
            break;
        case UNDER_1_2:
            drawDistance = 6.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -2 0 l 4 0 M -0.5 -0.375 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.5 l 1 0 ";
            break;
        case UNDER_2:
            drawDistance = 8.0;
            drawSymbolWidth = 0.75;
            drawUnder = true;
            symbolPath = "M -2.5 0.375 a 0.375 0.375 0 0 1 0 -0.75 l 5 0 a 0.375 0.375 0 0 1 0 0.75 l -5 0"
                    + " M -0.5 -0.75 l 0 -0.75 l 1 0 l 0 0.75 M -0.5 -0.75 l 1 0 ";
            break;
        case FILL:
            drawWidth = 0.75;
            drawFill = true;
            drawStroke = false;
            break;
        case PLUS:
            symbolPath = "M -100 0 L 100 0 M 0 -100 L 0 100";
            break;
        case MINUS:
            symbolPath = "M -100 0 L 100 0";
            break;
        case STAR:
            symbolPath = "M -100 0 L 100 0 M 50 -87 L -50 87 M 50 87 L -50 -87";
            break;
        case POINT:
            drawFill = true;
            drawStroke = false;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case SAND:
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            drawFill = true;
            drawStroke = false;
            // Writes scale 1 into the element each time it is prepared.
            element.setScale(1.0);
            break;
        case STONE_0:
            drawFill = true;
            symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200";
            break;
        case STONE_1:
            drawFill = true;
            symbolPath = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100";
            break;
        case STONE_2:
            drawFill = true;
            symbolPath = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100";
            break;
        case STONE_3:
            drawFill = true;
            symbolPath = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70";
            break;
        case STONE_4:
            drawFill = true;
            symbolPath = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100";
            break;
        case ROCK_1:
            drawFill = true;
            symbolPath = "M 0 -100 C -21 -100 -100 -21 -100 0 -100 21 -21 100 0 100 21 100 100 21 100 0 100 -21 21 -100 0 -100"
                    + "M -52.5 -62.5 L 10 0 M -52.5 62.5 L 10 0 M 10 0 L 100 0";
            break;
        case ROCK_2:
            drawFill = true;
            symbolPath = "M 0 100 C -15 100 -79 63 -87 50 -94 37 -94 -37 -87 -50 -79 -63 -15 -100 0 -100 15 -100 79 -63 87 -50 94 -37 94 37 87 50 79 63 15 100 0 100"
                    + "M -87 50 L 0 0 M 87 50 L 0 0 M 0 0 L 0 -100";
            break;
        case ROCK_3:
            drawFill = true;
            symbolPath = "M 0 70 C -15 70 -90 62 -100 50 -110 38 -110 -38 -100 -50 -90 -62 -15 -70 0 -70 15 -70 90 -62 100 -50 110 -38 110 38 100 50 90 62 15 70 0 70"
                    + "M -100 -50 L -50 0 M -100 50 L -50 0 M -50 0 L 50 0 M 100 -50 L 50 0 M 100 50 L 50 0";
            break;
        case ROCK_4:
            drawFill = true;
            symbolPath = "M -50 100 C -60 102 -97 60 -100 50 -105 36 -105 -36 -100 -50 -97 -60 -60 -102 -50 -100 -25 -96 80 -36 100 -20 105 -16 105 16 100 20 80 36 -25 96 -50 100"
                    + "M -78 78 L 0 0 M -78 -78 L 0 0 M 0 0 L 103 0";
            break;
        case ARROW:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33";
            break;
        case WIND_L:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50";
            break;
        case WIND:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50";
            break;
        case WIND_S:
            symbolPath = "M -100 0 L 100 0 M 50 33 L 100 0 L 50 -33 M -100 0 L -120 50 M -60 0 L -80 50 M -20 0 L -40 50";
            break;
        case TITE:
            symbolPath = "M -33 -100 L 0 -50 L 33 -100 M 0 -50 L 0 100";
            break;
        case MITE:
            symbolPath = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -100";
            break;
        case NATE:
            symbolPath = "M -33 100 L 0 50 L 33 100 M 0 50 L 0 -50 M -33 -100 L 0 -50 L 33 -100";
            break;
        case HELIC:
            symbolPath = "M -50 -100 L -50 0 L 50 0 L 50 100 M 0 -100 L 0 100";
            break;
        case STRAW:
            symbolPath = "M -100 -100 L 100 -100 M -50 -100 L -50 50 M 0 -100 L 0 0 M 50 -100 L 50 100";
            break;
        case CRACK:
            symbolPath = "M -100 -33 L 100 -33 M -100 33 L 100 33";
            break;
        case FLOW:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M 50 33 L 100 0 L 50 -33";
            break;
        case SOURCE:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M -75 -50 C -100 -50 -125 -25 -125 0 -125 25 -100 50 -75 50" + "M 50 33 L 100 0 L 50 -33";
            break;
        case PONOR:
            symbolPath = "M -100 0"
                    + " C -93 -4 -88 -11 -80 -10 -65 -7 -56 10 -40 10 -24 10 -16 -10 0 -10 16 -10 25 8 40 10 51 12 59 2 70 0 80 -2 90 0 100 0"
                    + "M 75 -50 C 100 -50 125 -25 125 0 125 25 100 50 75 50" + "M 50 33 L 100 0 L 50 -33";
            break;
        case PATTERN:
        case SYMBOL:
        case SYMBOL_1:
        case SYMBOL_2:
        case SYMBOL_3:
            String symbol;
            // SYMBOL and PATTERN look up the name stored in the element text; SYMBOL_1 to SYMBOL_3
            // look up "1", "2" and "3".
            if (type == DrawTypes.SYMBOL) {
                symbol = element.getText();
            } else if (type == DrawTypes.SYMBOL_1) {
                symbol = "1";
            } else if (type == DrawTypes.SYMBOL_2) {
                symbol = "2";
            } else if (type == DrawTypes.SYMBOL_3) {
                symbol = "3";
            } else {
                symbol = element.getText();
            }
            // Assumes failure until a symbol of that name is found; the element's Symbol is
            // cleared first so a stale one is not kept.
            symbolError = true;
            element.setSymbol(null);
            for (Symbol s : symbols) {
                if (s.getName().equals(symbol)) {
                    symbolPath = s.getPath();
                    symbolScale = s.getScale();
                    drawFill = s.isFill();
                    symbolError = false;
                    // A pattern fill is used only when the symbol is marked as a pattern and both
                    // grid spacings are positive; otherwise a PATTERN element is drawn as a single
                    // symbol.
                    if (type == DrawTypes.PATTERN && s.isPattern() && s.getXdist() > 0.0 && s.getYdist() > 0.0) {
                        drawPattern = true;
                        xsymb = s.getXsymb();
                        ysymb = s.getYsymb();
                        xdist = s.getXdist();
                        ydist = s.getYdist();
                        xrand = s.getXrand();
                        yrand = s.getYrand();
                        rotRand = s.isRotrand();
                    }
                    // The first symbol with a matching name wins.
                    element.setSymbol(s);
                    break;
                }
            }
            // Unknown symbol: a red crossed circle with an error message naming it is drawn
            // instead, and exportElements skips the element.
            if (symbolError) {
                // Symbol nicht gefunden: durchgestrichenen Kreis mit Fehlertext anzeigen
                colorElement = Color.RED;
                fillElement = Color.TRANSPARENT;
                symbolPath = "M 0 100 a 100 100 0 0 0 0 -200 a 100 100 0 0 0 0 200 M -71 71 L 71 -71";
                symbolName = String.format(Messages.getString("DataModel.SymbolError"), symbol);
                symbolScale = 0.05;
            }
            break;
        default:
            // Types without a case above are not drawn on screen at all.
            drawDetail = false;
            break;
        }
        // Settings for the extra parallel line: drawEntry is its width and distanceEntry its
        // offset from the main line in points; negative offsets put it on the other side, and the
        // SINTER types dash it.
        switch (type) {
        case SINTER_3:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -4.0;
            break;
        case SINTER_3_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -3.0;
            break;
        case LINE_1_E:
        case RESS_1_E:
        case RESS_1_2_E:
        case PUIT_1_E:
        case PUIT_4_E:
        case PUIT_1_2_E:
        case PUIT_4_2_E:
        case DASH_1_E:
        case DASH_4_E:
        case DASH_1_2_E:
        case DASH_4_2_E:
        case DOT_1_E:
        case DOT_1_2_E:
            drawEntry = 0.75;
            distanceEntry = 3.125;
            break;
        case LINE_2_E:
        case RESS_2_E:
        case RESS_2_2_E:
        case PUIT_2_E:
        case PUIT_5_E:
        case PUIT_2_2_E:
        case PUIT_5_2_E:
        case DASH_2_E:
        case DASH_5_E:
        case DASH_2_2_E:
        case DASH_5_2_E:
        case DOT_2_E:
        case DOT_2_2_E:
            drawEntry = 1.5;
            distanceEntry = 3.5;
            break;
        case LINE_3_E:
        case RESS_3_E:
        case RESS_3_2_E:
        case PUIT_3_E:
        case PUIT_6_E:
        case PUIT_3_2_E:
        case PUIT_6_2_E:
        case DASH_3_E:
        case DASH_6_E:
        case DASH_3_2_E:
        case DASH_6_2_E:
        case DOT_3_E:
        case DOT_3_2_E:
            drawEntry = 2.5;
            distanceEntry = 4.0;
            break;
        case SINTER_1:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -3.125;
            break;
        case SINTER_1_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -2.125;
            break;
        case SINTER_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 6.0;
            drawSinterDash = 5.0;
            distanceEntry = -3.5;
            break;
        case SINTER_2_2:
            drawEntry = 0.75;
            drawSinterDashEmpty = 3.33;
            drawSinterDash = 3.33;
            distanceEntry = -2.5;
            break;
        default:
            break;
        }
        // Minimum widths and detail cut-offs depending on scaleEffect, which callers pass as
        // pixels (or output units) per point. A width of at least 1 / scaleEffect points stays at
        // least one pixel wide. Example: CLOSE at scaleEffect 0.25 gets max(1.5, 4) = 4.
        switch (type) {
        case FLOOD:
        case AREA:
        case CIRCLE_FILL:
        case FRAME_FILL:
        case BITMAP:
        case BITMAP_FIT:
        case POLY_FILL:
            drawWidth = Math.max(drawWidth, 0.5 / scaleEffect);
            break;
        case CLOSE:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            // From scaleEffect 0.5 up, CLOSE lines are magenta in edit modes and hidden in VIEW,
            // VORLAGE and on a gray default.
            if (scaleEffect >= 0.5) {
                if (modus != DrawModus.VIEW && modus != DrawModus.VORLAGE && !defaultColor.equals(Color.GRAY)) {
                    colorElement = Color.MAGENTA;
                } else {
                    drawDetail = false;
                }
            }
            break;
        case LINE_2:
        case LINE_3:
        case PUIT_3:
        case PUIT_6:
        case RESS_3:
        case PUIT_3_2:
        case PUIT_6_2:
        case RESS_3_2:
        case LINE_3_E:
        case RESS_3_E:
        case RESS_3_2_E:
        case PUIT_3_E:
        case PUIT_6_E:
        case PUIT_3_2_E:
        case PUIT_6_2_E:
        case SURVEY:
        case LEARN:
        case RESS_2_2:
        case RESS_2:
        case PUIT_2_2:
        case PUIT_2:
        case PUIT_5_2:
        case PUIT_5:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            // Below scaleEffect 0.5 these lines keep their stroke but lose the symbols along them.
            if (scaleEffect < 0.5) {
                drawDistance = 0.0;
            }
            break;
        case TEXT_A:
        case TEXT_T:
        case TEXT_C:
        case TEXT_N:
            // Texts below 9 px on screen are hidden. Example: 12 pt at scaleEffect 0.5 is 6 px and
            // is not drawn.
            if (scaleEffect < 9.0 / element.getScale()) {
                drawDetail = false;
            }
            break;
        case CIRCLE:
        case STRAIGHT:
        case FRAME:
        case POLY:
        case CURVE:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            break;
        case HATCH:
        case STONE:
        case ROCK:
        case LAKE:
        case SIPHON:
        case LINE_1:
        case RESS_1_2:
        case RESS_1:
        case PUIT_1_2:
        case PUIT_1:
        case PUIT_4_2:
        case PUIT_4:
        case STONE_0:
        case STONE_1:
        case STONE_2:
        case STONE_3:
        case STONE_4:
        case ROCK_1:
        case ROCK_2:
        case ROCK_3:
        case ROCK_4:
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        case GRID:
        case GRID_P:
            break;
        case PROFIL:
            drawWidth = Math.max(drawWidth, 1.0 / scaleEffect);
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        case WATER_00:
        case WATER_0:
        case WATER_1:
        case WATER_2:
        case WATER_3:
        case WATER_00_D:
        case WATER_0_D:
        case WATER_1_D:
        case WATER_2_D:
        case WATER_3_D:
        case FILL:
            if (scaleEffect < 0.25)
                drawDetail = false;
            break;
        case BACK:
        case FRONT:
        case ERASE:
            drawWidth = Math.max(drawWidth, 0.5 / scaleEffect);
            // Erase-type areas take the erase color for both stroke and fill, so they cover what
            // lies below; in edit modes they get the highlight colors instead.
            colorElement = eraseColor;
            fillElement = eraseColor;
            if (modus != DrawModus.VIEW && modus != DrawModus.DRAW && modus != DrawModus.VORLAGE) {
                colorElement = Color.MAGENTA;
                fillElement = Color.web("#ffc0ff");
            }
            break;
        default:
            if (scaleEffect < 0.5)
                drawDetail = false;
            break;
        }
        // All results are copied into one DrawElement so both callers can read them field by
        // field.
        DrawElement drawElement = new DrawElement();
        drawElement.drawDistance = drawDistance;
        drawElement.drawWidth = drawWidth;
        drawElement.drawSymbolWidth = drawSymbolWidth;
        drawElement.drawDash = drawDash;
        drawElement.drawDashEmpty = drawDashEmpty;
        drawElement.drawPointEmpty = drawPointEmpty;
        drawElement.drawSinterDash = drawSinterDash;
        drawElement.drawSinterDashEmpty = drawSinterDashEmpty;
        drawElement.drawLegende = drawLegende;
        drawElement.drawUnder = drawUnder;
        drawElement.drawFill = drawFill;
        drawElement.drawStroke = drawStroke;
        drawElement.drawSymbolFill = drawSymbolFill;
        drawElement.drawHatch = drawHatch;
        drawElement.drawDetail = drawDetail;
        drawElement.drawRoundCap = drawRoundCap;
        drawElement.drawPattern = drawPattern;
        drawElement.xdist = xdist;
        drawElement.ydist = ydist;
        drawElement.xsymb = xsymb;
        drawElement.ysymb = ysymb;
        drawElement.xrand = xrand;
        drawElement.yrand = yrand;
        drawElement.rotRand = rotRand;
        drawElement.drawFont = font;
        drawElement.drawSymbol = symbolPath;
        drawElement.drawSymbolName = symbolName;
        drawElement.drawSymbolScale = symbolScale;
        drawElement.drawSymbolError = symbolError;
        drawElement.drawEntry = drawEntry;
        drawElement.distanceEntry = distanceEntry;
        drawElement.drawType = type;
        drawElement.drawGroup = drawGroup;
        drawElement.drawColorElement = colorElement;
        drawElement.drawFillElement = fillElement;
        return drawElement;
    }


    /*
     *  Generisches Zeichnen der Elemente einer Zeichnungs-Ebene mit Icons, Bildern, etc.
     *
     * canvasWidth, canvasHeight: Breite und Höhe der GraphicsContexts
     * displayKoor: Koordinate des Zentrums der Ansicht in Zeichnungskoordinaten
     * zoom:  Bildschirm-Zoom in Screen Pixeln pro Zeichnungseinheit
     * scale; Maßstab: 10, 20, 50, 100, 200, 500, 1000, ...
     */
    public void drawElements(GraphicsContext gc, double canvasWidth, double canvasHeight, Point2D displayKoor, double zoom,
                             double scale,
                             Setup setup, Ribbon auswahl, ObservableList<Symbol> symbols) {

        long start = System.currentTimeMillis();

        // cmZoom is screen pixels per point of drawing size and zeichnungsZoom is drawing units
        // per point. Example: scale 200 and zoom 10 give zeichnungsZoom 0.07056 and cmZoom 0.7056.
        double cmZoom = zoom * scale / 100 / 72 * 2.54; // Bildschirm-Zoom in Screen Pixeln pro cm
        double zeichnungsZoom = scale / 100 / 72 * 2.54; // Bildschirm-Zoom von cm auf Zeichnungs Einheiten
        double scl = 25;                                    // scl : 20 (oder 25) Meter entsprechen Maßstab 1:10, 1:20, ... 1:200


        // Scale bar length in metres: scale/25 for scales of the form 2.5 times a power of ten,
        // else scale/20. Example: 250 gives 10, 200 gives 10, 500 gives 25. The 2.5 test only
        // matches when the logarithm rounds down, as for 25 or 250.
        if ((scale / (Math.pow(10, Math.round(Math.log10(scale))))) == 2.5) {
            scl = scale / 25;                       // 2,5 : 1 Maßstab = 1:25, 1:250, ...
        } else {
            scl = scale / 20;                       // 2 : 1 Maßstab = 1:20, 1:200, ...
        }

        // Holds the last element hit by the pending click; with the sorted draw order that is the
        // topmost one.
        Element pointer = null;         // Element, das auf die vom Anwender zuletzt angeklickte Position zeigt

        // User preference, default 500, that caps pattern symbols, hatch lines and line symbols
        // per element.
        int limit = Preferences.userNodeForPackage(BrataTor.class).getInt("maxSymbols", 500);

        // Drawn in sorted order, so lower order values are painted first and selected elements
        // last.
        for (Element element : sortedElements) {

            if (filter && !isRandlinienType(element.getType())) {
                continue;
            }

            DrawElement drawElement = prepareDrawElement(element, cmZoom, zeichnungsZoom, scl, setup, symbols);

            double drawDistance = drawElement.drawDistance;
            double drawWidth = drawElement.drawWidth;
            double drawSymbolWidth = drawElement.drawSymbolWidth;
            double drawDash = drawElement.drawDash;
            double drawDashEmpty = drawElement.drawDashEmpty;
            double drawPointEmpty = drawElement.drawPointEmpty;
            double drawSinterDash = drawElement.drawSinterDash;
            double drawSinterDashEmpty = drawElement.drawSinterDashEmpty;
            double drawLegende = drawElement.drawLegende;
            boolean drawUnder = drawElement.drawUnder;
            boolean drawFill = drawElement.drawFill;
            boolean drawStroke = drawElement.drawStroke;
            boolean drawSymbolFill = drawElement.drawSymbolFill;
            boolean drawHatch   = drawElement.drawHatch;
            boolean drawDetail  = drawElement.drawDetail;
            boolean drawRoundCap   = drawElement.drawRoundCap;
            boolean drawPattern   = drawElement.drawPattern;
            double xdist = drawElement.xdist;
            double ydist = drawElement.ydist;
            double xsymb = drawElement.xsymb;
            double ysymb = drawElement.ysymb;
            double xrand = drawElement.xrand;
            double yrand = drawElement.yrand;
            boolean rotRand = drawElement.rotRand;
            String drawFont = drawElement.drawFont;
            String drawSymbol = drawElement.drawSymbol;
            String drawSymbolName = drawElement.drawSymbolName;
            double drawSymbolScale = drawElement.drawSymbolScale;
            boolean drawSymbolError = drawElement.drawSymbolError;
            double drawEntry = drawElement.drawEntry;
            double distanceEntry = drawElement.distanceEntry;
            DrawTypes drawType = drawElement.drawType;
            DrawGroup drawGroup = drawElement.drawGroup;
            Color drawColorElement = drawElement.drawColorElement;
            Color drawFillElement = drawElement.drawFillElement;

            // With the filter on, everything except FLOOD and AREA becomes a plain round-capped
            // 1.5 point stroke with no symbols, dashes, fill or extra line.
            if (filter && !(element.getType() == DrawTypes.FLOOD || element.getType() == DrawTypes.AREA)) {
                drawDistance = 0;
                drawWidth = 1.5;
                drawDash = 0;
                drawDashEmpty = 0;
                drawPointEmpty = 0;
                drawSinterDash = 0;
                drawSinterDashEmpty = 0;
                drawEntry = 0;
                distanceEntry = 0;
                drawLegende = 0;
                drawUnder = false;
                drawFill = false;
                drawStroke = true;
                drawSymbolFill = false;
                drawHatch   = false;
                drawDetail  = true;
                drawRoundCap   = true;
                drawPattern   = false;
            }

            if (drawDetail) {
                // Selection colors are used except in CHANGE, DELETE and MOVE_1, which keep normal
                // colors while the selection is being worked on.
                if (element.isSelected() && modus != DrawModus.CHANGE && modus != DrawModus.DELETE && modus != DrawModus.MOVE_1) {
                    if (drawType == DrawTypes.FLOOD) {
                        gc.setStroke(Color.PINK);
                    } else {
                        gc.setStroke(Color.RED);
                    }
                    if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
                        gc.setFill(Color.RED);
                    } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {
                        gc.setFill(Color.web("#ff829880"));
                    } else {
                        gc.setFill(Color.PINK);
                    }
                } else if (defaultColor.equals(Color.GRAY)) {
                    if (drawType == DrawTypes.FLOOD) {
                        gc.setStroke(Color.LIGHTGRAY);
                    } else {
                        gc.setStroke(Color.GRAY);
                    }
                    if (drawGroup == DrawGroup.TEXT || drawType == DrawTypes.POINT || drawType == DrawTypes.SAND || drawType == DrawTypes.ENTRY) {
                        gc.setFill(Color.GRAY);
                    } else {
                        gc.setFill(Color.LIGHTGRAY);
                    }
                } else {
                    gc.setStroke(drawColorElement);
                    gc.setFill(drawFillElement);
                }

                ArrayList<Point2D> koors = element.getPath();

                // Closed paths (first point equal to last, at least three points) and circles are
                // filled whenever their fill color is visible, even if the type setting said
                // otherwise.
                if (((koors.size() >= 3 && koors.get(0).equals(koors.get(koors.size() - 1))) || drawType == DrawTypes.CIRCLE) && (drawFillElement.getOpacity() != 0)) {
                    drawFill = true;
                }

                if (drawFillElement.getOpacity() == 0) {
                    drawFill = false;
                }

                gc.setLineDashes(null);                                 // Defaults
                if (drawRoundCap) {
                    gc.setLineCap(StrokeLineCap.ROUND);
                } else {
                    gc.setLineCap(StrokeLineCap.SQUARE);
                }

                // Texts are drawn only when their anchor is within one canvas width or height of
                // the view centre.
                if (drawGroup == DrawGroup.TEXT) {
                    if (Math.abs(displayKoor.getX() - xZeichnung - element.getX()) < (canvasWidth / 2 / zoom * 2) && Math.abs(displayKoor.getY() - yZeichnung - element.getY()) < (canvasHeight / 2 / zoom * 2)) {
                        if (element.getStyle() == FontStyle.BOLD) {
                            gc.setFont(Font.font(drawFont, FontWeight.BOLD, element.getScale()));
                        } else if (element.getStyle() == FontStyle.ITALIC) {
                            gc.setFont(Font.font(drawFont, FontPosture.ITALIC, element.getScale()));
                        } else {
                            gc.setFont(new Font(drawFont, element.getScale()));
                        }

                        gc.save();

                        gc.translate(canvasWidth / 2, canvasHeight / 2);                                                // Zoom - Tranformations
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                        // After moving to the anchor, scaling by zeichnungsZoom lets the font size
                        // stay in points.
                        gc.scale(zeichnungsZoom, zeichnungsZoom);
                        gc.rotate(element.getAngle());
                        if (element.getAlign() == FontAlign.LEFT) {
                            gc.setTextAlign(TextAlignment.LEFT);
                        } else if (element.getAlign() == FontAlign.RIGHT) {
                            gc.setTextAlign(TextAlignment.RIGHT);
                        } else {
                            gc.setTextAlign(TextAlignment.CENTER);
                        }
                        gc.setTextBaseline(VPos.CENTER);

                        // Same box test as getFirstText and calcZeichnung, with the pending click
                        // moved into the text's rotated frame.
                        if (selectedKoor != null) {
                            double ztf = element.getScale() / 72 * 2.54 * scale / 100;         // Schriftgröße in Zeichnungseinheiten

                            Text mText = new Text(element.getText());
                            mText.setFont(new Font(drawFont, element.getScale()));

                            double l = mText.getLayoutBounds().getWidth() / 72 * 2.54 * scale / 100 + ztf / 4;
                            double ah, ar;
                            if (element.getAlign() == FontAlign.LEFT) {
                                ah = 0;
                                ar = l;
                            } else if (element.getAlign() == FontAlign.RIGHT) {
                                ah = -l;
                                ar = 0;
                            } else {
                                ah = -l / 2;
                                ar = l / 2;
                            }
                            double dx = (selectedKoor.getX() - xZeichnung - element.getX());
                            double dy = (selectedKoor.getY() - yZeichnung - element.getY());
                            double xa = Math.cos(element.getAngle() / 180 * Math.PI) * dx - Math.sin(element.getAngle() / 180 * Math.PI) * dy;
                            double ya = Math.sin(element.getAngle() / 180 * Math.PI) * dx + Math.cos(element.getAngle() / 180 * Math.PI) * dy;

                            int mAnzahlZeilen = 1;                                  // Anzahl Zeilen bei mehrzeiligen Texten
                            for (int i = 0; i < element.getText().length(); i++) {
                                if (element.getText().charAt(i) == '\n') {
                                    mAnzahlZeilen++;
                                }
                            }
                            if (xa >= ah && xa <= ar && Math.abs(ya) <= ztf * mAnzahlZeilen / 1.75) {
                                pointer = element;
                            }
                        }
                        String str = element.getText();

                        // Placeholders starting with $ are replaced only at draw time; the stored
                        // text keeps them.
                        if (str.contains("$")) {
                            str = textVariablen(str, höhle);
                        }
                        gc.fillText(str, 0, 0);

                        gc.restore();
                    }

                } else if (drawPattern) {     // ==================================== PATTERN ===================================================

                    double drawAngle = element.getAngle();
                    ArrayList<Point2D> pointsInPattern = new ArrayList<>();
                    // sx converts symbol units to drawing units; grid spacing and jitter are given
                    // in symbol units and scaled the same way.
                    double sx = drawSymbolScale * zeichnungsZoom;     // * Symbolmaßstab -> SVG-Faktor für Symbol-Pfade

                    double kxMax = -Double.MAX_VALUE, kxMin = Double.MAX_VALUE, kyMax = -Double.MAX_VALUE, kyMin = Double.MAX_VALUE;
                    double pw = xsymb * sx / 2;
                    double ph = ysymb * sx / 2;
                    double xAst = xdist * sx;
                    double yAst = ydist * sx;
                    double kxAst = xrand * sx;
                    double kyAst = yrand * sx;

                    // The last path point is left out of the box, as it repeats the first on a
                    // closed outline.
                    for (int i = 0; i < koors.size() - 1; i++) {
                        kxMin = min(kxMin, koors.get(i).getX());
                        kxMax = max(kxMax, koors.get(i).getX());
                        kyMin = min(kyMin, koors.get(i).getY());
                        kyMax = max(kyMax, koors.get(i).getY());
                    }
                    // The box is widened to whole grid steps, so every element's symbols sit on
                    // one grid shared in absolute coordinates.
                    kxMin = floor((xZeichnung + element.getX() + kxMin) / xAst) * xAst;
                    kyMin = floor((yZeichnung + element.getY() + kyMin) / yAst) * yAst;
                    kxMax = ceil((xZeichnung + element.getX() + kxMax) / xAst) * xAst;
                    kyMax = ceil((yZeichnung + element.getY() + kyMax) / yAst) * yAst;

                    // The pattern is only computed when its box overlaps the view widened by 10
                    // percent.
                    if ((kxMin < displayKoor.getX() + (canvasWidth / 2 / zoom * 1.1)) && kxMax > displayKoor.getX() - (canvasWidth / 2 / zoom * 1.1) && kyMin < displayKoor.getY() + (canvasHeight / 2 / zoom * 1.1) && kyMax > displayKoor.getY() - (canvasHeight / 2 / zoom * 1.1)) {

                        Schnitte schnitte = new Schnitte();
                        schnitte.setPath(koors);

                        // A fixed seed makes the jitter the same on every redraw, so symbols do
                        // not jump between frames.
                        Random random = new Random();
                        random.setSeed(0);
                        int anz = 0;
                        for (double y = kyMax; y > kyMin; y -= yAst) {
                            // Odd rows are shifted by half a step (to the left for negative row
                            // numbers), which staggers the grid.
                            for (double x = kxMin + (y / yAst) % 2 / 2 * xAst; x < kxMax; x += xAst) {
                                double px = x + kxAst * (random.nextDouble() - 0.5);
                                double py = y + kyAst * (random.nextDouble() - 0.5);

                                double xe = kxMax - xZeichnung - element.getX();
                                double xst = px - xZeichnung - element.getX();
                                double yst = py - yZeichnung - element.getY();
                                // All four corners of a symbol's box must pass the odd-crossing
                                // test towards the right edge, so only symbols fully inside the
                                // outline are kept.
                                if (schnitte.ungeradeSchnittpunkte(new Point2D(xst - pw, yst - ph), new Point2D(xe, yst - ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst - pw, yst + ph), new Point2D(xe, yst + ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst + pw, yst - ph), new Point2D(xe, yst - ph)) &&
                                        schnitte.ungeradeSchnittpunkte(new Point2D(xst + pw, yst + ph), new Point2D(xe, yst + ph))) {
                                    pointsInPattern.add(new Point2D(px, py));
                                    anz++;
                                }
                                // Stops after limit + 1 symbols.
                                if (anz > limit) {
                                    break;
                                }
                            }
                            if (anz > limit) {
                                break;
                            }
                        }

                        // The outline is stroked in transparent color only to build a path for
                        // isPointInPath, so the pattern is clickable anywhere inside.
                        if (selectedKoor != null) {     // Klick-Erkennung     =====================================================
                            gc.setLineWidth(drawWidth * zeichnungsZoom);

                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.setStroke(Color.TRANSPARENT);

                            gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                            for (int i = 1; i < koors.size(); i++) {
                                gc.lineTo(koors.get(i).getX(), -koors.get(i).getY());
                            }
                            gc.stroke();

                            if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                pointer = element;
                            }
                            gc.restore();
                        }

                        // The stroke width is divided by sx because the symbol transform scales it
                        // up by sx again.
                        gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                        for (Point2D koor : pointsInPattern) {
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + koor.getX(), displayKoor.getY() - koor.getY());
                            // Random rotation draws from the same seeded generator after
                            // placement, so rotations too stay the same between redraws.
                            if (rotRand == true) {
                                gc.rotate(drawAngle + 360 * random.nextDouble());
                            } else {
                                gc.rotate(drawAngle);
                            }
                            gc.scale(sx, sx);

                            gc.appendSVGPath(drawSymbol);

                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }
                            gc.restore();
                        }
                    }

                } else if (drawGroup.toString().contains("SYMBOL")) {   // ======================================= SYMBOLGRUPPEN =========================================================

                    // Symbols are drawn only when their anchor lies in the view widened by 10
                    // percent.
                    if (Math.abs(displayKoor.getX() - xZeichnung - element.getX()) < (canvasWidth / 2 / zoom * 1.1) && Math.abs(displayKoor.getY() - yZeichnung - element.getY()) < (canvasHeight / 2 / zoom * 1.1)) {

                        double drawAngle = element.getAngle();
                        double sx;
                        // Random symbols use scale/200 without the point factor, legend symbols
                        // use the value prepareDrawElement worked out, custom symbols use their
                        // symbol scale, and all other symbols use scale/200 in points.
                        if (drawGroup == DrawGroup.SYMBOL_RANDOM) {
                            sx = element.getScale() / 200;
                        } else if (drawGroup == DrawGroup.SYMBOL_LEGENDE) {
                            sx = drawLegende;
                        } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM) {
                            sx = drawSymbolScale * zeichnungsZoom;     // * Symbolmaßstab -> SVG-Faktor für Symbol-Pfade
                            // Error markers are drawn unrotated so the message text reads
                            // horizontally.
                            if (drawSymbolError) {
                                drawAngle = 0;
                            }
                        } else {
                            sx = element.getScale() / 200 * zeichnungsZoom;     // -> SVG-Faktor für Pfade
                        }

                        gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                        gc.save();
                        gc.beginPath();

                        gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());
                        gc.rotate(drawAngle);
                        gc.scale(sx, sx);

                        if (selectedKoor != null) {
                            // Built-in symbols span about 100 units each way, so the hit radius is
                            // the symbol's size plus one point; custom symbols use a fixed 6
                            // points.
                            if ((drawGroup != DrawGroup.SYMBOL_CUSTOM && selectedKoor.distance(element.getPoint().add(xZeichnung, yZeichnung)) <= (sx * 100 + zeichnungsZoom)) || (drawGroup == DrawGroup.SYMBOL_CUSTOM && selectedKoor.distance(element.getPoint().add(xZeichnung, yZeichnung)) <= 6 * zeichnungsZoom)) {
                                pointer = element;
                            }
                        }

                        gc.appendSVGPath(drawSymbol);

                        if (drawType == DrawTypes.SCALE_H) {

                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 20));

                            gc.translate(0, drawWidth * 25);
                            gc.setTextAlign(TextAlignment.CENTER);
                            gc.setTextBaseline(VPos.CENTER);

                            // The bar is labelled with its length in metres, written with "0.#":
                            // 10 gives "10 m", 2.5 gives "2.5 m".
                            String str = new DecimalFormat("0.#").format(scl) + " m";
                            gc.fillText(str, 0, 0);
                        } else if (drawType == DrawTypes.SCALE_V) {
                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 20));

                            gc.translate(drawWidth * 20, 0);
                            gc.setTextAlign(TextAlignment.LEFT);
                            gc.setTextBaseline(VPos.CENTER);

                            String str = new DecimalFormat("0.#").format(scl) + " m";
                            gc.fillText(str, 0, 0);
                        } else if (drawGroup == DrawGroup.SYMBOL_CUSTOM && !drawSymbolName.isEmpty()) {
                            gc.setFill(gc.getStroke());
                            gc.setFont(new Font(drawFont, drawWidth * 220));

                            gc.translate(0, -drawWidth * 20);
                            gc.setTextAlign(TextAlignment.LEFT);
                            gc.setTextBaseline(VPos.CENTER);

                            String str = drawSymbolName;
                            gc.fillText(str, 200, 0);
                        }

                        if (drawFill) {
                            gc.fill();
                        }
                        if (drawStroke) {
                            gc.stroke();
                        }
                        gc.restore();
                    }

                } else if (drawType == DrawTypes.LEARN) {   // ================================================= LERN-FUNKTION  ======================================================

                    // Builds an SVG path text from the rounded bezier points and puts it on the
                    // system clipboard on every redraw of a LEARN element.
                    String sPath = "";            // ================= SVG-Pfad aus Koordinaten extrahieren und in Zwischenablage kopieren

                    gc.setLineWidth(drawWidth);
                    ArrayList<Point2D> beziers = element.getBezier();

                    gc.setLineWidth(1.0);
                    double bZoom = 1 / zoom;

                    gc.save();
                    gc.beginPath();

                    gc.translate(canvasWidth / 2, canvasHeight / 2);                          // Zoom - Tranformations
                    gc.scale(zoom, zoom);
                    gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                    // Scaling by 1 / zoom makes the bezier values count as screen pixels around
                    // the anchor.
                    gc.scale(bZoom, bZoom);

                    gc.moveTo(beziers.get(0).getX(), beziers.get(0).getY());
                    for (int i = 1; i < beziers.size(); i += 3) {
                        gc.bezierCurveTo(beziers.get(i).getX(), beziers.get(i).getY(), beziers.get(i + 1).getX(), beziers.get(i + 1).getY(), beziers.get(i + 2).getX(), beziers.get(i + 2).getY());
                    }
                    sPath = String.format("M %.0f %.0f C", beziers.get(0).getX(), beziers.get(0).getY());
                    for (int i = 1; i < beziers.size(); i++) {
                        sPath = String.format("%s %.0f %.0f", sPath, beziers.get(i).getX(), beziers.get(i).getY());
                    }
                    // String.format follows the default locale, so decimal commas are turned into
                    // points.
                    sPath = sPath.replace(",", ".");
                    gc.stroke();
                    gc.restore();

                    final Clipboard clipboard = Clipboard.getSystemClipboard();
                    final ClipboardContent content = new ClipboardContent();
                    content.putString(sPath);
                    clipboard.setContent(content);

                } else if (drawHatch) {   // =============================================== SCHRAFFUR    ======================================================

                    // Bounding box of the outline without its last point, used only for view
                    // culling.
                    double kxMax = -Double.MAX_VALUE, kxMin = Double.MAX_VALUE, kyMax = -Double.MAX_VALUE, kyMin = Double.MAX_VALUE;

                    for (int i = 0; i < koors.size() - 1; i++) {
                        kxMin = min(kxMin, koors.get(i).getX());
                        kxMax = max(kxMax, koors.get(i).getX());
                        kyMin = min(kyMin, koors.get(i).getY());
                        kyMax = max(kyMax, koors.get(i).getY());
                    }
                    kxMin = xZeichnung + element.getX() + kxMin;
                    kxMax = xZeichnung + element.getX() + kxMax;
                    kyMin= yZeichnung + element.getY() + kyMin;
                    kyMax = yZeichnung + element.getY() + kyMax;
                    if ((kxMin < displayKoor.getX() + (canvasWidth / 2 / zoom * 1.1)) && kxMax > displayKoor.getX() - (canvasWidth / 2 / zoom * 1.1) && kyMin < displayKoor.getY() + (canvasHeight / 2 / zoom * 1.1) && kyMax > displayKoor.getY() - (canvasHeight / 2 / zoom * 1.1)) {


                        Schraffur schraffur = new Schraffur();
                        schraffur.setPath(koors, xZeichnung + element.getX(), yZeichnung + element.getY());
                        // Schraffur gets the outline in absolute coordinates and returns the hatch
                        // lines; at most limit + 1 of them are drawn.
                        schraffur.calcSchraffur(drawType, 6 * zeichnungsZoom, scl);

                        if (schraffur.getSchraffur().size() >= 1) {

                            gc.setLineWidth(drawWidth * zeichnungsZoom);

                            gc.save();
                            gc.beginPath();
                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            int i = 0;
                            for (int j = 0; i < schraffur.getSchraffur().size() && j <= limit; j++, i++) {
                                gc.moveTo(schraffur.getSchraffur().get(i).getStartX(), -schraffur.getSchraffur().get(i).getStartY());
                                gc.lineTo(schraffur.getSchraffur().get(i).getEndX(), -schraffur.getSchraffur().get(i).getEndY());
                            }
                            gc.stroke();

                            // As with patterns, a transparent outline is stroked so isPointInPath
                            // can test the click.
                            if (selectedKoor != null) {

                                gc.setStroke(Color.TRANSPARENT);
                                gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                                for (int j = 1; j < koors.size(); j++) {
                                    gc.lineTo(koors.get(j).getX(), -koors.get(j).getY());
                                }
                                gc.stroke();

                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }

                            }
                            gc.restore();
                        }
                    }

                } else if (drawType == DrawTypes.BITMAP || drawType == DrawTypes.BITMAP_FIT) {     //  ======================== Bitmap-Image zeichnen ============================================================

                    // The third path point holds the signed width and height of the picture; a
                    // zero width or height skips the element.
                    if (koors.size() >= 3 && koors.get(2).getX() != 0 && koors.get(2).getY() != 0) {
                        Image cImage = getCacheImage(element.getText());

                        if (cImage != null && cImage.getWidth() > 0 && cImage.getHeight() > 0) {
                            // The smaller x and larger y of the box give its top left corner,
                            // whichever way it was dragged.
                            double lx = min(0, koors.get(2).getX());
                            double ly = max(0, koors.get(2).getY());

                            // Drawing units per image pixel in each direction; BITMAP keeps the
                            // aspect ratio by using the smaller factor for both. Example: box 10 x
                            // 5 for a 1000 x 1000 picture: 0.01 and 0.005 become 0.005, giving a 5
                            // x 5 picture.
                            double sw = abs(koors.get(2).getX()) / cImage.getWidth();
                            double sh = abs(koors.get(2).getY()) / cImage.getHeight();
                            if (drawType == DrawTypes.BITMAP) {
                                if (sw >= sh) {
                                    lx = lx / sw * sh;
                                    sw = sh;
                                }else{
                                    ly = ly / sh * sw;
                                    sh = sw;
                                }
                            }

                            gc.save();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(- displayKoor.getX() + xZeichnung + element.getX() + lx, displayKoor.getY() - yZeichnung - element.getY() - ly);
                            gc.scale(sw, sh);

                            // Ausgewähltes Bild wird unter der Auswahlfarbe gezeichnet
                            if (element.isSelected() && modus != DrawModus.CHANGE && modus != DrawModus.DELETE && modus != DrawModus.MOVE_1) {
                                gc.drawImage(cImage, 0, 0, cImage.getWidth(), cImage.getHeight());
                            }
                            gc.beginPath();
                            gc.moveTo(0, 0);
                            gc.lineTo(cImage.getWidth(), 0);
                            gc.lineTo(cImage.getWidth(), cImage.getHeight());
                            gc.lineTo(0, cImage.getHeight());
                            gc.closePath();
                            gc.fill();

                            if (!element.isSelected() || (modus == DrawModus.CHANGE || modus == DrawModus.DELETE  || modus == DrawModus.MOVE_1)) {
                                gc.drawImage(cImage, 0, 0, cImage.getWidth(), cImage.getHeight());
                            }

                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();

                        }else {
                            // No loadable picture: the outline of the path is filled as a
                            // placeholder.
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                            for (int j = 1; j < koors.size(); j++) {
                                gc.lineTo(koors.get(j).getX(), -koors.get(j).getY());
                            }
                            gc.closePath();
                            gc.fill();

                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();
                        }
                    }

                } else if (drawGroup == DrawGroup.FRAME || drawGroup == DrawGroup.STRAIGHT) {      // =====================================Linie aus Koordinaten zeichnen ===================================================
                    if (koors.size() >= 2) {
                        gc.setLineWidth(drawWidth * zeichnungsZoom);

                        gc.save();
                        gc.beginPath();
                        gc.translate(canvasWidth / 2, canvasHeight / 2);
                        gc.scale(zoom, zoom);
                        gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                        gc.moveTo(koors.get(0).getX(), -koors.get(0).getY());
                        for (int i = 1; i < koors.size(); i++) {
                            gc.lineTo(koors.get(i).getX(), -koors.get(i).getY());
                        }
                        // The path is closed for fills and for outlines whose first and last
                        // points are equal.
                        if (drawFill || (koors.size() >= 3 && koors.get(0).equals(koors.get(koors.size() - 1)))) {
                            gc.closePath();
                        }

                        // Only plain dashes apply here; dotted settings are ignored for frames and
                        // straight lines.
                        if (drawDashEmpty > 0 && drawPointEmpty == 0) {
                            gc.setLineDashes(drawDash * zeichnungsZoom, drawDashEmpty * zeichnungsZoom);
                        }
                        if (drawType == DrawTypes.POINTER) {
                            double xr = koors.get(1).getX();
                            double yr = koors.get(1).getY();
                            // POINTER draws an arrowhead at its second point, turned by the angle
                            // of that point from the y axis.
                            double ang = atan2(xr, yr);
                            double sp = drawWidth * zeichnungsZoom;
                            gc.moveTo(xr - sp * 4 * sin(ang) - sp * 3.3 * cos(ang), -yr + sp * 4 * cos(ang) - sp * 3.3 * sin(ang));
                            gc.lineTo(xr + sp * 1 * sin(ang), -yr - sp * 1 * cos(ang));
                            gc.lineTo(xr - sp * 4 * sin(ang) + sp * 3.3 * cos(ang), -yr + sp * 4 * cos(ang) + sp * 3.3 * sin(ang));
                        }

                        if (drawFill) {
                            gc.fill();
                        }
                        if (drawStroke) {
                            gc.stroke();
                        }

                        if (selectedKoor != null && drawFill) {
                            if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                pointer = element;
                            }
                        }
                        gc.restore();

                        if (selectedKoor != null) {
                            for (int j = 0; j < (koors.size() - 1); j++) {
                                // Step along each segment is half a point in drawing units; a hit
                                // within 10 screen pixels of any sample selects the element.
                                // Example: a 10 unit segment at 0.07 units per point takes about
                                // 286 samples.
                                double distZelle = 1 / koors.get(j).distance(koors.get(j + 1)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {

                                    Point2D koord = element.getPoint().add(xZeichnung, yZeichnung).add(koors.get(j).add((koors.get(j + 1).subtract(koors.get(j))).multiply(z)));
                                    if (selectedKoor.distance(koord) <= 10 / zoom) {         // px / zoom
                                        pointer = element;
                                    }
                                }
                            }
                        }
                    }

                } else if (drawGroup == DrawGroup.CIRCLE) {    // =================================Symbole Kreise zeichnen ======================================================
                    double sx = element.getScale() / 200;

                    if (koors.size() >= 2) {
                        // For circles drawWidth equals the element scale, so sx works out to
                        // radius / 100, and the 100-unit circle path is drawn at the stored
                        // radius.
                        sx = sx * abs(((koors.get(1)).magnitude() / drawWidth * 2));
                    }

                    gc.setLineWidth(drawWidth / sx * zeichnungsZoom);

                    gc.save();
                    gc.beginPath();

                    gc.translate(canvasWidth / 2, canvasHeight / 2);
                    gc.scale(zoom, zoom);
                    gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                    gc.rotate(element.getAngle());
                    gc.scale(sx, sx);

                    if (selectedKoor != null) {
                        // Clicks within 10 screen pixels of the ring select the circle; filled
                        // circles are also picked inside.
                        if (abs(selectedKoor.distance(element.getPoint().add(xZeichnung, yZeichnung)) - (sx * 100)) <= 10 / zoom) {
                            pointer = element;
                        }
                    }
                    gc.appendSVGPath(drawSymbol);

                    if (drawFill) {
                        gc.fill();
                    }
                    if (drawStroke) {
                        gc.stroke();
                    }

                    if (selectedKoor != null && drawFill) {
                        if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                            pointer = element;
                        }
                    }
                    gc.restore();

                } else {     // ============================================= Elemente aus Bezier Koordinaten zeichnen ====================================================

                    // The element is drawn if any bezier point lies within one canvas width or
                    // height of the view centre.
                    boolean koInScope = false;
                    final ArrayList<Point2D> bezier = element.getBezier();

                    for (int i = 0; i < bezier.size(); i++) {    // Prüfen, ob ein Stützpunkt im sichtbaren Bereich liegt
                        if (abs(displayKoor.getX() - xZeichnung - element.getX() - bezier.get(i).getX()) < (canvasWidth / 2 / zoom * 2) && abs(displayKoor.getY() - yZeichnung - element.getY() - bezier.get(i).getY()) < (canvasHeight / 2 / zoom * 2)) {
                            koInScope = true;
                        }
                    }
                    if (koInScope) {
                        gc.setLineWidth(drawWidth * zeichnungsZoom);

                        // A zero scale would collapse the symbols, so it is replaced by 1 in the
                        // element.
                        if (element.getScale() == 0) {
                            element.setScale(1);
                        }

                        // drawUnder types skip the main stroke; only the symbols along the line
                        // are drawn.
                        if (!drawUnder) {
                            if (drawDashEmpty > 0 && drawPointEmpty == 0) {
                                gc.setLineDashes(drawDash * zeichnungsZoom, drawDashEmpty * zeichnungsZoom);
                            } else if (drawDashEmpty == 0 && drawPointEmpty > 0) {
                                // A zero dash with round caps draws dots spaced by the gap;
                                // setting both gives a dash and dot pattern.
                                gc.setLineDashes(0, drawPointEmpty * zeichnungsZoom);
                            } else if (drawPointEmpty > 0) {
                                gc.setLineDashes(drawDash * zeichnungsZoom, drawPointEmpty * zeichnungsZoom, 0, drawPointEmpty * zeichnungsZoom);
                            } else {
                                gc.setLineDashes(null);
                            }
                            gc.save();
                            gc.beginPath();

                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);

                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            // The bezier list holds one start point followed by three points for
                            // each cubic segment.
                            gc.moveTo(bezier.get(0).getX(), -bezier.get(0).getY());
                            for (int i = 1; i < bezier.size(); i += 3) {
                                gc.bezierCurveTo(bezier.get(i).getX(), -bezier.get(i).getY(), bezier.get(i + 1).getX(), -bezier.get(i + 1).getY(), bezier.get(i + 2).getX(), -bezier.get(i + 2).getY());
                            }

                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }

                            if (selectedKoor != null && drawFill) {
                                if (gc.isPointInPath((-displayKoor.getX() + selectedKoor.getX()) * zoom + canvasWidth / 2, (displayKoor.getY() - selectedKoor.getY()) * zoom + canvasHeight / 2)) {
                                    pointer = element;
                                }
                            }
                            gc.restore();
                        }

                        // This loop also runs without symbols when a click is pending, so lines
                        // can be picked anywhere along the curve.
                        if (drawDistance > 0 || selectedKoor != null) {         // Einzelsymbole entlang der Linie zeichnen
                            boolean firstPoint = true;

                            int aZ = 0;

                            gc.setFill(gc.getStroke());
                            gc.setLineWidth(drawSymbolWidth);

                            Point2D oKoord = element.getPoint();

                            for (int i = 0; i < bezier.size() - 3; i += 3) {

                                double distZelle = 1 / bezier.get(i).distance(bezier.get(i + 3)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {

                                    Point2D koord = element.getPoint().add(b.bezierInterpolation(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3)));

                                    // ROCK elements with six points or fewer cannot be picked
                                    // here; they are toggled together with the larger ROCK element
                                    // they follow.
                                    if (selectedKoor != null && selectedKoor.distance(koord.add(xZeichnung, yZeichnung)) <= 10 / zoom && (element.getType() != DrawTypes.ROCK || element.getPath().size() > 6)) {
                                        pointer = element;
                                    }

                                    // A symbol is placed once the distance from the last one
                                    // reaches drawDistance, and the first one already at half
                                    // that. Example: 8 points at 0.0706 units per point gives
                                    // 0.565 between symbols and 0.282 to the first.
                                    if (drawDistance > 0 && (oKoord.distance(koord) >= drawDistance * zeichnungsZoom || (firstPoint && oKoord.distance(koord) >= drawDistance * zeichnungsZoom / 2)) && aZ <= limit) {

                                        firstPoint = false;
                                        oKoord = koord;
                                        gc.save();
                                        gc.beginPath();

                                        gc.translate(canvasWidth / 2, canvasHeight / 2);
                                        gc.scale(zoom, zoom);
                                        gc.translate(-displayKoor.getX() + xZeichnung + koord.getX(), displayKoor.getY() - yZeichnung - koord.getY());
                                        // The element scale multiplies the symbol size; a negative
                                        // scale mirrors the symbols to the other side.
                                        gc.scale(element.getScale() * zeichnungsZoom, element.getScale() * zeichnungsZoom);

                                        Point2D p = b.bezierTangente(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                        // Symbols are turned to follow the tangent, with y negated
                                        // for the screen.
                                        gc.rotate(atan2(-p.getY(), p.getX()) / PI * 180);

                                        gc.appendSVGPath(drawSymbol);
                                        if (drawSymbolFill) {
                                            gc.fill();
                                        } else {
                                            gc.stroke();
                                        }
                                        gc.restore();
                                        aZ++;
                                    }
                                }
                            }
                        }

                        // Builds the extra parallel line: each curve sample is moved sideways by
                        // distanceEntry times scale, and samples that come too close to the main
                        // line are dropped.
                        if (drawEntry > 0) { // === EINSTIEG ===

                            ArrayList<Point2D> pointer1 = new ArrayList<>();
                            ArrayList<Point2D> pointer2 = new ArrayList<>();

                            ArrayList<Point2D> pointerFinal = new ArrayList<>();

                            for (int i = 0; i < bezier.size() - 3; i += 3) {
                                double distZelle = 1 / bezier.get(i).distance(bezier.get(i + 3)) * zeichnungsZoom / 2;

                                for (double z = 0; z < 1; z += distZelle) {
                                    Point2D koord = b.bezierInterpolation(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    Point2D p = b.bezierTangente(z, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    double angle = atan2(-p.getY(), p.getX());
                                    pointer1.add(koord);
                                    // The offset is perpendicular to the tangent angle; its sign
                                    // follows distanceEntry and the element scale.
                                    pointer2.add(new Point2D(koord.getX() - sin(angle) * distanceEntry * element.getScale() * zeichnungsZoom, koord.getY() - cos(angle) * distanceEntry * element.getScale() * zeichnungsZoom));
                                }
                            }
                            // The curve end is added as well, since the sampling loop stops short
                            // of it.
                            if (bezier.size() > 3) {    // letzter Punkt
                                Point2D koord = b.bezierInterpolation(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                                Point2D p = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                                double angle = atan2(-p.getY(), p.getX());
                                pointer1.add(koord);
                                pointer2.add(new Point2D(bezier.get(bezier.size() - 1).getX() - sin(angle) * distanceEntry * element.getScale() * zeichnungsZoom, bezier.get(bezier.size() - 1).getY() - cos(angle) * distanceEntry * element.getScale() * zeichnungsZoom));
                            }

                            // Each offset sample is checked against the main-line samples up to
                            // 100 places before and after it, wrapping around at the ends.
                            final int range = Math.min(100, (pointer2.size() / 2 - 1)); // wie weit links bzw. rechts gesucht wird, um Überschneidungen zu erkennen

                            for (int i = 0; i < pointer2.size(); i++) {
                                boolean pointOK = true;

                                for (int j = i - range; j <= i + range; j++) {
                                    int j1 = (j + 2 * pointer2.size()) % pointer2.size();
                                    // Offset points closer than 99 percent of the intended
                                    // distance are dropped, which cuts off the loops an offset
                                    // forms at tight bends.
                                    if (pointer2.get(i).distance(pointer1.get(j1)) / zeichnungsZoom < 0.99 * Math.abs(distanceEntry)) {
                                        pointOK = false;
                                        break;
                                    }
                                }

                                if (pointOK) {
                                    pointerFinal.add(pointer2.get(i));
                                }
                            }

                            // The kept points are passed to b.interpolate with curve 0.25 and
                            // drawn as cubic segments.
                            ArrayList<Point2D> pointerBezier = b.interpolate(pointerFinal, 0.25);

                            if (drawSinterDash > 0) {
                                gc.setLineDashes(drawSinterDash * zeichnungsZoom, drawSinterDashEmpty * zeichnungsZoom);
                            } else {
                                gc.setLineDashes(null);
                            }

                            gc.setLineWidth(drawEntry * zeichnungsZoom);
                            gc.save();
                            gc.beginPath();
                            gc.translate(canvasWidth / 2, canvasHeight / 2);
                            gc.scale(zoom, zoom);
                            gc.translate(-displayKoor.getX() + xZeichnung + element.getX(), displayKoor.getY() - yZeichnung - element.getY());

                            gc.moveTo(pointerBezier.get(0).getX(), -pointerBezier.get(0).getY());
                            for (int i = 1; i < pointerBezier.size(); i += 3) {
                                gc.bezierCurveTo(pointerBezier.get(i).getX(), -pointerBezier.get(i).getY(), pointerBezier.get(i + 1).getX(), -pointerBezier.get(i + 1).getY(), pointerBezier.get(i + 2).getX(), -pointerBezier.get(i + 2).getY());
                            }
                            if (drawFill) {
                                gc.fill();
                            }
                            if (drawStroke) {
                                gc.stroke();
                            }
                            gc.restore();
                        }
                    }
                }
            }
        }

        if (pointer != null) {

            // Clicking a ROCK element with more than six points also toggles up to three following
            // ROCK elements with six points or fewer, taken from the sorted view.
            if (pointer.getType() == DrawTypes.ROCK && pointer.getPath().size() > 6) {
                Element pointerUnten = null, pointerMitte = null, pointerOben = null;

                int pos = sortedElements.indexOf(pointer);
                pos++;
                if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                    pointerUnten = sortedElements.get(pos);
                    pos++;
                    if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                        pointerMitte = sortedElements.get(pos);
                        pos++;
                        if (pos < sortedElements.size() && sortedElements.get(pos).getType() == DrawTypes.ROCK && sortedElements.get(pos).getPath().size() <= 6) {
                            pointerOben = sortedElements.get(pos);
                        }
                    }
                }
                if (pointerUnten != null) {
                    // The group members take the state the main element is about to get, since its
                    // toggle happens further down.
                    pointerUnten.setSelected(!pointer.isSelected());
                }
                if (pointerMitte != null) {
                    pointerMitte.setSelected(!pointer.isSelected());
                }
                if (pointerOben != null) {
                    pointerOben.setSelected(!pointer.isSelected());
                }
            }

            // Only one element is toggled per click: the last one hit in draw order.
            pointer.setSelected(!pointer.isSelected());

            lastSelectedElement = null;

            // Only SELECT and MOVE_1 keep the toggled element as the single last selection.
            if ((modus == DrawModus.SELECT || modus == DrawModus.MOVE_1) && pointer.isSelected())   {
                lastSelectedElement = pointer;
            }
        }

        // Resets dashes, colors and width so later drawing on gc starts from known values.
        gc.setLineDashes(null);                                 // Defaults
        gc.setStroke(Color.RED);
        gc.setFill(Color.RED);
        gc.setLineWidth(1.0);

        // In DELETE mode the click above selects, and every selected element is deleted in the
        // same pass.
        if (modus == DrawModus.DELETE && isElementSelected()) { // Ausgewählte Elemente löschen

            removeSelected();
        }
        // The pending click is used up.
        selectedKoor = null;
    }

    
    /**
     * Ausgabe der Elemente als SVG-Elemente in die Exportdatei
     */
    public void exportElements(PrintWriter out, Point2D verschiebungPunkt, double scale, double maßstab,
            Setup setup, Ribbon ribbon, ObservableList<Symbol> symbole) {
        
        // Same preference and default as drawElements, capping symbols and hatch lines per
        // element.
        int maxSymbole = Preferences.userNodeForPackage(de.bratator.BrataTor.class).getInt("maxSymbols", 500);
        
        // pt plays the role of cmZoom and m that of zeichnungsZoom: output units per point with
        // and without the extra scaling.
        double pt = scale * maßstab / 100 / 72 * 2.54;           // Umrechnungsfaktor mit Skalierung
        double m = maßstab / 100 / 72 * 2.54;                    // Umrechnungsfaktor ohne Skalierung
        
        // Schrittweite: Maßstab/25 bei 2,5er-Maßstäben, sonst Maßstab/20
        double m1 = maßstab;
        // Same scale bar rule as drawElements: maßstab/25 for 2.5 scales, else maßstab/20.
        if (maßstab / Math.pow(10d, Math.round(Math.log10(maßstab))) == 2.5) { 
            m1 = maßstab / 25;
        } else {
            m1 = maßstab / 20;
        }
        
        // Elements are written in sorted order, so later SVG elements cover earlier ones as on
        // screen. The filter and the drawDetail setting are not applied here.
        for (Element element : sortedElements) {
                        
            DrawElement ds = prepareDrawElement(element, pt, m, m1, setup, symbole);
            
            double tmpDrawDistance = ds.drawDistance;
            double tmpDrawWidth = ds.drawWidth;
            double tmpDrawSymbolWidth = ds.drawSymbolWidth;
            double tmpDrawDash = ds.drawDash;
            double tmpDrawDashEmpty = ds.drawDashEmpty;
            double tmpDrawPointEmpty = ds.drawPointEmpty;
            double tmpDrawSinterDash = ds.drawSinterDash;
            double tmpDrawSinterDashEmpty = ds.drawSinterDashEmpty;
            double tmpDrawLegende = ds.drawLegende;
            boolean tmpDrawUnder = ds.drawUnder;
            boolean tmpDrawFill = ds.drawFill;
            boolean tmpDrawStroke = ds.drawStroke;
            boolean tmpDrawSymbolFill = ds.drawSymbolFill;
            boolean tmpDrawHatch = ds.drawHatch;
            boolean tmpDrawDetail = ds.drawDetail;
            boolean tmpDrawRoundCap = ds.drawRoundCap;
            boolean tmpDrawPattern = ds.drawPattern;
            double tmpXdist = ds.xdist;
            double tmpYdist = ds.ydist;
            double tmpXsymb = ds.xsymb;
            double tmpYsymb = ds.ysymb;
            double tmpXrand = ds.xrand;
            double tmpYrand = ds.yrand;
            boolean tmpRotRand = ds.rotRand;
            String tmpDrawFont = ds.drawFont;
            String tmpDrawSymbol = ds.drawSymbol;
            String tmpDrawSymbolName = ds.drawSymbolName;
            double tmpDrawSymbolScale = ds.drawSymbolScale;
            boolean tmpDrawSymbolError = ds.drawSymbolError;
            double tmpDrawEntry = ds.drawEntry;
            double tmpDistanceEntry = ds.distanceEntry;
            DrawTypes tmpDrawType = ds.drawType;
            DrawGroup tmpDrawGroup = ds.drawGroup;
            Color tmpDrawColorElement = ds.drawColorElement;
            Color tmpDrawFillElement = ds.drawFillElement;
          
            // Elemente mit fehlerhaftem Symbol werden nicht ausgegeben
            if (tmpDrawSymbolError) {
                continue;
            }
            
            // Geschlossene Elemente mit Füllung versehen, wenn Füllfarbe nicht 0 ist
            ArrayList<Point2D> dukte = element.getPath();
            // The same auto-fill rule as on screen: closed paths and circles are filled when the
            // fill color is visible.
            if (((dukte.size() >= 3 && dukte.get(0).equals(dukte.get(dukte.size() - 1))) || tmpDrawType == DrawTypes.CIRCLE) && tmpDrawFillElement.getOpacity() != 0) {
                tmpDrawFill = true;
            }
            
            // Colors become hex channels truncated from 255 times the 0 to 1 value, so 0.5 becomes
            // 7f; opacity goes into separate attributes.
            String drawColor = tmpDrawStroke ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()))
                    : "none";
            String drawFill = tmpDrawFill ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawFillElement.getRed()), (int) (255 * tmpDrawFillElement.getGreen()), (int) (255 * tmpDrawFillElement.getBlue()))
                    : "none";
            String drawColorOpacity = String.format("%.2f", tmpDrawColorElement.getOpacity());
            String drawFillOpacity = String.format("%.2f", tmpDrawFillElement.getOpacity());
            // Symbols along lines are either filled or stroked in the stroke color, never both.
            String drawSymbolFill = tmpDrawSymbolFill ? 
                    String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()))
                    : "none";
            String drawSymbolStroke = tmpDrawSymbolFill ? 
                    "none"
                    : String.format("#%02x%02x%02x", (int) (255 * tmpDrawColorElement.getRed()), (int) (255 * tmpDrawColorElement.getGreen()), (int) (255 * tmpDrawColorElement.getBlue()));

            String lineCap = tmpDrawRoundCap ? "round" : "square";

            String dashes = "";
            // Same dash cases as drawElements, written as stroke-dasharray in output units.
            if (tmpDrawDashEmpty > 0 && tmpDrawPointEmpty == 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f\" ", tmpDrawDash * m, tmpDrawDashEmpty * m);
            } else if (tmpDrawDashEmpty == 0 && tmpDrawPointEmpty > 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f\" ", 0.0, tmpDrawPointEmpty * m);
            } else if (tmpDrawPointEmpty > 0) {
                dashes = String.format("stroke-dasharray=\"%.2f %.2f %.2f %.2f\" ", tmpDrawDash * m, tmpDrawPointEmpty * m, 0.0, tmpDrawPointEmpty * m);
            }
            
            if (tmpDrawGroup == DrawGroup.TEXT) {
                
                String fontStyle = "";
                if (element.getStyle() == FontStyle.BOLD) {
                    fontStyle = " font-weight:bold;";
                } else if (element.getStyle() == FontStyle.ITALIC) {
                    fontStyle = " font-style:italic;";
                }
                
                String font = "";
                
                // anchor-point of text, left/central/right
                String anchor;
                if (element.getAlign() == FontAlign.LEFT) {
                    anchor = "start";
                } else if (element.getAlign() == FontAlign.RIGHT) {
                    anchor = "end";
                } else {
                    anchor = "middle";
                }
                
                // The SVG y axis points down, so the y offset is negated. The text is moved
                // sideways by half of 0.75 times its size, shown at 0.75 times its size in pt and
                // scaled by m.
                String s = String.format("\t<text xml:space=\"preserve\" transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" fill=\"%s\" text-anchor=\"%s\" style=\"font-family:%s; font-size:%.2fpt;" + fontStyle + "\">",
                        (- verschiebungPunkt.getX() + xZeichnung + element.getX() - (0.75 * Math.sin(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * m)),
                        (+ verschiebungPunkt.getY() - yZeichnung - element.getY() + (0.75 * Math.cos(element.getAngle() * Math.PI / 180) * element.getScale() / 2 * m)),
                        element.getAngle(), 
                        m, 
                        drawColor,
                        anchor,
                        tmpDrawFont, 
                        0.75 * element.getScale()
                ).replace(",", ".");

                String t = element.getText();
                if (t.contains("$")) {
                    t = textVariablen(t, höhle);
                }
                if (!t.contains("\n")) {
                    s = s + String.format("%s</text>", utf8(t));
                } else {
                    // With the -1 limit, empty lines, trailing ones too, are kept. Each line
                    // becomes a tspan with offsets centred on the anchor: three lines sit at -1, 0
                    // and +1 steps.
                    String[] zeilen = t.split("\n", -1);
                    for (int i = 0; i <= zeilen.length - 1; i++) {
                        // Zeilen um die Mitte verteilt positionieren
                        s = s + String.format("<tspan x=\"0cm\" y=\"%.2fcm\">", 0.02998611111111111 * element.getScale() * (+ (- (zeilen.length - 1.0) / 2.0) + i)).replace(",", ".");
                        s = s + String.format("%s</tspan>", utf8(zeilen[i]));
                    }
                    s = s + String.format("</text>");
                }

                out.println(s);
                
            } else  if (tmpDrawType == DrawTypes.LEARN) {
                
                // keine Ausgabe
                
            } else if (tmpDrawHatch) {
                
                // Hatching is computed as on screen with m in place of zeichnungsZoom, capped at
                // maxSymbole + 1 lines.
                Schraffur s = new Schraffur();
                s.setPath(dukte, xZeichnung + element.getX(), yZeichnung + element.getY());
                s.calcSchraffur(tmpDrawType, 6 * m, m1);
                
                if (s.getSchraffur().size() >= 1) {
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" ", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap);

                    p = p + String.format("d=\"");
                    int j = 0;
                    for (int i = 0; j < s.getSchraffur().size() && i <= maxSymbole; i++, j++) {
                        p = p + String.format("M %.2f %.2f L %.2f %.2f ", 
                                ((Line) s.getSchraffur().get(j)).getStartX(), - ((Line) s.getSchraffur().get(j)).getStartY(), 
                                ((Line) s.getSchraffur().get(j)).getEndX(), - ((Line) s.getSchraffur().get(j)).getEndY());
                    }
                    p = p + "\" />";

                    // String.format follows the default locale, so decimal commas are turned into
                    // points for SVG.
                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    
                    out.println(p);
                }
                
            } else if (tmpDrawPattern) {
                
                // Pattern placement repeats the screen logic with m in place of zeichnungsZoom,
                // using its own seed-0 generator.
                double r = element.getAngle();
                ArrayList<Point2D> symbol1d = new ArrayList<>();
                
                double symbolWidth = tmpDrawSymbolScale * m;
                
                double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
                double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
                
                double xlength = tmpXsymb * symbolWidth / 2;
                double ylength = tmpYsymb * symbolWidth / 2;
                
                double xdist = tmpXdist * symbolWidth;
                double ydist = tmpYdist * symbolWidth;
                
                double xrandzufall = (tmpXrand * symbolWidth);
                double yrandzufall = tmpYrand * symbolWidth;
                
                for (int i = 0; i < dukte.size() - 1; i++) {
                    xmin = Math.min(xmin, dukte.get(i).getX());
                    xmax = Math.max(xmax, dukte.get(i).getX());
                    ymin = Math.min(ymin, dukte.get(i).getY());
                    ymax = Math.max(ymax, dukte.get(i).getY());
                }
                
                double xanfang = Math.floor((xZeichnung + element.getX() + xmin) / xdist) * xdist;
                double xende = Math.ceil((xZeichnung + element.getX() + xmax) / xdist) * xdist;
                double yanfang = Math.floor((yZeichnung + element.getY() + ymin) / ydist) * ydist;
                double yende = Math.ceil((yZeichnung + element.getY() + ymax) / ydist) * ydist;

                Schnitte s = new Schnitte();
                s.setPath(dukte);
                
                Random zufall = new Random();
                zufall.setSeed(0);
                
                // nach Y absteigend setzen
                int i = 0;
                for (double y = yende; y > yanfang; y -= ydist) {
                    for (double x = xanfang + y / ydist % 2 / 2 * xdist; x < xende; x += xdist) {

                        double xr = x + xrandzufall * (+ (zufall.nextDouble() - 0.5));
                        double yr = y + yrandzufall * (+ (zufall.nextDouble() - 0.5));
                                
                        // nur Symbol im Inneren platzieren, nicht angeschnittene (mit randomisiertem Wert)
                        // ungerade Anzahl an Schnittpunkten auf horizontale Linie ist innerhalb eines beliebigen Polygons - bez Flächen-Element liegt
                        if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() - xlength,        yr - yZeichnung - element.getY() - ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() - ylength))) 
                            if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() - xlength,    yr - yZeichnung - element.getY() + ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() + ylength)))
                                if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() + xlength, yr - yZeichnung - element.getY() - ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() - ylength))) 
                                    if (s.ungeradeSchnittpunkte(new Point2D(xr - xZeichnung - element.getX() + xlength, yr - yZeichnung - element.getY() + ylength), new Point2D(xende - xZeichnung - element.getX(), yr - yZeichnung - element.getY() + ylength))) {
                                        symbol1d.add(new Point2D(xr, yr));
                                        i++;
                                    }
                        
                        if (i > maxSymbole) {
                            break;
                        }
                    }
                    if (i > maxSymbole) {
                        break;
                    }
                }
                
                for (Point2D p : symbol1d) {

                    String p1 = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />", 
                        - verschiebungPunkt.getX() + p.getX(), + verschiebungPunkt.getY() - p.getY(), 
                        tmpRotRand ? r + 360 * zufall.nextDouble() : r, symbolWidth, tmpDrawWidth / symbolWidth * m, 
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap, tmpDrawSymbol);
                    p1 = p1.replace(",", ".");
                    out.println(p1);

                }
                
            } else if (tmpDrawGroup.toString().contains("SYMBOL")) {
                
                // Standardsymbole
                double skalierung;
                // Same scaling per group as on screen; the stroke width is divided by the scale so
                // it comes out as drawWidth times m after the transform.
                if (tmpDrawGroup == DrawGroup.SYMBOL_RANDOM) {
                    skalierung = element.getScale() / 200;
                } else if (tmpDrawGroup == DrawGroup.SYMBOL_LEGENDE) {
                    skalierung = tmpDrawLegende;
                } else if (tmpDrawGroup == DrawGroup.SYMBOL_CUSTOM) {
                    skalierung = tmpDrawSymbolScale * m;
                } else {
                    skalierung = element.getScale() / 200 * m;
                }
                
                String p = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                        -verschiebungPunkt.getX() + xZeichnung + element.getX(), 
                        +verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                        element.getAngle(),
                        skalierung, 
                        tmpDrawWidth / skalierung * m,
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap,
                        tmpDrawSymbol);
                p = p.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                out.println(p);
                
                // Beschriftung der Maßstabsbalken
                if (tmpDrawType == DrawTypes.SCALE_H) {
                    // Scale bar labels repeat the bar length in metres next to the bar.
                    out.println(String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"middle\" style=\"font-family:%s; font-size:%.2fpt;\">",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX() - (tmpDrawWidth * m * 1), 
                            + verschiebungPunkt.getY() - yZeichnung - element.getY() + (tmpDrawWidth * m * 18), 
                            element.getAngle(),
                            drawColor, 
                            tmpDrawFont, 
                            tmpDrawWidth * m * 9
                    ).replace(",", ".") + new DecimalFormat("0.#").format(m1) + " m</text>");
                } else if (tmpDrawType == DrawTypes.SCALE_V) {
                    out.println(String.format("\t<text transform=\"translate(%.2f %.2f) rotate(%.2f)\" fill=\"%s\" text-anchor=\"start\" style=\"font-family:%s; font-size:%.2fpt;\">",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX() + (tmpDrawWidth * m * 10), 
                            + verschiebungPunkt.getY() - yZeichnung - element.getY() + (tmpDrawWidth * m * 4), 
                            element.getAngle(),
                            drawColor, 
                            tmpDrawFont, 
                            tmpDrawWidth * m * 9
                    ).replace(",", ".") + new DecimalFormat("0.#").format(m1) + " m</text>");
                }
                                
            } else if (tmpDrawType == DrawTypes.BITMAP || tmpDrawType == DrawTypes.BITMAP_FIT) {
                
                // Bitmap, Größe aus dem dritten Pfadpunkt
                if (dukte.size() >= 3 && dukte.get(2).getX() != 0 && dukte.get(2).getY() != 0) {

                    Image img = getCacheImage(element.getText());
                    String imageFile = getCacheImageFile(element.getText());

                    // img kann null sein
                    if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {

                        // xr holds the vertical corner value; with BITMAP the width or height is
                        // cut to keep the aspect ratio, as on screen.
                        double xl = Math.min(0, dukte.get(2).getX());
                        double xr = Math.max(0, dukte.get(2).getY());

                        double b = Math.abs(dukte.get(2).getX());
                        double h = Math.abs(dukte.get(2).getY());

                        double b1 = b / img.getWidth();
                        double h1 = h / img.getHeight();

                        double m2 = 0;
                        if (tmpDrawType == DrawTypes.BITMAP) {
                            // Seitenverhältnis des Bildes beibehalten
                            if (b1 >= h1) {
                                m2 = h1;
                                xl = xl / b1 * h1; // skalieren
                                b = b / b1 * h1; // skalieren
                            } else {
                                m2 = b1;
                                xr = xr / h1 * b1;
                                h = h / h1 * b1;
                            }
                        }

                        // Backslashes become slashes and & and quotes are escaped so the path fits
                        // inside the href attribute.
                        String p = String.format("\t<image x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" xlink:href=\"file:///%s\" preserveAspectRatio=\"none\"/>",
                                - verschiebungPunkt.getX() + xZeichnung + element.getX() + xl,
                                + verschiebungPunkt.getY() - yZeichnung - element.getY() - xr,
                                b,
                                h,
                                imageFile.replace("\\", "/").replace("&", "&amp;").replace("\"", "&quot;")).replace(",", ".");

                        out.println(p);
                    }
                }
                
            } else if (tmpDrawGroup == DrawGroup.FRAME || tmpDrawGroup == DrawGroup.STRAIGHT) {
                
                // als Linie zuweisen
                if (dukte.size() >= 2) {
                    
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap,
                            dashes);

                    p = p + String.format("d=\"M %.2f %.2f L ", dukte.get(0).getX(), -dukte.get(0).getY());

                    for (int i = 1; i < dukte.size(); i++) {
                        p = p + String.format("%.2f %.2f ", dukte.get(i).getX(), -dukte.get(i).getY());
                    }
                    // Closed outlines get Z.
                    if (dukte.size() >= 3 && dukte.get(0).equals(dukte.get(dukte.size() - 1))) {
                        p = p + "Z ";
                    }

                    // Arrowhead points for POINTER, the same as on screen.
                    if (tmpDrawType == DrawTypes.POINTER) {
                        double x = dukte.get(1).getX();
                        double y = dukte.get(1).getY();
                        double tri = Math.atan2(x, y);
                        double pt1 = tmpDrawWidth * m;

                        p = p + String.format("M %.2f %.2f ", (x - 4 * pt1 * Math.sin(tri) - 3.3 * pt1 * Math.cos(tri)), (-y + 4 * pt1 * Math.cos(tri) - 3.3 * pt1 * Math.sin(tri)));
                        p = p + String.format("L %.2f %.2f ", (x + 1 * pt1 * Math.sin(tri)), (-y - 1 * pt1 * Math.cos(tri)));
                        p = p + String.format("L %.2f %.2f ", (x - 4 * pt1 * Math.sin(tri) + 3.3 * pt1 * Math.cos(tri)), (-y + 4 * pt1 * Math.cos(tri) + 3.3 * pt1 * Math.sin(tri)));
                    }

                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    out.println(p);
                    
                }
                
            } else if (tmpDrawGroup == DrawGroup.CIRCLE) {

                // Standardsymbol Kreis, Skalierung über Radius und Strichstärke
                double skalierung = element.getScale() / 200;
                // Same radius rule as on screen: the scale becomes radius / 100.
                if (dukte.size() >= 2) {
                    double abstand = dukte.get(1).magnitude();
                    skalierung = skalierung * Math.abs(abstand / tmpDrawWidth * 2);
                }
                
                String p = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                        - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), element.getAngle(),
                        skalierung, tmpDrawWidth / skalierung * m,
                        drawColor, drawColorOpacity,
                        drawFill, drawFillOpacity,
                        lineCap,
                        tmpDrawSymbol);
                p = p.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                out.println(p);
                
            } else if (tmpDrawType == DrawTypes.CLOSE) {
                
                // keine Ausgabe
                
            } else {
                 
                // All other types are written as one cubic path from the bezier list, so it must
                // hold 3k+1 points.
                ArrayList<Point2D> bezier = element.getBezier();

                // A zero scale becomes 1 in the element, as on screen.
                if (element.getScale() == 0) {
                    element.setScale(1.0);
                }

                // default: all lines as bezier
                if (!tmpDrawUnder) {
                    
                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s", 
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(), 
                            tmpDrawWidth * m, 
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity, lineCap,
                            dashes);

                    p = p + String.format("d=\"M %.2f %.2f C ", bezier.get(0).getX(), -bezier.get(0).getY());
                    for (int i = 1; i < bezier.size(); i++) {
                        p = p + String.format("%.2f %.2f ", bezier.get(i).getX(), -bezier.get(i).getY());
                    }
                    // Filled curves are closed with Z.
                    if (tmpDrawFill) {
                        p = p + String.format("Z");
                    }
                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    out.println(p);

                }

                // Symbols along the line use the same spacing rule as on screen, up to maxSymbole
                // + 1 of them.
                if (tmpDrawDistance > 0) {
                    // Symbole entlang der Linie im Abstand tmpDrawDistance
                    int j = 1;
                    int k = 0;
                    Point2D istPunkt1 = element.getPoint();

                    for (int i = 0; i < bezier.size() - 3; i += 3) {
                        double tt = 1d / bezier.get(i).distance(bezier.get(i + 3)) * m / 2;
                        for (double t = 0; t < 1.0; t = t + tt) {

                            Point2D b1 = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));

                            Point2D istPunkt2 = element.getPoint().add(b1);

                            // Abstand mindestens gemäß tmpDrawDistance; an erster Position, also Startposition ebenfalls wenn Abstand halb gewählt
                            if (tmpDrawDistance > 0 && (istPunkt1.distance(istPunkt2) >= tmpDrawDistance * m || (j == 1 && istPunkt1.distance(istPunkt2) >= tmpDrawDistance * m / 2))) {

                                if (k <= maxSymbole) {

                                    j = 0;
                                    istPunkt1 = istPunkt2;

                                    Point2D b2 = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                                    double z = Math.atan2(-b2.getY(), b2.getX()) / Math.PI * 180;

                                    String p2 = String.format("\t<path transform=\"translate(%.2f %.2f) rotate(%.2f) scale(%.6f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" d=\"%s\" />",
                                            - verschiebungPunkt.getX() + xZeichnung + istPunkt2.getX(), + verschiebungPunkt.getY() - yZeichnung - istPunkt2.getY(), z,
                                            element.getScale() * m, tmpDrawSymbolWidth,
                                            drawSymbolStroke, drawColorOpacity,
                                            drawSymbolFill, drawColorOpacity,
                                            lineCap,
                                            tmpDrawSymbol);
                                    p2 = p2.replace(",", "."); // dann 4.50 durch Windows-Locale statt 4,50
                                    out.println(p2);
                                    k++;

                                } else {

                                    break;

                                }
                            }
                        }
                    }
                }

                // The extra parallel line is built as on screen, with m in place of
                // zeichnungsZoom.
                if (tmpDrawEntry > 0) {
                    
                    // zusätzliche, parallel versetzte Linie
                    double tt = 0;
                    ArrayList<Point2D> ptList = new ArrayList<>();
                    ArrayList<Point2D> ptList1 = new ArrayList<>();
                    ArrayList<Point2D> ptList2 = new ArrayList<>();
                    for (int i = 0; i < bezier.size() - 3; i += 3) {
                        // Schrittweite abhängig von der Segmentlänge
                        tt = 1d / bezier.get(i).distance(bezier.get(i + 3)) * m / 2;
                        for (double t = 0; t < 1.0; t = t + tt) {
                            Point2D b1 = b.bezierInterpolation(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                            Point2D b2 = b.bezierTangente(t, bezier.get(i), bezier.get(i + 1), bezier.get(i + 2), bezier.get(i + 3));
                            double z = Math.atan2(-b2.getY(), b2.getX());
                            ptList.add(b1);
                            // senkrecht zur Tangente versetzter Punkt
                            b1 = new Point2D(b1.getX() - Math.sin(z) * tmpDistanceEntry * element.getScale() * m, b1.getY() - Math.cos(z) * tmpDistanceEntry * element.getScale() * m);
                            ptList1.add(b1);
                        }
                    }

                    if (bezier.size() > 3) {
                        Point2D b1 = b.bezierInterpolation(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                        Point2D b2 = b.bezierTangente(1, bezier.get(bezier.size() - 4), bezier.get(bezier.size() - 3), bezier.get(bezier.size() - 2), bezier.get(bezier.size() - 1));
                        double z = Math.atan2(-b2.getY(), b2.getX());
                        ptList.add(b1);
                        b1 = new Point2D(bezier.get(bezier.size() - 1).getX() - Math.sin(z) * tmpDistanceEntry * element.getScale() * m, bezier.get(bezier.size() - 1).getY() - Math.cos(z) * tmpDistanceEntry * element.getScale() * m);
                        ptList1.add(b1);
                    }

                    // nur versetzte Punkte mit ausreichendem Abstand zur Linie übernehmen
                    int grenze = Math.min(100, ptList1.size() / 2 - 1);
                    for (int i = 0; i < ptList1.size(); i++) {
                        boolean c1 = true;
                        for (int j = i - grenze; j <= i + grenze; j++) {

                            int q = (j + 2 * ptList1.size()) % ptList1.size();
                            if ((ptList1.get(i).distance(ptList.get(q)) / m < 0.99 * Math.abs(tmpDistanceEntry))) {
                                c1 = false;
                                break;
                            }
                        }
                        if (c1) {
                            ptList2.add(ptList1.get(i));
                        }
                    }
                    ptList1 = b.interpolate(ptList2, 0.25);

                    String dashes2 = "";
                    if (tmpDrawSinterDash > 0) {
                        dashes2 = String.format("stroke-dasharray=\"%.2f %.2f\" ", tmpDrawSinterDash * m, tmpDrawSinterDashEmpty * m);
                    }

                    String p = String.format("\t<path transform=\"translate(%.2f %.2f)\" stroke-width=\"%.2f\" stroke=\"%s\" stroke-opacity=\"%s\" fill=\"%s\" fill-opacity=\"%s\" stroke-linecap=\"%s\" stroke-linejoin=\"miter\" %s",
                            - verschiebungPunkt.getX() + xZeichnung + element.getX(), + verschiebungPunkt.getY() - yZeichnung - element.getY(),
                            tmpDrawEntry * m,
                            drawColor, drawColorOpacity,
                            drawFill, drawFillOpacity,
                            lineCap,
                            dashes2);
                    
                    p = p + String.format("d=\"M %.3f %.3f C ", ptList1.get(0).getX(), -ptList1.get(0).getY());
                    for (int i = 1; i < ptList1.size(); i++) {
                        p = p + String.format("%.3f %.3f ", ptList1.get(i).getX(), -ptList1.get(i).getY());
                    }
                    p = p + "\" />";

                    p = p.replace(",", "."); // falls durch Windows-Locale notwendig
                    
                    out.println(p);
                    
                }
                
            }
            
        }    // Elements
        
    }    

    /**
     * Ordnet einem Zeichentyp seine Gruppe zu.
     *
     * @param types Zeichentyp
     * @return Gruppe des Zeichentyps
     */
    public DrawGroup getDrawGroup(DrawTypes types) {
        // Maps each type to its group; any type not listed, such as the LINE, PUIT, DASH, UNDER,
        // CEILING, WATER, DEBRIS, STONE and ROCK types, falls to LINE. drawElements and
        // exportElements find symbol groups by looking for "SYMBOL" in the group name, so renaming
        // a group changes how it is drawn.
        switch (types) {
            case FRAME:
            case FRAME_FILL:
                return DrawGroup.FRAME;
            case FLOOD:
            case STRAIGHT:
            case POINTER:
            case POLY:
            case POLY_FILL:
            case SURVEY_DASH:
            case SURVEY:
            case HATCH:
            case PROFIL:
                return DrawGroup.STRAIGHT;
            case SYMBOL_1:
            case SYMBOL_2:
            case SYMBOL_3:
            case PATTERN:
            case SYMBOL:
                return DrawGroup.SYMBOL_CUSTOM;
            case PLUS:
            case MINUS:
            case STAR:
            case POINT:
            case SAND:
            case TITE:
            case MITE:
            case NATE:
            case HELIC:
            case STRAW:
                return DrawGroup.SYMBOL_FIX;
            case STONE_0:
            case STONE_1:
            case STONE_2:
            case STONE_3:
            case STONE_4:
            case ROCK_1:
            case ROCK_2:
            case ROCK_3:
            case ROCK_4:
                return DrawGroup.SYMBOL_RANDOM;
            case CIRCLE:
            case CIRCLE_FILL:
                return DrawGroup.CIRCLE;
            case TEXT_A:
            case TEXT_T:
            case TEXT_C:
            case TEXT_N:
                return DrawGroup.TEXT;
            case NORTH:
            case SCALE_H:
            case SCALE_V:
                return DrawGroup.SYMBOL_LEGENDE;
            case SOURCE:
            case FLOW:
            case ENTRY:
            case ARROW:
            case PONOR:
            case WIND_L:
            case WIND:
            case WIND_S:
            case CRACK:
                return DrawGroup.SYMBOL_FREE;
            case BITMAP:
            case BITMAP_FIT:
            case HEADER:
                return DrawGroup.FRAME;
            default:
                return DrawGroup.LINE;
        }

    }

    /**
     * Ersetzt Platzhalter wie $length durch Werte der Höhle.
     *
     * @param text    Text mit Platzhaltern
     * @param höhle Höhle, ohne sie bleibt der Text unverändert
     */
    public String textVariablen(String text, Höhle höhle) {
        // Replaces $length, $depth, $low, $high and $expansion with values of the höhle, formatted
        // to two decimals plus " m" in the default locale. Without a höhle the text comes back
        // unchanged.
        String p = text;
        if (höhle == null) {
            return p;
        }
        if (p.contains("$length")) {
            p = p.replace("$length", String.format("%.2f m", höhle.getGesamtlänge()));
        }
        if (p.contains("$depth")) {
            // Depth is the negated height range. Example: min -50 and max 10 give "-60.00 m".
            p = p.replace("$depth", String.format("%.2f m", -(höhle.getMaxz() - höhle.getMinz())));
        }
        if (p.contains("$low")) {
            p = p.replace("$low", String.format("%.2f m", höhle.getMinz()));
        }
        if (p.contains("$high")) {
            p = p.replace("$high", String.format("%.2f m", höhle.getMaxz()));
        }
        if (p.contains("$expansion")) {
            p = p.replace("$expansion", String.format("%.2f m", höhle.getHülle().getExtension()));
        }
        return p;
    }

    /**
     * Ersetzen der Sonderzeichen
     *
     * @param text
     */
    public String utf8(String text) {
        // "&" is escaped first so that the ampersands of the entities added by later steps are not
        // escaped again. Moved further down, "§" would end up as "&amp;#167;". Any non-ASCII
        // character not in the list becomes one space per code point, so the result is always
        // plain ASCII.
        return
                text
                        .replaceAll("&", "&amp;")
                        .replaceAll("§", "&#167;")
                        .replaceAll("€", "&#8364;")
                        .replaceAll("\u00b5", "&#181;")
                        .replaceAll("<", "&lt;")
                        .replaceAll(">", "&gt;")
                        .replaceAll("»", "&#187;")
                        .replaceAll("«", "&#171;")
                        .replaceAll("\"", "&quot;")
                        .replaceAll("'", "&apos;")
                        .replaceAll("°", "&#176;")
                        .replaceAll("©", "&#169;")
                        .replaceAll("²", "&#178;")
                        .replaceAll("³", "&#179;")
                        .replaceAll("Ä", "&#196;")
                        .replaceAll("ä", "&#228;")
                        .replaceAll("Á", "&#193;")
                        .replaceAll("á", "&#225;")
                        .replaceAll("À", "&#192;")
                        .replaceAll("à", "&#224;")
                        .replaceAll("Â", "&#194;")
                        .replaceAll("â", "&#226;")
                        .replaceAll("Æ", "&#198;")
                        .replaceAll("æ", "&#230;")
                        .replaceAll("Å", "&#197;")
                        .replaceAll("å", "&#229;")
                        .replaceAll("Ç", "&#199;")
                        .replaceAll("ç", "&#231;")
                        .replaceAll("Č", "&#268;")
                        .replaceAll("č", "&#269;")
                        .replaceAll("Ď", "&#270;")
                        .replaceAll("ď", "&#271;")
                        .replaceAll("\u00d0", "&#208;")
                        .replaceAll("ð", "&#240;")
                        .replaceAll("Ě", "&#282;")
                        .replaceAll("ě", "&#283;")
                        .replaceAll("È", "&#200;")
                        .replaceAll("è", "&#232;")
                        .replaceAll("É", "&#201;")
                        .replaceAll("é", "&#233;")
                        .replaceAll("Ê", "&#202;")
                        .replaceAll("ê", "&#234;")
                        .replaceAll("Ë", "&#203;")
                        .replaceAll("ë", "&#235;")
                        .replaceAll("Ğ", "&#286;")
                        .replaceAll("ğ", "&#287;")
                        .replaceAll("Í", "&#205;")
                        .replaceAll("í", "&#237;")
                        .replaceAll("Î", "&#206;")
                        .replaceAll("î", "&#238;")
                        .replaceAll("Ï", "&#207;")
                        .replaceAll("ï", "&#239;")
                        .replaceAll("İ", "&#304;")
                        .replaceAll("ı", "&#305;")
                        .replaceAll("Ň", "&#327;")
                        .replaceAll("ň", "&#328;")
                        .replaceAll("Ö", "&#214;")
                        .replaceAll("ö", "&#246;")
                        .replaceAll("Ó", "&#211;")
                        .replaceAll("ó", "&#243;")
                        .replaceAll("Ô", "&#212;")
                        .replaceAll("ô", "&#244;")
                        .replaceAll("Ó", "&#211;")
                        .replaceAll("ó", "&#243;")
                        .replaceAll("Œ", "&#338;")
                        .replaceAll("œ", "&#339;")
                        .replaceAll("Ø", "&#216;")
                        .replaceAll("ø", "&#248;")
                        .replaceAll("Ř", "&#344;")
                        .replaceAll("ř", "&#345;")
                        .replaceAll("Š", "&#352;")
                        .replaceAll("š", "&#353;")
                        .replaceAll("Ş", "&#350;")
                        .replaceAll("ş", "&#351;")
                        .replaceAll("\u0164", "&#356;")
                        .replaceAll("\u0165", "&#357;")
                        .replaceAll("Þ", "&#222;")
                        .replaceAll("þ", "&#254;")
                        .replaceAll("Ü", "&#220;")
                        .replaceAll("ü", "&#252;")
                        .replaceAll("Ú", "&#218;")
                        .replaceAll("ú", "&#250;")
                        .replaceAll("Ù", "&#217;")
                        .replaceAll("ù", "&#249;")
                        .replaceAll("Û", "&#219;")
                        .replaceAll("û", "&#251;")
                        .replaceAll("Ů", "&#366;")
                        .replaceAll("ů", "&#367;")
                        .replaceAll("Ÿ", "&#376;")
                        .replaceAll("ÿ", "&#255;")
                        .replaceAll("Ý", "&#221;")
                        .replaceAll("ý", "&#253;")
                        .replaceAll("Ž", "&#381;")
                        .replaceAll("ž", "&#382;")
                        .replaceAll("ß", "&#223;")
                        .replaceAll("[^\\p{ASCII}]", " ")
                ;
    }
}
