package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Plan2D;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.Regel;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import java.io.File;
import java.util.prefs.Preferences;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;

public class Plan2DController {
    
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Reference to the main application
	private BrataTor mainApp;
	private Ansicht ansicht = null;
	
	// Animation
	private Plan2D plan = new Plan2D();
	
	// Canvas
	private Canvas canvas = null;
    private GraphicsContext gc = null;
    private ObservableList<Linie> caveData = null;

	// other controllers
	private CaveListController cavelistController;
	private CaveSheetController cavesheetController;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private ElementController elementController;
	private DrawingController drawingController;
	private RibbonController ribbonController;

	// flag for Esc key
	private boolean undoEsc = false;

    // Drawings
	ObservableList<Zeichnung> drawings = null;
	SortedList<Zeichnung> sortedDrawings = null;
    // list of selected drawings or all drawings when not selected

	ObservableList<Zeichnung> allDrawings = null;

	// selected drawing for active cave
	Zeichnung zeichnung = null;
	Zeichnung draftZeichnung = null;

	Point2D startKoor;
	DrawTypes type = DrawTypes.LINE_2;
	DrawModus modus = DrawModus.VIEW;

	// temporary B poligon polyline
    Bezier b;
	Polyline polygon = new Polyline();

	// Text item
	TextArea textField = new TextArea();
	Element textElement = null;
	Element textElementLast = null;
	
	// Draft image
	Image draftImage = null;
	
	// SketchImporter
	ObservableList<Element> sketch = FXCollections.observableArrayList();

	private final SketchImporter sketchImporter = new SketchImporter();
	
	// active color
	Color color = Color.BLACK;
	Color colorFill = Color.TRANSPARENT;
	FontStyle style = FontStyle.NORMAL;
	FontAlign align = FontAlign.CENTER;
	// order in drawing
	boolean front = true;
	
	@FXML
    private VBox plan2DView;
    
	@FXML
    private Pane plan2D;

    /**
     * Clears any unfinished polygon, then pastes the clipboard at startKoor. The existing
     * selection is cleared before the paste, and the ordering step after it uses the current front
     * flag without recording an undo step.
     */
    public void pasteDrawCursor() {
    	undoEsc = false;
		polygon.getPoints().clear();
		polygon.toBack();
    	
		// change selected objects
		zeichnung.deselectAll();
		zeichnung.pasteSelectedCursor(startKoor);
		zeichnung.orderSelectedNoUndo(front);
		draw();
    }
	
	public void mirrorDraw() {
    	undoEsc = false;
		polygon.getPoints().clear();
		polygon.toBack();
    	
		// change selected objects
		zeichnung.mirrorSelectedCursor(startKoor);
		draw();
	}
	
	/**
	 * Undo works only while the plan is shown and a drawing is being edited (not in VIEW mode). An
	 * unfinished polygon is discarded first; only when none is pending is the text editor closed
	 * and the last drawing action undone.
	 */
	public void undoDraw() {
		undoEsc = false;
		if (plan2D.isVisible()) {
			if (zeichnung != null && modus != DrawModus.VIEW) {
				
				if (polygon.getPoints().size() > 0) {
					polygon.getPoints().clear();
					polygon.toBack();
					return;
				}
				
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				
				zeichnung.undoLast();
				
				draw();
			}
		}
	}

	/**
	 * Redo always discards a pending polygon and any open text entry before redoing, so neither
	 * survives the change.
	 */
	public void redoDraw() {
		undoEsc = false;
		if (plan2D.isVisible()) {
			if (zeichnung != null && modus != DrawModus.VIEW) {
				polygon.getPoints().clear();
				polygon.toBack();
				textField.setVisible(false);
				textElement = null;
				textElementLast = null;
				
				zeichnung.redoLast();
				
				draw();
			}
		}
	}
	
	/**
	 * Resets the main drawing, draft image and imported sketch before reloading, so nothing from
	 * the previous cave list survives. When there are no drawings or none is selected, the ribbon
	 * gets null and nothing more is loaded.
	 */
	public void loadDrawing(ObservableList<Huf6hle> caveList) {
		zeichnung = null;
		draftZeichnung = null;
		
		draftImage = null;
		sketch.clear();

		drawings = drawingController.getDrawings();
		sortedDrawings = drawingController.getSortedDrawings();
		allDrawings = getAllDrawings(caveList);
		
		if (allDrawings.size() == 0) {
			ribbonController.loadZeichnung(null);
			return;
		}

		// find main zeichnung
		for (Zeichnung drawing : allDrawings) {
			drawing.setClipboardElements(null);
			if (drawing.isSelected() && zeichnung == null) {
				zeichnung = drawing;
				draftZeichnung = drawing;
			}
		}

		// now if main zeichnung can be selected
		if (zeichnung == null) {
			ribbonController.loadZeichnung(null);
			return;
		}

		// create B lines
		for (Zeichnung drawing : allDrawings)
			drawing.calcBezier();

		b = zeichnung.getB();
		
		zeichnung.setModus(modus);
		zeichnung.setClipboardElements(mainApp.getDataModel().getClipboardElements());
		ribbonController.loadZeichnung(zeichnung);

		// load draft file
		if (!draftZeichnung.getDraftFile().isEmpty()) {
			File draft = new File(draftZeichnung.getDraftFile());
			if (draft != null) {
				if (!draft.exists() && mainApp.getFile() != null) 
					draft = new File(mainApp.getFile().getParent(), draft.getName());
				if (draft != null && draft.exists()) {
					if (draft.getPath().toLowerCase().endsWith(".jpg") ||
							draft.getPath().toLowerCase().endsWith(".png"))
						loadBitmap(draft);
					else if (draft.getPath().toLowerCase().endsWith(".dxf"))
						loadDXF(draft);
					else if (draft.getPath().toLowerCase().endsWith(".svg"))
						loadSVG(draft);
					else if (draft.getPath().toLowerCase().endsWith(".csv") ||
							draft.getPath().toLowerCase().endsWith(".txt"))
						loadCSV(draft);
				}
			}
		}
	}

	public void calcDrawings() {
		if (allDrawings == null)
			return;

		// Bounds start at the extremes so the first selected drawing sets them. -Double.MAX_VALUE
		// is used because Double.MIN_VALUE is the smallest positive value, not the most negative.
		Punkt minDraw = new Punkt(Double.MAX_VALUE, Double.MAX_VALUE);
		Punkt maxDraw = new Punkt( -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (Zeichnung drawing : allDrawings) {
			if (drawing.isSelected()) {
				drawing.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
				minDraw.x = Math.min(drawing.getMinx(), minDraw.x);
				minDraw.y = Math.min(drawing.getMiny(), minDraw.y);
				maxDraw.x = Math.max(drawing.getMaxx(), maxDraw.x);
				maxDraw.y = Math.max(drawing.getMaxy(), maxDraw.y);
			}
		}
		// No selected drawing was found, so the bounds collapse to the single point (0,0).
		if (minDraw.x == Double.MAX_VALUE) {
			minDraw.x = 0.0;
			minDraw.y = 0.0;
			maxDraw.x = 0.0;
			maxDraw.y = 0.0;
		}
		ansicht.setDrawMinMax(minDraw, maxDraw);
	}

	/**
	 * pmin and pmax are output parameters and are overwritten. They hold the bounds of the
	 * selected drawings only in drawing layout with a main drawing loaded; otherwise the Ansicht
	 * computes them.
	 */
	public void calcÜbersicht(Punkt pmin, Punkt pmax) {
		if (mainApp.getDataModel().getRibbon().isLayoutZeichnung() && zeichnung != null &&
				allDrawings != null) {
			pmin.x = Double.MAX_VALUE;
			pmin.y = Double.MAX_VALUE;
			pmax.x = -Double.MAX_VALUE;
			pmax.y = -Double.MAX_VALUE;
			for (Zeichnung drawing : allDrawings) {
				if (drawing.isSelected()) {
					drawing.calcZeichnung(mainApp.getDataModel().getSetup(), ansicht.getMaßstabDouble());
					pmin.x = Math.min(drawing.getMinx(), pmin.x);
					pmin.y = Math.min(drawing.getMiny(), pmin.y);
					pmax.x = Math.max(drawing.getMaxx(), pmax.x);
					pmax.y = Math.max(drawing.getMaxy(), pmax.y);
				}
			}
	    	if (pmin.x == Double.MAX_VALUE) {
				pmin.x = 0.0;
				pmin.y = 0.0;
				pmax.x = 0.0;
				pmax.y = 0.0;
			}
			return;
		}
		mainApp.getDataModel().getAnsicht().calcÜbersicht(pmin, pmax);
	}

	public void calcTeilblätter() {
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();

		// The overview bounds from above are the area that calcTeilblätter splits up.
		calcÜbersicht(pmin, pmax);
		mainApp.getDataModel().getAnsicht().calcTeilblätter(pmin, pmax);
	}

	/**
	 * Returns null while no drawings are loaded. New drawings take display type and scale from the
	 * current Ansicht, Regel.KEINE and an empty Auswahl. When nothing is selected, or the last
	 * drawing is selected, the new drawing is appended with id = drawings.size().
	 */
	public Zeichnung newDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i = 0;
		
		if (drawings == null)
			return null;
		
		Zeichnung newDrawing = new Zeichnung();

		if (selectedDrawings.size() > 0 && drawings.size() > 0) {
			Zeichnung selectedDrawing = selectedDrawings.get(0);
			if (selectedDrawing == drawings.get(drawings.size() - 1)) {
				newDrawing.setDrawing_id(drawings.size());
				newDrawing.setDisplayType(ansicht.getDisplayType());
				newDrawing.setMaßstab(ansicht.getMaßstab());
				newDrawing.setRegel(Regel.KEINE);
				newDrawing.setAuswahl("");
				drawings.add(newDrawing);
				
				return newDrawing;
			}

			// not last drawing
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	if (selectedDrawing == drawing) {
		    		newDrawing.setDrawing_id(i);
		    		newDrawing.setDisplayType(ansicht.getDisplayType());
		    		newDrawing.setMaßstab(ansicht.getMaßstab());
		    		newDrawing.setRegel(Regel.KEINE);
		    		newDrawing.setAuswahl("");
		    		drawings.add(newDrawing);
		    		i++;
		    	}
		    	drawing.setDrawing_id(i);
		    	drawings.addAll(drawing);
		    	i++;
		    }
			return newDrawing;
		}

		newDrawing.setDrawing_id(drawings.size());
		newDrawing.setDisplayType(ansicht.getDisplayType());
		newDrawing.setMaßstab(ansicht.getMaßstab());
		newDrawing.setRegel(Regel.KEINE);
		newDrawing.setAuswahl("");
		drawings.add(newDrawing);

		return newDrawing;
	}

	/**
	 * After removal the remaining drawings are renumbered in sorted order, so ids stay 0..n-1.
	 * Example: deleting id 1 from 0,1,2,3 gives 0,1,2.
	 */
	public void deleteDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			drawings.removeAll(selectedDrawings);
			
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
		}
	}

	/**
	 * top is the drawing just before the first selected one. It moves down by the number of
	 * selected drawings while each selected one moves up by 1. Example: top 2 with selection 3,4
	 * gives selection 2,3 and top 4. If the selection is already first, ids can drop to -1, and
	 * the renumbering below brings them back to 0.
	 */
	public void upDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;
		Zeichnung top;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			top = null;
			for (Zeichnung drawing : drawings)
				if (drawing == selectedDrawings.get(0))
					break;
				else
					top = drawing;

			//wen top==null, then select is all to top.
			if (top != null)
				top.setDrawing_id(top.getDrawing_id() + selectedDrawings.size());

			for (Zeichnung drawing : selectedDrawings)
				drawing.setDrawing_id(drawing.getDrawing_id() - 1);
		}
		else
			return;
			
			// Re-adding in sorted order and renumbering makes the shifted ids contiguous again.
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
	}
	
	/**
	 * bottom is the drawing just after the last selected one. It moves up by the number of
	 * selected drawings while each selected one moves down by 1. Example: selection 1,2 with
	 * bottom 3 gives bottom 1 and selection 2,3.
	 */
	public void downDrawing(ObservableList<Zeichnung> selectedDrawings) {
		int i;
		Zeichnung bottom;

		if (selectedDrawings.size() > 0 && 
				drawings.size() > 0) {
			bottom = null;
			boolean found = false;
			
			for (Zeichnung drawing : drawings) {
				if (found) {
					bottom = drawing;
					break;
				}
				if (drawing == selectedDrawings.get(selectedDrawings.size() - 1))
					found = true;
			}

			//wen bottom==null, then select is all to bottom.
			if (bottom != null)
				bottom.setDrawing_id(bottom.getDrawing_id() - selectedDrawings.size());

			for (Zeichnung drawing : selectedDrawings)
				drawing.setDrawing_id(drawing.getDrawing_id() + 1);
		}
		else
			return;
			
			ObservableList<Zeichnung> drawingsToUpdate = 
					FXCollections.observableArrayList(sortedDrawings);
			
		    drawings.removeAll(drawingsToUpdate);
		    
		    i = 0;
		    for (Zeichnung drawing : drawingsToUpdate) {
		    	drawing.setDrawing_id(i);
		    	drawings.add(drawing);
		    	i++;
		    }
	}

    public void loadBitmap(File file) {
    	draftImage = sketchImporter.loadBitmap(file);
    }
    
    public void loadDXF(File file) {
    	sketchImporter.loadDXF(file, sketch);
    }
    
    public void loadSVG(File file) {
    	sketchImporter.loadSVG(file, sketch);
    }
    
    public void loadCSV(File file) {
    	// The "CloudMax" preference, 5000 when unset, is passed to the CSV import.
    	sketchImporter.loadCSV(file, sketch, prefs.getInt("CloudMax", 5000));
    }
    
    public void setColor(Color color) {
    	this.color = color;
    }
    
    public void setColorFill(Color colorFill) {
    	this.colorFill = colorFill;
    }
    
    /**
     * The color is kept for elements drawn next. It is applied to existing elements only when some
     * are selected; otherwise the ribbon handles it.
     */
    public void changeColor(Color color) {
    	this.color = color;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.colorSelected(color);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }
    
    public void changeColorFill(Color colorFill) {
    	this.colorFill = colorFill;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.colorFillSelected(colorFill);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }
    
    public void setFront(boolean front) {
    	this.front = front;
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.orderSelected(front);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void alignSelected() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.alignSelected();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }
    
    public void setInvert() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.invertSelected();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    /**
     * Changing the line type changes the curves, so the Bezier data is recalculated before
     * redrawing.
     */
    public void setLineType() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeTypeSelected(type);
    		zeichnung.calcBezier();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setSmallLineType(boolean small) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeSmallLineSelected(small);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setEntryLineType(boolean entry) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeEntryLineSelected(entry);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    /**
     * Switching polyline mode also needs the Bezier data recalculated.
     */
    public void setPolyline(boolean polyline) {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changePolylineSelected(polyline);
    		zeichnung.calcBezier();
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }
    
    public void setFilter(boolean filter) {
    	if (zeichnung == null)
    		return;

    	zeichnung.setFilter(filter);
    	draw();
    }
    
    public void setTextStyle() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeStyleSelected(style);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }

    public void setTextAlign() {
    	if (zeichnung != null && zeichnung.isElementSelected()) {
    		zeichnung.changeAlignSelected(align);
    		draw();
    	}
    	else
    		ribbonController.handleDrawElement();
    }
    
    public int findFloodSart(int x, int y, int k) {
    	return 1;
    }
    
    public int findFloodNext(int x, int y, int k) {
        return 1;
    }
    
    public Point2D getStartKoor() {
    	return startKoor;
    }

    public Zeichnung getZeichnung() {
    	return zeichnung;
    }

    /**
     * Is called by the main application to give a reference back to itself.
     * 
     * @param mainApp
     */
    public void setMainApp(BrataTor mainApp) {
        this.mainApp = mainApp;
    }

    public void setCaveListController(CaveListController cavelistController) {
    	this.cavelistController = cavelistController;
    }

    public void setCaveSheetController(CaveSheetController cavesheetController) {
    	this.cavesheetController = cavesheetController;
    }

    public void setBrataTorController(BrataTorController bratatorController) {
    	this.bratatorController = bratatorController;
    }

    public void setCaveDataTableController(CaveDataTableController cavedatatableController) {
    	this.cavedatatableController = cavedatatableController;
    }

    public void setElementController(ElementController elementController) {
    	this.elementController = elementController;
    }

    public void setDrawingController(DrawingController drawingController) {
    	this.drawingController = drawingController;
    }
    
    public void setRibbonController(RibbonController ribbonController) {
    	this.ribbonController = ribbonController;
    } 

    public void setAnsicht(Ansicht ansicht) {
    	this.ansicht = ansicht;
    }
    
	public void stopAnimation() {
		plan.Stop();
	}

	public Node getNode() {
		return plan2D;
	}

    /**
     * Hiding drops the canvas, its graphics context, child nodes and cave data and stops the
     * animation, so all of them are rebuilt the next time the plan is shown.
     */
    public void setVisible(boolean visible) {
    	plan2D.setVisible(visible);
    	if (visible) {
    		plan2DView.toFront();
    	}
    	else {
    		plan2D.getChildren().clear();
    		canvas = null;
    		gc = null;
    		plan.Stop();
    		caveData = null;
    	}
    }

    public boolean isVisible() {
    	return plan2D.isVisible();
    }

    public boolean isFocused() {
    	return plan2D.isFocused();
    }

    public void requestFocus() {
    	plan2D.requestFocus();
    }
}
