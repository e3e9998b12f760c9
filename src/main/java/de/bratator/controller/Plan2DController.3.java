package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GrafikContextMenu;
import de.bratator.enums.Huf6henBezug;
import de.bratator.enums.PlanContextMenu;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Koordinaten;
import de.bratator.model.Linie;
import de.bratator.model.Punkt;
import de.bratator.view.AlertDialog;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Controller for the 2D plan pane. It turns clicks into world coordinates and runs the
 * context-menu action that is chosen in the preferences.
 */
public class Plan2DController {

	/**
	 * Holds the keys "planContextMenu" and "grafikContextMenu". The empty default matches no enum
	 * value, so no action runs until one is set.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// Referenz zum Hauptprogramm
	private BrataTor mainApp;

	private Ansicht ansicht = null;

	/**
	 * A percentage. Screen distances are divided by ansicht zoom * fitZoom / 100 to get world
	 * units.
	 */
	private double fitZoom;

	/**
	 * Screen position of the last click. Both context-menu methods read it instead of taking
	 * parameters.
	 */
	private double startX;
	private double startY;

	/**
	 * linieCursor is the marked point and linieMess the end point of a measurement. Both are reset
	 * whenever a click marks nothing.
	 */
	private Linie linieCursor = null;
	private Linie linieMess = null;
	/**
	 * Start of a distance measurement. It stays set until a click lands on empty space.
	 */
	private Linie linieAbstand = null;
	/**
	 * Set by the first PROFIL click. The next click that hits no line places the profile and
	 * clears it.
	 */
	private Linie linieProfil = null;
	private ObservableList<Linie> caveData = null;

	private CaveListController cavelistController;
	private BrataTorController bratatorController;
	private CaveDataTableController cavedatatableController;
	private RibbonController ribbonController;

	private boolean status;

	Point2D koor;

	DrawModus modus = DrawModus.VIEW;

	TextField bezeichnungField = new TextField();
	Linie bezeichnungLinie = null;

	FontStyle style = FontStyle.NORMAL;
	FontAlign align = FontAlign.CENTER;

	@FXML
	private VBox plan2DView;

	@FXML
	private Pane plan2D;

	/**
	 * Setzt den Cursor
	 *
	 */
	public void setCursor(Cursor cursor) {
		// In DRAW mode with a non-text draw type, the text cursor is swapped for the draw image.
		// The hotspot 4,28 sits at the pen tip in that image.
		if (modus == DrawModus.DRAW && cursor == Cursor.TEXT && getType() != DrawTypes.TEXT_A
				&& getType() != DrawTypes.TEXT_T && getType() != DrawTypes.TEXT_C) {
			Image image = new Image("/de/bratator/images/cursor_draw.png");
			plan2D.setCursor(new ImageCursor(image, 4, 28));
		} else {
			plan2D.setCursor(cursor);
		}
	}

	/**
	 * Setzt den Style
	 *
	 */
	public void setStyle(FontStyle style) {
		this.style = style;
	}

	/**
	 * Setzt die Textausrichtung
	 *
	 */
	public void setAlign(FontAlign align) {
		this.align = align;
	}

	/**
	 * Führt die Kontextmenüfunktion je nach Einstellung durch
	 *
	 */
	private void runContextMenuPlan() {
		// Kontextmenü Plan
		String planContextMenu = prefs.get("planContextMenu", "");
		// Every mode marks the model unsaved, clears the status and redraws. Any other preference
		// value does nothing.
		if (planContextMenu.equals(PlanContextMenu.TEILBLATT.toString())) {
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double offsetX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			// Screen Y grows downward and world Y upward, hence the negated startY. Example:
			// height 600, startY 200, zoom 100, fitZoom 50 gives (−200 + 300) / 0.5 = 200 world
			// units above punktZoom.y.
			double offsetY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Ursprungsverschiebung
			ansicht.setOffsetX(offsetX);
			ansicht.setOffsetY(offsetY);
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		} else if (planContextMenu.equals(PlanContextMenu.AUSWAHL.toString())) {
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double auswahlX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			double auswahlY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Teilblatt auswählen
			ansicht.selectTeilblatt(new Punkt(auswahlX, auswahlY, 0d));
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		} else if (planContextMenu.equals(PlanContextMenu.SNAPSHOT.toString())) {
			mainApp.getDataModel().setSaved(false);
			// Transformation Bildschirmkoordinaten auf Weltkoordinaten
			double auswahlX = (startX - plan2DView.getWidth() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
			double auswahlY = (-startY + plan2DView.getHeight() / 2)
					/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
			// Snapshot Teilblatt
			cavelistController.copyTeilblatt(auswahlX, auswahlY);
			bratatorController.setStatus("");
			cavelistController.drawCaves();
		}
	}

	/**
	 * Führt die Kontextmenüfunktion je nach Einstellung durch
	 *
	 */
	private void runContextMenuGrafik() {
		// Kontextmenü Grafik
		String grafikContextMenu = prefs.get("grafikContextMenu", "");

		// Visible data is searched first. Grayed data is searched only when nothing visible was
		// hit.
		Linie linie = ansicht.searchLine(caveData, startX, startY, plan2DView.getWidth(),
				plan2DView.getHeight(), mainApp.getDataModel().getRibbon());

		if (linie == null) {
			// Ausgegraute Daten durchsuchen
			linie = ansicht.searchLine(mainApp.getDataModel().getFilteredGrayData(), startX, startY,
					plan2DView.getWidth(), plan2DView.getHeight(), mainApp.getDataModel().getRibbon());
		}

		// The markers are updated before the action runs. In ABSTAND mode with a start point set,
		// a hit becomes the end marker and a miss clears both markers.
		if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
			// Markierte Punkte zurücksetzen
			linieCursor = null;
			linieMess = null;
			draw();
		} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())
				&& linieAbstand != null) {
			if (linieAbstand != null && linie != null) {
				if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString()) && linieAbstand != null) {
					// Endpunkt der Messung markieren
					linieMess = linie;
					draw();
				}
			} else {
				// Markierte Punkte zurücksetzen
				linieCursor = null;
				linieMess = null;
				draw();
			}
		} else {
			// Gefundenen Punkt markieren
			linieCursor = linie;
			linieMess = null;
			draw();
		}
		
		// Actions below need a hit line. A click on empty space runs the else branch, which places
		// a pending profile and ends a measurement.
		if (linie != null) {
			if (grafikContextMenu.equals(GrafikContextMenu.DATENSATZ.toString())) {
				// Hauptobjekt Gang anwählen
				cavedatatableController.searchLine(linie);
				// Sprung in das Tabellenblatt
				ribbonController.handleView_Daten();
			} else if (grafikContextMenu.equals(GrafikContextMenu.DEAKTIVIEREN.toString())) {
				// Aktueller Status der Daten
				if (linie.getStatus().toLowerCase().equals("x")) {
					// Ausgeblendete Messdaten bei linie einblenden, Status leer
					linie.setStatus("");
				} else {
					// Messdaten bei linie ausblenden, Status x
					linie.setStatus("x");
				}
				// Daten speichern, Berechnung starten und Höhle neu zeichnen
				mainApp.getDataModel().setSaved(false);
				// Toggling the status changes the computed geometry, so the cave is recalculated
				// before the redraw.
				mainApp.getDataModel().calcCave(linie.getCave());
				cavelistController.drawCaves();
			} else if (grafikContextMenu.equals(GrafikContextMenu.INFORMATION.toString())) {
				// Tiefe bzw. Höhe
				String höhenbezug = Messages.getString("Plan2DController.Tiefe"); //$NON-NLS-1$
				// The label defaults to depth and switches to height only for the SEEHÖHE
				// reference.
				if (mainApp.getDataModel().getRibbon().getHöhenBezug() == Huf6henBezug.SEEHÖHE) {
					höhenbezug = Messages.getString("Plan2DController.Höhe"); //$NON-NLS-1$
				}
				// Azimuth is converted from radians to degrees, and +360 % 360 maps it into 0..360
				// (−90° becomes 270°). Ausgleich is a fraction: 0.015 prints as 1.5 %, and times
				// getLänge gives metres.
				bratatorController.setStatus(linie.getCave().getTitel()+", "+ //$NON-NLS-1$
						Messages.getString("Plan2DController.Punkt")+": "+linie.getNummer()+", "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						höhenbezug+": "+String.format("%.2f",linie.getZ()+linie.getCave().getKoor().z)+" m, "+ //$NON-NLS-1$
						Messages.getString("Plan2DController.BerechneteLänge")+": "+String.format("%.2f",linie.getLinieLänge())+" m, "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						Messages.getString("Plan2DController.BerechneterAzimut")+": "+String.format("%.2f",(linie.getLinieAzimutOrig()/Math.PI*180+360)%360)+"°, "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						Messages.getString("Plan2DController.BerechneterNeigung")+": "+String.format("%.2f",linie.getLinieNeigungOrig()/Math.PI*180)+"°, "+ //$NON-NLS-1$ //$NON-NLS-2$
						Messages.getString("Plan2DController.Ausgleich")+": "+String.format("%.1f",linie.getAusgleich()*100)+" % ("+String.format("%.2f",linie.getAusgleich()*linie.getLänge())+" m)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			} else if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {
				// Koordinaten
				Koordinaten koor = cavedatatableController.getLocation(linie);
				// Set before the null check, so a failed lookup clears earlier clipboard
				// coordinates.
				cavelistController.setClipboardKoor(koor);
				if (koor != null) {
					String status = Messages.getString("Plan2DController.Breite") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.7f", koor.getLat()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ Messages.getString("Plan2DController.Länge") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.7f", koor.getLon()) + "°, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ Messages.getString("Plan2DController.Höhe") + ": " //$NON-NLS-1$ //$NON-NLS-2$
							+ String.format("%.2f", koor.getAlt()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					bratatorController.setClipboard(status);
					bratatorController.setStatus(status);
					String statusBase = status;
					Huf6hle cave = linie.getCave();
					double koorLat = koor.getLat();
					double koorLon = koor.getLon();
					double koorAlt = koor.getAlt();
					// The elevation lookup runs on its own thread so the UI does not block. The
					// captured locals are copies because the lambda needs effectively final
					// values.
					Task<Double> elevTask = new Task<Double>() {
						@Override
						protected Double call() {
							return cave.getElevationService(koorLat, koorLon);
						}
					};
					// onSucceeded runs on the FX thread, so the status can be updated here. The
					// earlier status stays if the task fails.
					elevTask.setOnSucceeded(e -> {
						double dem = elevTask.getValue();
						// Nur wenn Höhendaten für die Korrektur vorhanden sind
						if (cave.getDem() > 0 && dem > 0) {
							// Surface height above the point: the DEM difference between here and
							// the cave, minus the point altitude, plus the cave altitude. Example:
							// dem 1250, cave dem 1200, koorAlt 1180 and cave alt 1210 give 80 m.
							double oberfläche = (dem - cave.getDem()) - koorAlt + cave.getAlt();
							bratatorController.setStatus(statusBase + ", " //$NON-NLS-1$
									+ Messages.getString("Plan2DController.Oberfläche") + ": " //$NON-NLS-1$ //$NON-NLS-2$
									+ String.format("%.2f", oberfläche) + " m"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					});
					new Thread(elevTask).start();
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.ABSTAND.toString())) {
				// Abstand
				if (linieAbstand == null) {
					// The first click stores the start point, and the next hit supplies the end
					// point.
					linieAbstand = linie;
					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt")+": "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							linieAbstand.getNummer());
				} else {
					String weg = ""; //$NON-NLS-1$
					// The path length is appended only when calcWeg reports that a path exists.
					if (mainApp.getDataModel().calcWeg(linieAbstand, linie)) {
						weg = ", "+Messages.getString("Plan2DController.Weg")+": "+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								String.format("%.2f", mainApp.getDataModel().getWeg()) + " m"; //$NON-NLS-1$ //$NON-NLS-2$
					}

					// Both points are made absolute by adding their cave origin, so points in
					// different caves can be compared. atan2(dx, dy) measures the azimuth
					// clockwise from the Y axis. Neigung is atan2 of dz over the horizontal
					// distance.
					bratatorController.setStatus(Messages.getString("Plan2DController.Startpunkt")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
							+ linieAbstand.getNummer() + ", " + Messages.getString("Plan2DController.Endpunkt")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ linie.getNummer() + ", " + Messages.getString("Plan2DController.Abstand")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							+ String.format("%.2f", Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
									- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2) //$NON-NLS-1$
							+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
									- linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2) //$NON-NLS-1$
							+ Math.pow(linie.getZ() + linie.getCave().getKoor().z //$NON-NLS-1$
									- linieAbstand.getZ() - linieAbstand.getCave().getKoor().z, 2))) //$NON-NLS-1$
							+ " m" + ", " + Messages.getString("Plan2DController.Azimut")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									(Math.atan2(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
											- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, //$NON-NLS-1$
											linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
													- linieAbstand.getY() - linieAbstand.getCave().getKoor().y) //$NON-NLS-1$
									/ Math.PI * 180 + 360) % 360)
							+ "°" + ", " + Messages.getString("Plan2DController.Neigung")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									Math.atan2(linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() //$NON-NLS-1$
											- linieAbstand.getCave().getKoor().z,
											Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x //$NON-NLS-1$
													- linieAbstand.getX() - linieAbstand.getCave().getKoor().x, 2)
													+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
															- linieAbstand.getY() - linieAbstand.getCave().getKoor().y,
														2)))
							/ Math.PI * 180) + "°" + ", " + Messages.getString("Plan2DController.Horizontal")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
							+ String.format("%.2f",
									Math.sqrt(Math.pow(linie.getX() + linie.getCave().getKoor().x - linieAbstand.getX() //$NON-NLS-1$
											- linieAbstand.getCave().getKoor().x, 2)
											+ Math.pow(linie.getY() + linie.getCave().getKoor().y //$NON-NLS-1$
											- linieAbstand.getY() - linieAbstand.getCave().getKoor().y, 2)))
							+ " m" + ", " + Messages.getString("Plan2DController.Vertikal")+": " + String.format("%.2f", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
									linie.getZ() + linie.getCave().getKoor().z - linieAbstand.getZ() //$NON-NLS-1$
									- linieAbstand.getCave().getKoor().z)
							+ " m" + weg); //$NON-NLS-1$
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.BEZEICHNUNG.toString())) {
				//Kontextfeld aufrufen
				bezeichnungField.setText(linie.getBezeichnung());
				Text text = new Text(linie.getBezeichnung());
				// The field is at least 100 px wide, with 40 px beyond the text width.
				double len = Math.max(100, text.getLayoutBounds().getWidth() + 40);
				bezeichnungField.setPrefWidth(len);
				// Puts the field at the point's screen position, with Y inverted and 24 px above
				// the point.
				bezeichnungField
						.setTranslateX(plan2DView.getWidth() / 2.0 + linie.getPunktDC().x - 1);
				bezeichnungField
						.setTranslateY(plan2DView.getHeight() / 2.0 - linie.getPunktDC().y - 24);
				bezeichnungField.setVisible(true);
				bezeichnungField.requestFocus();
				// Remembered so the entered text can be written back to this line.
				bezeichnungLinie = linie;
			} else if (grafikContextMenu.equals(GrafikContextMenu.RICHTUNG.toString())) {			
				// Richtung wechseln für linie und Referenzlinie
				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					// Richtung wechseln
					linie.setRichtung(-linie.getRichtung());
					// Richtung der Referenz wechseln
					mainApp.getDataModel().setFilteredCalcData(linie.getCave());
					for (Linie hilfsLinie : mainApp.getDataModel().getFilteredCalcData()) {
						// Only reference entries with an empty point that refer to this gang and
						// point are flipped with it.
						if (linie.getGang() == hilfsLinie.getRefGang()
								&& linie.getPunkt().equals(hilfsLinie.getRefPunkt()) && hilfsLinie.getPunkt().isEmpty()) {
							// Richtung wechseln
							hilfsLinie.setRichtung(-hilfsLinie.getRichtung());
						}
					}
					// Daten speichern, Berechnung starten und Höhle neu zeichnen
					mainApp.getDataModel().setSaved(false);
					mainApp.getDataModel().calcCave(linie.getCave());
					cavelistController.drawCaves();
				}
			} else if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())) {
				// Schnittprofil
				if (linie.getCave() != null && !linie.getPunkt().isEmpty()) {
					// Nonzero X and Y offsets count as an existing profile, which is offered for
					// deletion. Otherwise the line waits for a placement click.
					if (linie.getProfilX() != 0 && linie.getProfilY() != 0) {
						// Yes Button
						AlertDialog alert = new AlertDialog(
								Alert.AlertType.CONFIRMATION);
						alert.setTitle(Messages.getString("CaveListController.Löschen")); //$NON-NLS-1$
						alert.setContentText(Messages.getString("Plan2DController.ProfilLöschen")); //$NON-NLS-1$
						javafx.scene.control.ButtonType buttonTypeYes = new javafx.scene.control.ButtonType(
								Messages.getString("BrataTor.Ja"), //$NON-NLS-1$
								javafx.scene.control.ButtonBar.ButtonData.YES);
						// No Button
						javafx.scene.control.ButtonType buttonTypeNo = new javafx.scene.control.ButtonType(
								Messages.getString("BrataTor.Nein"), //$NON-NLS-1$
								javafx.scene.control.ButtonBar.ButtonData.NO);
						// Remove default ButtonTypes
						alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
						alert.create();
						// Show the Alert and Wait for User Response
						Optional<javafx.scene.control.ButtonType> result = alert.showAndWait();
						// Anything but Yes leaves the profile unchanged.
						if (result.get() == buttonTypeYes) {
							// Schnitt löschen
							linie.setProfil(0L);
							linie.setProfilX(0.0);
							linie.setProfilY(0.0);
							mainApp.getDataModel().setSaved(false);
							cavelistController.drawCaves();
							bratatorController.setStatus(""); //$NON-NLS-1$
						}
					} else {
						// Profil eintragen
						linieProfil = linie;
						bratatorController.setStatus(Messages.getString("Plan2DController.ProfilEinfügen")+": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
								+ linie.getNummer());
					}
				}
			}
		} else {
			// Profil ausführen
			if (grafikContextMenu.equals(GrafikContextMenu.PROFIL.toString())
					&& linieProfil != null) {
				// Transformation Bildschirmkoordinaten auf Weltkoordinaten
				double profilX = (startX - plan2DView.getWidth() / 2)
						/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x;
				double profilY = (-startY + plan2DView.getHeight() / 2)
						/ (ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y;
				// Stores the offset relative to the point and cave origin in the current view's
				// axes. The profile code records the view: 1 for LÄNGSSCHNITT, 2 for PROFIL, 0 for
				// the plan.
				if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
					// Profilkoordinaten
					linieProfil.setProfilX(profilX - linieProfil.getL() - linieProfil.getCave().getLg());
					linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
					linieProfil.setProfil(1L);
				} else if (mainApp.getDataModel().getRibbon().getDisplayType() == DisplayTypes.PROFIL) {
						// Profilkoordinaten
						linieProfil.setProfilX(profilX - linieProfil.getP() - linieProfil.getCave().getPg());
						linieProfil.setProfilY(profilY - linieProfil.getZ() - linieProfil.getCave().getZ());
						linieProfil.setProfil(2L);
				} else {
					// Profilkoordinaten
					linieProfil.setProfilX(profilX - linieProfil.getX() - linieProfil.getCave().getX());
					linieProfil.setProfilY(profilY - linieProfil.getY() - linieProfil.getCave().getY());
					linieProfil.setProfil(0L);
				}
				// Cleared so that the following empty clicks do not move the profile again.
				linieProfil = null;
				// Profile anzeigen
				mainApp.getDataModel().getRibbon().setLayoutProfile(true);
				ribbonController.setToggleProfil(true);
				mainApp.getDataModel().setSaved(false);
				cavelistController.drawCaves();
			}
			// Abstandslinie löschen
			linieAbstand = null;
			// Status leeren
			bratatorController.setStatus(""); //$NON-NLS-1$
			// The clipboard coordinates are cleared only in KOORDINATEN mode, where they were set.
			bratatorController.setClipboard(""); //$NON-NLS-1$
			if (grafikContextMenu.equals(GrafikContextMenu.KOORDINATEN.toString())) {
				cavelistController.setClipboardKoor(null);
			}
		}
	}
}
