package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Plan2D;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.PlanModus;
import de.bratator.model.Ansicht;
import de.bratator.model.Farben;
import de.bratator.model.Huf6hle;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.model.Ribbon;
import de.bratator.model.Setup;
import de.bratator.model.Sheet;
import de.bratator.view.AlertDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;

public class Plan2DController {
	// Reference to the main application
	private BrataTor mainApp;
	
	private Ansicht ansicht = null;
	private Plan2D plan = new Plan2D();
	
	private double fitZoom;
	
	private ObservableList<Linie> caveData = null;
	private ObservableList<Linie> caveFrame, caveGrid, caveProfile;
	
	// maus mit gedrückter keyboardtaste
	private boolean zoom = false;
	
	// zeichnungen
	ObservableList<Zeichnung> drawings = null; // Zeichnungen, Liste von der aktuellen höhle
	ObservableList<Zeichnung> allDrawings = null; // Zeichnungen, Liste von Zeichnungen von allen selektierten höhlen
	Zeichnung zeichnung = null; // Zeichnungen, welches in dieser View behandelt wird (null, oder es gibt eine zeichnung selektiert)
	Zeichnung draftZeichnung = null; // einzelne Zeichnung, wird mit der SetupView gesetzt
	DrawModus modus = DrawModus.VIEW;
	
	Image draftImage = null;
	ObservableList<Element> sketch = FXCollections.observableArrayList();

	@FXML
	private VBox plan2DView;
	@FXML
	private Pane plan2D;
	
	/**
	 * Generates a 2D graphic node for printing.
	 */
	public Node print2DLines(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, 
			ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale) {
		Canvas canvas = null;
		GraphicsContext gc = null;
		Matrix m;
		
		this.caveData = caveData;
		if (plan2D.isVisible() && caveList.size() > 0) {
			
			// fit plan to panel
			double fitZoom = calcFitZoom(width, height);
			
			// make caveframe and caveprofile
			ansicht.setPrinting(true);
			// This changes the frame colour in the caller's Farben object, not a copy.
			farben.setRahmenfarbe(Color.DIMGRAY);
			ansicht.prepare2DLegende(caveSheet, caveList, mainApp.getFile().getName(), ribbon);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(),ribbon, farben);
			caveFrame = ansicht.getCaveFrame();
			caveGrid = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();			
			
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D();
			m = plan.MatrixPlan2D(ansicht.getPunktZoom(), ansicht.getZoom() * fitZoom);
			
			// If there is no matrix or the diameter is below 0.01, the canvas is returned blank.
			// If the plan is hidden or there are no caves, the method returns null instead.
			if ((m != null) && (ansicht.getDiameter() >= 0.01)) {
				// Layout is calculated before the print matrix is set, and lines, areas, profile,
				// frame and grid after it. Keep this order.
				ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);
				ansicht.calcLayout(caveList, caveProfile, ansicht.getDisplayType(), ribbon, farben);
				ansicht.setMatrix(m);
				ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup); // Vermessungslinien in die Zeichnung einberechnen
				ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcAreas(caveData, setup, ribbon);
				
				ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
				ansicht.calcFrame(caveList, caveFrame, farben);
				ansicht.calcGrid(caveList, caveGrid, farben);
				
				ansicht.setScale(0.71 * scale); 

				// zeichnen
				if (zeichnung != null) {
					if (draftZeichnung != null) draftZeichnung.drawDraft(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
					// Drawings run from last to first, so entries earlier in allDrawings are
					// painted over later ones. When zeichnung is set, allDrawings must not be
					// null, because it is not checked here.
					for (int i = allDrawings.size()-1; i >= 0; i--) {
						Zeichnung drawing = (Zeichnung) allDrawings.get(i);
						if (drawing.isSelected() && mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
							drawing.setModus(modus);
							drawing.setDefaultColor(Color.BLACK);
							drawing.setEraseColor(Color.WHITE);
							drawing.setMainApp(mainApp);
							drawing.drawElements(gc, width, height, calcDrawCenter(), ansicht.getZoom() * fitZoom / 100, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
						}
					}
				}
				
				gc.setFont(Font.font("SansSerif", 8.52*scale));
				gc.setLineCap(StrokeLineCap.SQUARE);
				// Paint order sets the layering: gray lines, areas, survey lines and markers, then
				// profile, frame and grid on top. The drawings painted above end up underneath all
				// of these.
				ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
				ansicht.drawAreas(gc, width, height);
				ansicht.drawLines(caveData, gc, width, height, ribbon);
				ansicht.drawMarkers(caveData, gc, width, height, ribbon);
				
				ansicht.drawLines(caveProfile, gc, width, height, ribbon);
				ansicht.drawMarkers(caveProfile, gc, width, height, ribbon);
				ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
				ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
			}
		}
		return canvas;
	}
	
	/**
	 * Generates a graphic node for the sheet section between pmin and pmax.
	 */
	public Node printTeilblatt(ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, 
			ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben, double width, double height, double scale, Punkt pmin, Punkt pmax, boolean printing) {
		
		Canvas canvas = null;
		GraphicsContext gc = null;
		Matrix m;
		double zoom;
		
		this.caveData = caveData;

		if (plan2D.isVisible() && caveList.size() > 0) {
			
			// make caveframe and caveprofile
			ansicht.setPrinting(true);
			farben.setRahmenfarbe(Color.DIMGRAY);
			ansicht.prepareTeilblattLegende(caveSheet, caveList, mainApp.getFile().getName(), ribbon, pmin, pmax);
			ansicht.prepareProfile(caveList, caveData, mainApp.getDataModel(), ansicht.getDisplayType(),ribbon, farben);
			caveFrame = ansicht.getCaveFrame();
			caveGrid = ansicht.getCaveGrid();
			caveProfile = ansicht.getCaveProfile();			
			
			canvas = new Canvas(width, height);
			gc = canvas.getGraphicsContext2D();
			// margins are given in cm and converted to points
			if (printing) {
				// Margins are converted from cm to points with /2.54*72, so 2 cm at scale 1 is
				// about 56.7 pt. Taking the smaller axis zoom keeps the whole section inside the
				// page.
				zoom = Math.min((width - ansicht.getMarginX()*scale/2.54*72)/(pmax.x - pmin.x), (height-ansicht.getMarginY()*scale/2.54*72)/(pmax.y - pmin.y));
			} else {
				zoom = Math.min(width/(pmax.x - pmin.x), height/(pmax.y - pmin.y));				
			}
			m = plan.MatrixTeilblatt(pmin, pmax, zoom);
			
			if ((m != null) && (ansicht.getDiameter() >= 0.01)) {
				ansicht.calcLayout(caveList, caveData, ansicht.getDisplayType(), ribbon, farben);
				ansicht.calcLayout(caveList, caveProfile, ansicht.getDisplayType(), ribbon, farben);
				ansicht.setMatrix(m);
				ansicht.calcLinien(caveList, caveData, ansicht.getDisplayType(), ribbon, farben, setup); // Vermessungslinien in die Zeichnung einberechnen
				ansicht.calcLinien(caveList, grayData, ansicht.getDisplayType(), ribbon, farben, setup);
				ansicht.calcAreas(caveData, setup, ribbon);
				
				ansicht.calcProfile(caveList, caveProfile, ribbon, farben);
				ansicht.calcFrame(caveList, caveFrame, farben);
				ansicht.calcGrid(caveList, caveGrid, farben);
				
				ansicht.setScale(0.71 * scale); 

				// zeichnen
				if (zeichnung != null) {
					// The drawings are centred on the midpoint of the section and get the section
					// zoom directly.
					if (draftZeichnung != null) draftZeichnung.drawDraft(gc, width, height, new Point2D((pmin.x + pmax.x) / 2, (pmin.y + pmax.y) / 2), zoom, ansicht.getMaßstabDouble(), ribbon, draftImage, sketch);
					for (int i = allDrawings.size()-1; i >= 0; i--) {
						Zeichnung drawing = (Zeichnung) allDrawings.get(i);
						if (drawing.isSelected() && mainApp.getDataModel().getRibbon().isLayoutZeichnung()) {
							drawing.setModus(modus);
							drawing.setDefaultColor(Color.BLACK);
							drawing.setEraseColor(Color.WHITE);
							drawing.setMainApp(mainApp);
							drawing.drawElements(gc, width, height, new Point2D((pmin.x + pmax.x) / 2, (pmin.y + pmax.y) / 2), zoom, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
						}
					}
				}
				
				gc.setFont(Font.font("SansSerif", 8.52*scale));
				gc.setLineCap(StrokeLineCap.SQUARE);
				ansicht.drawGrayLines(grayData, gc, width, height, ribbon);
				ansicht.drawAreas(gc, width, height);
				ansicht.drawLines(caveData, gc, width, height, ribbon);
				ansicht.drawMarkers(caveData, gc, width, height, ribbon);
				
				ansicht.drawLines(caveProfile, gc, width, height, ribbon);
				ansicht.drawMarkers(caveProfile, gc, width, height, ribbon);
				ansicht.drawFrame(caveFrame, gc, width, height, ribbon);
				// The clipping border uses the same cm-to-point margins as the zoom, and it is
				// painted before the grid.
				if (printing) ansicht.drawClipping(gc, width, height, ansicht.getMarginX()*scale/2.54*72, ansicht.getMarginY()*scale/2.54*72);
				ansicht.drawGrid(caveGrid, gc, width, height, ribbon);
			}
		}
		return canvas;
	}
	
	/**
	 * Exportiert Plan als SVG
	 */
	public boolean exportPlan(File file, ObservableList<Sheet> caveSheet, ObservableList<Huf6hle> caveList, 
			ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben, Point2D pmin, Point2D pmax) {
		
		// If the plan is hidden or no cave is selected, nothing is written and the method returns
		// false.
		if (!plan2D.isVisible() || caveList.size() == 0) return false;
		
		PrintWriter pWriter = null;
		String command;
		
		// Center of export
		Point2D center = new Point2D(0,0);
		// The export centre is the first cave's coordinates for the current view. For any other
		// display type it stays at the origin.
		if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) {
			center = new Point2D(caveList.get(0).getX(), caveList.get(0).getY());
		} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
			center = new Point2D(caveList.get(0).getLx(), caveList.get(0).getZ());
		} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
			center = new Point2D(caveList.get(0).getP(), caveList.get(0).getZ());
		}
		
		// The border is 1% of the x extent on each side, used for both axes. A span of 200 gives
		// rand 2 and a width of 204.
		double rand = (pmax.getX() - pmin.getX()) * 0.01;
		double width = pmax.getX() - pmin.getX() + 2 * rand;
		double height = - pmin.getY() + pmax.getY() + 2 * rand;
		
		// For a zero-size extent, no file is created and the method returns false.
		if ( width == 0d || height == 0d ) return false;
		
		try {
			pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			
			pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The size in cm is the extent divided by the Maßstab times 100. For example, a width
			// of 50 at Maßstab 500 gives 10 cm. The viewBox is shifted by the first cave's
			// position, and its y origin uses pmax because SVG y grows downward.
			command = String.format("<svg width=\"%.2fcm\" height=\"%.2fcm\" viewBox=\"%.2f %.2f %.2f %.2f\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" >", (width / ansicht.getMaßstabDouble() * 100), (height / ansicht.getMaßstabDouble() * 100), - center.getX() + pmin.getX() - rand, (center.getY() - pmax.getY()) - rand, width, height);
			// String.format uses the default locale, so decimal commas are turned back into points
			// for SVG. The format string itself has no other commas, so only numbers are affected.
			pWriter.println(command.replace(",", "."));
			pWriter.println("<!-- " + mainApp.getDataModel().getCopyright_c() + " -->");
			pWriter.println("	<title>BrataTor</title>");

			if (allDrawings != null) {
				for (int i = allDrawings.size()-1; i >= 0; i--) {
					Zeichnung drawing = (Zeichnung) allDrawings.get(i);
					if (!drawing.isSelected()) continue;
					
					pWriter.println("<g id=\"" + drawing.utf8(drawing.getBezeichnung()) + "\">");
					drawing.setDefaultColor(Color.BLACK);
					drawing.setEraseColor(Color.WHITE);
					// Export always passes a zoom of 100, whatever the current view zoom is.
					drawing.exportElements(pWriter, center, 100, ansicht.getMaßstabDouble(), setup, ribbon, mainApp.getDataModel().getSymbole());
					pWriter.println("</g>");
				}
			}
			
			pWriter.println("</svg>");
			pWriter.flush();
				
			return true;
			
		} catch (Exception ex) {
			  AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			  alert.setTitle("Export SVG");
			  alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
			  alert.create();
			  alert.showAndWait();
			} finally {
			  // Closing in finally releases the file on both the success path and the error path.
			  if ( pWriter != null ) pWriter.close();
			}
		return true;
	}
	
	/**
	 * Collects the selected drawings of every cave for the current display type. This updates each
	 * drawing's cave reference and its offsets.
	 */
	public ObservableList<Zeichnung> getAllDrawings(ObservableList<Huf6hle> selectedcaves) {
		
		ObservableList<Zeichnung> allDrawings = FXCollections.observableArrayList();
		
		for (Huf6hle höhle : selectedcaves) {
			ObservableList<Zeichnung> drawings = null;	
			
			if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS) {
				drawings = höhle.getDrawing_plan();
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
				drawings = höhle.getDrawing_section();
			} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
				drawings = höhle.getDrawing_profile();
			}
			
			// For a display type other than the three handled, drawings stays null and the cave
			// adds nothing.
			if (drawings != null) {
				boolean selected = false;
				for (Zeichnung zeichnung : drawings) {
					zeichnung.setHöhle(höhle);
					// Offsets are reset first, so values from an earlier display type do not carry
					// over.
					zeichnung.setxZeichnung(0);
					zeichnung.setyZeichnung(0);
					// In the plan view, the cave's X/Y offset applies only with geographic north
					// alignment.
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.GRUNDRISS && mainApp.getDataModel().getRibbon().getNordAusrichtung() == NordAusrichtung.GEOGRAPHISCH) {
						zeichnung.setxZeichnung(höhle.getX());
						zeichnung.setyZeichnung(höhle.getY());
					}
					// With the entrance as height reference, section and profile drawings are
					// moved up or down by the cave's Z.
					if ((mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT || mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) && mainApp.getDataModel().getRibbon().getHöhenBezug() == Huf6henBezug.EINGANG) {
						zeichnung.setyZeichnung(höhle.getZ());
					}
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
						zeichnung.setxZeichnung(höhle.getLg()-höhle.getL());
					}
					if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
						zeichnung.setxZeichnung(höhle.getPg()-höhle.getP());
					}
					if (zeichnung.isSelected()) {
						allDrawings.add(zeichnung);
						selected = true;
					}
				}
				// set first zeichnung in liste as selected, wenn noch keine zeichnung selektiert dieser höhle
				if (!selected && drawings.size() >= 1) {
					drawings.get(0).setSelected(true);
					allDrawings.add(drawings.get(0));
				}
			}
		}	
		return allDrawings;
	}
	
	/**
	 * Fits the graphic to the size of the view.
	 */
	public void grafikÜbersicht() {
		// view on the total graphics
		Punkt pmin = new Punkt();
		Punkt pmax = new Punkt();
		ansicht.calcÜbersicht(pmin, pmax);
		// The overview resets the zoom to 100 and centres on the midpoint of the bounds. For pmin
		// (0,0) and pmax (100,40) the centre is (50,20).
		fitZoom = calcFitZoom(plan2DView.getWidth(), plan2DView.getHeight()); 
		ansicht.setZoom(100.0);
		ansicht.getPunktZoom().Set(new Punkt((pmin.x + pmax.x)/2, (pmin.y + pmax.y)/2));
		// After fitting, the plan goes back to move mode.
		plan.modus = PlanModus.MOVE;
	}
}
