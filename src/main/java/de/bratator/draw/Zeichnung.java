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

/**
 * propOrder fixes the XML element order. Every property JAXB serializes must be listed here, or
 * creating the JAXB context fails, so a new persisted getter/setter pair needs an entry.
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung", "displayType", "maßstab", "drawGrid", "drawMesslinien", "regel",
		"auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror",
		"draftDisplay", "elements" })
public class Zeichnung {

	private LongProperty drawing_id = new SimpleLongProperty();

	private Höhle höhle;
	private double xZeichnung;
	private double yZeichnung;
	private double minx;
	private double miny;
	private double maxx;
	private double maxy;
	private String bezeichnung;
	private DisplayTypes displayType;
	private Maßstab maßstab;
	private boolean selected;
	// The extractor makes the list fire update events when an element's order or selection
	// changes, so sortedElements re-sorts without elements being removed and re-added.
	private ObservableList<Element> elements = FXCollections.observableArrayList(p -> new Observable[] { p.orderProperty(), p.selectedProperty() });
	private SortedList<Element> sortedElements;

	private ObservableList<Element> undoList = FXCollections.observableArrayList();
	private ObservableList<Element> redoList = FXCollections.observableArrayList();

	private ObservableList<Element> clipboardElements;

	private String draftFile;
	private double draftX;
	private double draftY;
	private double draftZoom;
	private double draftAngle;
	private boolean draftMirror = false;
	private boolean draftDisplay = false;

	private boolean drawMesslinien = true;
	private String auswahl;
	private Regel regel = Regel.KEINE;
	private boolean drawGrid = false;
	private boolean filter = false;

	private Bezier b = new Bezier();
	private Point2D selectedKoor = null;
	private Point2D selectedPosition = null;
	private Element lastSelectedElement = null;
	DrawModus modus = DrawModus.VIEW;
	Color defaultColor = Color.BLACK;
	Color eraseColor = Color.WHITE;

	private ArrayList<String> cacheImagePath = new ArrayList<>();
	private ArrayList<String> cacheImageFile = new ArrayList<>();
	private ArrayList<Image> cacheImage = new ArrayList<>();

	BrataTor mainApp;

	// Text fields start as empty strings rather than null, and a new drawing starts selected.
	public Zeichnung() {
		setBezeichnung("");
		setDraftFile("");
		setAuswahl("");
		this.selected = true;
		this.sortedElements = new SortedList<>(this.elements);
		// Ascending by order, with nulls first. On equal order, unselected elements come before
		// selected ones.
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

	public LongProperty drawing_idProperty() {
		return drawing_id;
	}
	
	// Excluded from the XML, as are the other @XmlTransient getters, so these values are not
	// restored on load.
	@XmlTransient
	public Höhle getHöhle() {
		return höhle;
	}

	public void setHöhle(Höhle höhle) {
		this.höhle = höhle;
	}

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

	public final Point2D getMax() {
		return new Point2D(this.maxx, this.maxy);
	}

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

	@XmlTransient
	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	// Only these types take part in selectPath when the filter is on.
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

	public void setDefaultColor(Color defaultColor) {
		this.defaultColor = defaultColor;
	}

	public void setEraseColor(Color eraseColor) {
		this.eraseColor = eraseColor;
	}

	public ObservableList<Element> getElements() {
		return this.elements;
	}

	public void setElements(ObservableList<Element> elements) {
		this.elements = elements;
	}
	
	@XmlTransient
	public Bezier getB() {
		return b;
	}
	
	@XmlTransient	
	public DrawModus getModus() {
		return modus;
	}
	
	public void setModus(DrawModus modus) {
		this.modus = modus;
	}
	
	public void setClipboardElements(ObservableList<Element> clipboardElements) {
		this.clipboardElements = clipboardElements;
	}
	
	public void setSelectedPoint(Point2D selectedPosition, Point2D selectedKoor) {
		this.selectedPosition = selectedPosition;
		this.selectedKoor = selectedKoor;
	}
	
	// Marks every element whose anchor point lies inside the path currently set on gc. Selection
	// is only added, never cleared here. World to canvas: x = (e.x - cx)*zoom + w/2; y is flipped,
	// (cy - e.y)*zoom + h/2. With c=(10,20), e=(12,18), zoom 5, w=800, h=600 this gives (410,
	// 310).
	public void selectPath(GraphicsContext gc, double w, double h, Point2D drawCenterCornerWorld, double zoom) {
		int cnt = 0;
		for (Element e : elements) {
			if (!this.filter || isRandlinienType(e.getType())) {
				if (gc.isPointInPath((-drawCenterCornerWorld.getX() + e.getX()) * zoom + w / 2,
						(drawCenterCornerWorld.getY() - e.getY()) * zoom + h / 2)) {
					e.setSelected(true);
					lastSelectedElement = e;
					cnt++;
				} 
			}
		}
		// lastSelectedElement is kept only when exactly one element was hit.
		if (cnt > 1)
			lastSelectedElement = null;
	}
	
	public Element getLastSelectedElement () {
		return lastSelectedElement;
	}
	
	// Returns the first text element in list order, not draw order, whose box contains p. Font
	// size in points becomes world units: s1 = scale/72*2.54*zoom/100. For scale 12 and zoom 100,
	// s1 is about 0.423.
	public Element getFirstText(Point2D p, double zoom, Setup setup) {
		for (Element e: getElements()) {
			if (getDrawGroup(e.getType())==DrawGroup.TEXT) {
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
	
				double s1=e.getScale()/72D*2.54*zoom/100D;
				Text text = new Text(e.getText());
				text.setFont(new Font(fontname, e.getScale()));
				// The measured width gets the same conversion plus a margin of s1/4.
				double breite=text.getLayoutBounds().getWidth()/72D*2.54*zoom/100D+s1/4D;
				double xmin,xmax;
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
				// Rotates the offset from the anchor by the text angle, so the box test works in
				// the text's own axes.
				double dx=Math.cos(dxAngle)*px-Math.sin(dxAngle)*py;
				double dy=Math.sin(dxAngle)*px+Math.cos(dxAngle)*py;
				int z=1;
				for (int i=0; i<e.getText().length(); i++) {
					if (e.getText().charAt(i)=='\n') z++;
				}
				// Lines are newlines + 1. The vertical tolerance grows with the line count,
				// s1*z/1.75 to each side.
				if (dx>=xmin && dx<=xmax && Math.abs(dy)<=(s1)*z/1.75 ) {
					return e;
				}
			}
		}
		return null;
	}
	
	public void deselectAll() {
		for (Element e: elements) {
			e.setSelected(false);
		}
		this.lastSelectedElement=null;
	}
	
	public boolean isElementSelected() {
		for (Element e: elements) {
			if (e.isSelected()) return true;
		}
		return false;
	}
	
	public long countElementSelected() {
		long cnt=0;
		for (Element e: elements) {
			if (e.isSelected()) cnt++;
		}
		return cnt;
	}
	
	// Next undo group is the last entry's group + 1, or 0 when the undo list is empty. Entries
	// that share a group form one undo step.
	public int undoGroup() {
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		return ug;
	}

	public int getNextUndoGroup() {
		int group=0;
		if (undoList.size()>0) {
			group=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		return group;
	}

	// Both searches start at 0, so top returns at least 1 and bottom at most -1, also on an empty
	// list.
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

	// The undo fields are set before cloning so the clone carries them. undoRef points to the live
	// element. Any new edit clears the redo list.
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

	// The caller supplies the group, so several adds can be undone as one step.
	public void add(Element e, int group) {
		elements.add(e);
		e.setUndoCommand(UndoCommand.ADD);
		e.setUndoGroup(group);
		e.setUndoRef(e);
		Element e2 = e.clone();
		undoList.add(e2);
		redoList.clear();
	}

	// Unlike add, the undo list keeps the removed element itself rather than a clone.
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

	public void remove(Element e, int ug) {
		e.setUndoCommand(UndoCommand.REMOVE);
		e.setUndoGroup(ug);
		e.setUndoRef(e);
		undoList.add(e);
		elements.remove(e);
		redoList.clear();
	}

	// Removal happens after the loop, because removing from elements while iterating it would
	// throw ConcurrentModificationException. All removed elements share one undo group.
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
		try {
			ElementClipboardWrapper wrapper = new ElementClipboardWrapper();
			wrapper.setElementen(liste);
			JAXBContext context = JAXBContext.newInstance(ElementClipboardWrapper.class);
			Marshaller marshaller = context.createMarshaller();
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
		// Strings without the marker text are not parsed at all, so ordinary clipboard text leaves
		// the internal clipboard in use.
		if (xml == null || !xml.contains("BrataTor-ElementClipboard")) {
			return null;
		}
		try {
			JAXBContext context = JAXBContext.newInstance(ElementClipboardWrapper.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			// DTDs and external entities are not processed when reading clipboard text.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
			ElementClipboardWrapper wrapper = (ElementClipboardWrapper) unmarshaller
					.unmarshal(reader);
			return wrapper.getElementen();
		} catch (JAXBException | XMLStreamException e) {
			return null;
		}
	}

	// Schreibt die Clipboard-Elemente als XML-Text in das System-Clipboard.
	private void writeElementenToSystemClipboard() {
		String xml = elementenToXml(new ArrayList<>(clipboardElements));
		if (xml != null) {
			ClipboardContent content = new ClipboardContent();
			content.putString(xml);
			Clipboard.getSystemClipboard().setContent(content);
		}
	}
	
	// Requires setClipboardElements to have been called first. Clones decouple the clipboard from
	// later edits to the originals.
	public void copySelected() {
		clipboardElements.clear();
		for (Element e:elements) {
			if (e.isSelected()) 
				clipboardElements.add(e.clone());
		}
		writeElementenToSystemClipboard();
	}
	
	// A non-empty element block on the system clipboard replaces the internal clipboard. Otherwise
	// the internal clipboard is pasted again.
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
		if (clipboardElements.size()==0) return;
		int cnt=0;
		int ug=0;
		if (undoList.size()>0) {
			ug=undoList.get(undoList.size()-1).getUndoGroup()+1;
		}
		for (Element e0:clipboardElements) {
			// Each paste clones again, so repeated pastes give independent elements. The undo list
			// receives a further clone.
			Element e=e0.clone();
			e.setUndoCommand(UndoCommand.ADD);
			e.setUndoGroup(ug);
			e.setUndoRef(e);
			// The Bezier form is recomputed from path and curve for every pasted element.
			e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
			elements.add(e);
			undoList.add(e.clone());
			// Pasted elements are selected, and the existing selection is not cleared.
			e.setSelected(true);
			lastSelectedElement=e;
			cnt++;
		}
		redoList.clear();
		if (cnt>1) lastSelectedElement=null;
	}
	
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
			// Positions are relative to the first clipboard element, which lands exactly at pos.
			// First (5,5), another (7,4), pos (20,30) gives (20,30) and (22,29).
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
	
}
