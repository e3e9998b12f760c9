/*
 * Loads survey data from text files into the shared DataModel along two paths. importTabelle reads
 * a tab-separated table with a header row, adds its rows to the cave data and creates caves for
 * names it has not seen. importSurvey checks the file name and first line, then hands the file to
 * one per-format method. Each of those methods clears the clipboard lines, turns rows into Linie
 * objects, can average consecutive rows that measure the same station pair, sets Richtung on rows
 * with no target station, and adds its rows to the clipboard only after the whole file has parsed.
 * Failures are caught and shown in an AlertDialog, so no method throws to its caller, and checkbox
 * choices persist through the Preferences node.
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

public class Importer {

	/**
	 * Maps every localized table header text to the root-bundle text for the same key, so
	 * importTabelle can switch on a single set of header names.
	 */
	private static final Map<String, String> HEADER_MAP = buildHeaderMap();

	/**
	 * Builds the header map by walking each "Tabelle." key in the root, English, French and "cs"
	 * bundles. Each key's text in that locale becomes a map key, and the key's root text becomes
	 * the value. If two locales use the same text for different keys, the locale visited later
	 * wins.
	 */
	private static Map<String, String> buildHeaderMap() {
		Map<String, String> map = new HashMap<>();
		String bundleName = "de.bratator.bundles.Messages";
		// The root bundle supplies the target names that the switch in importTabelle compares
		// against.
		ResourceBundle deBundle = ResourceBundle.getBundle(bundleName, Locale.ROOT);
		for (Locale locale : new Locale[]{Locale.ROOT, Locale.ENGLISH, Locale.FRENCH, Locale.of("cs")}) {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
			for (String key : bundle.keySet()) {
				if (key.startsWith("Tabelle.")) {
					map.put(bundle.getString(key), deBundle.getString(key));
				}
			}
		}
		return map;
	}

	/**
	 * Shared model that receives caves, cave data and clipboard lines; all reads and writes in
	 * this class go through it.
	 */
	private final DataModel dataModel;
	/**
	 * Preferences node of the BrataTor class; it keeps the "Split" and "Mehrfachmessung" checkbox
	 * states between imports.
	 */
	Preferences prefs;

	public Importer(DataModel dataModel) {
		this.dataModel = dataModel;
		this.prefs = Preferences.userNodeForPackage(BrataTor.class);
	};

	/**
	 * Imports a tab-separated table whose first row names the columns. Every later row becomes one
	 * Linie, is assigned to a cave found or created by its Höhle value, and is appended to the
	 * cave data. With delete set, the first row for an existing cave replaces that cave's earlier
	 * lines. A parse error stops at the failing row, and rows already added stay in the model.
	 */
	public void importTabelle(File file, boolean delete) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String cvsSplitBy = "\t";
		String readline = null;

		long lines = 0;
		Set<String> seenHöhlen = new HashSet<>();

		try {

			br = new BufferedReader(new FileReader(file));

			// lines tracks the 1-based number of the line being read: it is 1 for the header and 2
			// for the first data row. The error alert can therefore name the line that failed.
			lines++;
			readline = br.readLine();
			String headerline[] = readline.split(cvsSplitBy);

			// A header with fewer than seven columns is rejected with an alert, and no rows are
			// read.
			if (headerline.length >= 7) {

				lines++;
				while ((readline = br.readLine()) != null) {

					Linie linie = new Linie();
					String dataline[] = readline.split(cvsSplitBy);

					// Only columns that have both a header and a cell are read. A short row leaves
					// its trailing fields unset, and cells beyond the header are ignored.
					for (int i = 0; i < Math.min(headerline.length, dataline.length); i++) {

						// An empty cell leaves the Linie field at its constructed value instead of
						// parsing "" and failing.
						if (!dataline[i].isEmpty()) {
							// Translated headers map to their root text; an unknown header is used
							// unchanged and matches a case only if it already equals a root name.
							String header = HEADER_MAP.getOrDefault(headerline[i], headerline[i]);
							switch (header) {
							case "Höhle" -> linie.setHöhle(dataline[i]);
							case "Bezeichnung" -> linie.setBezeichnung(dataline[i]);
							case "Datum" -> {
								// The date pattern comes from DatumFormat at each use, so it
								// follows the current read format setting.
								DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatRead());
								linie.setDatum(LocalDate.parse(dataline[i], dateFormat));
							}
							case "RefHöhle" -> linie.setRefHöhle(dataline[i]);
							case "RefGang" -> linie.setRefGang(Long.parseLong(dataline[i]));
							case "RefPunkt" -> linie.setRefPunkt(dataline[i]);
							// Commas are turned into dots before parsing, so "12,5" and "12.5"
							// both give 12.5.
							case "RefX" -> linie.setRefX(Double.parseDouble(dataline[i].replace(",", ".")));
							case "RefY" -> linie.setRefY(Double.parseDouble(dataline[i].replace(",", ".")));
							case "RefZ" -> linie.setRefZ(Double.parseDouble(dataline[i].replace(",", ".")));
							// RGang and RPunkt are second spellings that fill the same fields as
							// RefGang and RefPunkt.
							case "RGang" -> linie.setRefGang(Long.parseLong(dataline[i]));
							case "RPunkt" -> linie.setRefPunkt(dataline[i]);
							case "Gang" -> linie.setGang(Long.parseLong(dataline[i]));
							case "Punkt" -> linie.setPunkt(dataline[i]);
							case "X" -> linie.setX(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Y" -> linie.setY(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Z" -> linie.setZ(Double.parseDouble(dataline[i].replace(",", ".")));
							case "ProfilX" -> linie.setProfilX(Double.parseDouble(dataline[i].replace(",", ".")));
							case "ProfilY" -> linie.setProfilY(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Azimut" -> linie.setAzimut(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Neigung" -> linie.setNeigung(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Links" -> linie.setLinks(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Oben" -> linie.setOben(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Unten" -> linie.setUnten(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Rechts" -> linie.setRechts(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Start" -> linie.setStart(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Ende" -> linie.setEnde(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Tiefe" -> linie.setTiefe(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Profil" -> linie.setProfil(Long.parseLong(dataline[i]));
							case "Querschnitt" -> linie.setQuerschnitt(Long.parseLong(dataline[i]));
							case "Richtung" -> linie.setRichtung(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Material" -> linie.setMaterial(dataline[i]);
							case "Ma\u00dfnahmen" -> linie.setMaßnahmen(dataline[i]);
							case "Gewicht" -> linie.setGewicht(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Vermesser" -> linie.setVermesser(Long.parseLong(dataline[i]));
							case "Bemerkung" -> linie.setBemerkung(dataline[i]);
							case "Status" -> linie.setStatus(dataline[i]);
							case "Farbe" -> linie.setFarbe(Long.parseLong(dataline[i]));
							case "Ebene" -> linie.setEbene(Long.parseLong(dataline[i]));
							case "Ring" -> linie.setRing(Long.parseLong(dataline[i]));
							case "Ger\u00e4t" -> linie.setGerät(Long.parseLong(dataline[i]));
							case "L\u00e4nge" -> linie.setLänge(Double.parseDouble(dataline[i].replace(",", ".")));
							case "Info" -> linie.setInfo(dataline[i]);
							}
						}
					}

					// Takes the first cave whose Höhle string equals the row's value. Later caves
					// with the same name are never chosen.
					Höhle höhle = null;
					boolean cavefind = false;

					for (Höhle cavelist : dataModel.getCaveList()) {
						if (cavelist.getHöhle().equals(linie.getHöhle())) {
							if (!cavefind) {
								höhle = cavelist;
								cavefind = true;
							}
						}
					}

					// With delete set, the first row of an existing cave removes all of that
					// cave's earlier lines and resets its counter. Only the first row of each
					// cave in the file does this, so rows imported earlier in the same run are
					// kept even when a cave reappears after another cave's rows.
					boolean firstRow = seenHöhlen.add(linie.getHöhle());
					if (delete && cavefind && firstRow) {

						// Rebuilds the cave data from every other cave's lines. This drops the
						// matched cave's lines without removing anything from the live list while
						// it is being iterated.
						ObservableList<Linie> newLines = FXCollections.observableArrayList();

						for (Höhle h : dataModel.getSortedCaveList()) {
							// The filter is set for every cave, the matched one included, because
							// getFilteredCalcData returns the lines of whichever cave was set
							// last.
							dataModel.setFilteredCalcCaveData(h);
							if (h != höhle) {
								ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(dataModel.getFilteredCalcData());
								newLines.addAll(linesToUpdate);
							}
						}

						// Clear and addAll keep the same list instance, so observers of
						// getCaveData see the new contents.
						dataModel.getCaveData().clear();
						dataModel.getCaveData().addAll(newLines);

						// Resetting the size makes the cave's new rows get ids again from 0.
						höhle.setSize(0);

					}

					// A cave not yet in the list is created from this first row. Its reference
					// coordinates become the cave origin, and its name comes from Bezeichnung.
					if (!cavefind) {

						höhle = new Höhle();
						// The new id equals the list size before the add, so ids count up 0, 1, 2
						// as caves are created.
						höhle.setCave_id(dataModel.getCaveList().size());
						höhle.setHöhle(linie.getHöhle());
						höhle.setName(linie.getBezeichnung());
						höhle.setUtmX(linie.getRefX());
						höhle.setUtmY(linie.getRefY());
						höhle.setAlt(linie.getRefZ());
						// Latitude, longitude and zones are filled only when both UTM values are
						// non-zero. The zones are copied from Setup into Koor before setUTM so the
						// conversion uses the configured zone.
						if (höhle.getUtmX() != 0 && höhle.getUtmY() != 0) {
							dataModel.getKoor().setZoneLon(dataModel.getSetup().getZoneLon());
							dataModel.getKoor().setZoneLat(dataModel.getSetup().getZoneLat());
							dataModel.getKoor().setUTM(höhle.getUtmX(), höhle.getUtmY());
							höhle.setLat(dataModel.getKoor().getLat());
							höhle.setLon(dataModel.getKoor().getLon());
							höhle.setZoneLon(dataModel.getKoor().getZoneLon());
							höhle.setZoneLat(dataModel.getKoor().getZoneLat());
						}
						// X, Y and Z hold the cave origin that every later row of this cave is
						// shifted by.
						höhle.setX(linie.getRefX());
						höhle.setY(linie.getRefY());
						höhle.setZ(linie.getRefZ());
						höhle.setL(0);
						höhle.setP(0);

						dataModel.getCaveList().add(höhle);

					}

					// Stores coordinates relative to the cave origin. With origin X 1000 and a row
					// X of 1012.5, the stored X becomes 12.5; reference coordinates get the same
					// shift.
					if (höhle != null) {
						linie.setX(linie.getX() - höhle.getX());
						linie.setY(linie.getY() - höhle.getY());
						linie.setZ(linie.getZ() - höhle.getZ());
						linie.setRefX(linie.getRefX() - höhle.getX());
						linie.setRefY(linie.getRefY() - höhle.getY());
						linie.setRefZ(linie.getRefZ() - höhle.getZ());
						linie.setCave(höhle);
						// The id is the cave's running count before the increment, so the rows of
						// one cave are numbered 0, 1, 2 in file order.
						linie.setId(höhle.getSize());
						höhle.setSize(höhle.getSize() + 1);
						dataModel.getCaveData().add(linie);
					}

					lines++;
				}

			} else {
				// Reached when the header has fewer than seven columns; the file name is appended
				// to the message.
				AlertDialog alert = new AlertDialog(AlertType.ERROR);
				alert.setTitle(Messages.getString("DataModel.ImportTabelle"));
				alert.setContentText(Messages.getString("DataModel.KeineTabelle") + file.getName());
				alert.create();
				alert.showAndWait();
			}

		}

		catch (Exception e) {

			// Any exception, including a NumberFormatException or a DateTimeParseException from a
			// cell, ends the import here. The alert names the file and the line count.
			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DataModel.ImportTabelle"));
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			// Close errors are ignored so that they cannot replace the alert already shown.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Chooses an importer from the file name and the first line, then calls it; the chosen method
	 * opens and reads the file again on its own. An empty file makes readLine return null, which
	 * throws, and the "DateiLaden" alert is shown.
	 */
	public void importSurvey(File file, Setup setup) {

		BufferedReader br = null;
		String readline = null;
		// Clearing here means the clipboard is empty even when no format matches or the user
		// cancels a later options dialog.
		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			readline = br.readLine();

			// The tests run in order, and the first match wins. A ".txt" file whose first line
			// contains "Project File" goes to importCompass, even if that line also contains
			// "360)" or "TRIP".
			if (file.getName().toLowerCase().contains(".txt") && (readline.contains("Project File") || readline.contains("Survey File"))) {
				importCompass(file, setup);
			} else if (file.getName().toLowerCase().contains(".txt") && (readline.contains("360)") || readline.contains("400)"))) {
				importPocketTopo(file, setup);
			} else if (file.getName().toLowerCase().contains(".cave") && readline.contains("prefix:")) {
				importQave(file, setup);
			} else if (file.getName().toLowerCase().contains(".txt") && readline.contains("TRIP")) {
				importSexyTopo(file, setup);
			} else if ((file.getName().toLowerCase().contains(".th") && readline.startsWith("encoding")) || readline.startsWith("survey")) {
				// The parentheses make a first line starting with "survey" select importTherion
				// whatever the file extension is.
				importTherion(file, setup);
			} else if ((file.getName().toLowerCase().contains(".csv") && readline.contains("TopoDroid"))) {
				importTopoDroid(file, setup);
			} else if (file.getName().toLowerCase().contains(".text") && readline.contains("    -6")) {
				importToporobot(file, setup);
			} else if (file.getName().toLowerCase().contains(".tro") && readline.startsWith("Version")) {
				importVisualTopo(file, setup);
			} else if (file.getName().toLowerCase().contains(".srv")) {
				// Any file whose name contains ".srv" goes to importWalls, whatever its first
				// line; importWalls does no header check of its own.
				importWalls(file, setup);
			} else {

				// Reached when no pattern matches; nothing is imported.
				AlertDialog alert = new AlertDialog(AlertType.ERROR);
				alert.setTitle(Messages.getString("DataModel.ImportSurvey"));
				alert.setContentText(Messages.getString("DataModel.KeinSurvey") + file.getName());
				alert.create();
				alert.showAndWait();

			}

		}

		catch (Exception e) {

			// Covers failures in this method itself; each per-format method catches its own parse
			// errors and shows its own alert.
			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("DataModel.ImportSurvey"));
			alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports a file with "Survey File:" sections and a tab-separated "FROM\tTO" header. The
	 * options dialog comes first, and Cancel returns before the clipboard is touched. Units are
	 * tracked per section, values are rounded to two decimals, and with the option on, consecutive
	 * rows for the same station pair are averaged into the first one.
	 */
	public void importCompass(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String cvsSplitBy = "\t";
		String readline = null;

		// Rows get the Gerät number for 400-unit or 360-unit angles from Setup, depending on gon.
		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		// A section is read as gon and feet unless its header lines say "Degrees" or "Meters".
		boolean gon = true;
		boolean feet = true;
		boolean survey = false;
		Linie altLinie = null;
		double length = 0;
		double azimuth = 0;
		double neigung = 0;
		int count = 0;

		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		boolean mehrfachmessung = true;

		{

			// The dialog runs before parsing, and the checkbox state is saved even when the user
			// cancels.
			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import Compass");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb2 = new CheckBox(Messages.getString("DataModell.Mehrfachmessung"));
			cb2.setSelected(prefs.getBoolean("Mehrfachmessung", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb2, 0, 0);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Mehrfachmessung", cb2.isSelected());
			mehrfachmessung = cb2.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		// Cleared only after the dialog, so a cancel leaves the clipboard as it was.
		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			// A first line without either marker throws, so the file is rejected with the
			// incomplete-file alert.
			if (!(readline.contains("Project File") || readline.contains("Survey File"))) {
				throw new Exception();
			}

			lines++;
			while ((readline = br.readLine()) != null) {

				// Each new section restores the unit defaults and turns data reading off until its
				// own "FROM\tTO" line. altLinie is reset so averaging never spans two sections.
				if (readline.contains("Survey File:")) {
					gon = true;
					feet = true;
					survey = false;
					altLinie = null;
				}

				if (readline.contains("Compass Units") && readline.contains("Degrees")) {
					gon = false;
				}

				if (readline.contains("Tape Units") && readline.contains("Meters")) {
					feet = false;
				}

				// survey becomes true only after the header row has been checked at the end of the
				// loop body, so the header row itself is never parsed as data.
				if (!readline.isEmpty() && survey) {

					String[] params = readline.split(cvsSplitBy);
					Linie linie = new Linie();

					// Fixed tab columns: from, to, length, azimuth, inclination, then four
					// cross-section values. A row with fewer than nine fields throws and ends the
					// import.
					String refPunkt = params[0];
					String punkt = params[1];

					linie.setRefPunkt(refPunkt);
					linie.setPunkt(punkt);
					// Rounds to two decimals: 3.14159 times 100 is 314.159, which rounds to 314
					// and gives 3.14. Feet are converted after rounding.
					linie.setLänge((double) (Math.round((Double.parseDouble(params[2].replace(",", ".")) * 100))) / 100d);
					if (feet) {
						linie.setLänge(linie.getLänge() * 0.3048);
					}
					linie.setAzimut((double) (Math.round((Double.parseDouble(params[3].replace(",", ".")) * 100))) / 100d);
					linie.setNeigung((double) (Math.round((Double.parseDouble(params[4].replace(",", ".")) * 100))) / 100d);
					linie.setLinks((double) (Math.round((Double.parseDouble(params[5].replace(",", ".")) * 100))) / 100d);
					linie.setOben((double) (Math.round((Double.parseDouble(params[6].replace(",", ".")) * 100))) / 100d);
					linie.setUnten((double) (Math.round((Double.parseDouble(params[7].replace(",", ".")) * 100))) / 100d);
					linie.setRechts((double) (Math.round((Double.parseDouble(params[8].replace(",", ".")) * 100))) / 100d);
					// gon holds the unit of the current section.
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);
					linie.setRichtung(1);

					// Averages a row into altLinie when it measures the same station pair, forward
					// or reversed, as altLinie. Rows with an empty target are never merged.
					if (mehrfachmessung && altLinie != null && !linie.getPunkt().isEmpty()
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt()) && altLinie.getGang() == linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt()))
										||  (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {

						// A reversed measurement is turned around before averaging: the azimuth
						// moves by half a circle and the inclination changes sign. In degrees, 270
						// becomes 90, and an inclination of 5 becomes -5.
						if (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
							double a = gon ? 200 : 180;
							if (linie.getAzimut() < a) {
								linie.setAzimut(linie.getAzimut() + a);
							} else {
								linie.setAzimut(linie.getAzimut() - a);
							}
							linie.setNeigung(-linie.getNeigung());
						}

						// The running sums start from altLinie's own values, set in the else
						// branch below.
						length = length + linie.getLänge();
						neigung = neigung + linie.getNeigung();

						// Keeps azimuths near north from cancelling out. In degrees, with a sum of
						// 355, a count of 1 and a new value of 5, the value is stored as 365. The
						// sum becomes 720 and the mean 360, which the wrap below turns into 0.
						double a = gon ? 400 : 360;
						if ((azimuth / count) > (a - 10) && linie.getAzimut() < 10) {
							azimuth = azimuth + linie.getAzimut() + a;
						} else if ((azimuth / count) < 10 && linie.getAzimut() > (a - 10)) {
							azimuth = azimuth + linie.getAzimut() - a;
						} else {
							azimuth = azimuth + linie.getAzimut();
						}

						count++;

						// Writes the mean into altLinie, which is already in linien, so the
						// averaged row replaces the separate measurements. The merged row is not
						// added.
						altLinie.setLänge(length / count);
						altLinie.setNeigung(neigung / count);
						altLinie.setAzimut(azimuth / count);
						// Brings the mean back into the range 0 to under a full circle.
						if (altLinie.getAzimut() < 0) {
							altLinie.setAzimut(altLinie.getAzimut() + a);
						}
						if (altLinie.getAzimut() >= a) {
							altLinie.setAzimut(altLinie.getAzimut() - a);
						}

					} else {

						// A row with a target starts a new averaging group; rows without a target
						// are added but never become altLinie.
						if (!linie.getPunkt().isEmpty()) {
							altLinie = linie;
							length = linie.getLänge();
							azimuth = linie.getAzimut();
							neigung = linie.getNeigung();
							count = 1;
						}

						linien.add(linie);

					}

				}

				if (readline.contains("FROM\tTO")) {
					survey = true;
				}

				lines++;
			}

			// Added in one step after the whole file has parsed, so a failing line leaves the
			// clipboard empty.
			dataModel.getClipboardLines().addAll(linien);

		}
		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import Conmpass");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports a file made of an angle-unit header line, a skipped second line, then three blocks
	 * ended by empty lines: trips, stations and shots. Shot columns sit at fixed character
	 * positions. Shots may be reordered so the lower station comes first, then averaged. Richtung
	 * is set on shots without a target in a forward pass and a backward pass.
	 */
	public void importPocketTopo(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		long farbe = setup.getPocketTopoFarbe();
		Linie altLinie = null;
		double length = 0;
		double azimuth = 0;
		double neigung = 0;
		int count = 0;

		ObservableList<Tour> touren = FXCollections.observableArrayList();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		boolean mehrfachmessung = true;

		{

			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import PocketTopo");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb2 = new CheckBox(Messages.getString("DataModell.Mehrfachmessung"));
			cb2.setSelected(prefs.getBoolean("Mehrfachmessung", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb2, 0, 0);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Mehrfachmessung", cb2.isSelected());
			mehrfachmessung = cb2.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			if (!(readline.contains("360)") || readline.contains("400)"))) {
				throw new Exception();
			}
			// Grads are chosen by "400)" in the first line and feet by "(feet"; neither can change
			// later in the file.
			boolean gon = readline.contains("400)");
			boolean feet = readline.contains("(feet");

			lines++;
			readline = br.readLine();

			lines++;
			// Trip lines read "[id]: date…". A line without "]: " is skipped, and the first empty
			// line ends the block.
			while ((readline = br.readLine()) != null && !readline.isEmpty()) {

				Tour tour = new Tour();
				int pos = readline.indexOf("]: ");
				if (pos >= 0) {
					tour.setTour(Long.parseLong(readline.substring(1, pos)));
					DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/M/d");
					// The date is the ten characters after "]: ", read with the pattern yyyy/M/d.
					tour.setDatum(LocalDate.parse(readline.substring(pos + 3, pos + 13), dateFormat));
					touren.add(tour);
				}

				lines++;
			}

			lines++;
			// Each station line becomes a row whose target equals its reference, so it measures no
			// distance. The first empty line ends the block.
			while ((readline = br.readLine()) != null && !readline.isEmpty()) {

				// The first 12 characters hold "gang.punkt", and the point is read from the up to
				// five characters after the dot. Without a dot the field is taken as Gang, and the
				// point becomes "0".
				int pos = readline.substring(0, 12).indexOf(".");
				int len = readline.substring(0, 12).trim().length();
				if (len > 0) {
					Linie linie = new Linie();
					if (pos >= 0) {
						linie.setRefGang(Long.parseLong(readline.substring(0, pos).trim()));
						linie.setRefPunkt(readline.substring(pos + 1, pos + 6).trim());
					} else if (len > 0) {
						linie.setRefGang(Long.parseLong(readline.substring(0, 12).trim()));
						linie.setRefPunkt("0");
					}
					linie.setGang(linie.getRefGang());
					linie.setPunkt(linie.getRefPunkt());
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);
					linien.add(linie);
				}

				lines++;
			}

			lines++;
			boolean firstLine = true;
			// Shot block: from-station in columns 0–12, to-station in 12–24, length in 25–32,
			// azimuth in 33–40 and inclination in 41–48.
			while ((readline = br.readLine()) != null && !readline.isEmpty()) {

				int pos = readline.substring(0, 12).indexOf(".");
				int len = readline.substring(0, 12).trim().length();
				if (len > 0) {
					Linie linie = new Linie();
					if (pos >= 0) {
						linie.setRefGang(Long.parseLong(readline.substring(0, pos).trim()));
						linie.setRefPunkt(readline.substring(pos + 1, pos + 6).trim());
					} else if (len > 0) {
						linie.setRefGang(Long.parseLong(readline.substring(0, 12).trim()));
						linie.setRefPunkt("0");
					}

					pos = readline.substring(12, 24).indexOf(".");
					len = readline.substring(12, 24).trim().length();
					if (pos >= 0) {
						linie.setGang(Long.parseLong(readline.substring(12, 12 + pos).trim()));
						linie.setPunkt(readline.substring(12 + pos + 1, 12 + pos + 6).trim());
					} else if (len > 0) {
						linie.setGang(Long.parseLong(readline.substring(12, 24).trim()));
						linie.setPunkt("0");
					}
					// A shot without a target station keeps its own Gang equal to RefGang, so the
					// comparisons below can match it to legs.
					if (linie.getPunkt().isEmpty()) {
						linie.setGang(linie.getRefGang());
					}

					linie.setLänge(Double.parseDouble(readline.substring(25, 32).trim()));
					if (feet) {
						linie.setLänge(linie.getLänge() * 0.3048);
					}
					linie.setAzimut(Double.parseDouble(readline.substring(33, 40).trim()));
					linie.setNeigung(Double.parseDouble(readline.substring(41, 48).trim()));
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);

					// Bezeichnung is the text between the first double quote and the next one;
					// without a closing quote, the rest of the line is used.
					String bezeichnung = "";
					pos = readline.indexOf("\"");
					if (pos >= 0) {
						bezeichnung = readline.substring(pos + 1);
					}
					pos = bezeichnung.indexOf("\"");
					if (pos >= 0) {
						bezeichnung = bezeichnung.substring(0, pos);
					}
					linie.setBezeichnung(bezeichnung);

					// The number in "[n]" is matched against the trip ids to copy that trip's
					// date. An unknown id leaves the date unset.
					String tourID = "";
					pos = readline.indexOf("[");
					if (pos >= 0) {
						tourID = readline.substring(pos + 1);
						pos = tourID.indexOf("]");
						if (pos >= 0) {
							tourID = tourID.substring(0, pos);
							for (Tour tour : touren) {
								if (tour.getTour() == Long.parseLong(tourID.trim())) {
									linie.setDatum(tour.getDatum());
									break;
								}
							}
						}
					}

					linie.setRichtung(1);
					// For a shot without a target that follows a leg between two different
					// stations, starting at either end of that leg, Richtung becomes the cosine of
					// the angle between them.
					if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
										||  altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
						// The azimuth difference is scaled to radians. Leg 90 and shot 90 give cos
						// 0 = 1; leg 90 and shot 270 degrees give cos(-π) = -1.
						linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
					}

					// Both station points must be numeric for the first swap test; if either fails
					// to parse, both become MIN_VALUE. A shot without a target, where Punkt is "",
					// therefore never passes the swap test.
					long refPunkt = Long.MIN_VALUE;
					long punkt = Long.MIN_VALUE;
					try {
						refPunkt = Long.parseLong(linie.getRefPunkt());
						punkt = Long.parseLong(linie.getPunkt());
					} catch (Exception e) {
						refPunkt = Long.MIN_VALUE;
						punkt = Long.MIN_VALUE;
					}

					// By operator precedence, this swaps when the points are numeric, it is not
					// the first shot and RefGang > Gang, or when the Gang values are equal and
					// RefPunkt > Punkt. A shot from 1.5 to 1.4 is therefore stored from 1.4 to
					// 1.5.
					if ((refPunkt != Long.MIN_VALUE && punkt != Long.MIN_VALUE && !firstLine && linie.getRefGang() > linie.getGang()) || linie.getRefGang() == linie.getGang() && refPunkt > punkt) {
						String swappedPunkt = linie.getPunkt();
						linie.setPunkt(linie.getRefPunkt());
						linie.setRefPunkt(swappedPunkt);
						long gang = linie.getGang();
						linie.setGang(linie.getRefGang());
						linie.setRefGang(gang);

						// After a swap, the measurement is turned around by half a circle unless
						// it is all zero, such as an equate-like row with no length or angles.
						if (linie.getLänge() != 0 || linie.getAzimut() != 0 || linie.getNeigung() != 0) {
							double a = gon ? 200 : 180;
							if (linie.getAzimut() < a) {
								linie.setAzimut(linie.getAzimut() + a);
							} else {
								linie.setAzimut(linie.getAzimut() - a);
							}
							linie.setNeigung(-linie.getNeigung());
						}

					}

					// Same averaging as in importCompass. It runs after the swap, so forward and
					// reversed readings usually already share one orientation.
					if (mehrfachmessung && altLinie != null && !linie.getPunkt().isEmpty()
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt()) && altLinie.getGang() == linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt()))
										||  (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {

						if (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
							double a = gon ? 200 : 180;
							if (linie.getAzimut() < a) {
								linie.setAzimut(linie.getAzimut() + a);
							} else {
								linie.setAzimut(linie.getAzimut() - a);
							}
							linie.setNeigung(-linie.getNeigung());
						}

						length = length + linie.getLänge();
						neigung = neigung + linie.getNeigung();

						double a = gon ? 400 : 360;
						if ((azimuth / count) > (a - 10) && linie.getAzimut() < 10) {
							azimuth = azimuth + linie.getAzimut() + a;
						} else if ((azimuth / count) < 10 && linie.getAzimut() > (a - 10)) {
							azimuth = azimuth + linie.getAzimut() - a;
						} else {
							azimuth = azimuth + linie.getAzimut();
						}

						count++;

						altLinie.setLänge(length / count);
						altLinie.setNeigung(neigung / count);
						altLinie.setAzimut(azimuth / count);
						if (altLinie.getAzimut() < 0) {
							altLinie.setAzimut(altLinie.getAzimut() + a);
						}
						if (altLinie.getAzimut() >= a) {
							altLinie.setAzimut(altLinie.getAzimut() - a);
						}

					} else {

						if (!linie.getPunkt().isEmpty()) {
							altLinie = linie;
							length = linie.getLänge();
							azimuth = linie.getAzimut();
							neigung = linie.getNeigung();
							count = 1;
						}

						linien.add(linie);

					}

				}

				// firstLine is cleared after every line of this block, including blank-prefix
				// lines skipped by the len test.
				firstLine = false;
				lines++;
			}

			altLinie = null;
			// Walks backward so a shot without a target that comes before its leg can still get a
			// Richtung from the next leg. Only rows still at 1 are recalculated.
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}
		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import PocketTopo");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports tab-separated rows that follow a "prefix:" line, stopping at an empty line or a
	 * "draws:" or "symbols:" line. It has no options dialog, reads angles as degrees and rounds
	 * values to two decimals. Richtung is set in a forward and a backward pass.
	 */
	public void importQave(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String cvsSplitBy = "\t";
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		boolean gon = false;
		Linie altLinie = null;

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			if (!readline.contains("prefix:")) {
				throw new Exception();
			}

			lines++;
			// The first empty line ends parsing, even when more data follows it.
			while ((readline = br.readLine()) != null && !readline.isEmpty()) {

				String[] params = readline.split(cvsSplitBy);

				if (readline.contains("draws:") || readline.contains("symbols:")) {
					break;
				}

				// "###" setzt die Bemerkung der letzten Messung
				if (readline.contains("###")) {
					if (altLinie != null) {
						// The comment goes to the last row that has a target, not to a later row
						// without one. The three "#" characters are dropped.
						altLinie.setBemerkung(params[0].substring(3).trim());
					}
					lines++;
					continue;
				}

				// The current line is still parsed after the skip; only the two following lines
				// are consumed unread.
				if (params[3].equals("true") && params[2].isEmpty()) {
					// die zwei folgenden Zeilen überspringen
					lines++;
					readline = br.readLine();
					lines++;
					readline = br.readLine();
				}

				Linie linie = new Linie();

				// Three layouts: with column 1 empty or "-", the row is a station on column 0;
				// with column 2 set, it runs from column 1 to column 2; otherwise it has no target
				// and starts at column 0.
				if (params[1].isEmpty() || params[1].equals("-")) {
					// Station names must contain a dot: "3.12" gives Gang 3 and Punkt "12". A name
					// without a dot makes substring(0, -1) throw, which ends the import.
					linie.setRefGang(Long.parseLong(params[0].substring(0, params[0].indexOf('.'))));
					linie.setRefPunkt(params[0].substring(params[0].indexOf('.') + 1));
					linie.setGang(Long.parseLong(params[0].substring(0, params[0].indexOf('.'))));
					linie.setPunkt(params[0].substring(params[0].indexOf('.') + 1));
				} else if (!params[2].isEmpty()) {
					linie.setRefGang(Long.parseLong(params[1].substring(0, params[1].indexOf('.'))));
					linie.setRefPunkt(params[1].substring(params[1].indexOf('.') + 1));
					linie.setGang(Long.parseLong(params[2].substring(0, params[2].indexOf('.'))));
					linie.setPunkt(params[2].substring(params[2].indexOf('.') + 1));
				} else {
					linie.setRefGang(Long.parseLong(params[0].substring(0, params[0].indexOf('.'))));
					linie.setRefPunkt(params[0].substring(params[0].indexOf('.') + 1));
					linie.setGang(Long.parseLong(params[0].substring(0, params[0].indexOf('.'))));
					linie.setPunkt("");
				}

				// No comma replacement here, so a decimal comma in these columns throws.
				linie.setLänge((double) (Math.round(Double.parseDouble(params[4]) * 100)) / 100d);
				linie.setAzimut((double) (Math.round(Double.parseDouble(params[5]) * 100)) / 100d);
				linie.setNeigung((double) (Math.round(Double.parseDouble(params[6]) * 100)) / 100d);
				// Only the 360 Gerät is used, matching gon staying false in this method.
				linie.setGerät(gerät360);
				linie.setFarbe(farbe);
				linie.setEbene(1);
				linie.setRichtung(1);
				if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				linien.add(linie);

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

				lines++;
			}

			altLinie = null;
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {
			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import Qave");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports tab-separated rows after a "TRIP" first line until a line starting with "PLAN".
	 * Station names can be split at the first dot into Gang and Punkt, and Richtung is set in two
	 * passes.
	 */
	public void importSexyTopo(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String cvsSplitBy = "\t";
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		boolean gon = false;
		boolean feet = false;
		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		boolean split = true;
		Linie altLinie = null;
		boolean ende = false;

		{

			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import SexyTopo");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("DataModell.Split"));
			cb1.setSelected(prefs.getBoolean("Split", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Split", cb1.isSelected());
			split = cb1.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			if (!readline.contains("TRIP")) {
				throw new Exception();
			}

			lines++;
			// When a PLAN line sets ende, the next line is still read by the loop condition but
			// never processed.
			while ((readline = br.readLine()) != null && ende == false) {

				// The 19-character alias prefix is cut off, and the rest of the line is then
				// handled like any other row.
				if (readline.startsWith("*alias station - ..")) {
					readline = readline.substring(19);
				}

				String[] params = readline.split(cvsSplitBy);
				// Header keywords are skipped without creating a row.
				if (readline.startsWith("TRIP") || readline.startsWith("DATE") || readline.startsWith("DATA") || readline.startsWith("DECLINATION") || readline.startsWith("*alias")) {
				} else if (readline.startsWith("PLAN")) {
					ende = true;
				} else if (!readline.isEmpty()) {

					Linie linie = new Linie();

					String refPunkt = params[0];
					String punkt = "";
					// A target containing "-" marks a shot without a target, and Punkt stays "".
					if (!(params[1].contains("-"))) {
						punkt = params[1];
					}

					// With split off, or with a name without a dot, the whole name goes into
					// Punkt, and Gang is left unset.
					if (split && refPunkt.contains(".")) {
						linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('.'))));
						linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('.') + 1));
					} else {
						linie.setRefPunkt(refPunkt);
					}

					if (split && punkt.contains(".")) {
						linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('.'))));
						linie.setPunkt(punkt.substring(punkt.indexOf('.') + 1));
					} else {
						linie.setPunkt(punkt);
					}

					linie.setLänge((double) (Math.round((Double.parseDouble(params[2]) * 100))) / 100d);
					// feet and gon stay false in this method, so lengths are taken as metres and
					// angles as 360-unit values.
					if (feet) {
						linie.setLänge(linie.getLänge() * 0.3048);
					}
					linie.setAzimut((double) (Math.round((Double.parseDouble(params[3]) * 100))) / 100d);
					linie.setNeigung((double) (Math.round((Double.parseDouble(params[4]) * 100))) / 100d);
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);
					linie.setRichtung(1);
					// Same Richtung rule as in importPocketTopo; this method has no averaging
					// step.
					if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
										|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
						linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
					}

					linien.add(linie);

					if (!linie.getPunkt().isEmpty()) {
						altLinie = linie;
					}

				}

				lines++;
			}

			// Backward pass, as in importPocketTopo.
			altLinie = null;
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import SexyTopo");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports a line-based text format with centerline blocks. A "from" or "data … from" line sets
	 * the column order, so later data rows are read by the positions it defines. Dates, equates
	 * and comments after "#" are kept, and with the option on, consecutive rows for the same
	 * station pair are averaged as in importCompass.
	 */
	public void importTherion(File file, Setup setup) {

		Long startTime = System.currentTimeMillis();

		BufferedReader br = null;
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		boolean gon = false;
		boolean feet = false;
		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		boolean start = false;
		boolean ende = false;
		LocalDate date = null;
		Linie altLinie = null;
		boolean mehrfachmessung = true;

		double length = 0;
		double azimuth = 0;
		double neigung = 0;
		int count = 0;

		int col_from = -1;
		int col_to = -1;
		int col_fromcount = -1;
		int col_tocount = -1;
		int col_length = -1;
		int col_compass = -1;
		int col_todepth = -1;
		int col_clino = -1;
		int col_up = -1;
		int col_down = -1;
		int col_left = -1;
		int col_right = -1;

		{

			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import Compass");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb2 = new CheckBox(Messages.getString("DataModell.Mehrfachmessung"));
			cb2.setSelected(prefs.getBoolean("Mehrfachmessung", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb2, 0, 0);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Mehrfachmessung", cb2.isSelected());
			mehrfachmessung = cb2.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			// The first line must start with "encoding" or "survey".
			if (!(readline.startsWith("encoding") || readline.startsWith("survey"))) {
				throw new Exception();
			}

			lines++;
			while ((readline = br.readLine()) != null && !ende) {

				readline = readline.trim();
				// Lines are trimmed first, so indented keywords are recognised. Empty lines,
				// comments and these directives produce no row.
				if (readline.isEmpty() || readline.startsWith("#") || readline.startsWith("station")
									   || readline.startsWith("flags") || readline.startsWith("extend")
									   || readline.startsWith("units")) {
				} else if (readline.startsWith("centerline")) {
					// A new centerline block clears the date until its own date line.
					date = null;
				} else if (readline.startsWith("date")) {
					String[] params = readline.split("\\s+");
					DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy.MM.dd");
					params[1].replaceAll("\"", "");
					// The second token is parsed as yyyy.MM.dd with quotes removed; a token in any
					// other shape throws.
					date = LocalDate.parse(params[1].replaceAll("\"", ""), dateFormat);
				} else if (readline.startsWith("from") || (readline.startsWith("data") && readline.contains("from"))) {
					// Each column index is the keyword position minus the position of "from". For
					// "data normal from to length compass clino", "from" is at 2, so to = 1,
					// length = 2, compass = 3 and clino = 4, matching data rows "1 2 5.0 90 -10".
					start = true;
					col_from = -1;
					col_to = -1;
					col_fromcount = -1;
					col_tocount = -1;
					col_length = -1;
					col_compass = -1;
					col_todepth = -1;
					col_clino = -1;
					col_left = -1;
					col_right = -1;
					col_up = -1;
					col_down = -1;
					String[] params = readline.split("\\s+");
					for (int i = 0; i < params.length; i++) {
						switch (params[i]) {
							case "from" -> col_from = i;
							// A keyword that comes before "from" gets a negative index, and its
							// column is skipped by the range checks below.
							case "fromcount" -> col_fromcount = i - col_from;
							case "to" -> col_to = i - col_from;
							case "tocount" -> col_tocount = i - col_from;
							case "length", "tape" -> col_length = i - col_from;
							case "compass" -> col_compass = i - col_from;
							case "clino" -> col_clino = i - col_from;
							case "todepth" -> col_todepth = i - col_from;
							case "left" -> col_left = i - col_from;
							case "right" -> col_right = i - col_from;
							case "up" -> col_up = i - col_from;
							case "down" -> col_down = i - col_from;
						}
					}
					// Spalten sind relativ zur from-Spalte, die Daten beginnen bei 0
					col_from = 0;
				} else if (readline.startsWith("endcenterline") || (readline.startsWith("data") && readline.contains("dimensions"))) {
					// Data rows are ignored after endcenterline or a dimensions data line, until
					// the next "from" line.
					start = false;
				} else if (readline.startsWith("equate")) {

					// An equate line becomes a row joining the two named stations, with no
					// measurements.
					String[] params = readline.split("\\s+");

					Linie linie = new Linie();

					linie.setRefPunkt(params[1]);
					linie.setPunkt(params[2]);

					int pos = readline.indexOf("#");
					if (pos >= 0) {
						linie.setBemerkung(readline.substring(pos + 1).trim());
					}
					linie.setDatum(date);
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);
					linie.setRichtung(1);

					linien.add(linie);

				} else if (start) {

					String[] params = readline.split("\\s+");
					// Rows with fewer than five tokens are dropped without an error.
					if (params.length >= 5) {

						Linie linie = new Linie();

						if (col_from >= 0 && col_from < params.length) {
							linie.setRefPunkt(params[col_from]);
						}

						if (col_to >= 0 && col_to < params.length) {
							linie.setPunkt(params[col_to]);
							// "-" or "." as the target marks a shot without a target.
							if (linie.getPunkt().equals("-") || linie.getPunkt().equals(".")) {
								linie.setPunkt("");
							}
						}

						if (col_length >= 0 && col_length < params.length) {
							linie.setLänge((double) (Math.round((Double.parseDouble(params[col_length].replace(',', '.')) * 100))) / 100d);
							if (feet) {
								linie.setLänge(linie.getLänge() * 0.3048);
							}

						}

						if (col_fromcount >= 0 && col_fromcount < params.length) {
							linie.setStart((double) (Math.round((Double.parseDouble(params[col_fromcount].replace(',', '.')) * 100))) / 100d);
						}

						if (col_tocount >= 0 && col_tocount < params.length) {
							linie.setEnde((double) (Math.round((Double.parseDouble(params[col_tocount].replace(',', '.')) * 100))) / 100d);
						}

						if (col_compass >= 0 && col_compass < params.length) {
							linie.setAzimut((double) (Math.round((Double.parseDouble(params[col_compass].replace(',', '.')) * 100))) / 100d);
						}

						if (col_clino >= 0 && col_clino < params.length) {
							linie.setNeigung((double) (Math.round((Double.parseDouble(params[col_clino].replace(',', '.')) * 100))) / 100d);
						}

						if (col_todepth >= 0 && col_todepth < params.length) {
							linie.setTiefe((double) (Math.round((Double.parseDouble(params[col_todepth].replace(',', '.')) * 100))) / 100d);
						}

						// '-' entspricht 0
						if (col_left >= 0 && col_left < params.length) {
							linie.setLinks((double) (Math.round((Double.parseDouble(params[col_left].replace(',', '.').replace('-', '0')) * 100))) / 100d);
						}

						if (col_right >= 0 && col_right < params.length) {
							linie.setRechts((double) (Math.round((Double.parseDouble(params[col_right].replace(',', '.').replace('-', '0')) * 100))) / 100d);
						}

						if (col_up >= 0 && col_up < params.length) {
							linie.setOben((double) (Math.round((Double.parseDouble(params[col_up].replace(',', '.').replace('-', '0')) * 100))) / 100d);
						}

						if (col_down >= 0 && col_down < params.length) {
							linie.setUnten((double) (Math.round((Double.parseDouble(params[col_down].replace(',', '.').replace('-', '0')) * 100))) / 100d);
						}

						// Text after "#" becomes Bemerkung. Its tokens also sit in params but fall
						// beyond the mapped columns unless the columns reach that far.
						int pos = readline.indexOf("#");
						if (pos >= 0) {
							linie.setBemerkung(readline.substring(pos + 1).trim());
						}
						linie.setDatum(date);
						linie.setGerät(gon ? gerät400 : gerät360);
						linie.setFarbe(farbe);
						linie.setEbene(1);
						linie.setRichtung(1);
						// Same Richtung rule as in importPocketTopo, applied before averaging.
						if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
											&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
											|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
							linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
						}

						if (mehrfachmessung && altLinie != null && !linie.getPunkt().isEmpty()
											&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt()) && altLinie.getGang() == linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt()))
											||  (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {

							if (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
								double a = gon ? 200 : 180;
								if (linie.getAzimut() < a) {
									linie.setAzimut(linie.getAzimut() + a);
								} else {
									linie.setAzimut(linie.getAzimut() - a);
								}
								linie.setNeigung(-linie.getNeigung());
							}

							length = length + linie.getLänge();
							neigung = neigung + linie.getNeigung();

							double a = gon ? 400 : 360;
							if ((azimuth / count) > (a - 10) && linie.getAzimut() < 10) {
								azimuth = azimuth + linie.getAzimut() + a;
							} else if ((azimuth / count) < 10 && linie.getAzimut() > (a - 10)) {
								azimuth = azimuth + linie.getAzimut() - a;
							} else {
								azimuth = azimuth + linie.getAzimut();
							}

							count++;

							altLinie.setLänge(length / count);
							altLinie.setNeigung(neigung / count);
							altLinie.setAzimut(azimuth / count);
							if (altLinie.getAzimut() < 0) {
								altLinie.setAzimut(altLinie.getAzimut() + a);
							}
							if (altLinie.getAzimut() >= a) {
								altLinie.setAzimut(altLinie.getAzimut() - a);
							}

						} else {

							if (!linie.getPunkt().isEmpty()) {
								altLinie = linie;
								length = linie.getLänge();
								azimuth = linie.getAzimut();
								neigung = linie.getNeigung();
								count = 1;
							}

							linien.add(linie);

						}

					}

				}

				lines++;
			}

			// Backward pass for rows without a target that come before their leg.
			altLinie = null;
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import Therion");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports comma-separated rows after a first line containing "TopoDroid". Station names carry
	 * an "@" suffix that is cut off, and names can be split at the first dot. Comment lines
	 * containing "#" set units, and consecutive rows for the same station pair can be averaged.
	 */
	public void importTopoDroid(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		String cvsSplitBy = ",";
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		// Without "degree" and "meter" comment lines, the file is read as grads and feet.
		boolean gon = true;
		boolean feet = true;
		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long					lines = 0;
		boolean					split = true;
		boolean 			mehrfachmessung = true;
		Linie altLinie = null;
		double length = 0;
		double azimuth = 0;
		double neigung = 0;
		int count = 0;

		{

			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import TopoDroid");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("DataModell.Split"));
			CheckBox cb2 = new CheckBox(Messages.getString("DataModell.Mehrfachmessung"));
			cb1.setSelected(prefs.getBoolean("Split", true));
			cb2.setSelected(prefs.getBoolean("Mehrfachmessung", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Split", cb1.isSelected());
			prefs.putBoolean("Mehrfachmessung", cb2.isSelected());
			split = cb1.isSelected();
			mehrfachmessung = cb2.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));
			lines++;
			readline = br.readLine();
			if (!(readline.contains("TopoDroid"))) {
				throw new Exception();
			}

			lines++;
			while ((readline = br.readLine()) != null) {

				String[] params = readline.split(cvsSplitBy);

				// Any line that contains "#" is treated as a comment: it can change units and
				// never becomes a row.
				if (readline.contains("#") && readline.contains("degree")) {
					gon = false;
				}

				if (readline.contains("#") && readline.contains("meter")) {
					feet = false;
				}

				if (!readline.isEmpty() && !readline.contains("#")) {

					Linie linie = new Linie();

					// The from-name must contain "@"; without it, substring(0, -1) throws and ends
					// the import.
					String refPunkt = params[0].substring(0, params[0].indexOf('@'));
					String punkt = "";
					// A target without "@" is read as a shot without a target.
					if (params[1].contains("@")) {
						punkt = params[1].substring(0, params[1].indexOf('@'));
					}

					if (split && refPunkt.contains(".")) {
						linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('.'))));
						linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('.') + 1));
					} else {
						linie.setRefPunkt(refPunkt);
					}

					if (split && punkt.contains(".")) {
						linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('.'))));
						linie.setPunkt(punkt.substring(punkt.indexOf('.') + 1));
					} else {
						linie.setPunkt(punkt);
					}

					// A shot without a target takes the from-station's Gang, so the comparisons
					// match it against legs.
					if (punkt.isEmpty()) {
						linie.setGang(linie.getRefGang());
					}

					linie.setLänge((double) (Math.round((Double.parseDouble(params[2]) * 100))) / 100d);
					if (feet) {
						linie.setLänge(linie.getLänge() * 0.3048);
					}
					linie.setAzimut((double) (Math.round((Double.parseDouble(params[3]) * 100))) / 100d);
					linie.setNeigung((double) (Math.round((Double.parseDouble(params[4]) * 100))) / 100d);
					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);

					// Column 7, if present, becomes Info with its double quotes removed.
					if (params.length >= 8) {
						linie.setInfo(params[7].replaceAll("\"", ""));
					}

					linie.setRichtung(1);
					if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
										||  altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
						linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
					}

					// Same averaging as in importCompass.
					if (mehrfachmessung && altLinie != null && !linie.getPunkt().isEmpty()
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt()) && altLinie.getGang() == linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt()))
										||  (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {

						if (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
							double a = gon ? 200 : 180;
							if (linie.getAzimut() < a) {
								linie.setAzimut(linie.getAzimut() + a);
							} else {
								linie.setAzimut(linie.getAzimut() - a);
							}
							linie.setNeigung(-linie.getNeigung());
						}

						length = length + linie.getLänge();
						neigung = neigung + linie.getNeigung();

						double a = gon ? 400 : 360;
						if ((azimuth / count) > (a - 10) && linie.getAzimut() < 10) {
							azimuth = azimuth + linie.getAzimut() + a;
						} else if ((azimuth / count) < 10 && linie.getAzimut() > (a - 10)) {
							azimuth = azimuth + linie.getAzimut() - a;
						} else {
							azimuth = azimuth + linie.getAzimut();
						}

						count++;

						altLinie.setLänge(length / count);
						altLinie.setNeigung(neigung / count);
						altLinie.setAzimut(azimuth / count);
						if (altLinie.getAzimut() < 0) {
							altLinie.setAzimut(altLinie.getAzimut() + a);
						}
						if (altLinie.getAzimut() >= a) {
							altLinie.setAzimut(altLinie.getAzimut() - a);
						}

					} else {

						if (!linie.getPunkt().isEmpty()) {
							altLinie = linie;
							length = linie.getLänge();
							azimuth = linie.getAzimut();
							neigung = linie.getNeigung();
							count = 1;
						}

						linien.add(linie);
					}

				}

				lines++;
			}

			// Backward pass for rows without a target.
			altLinie = null;
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import TopoDroid");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports whitespace-separated records after a first line containing "    -6", stopping at the
	 * first empty line. Trip records give dates, series headers give each series' start and end
	 * station, and shot records are chained so each starts where the previous one ended. The last
	 * shot of each series is re-targeted to the series end station.
	 */
	public void importToporobot(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		// A line that begins with whitespace splits into an empty first element, so params[1] is
		// its first real field.
		String cvsSplitBy = "\\s+";
		String readline = null;

		long farbe = setup.getPocketTopoFarbe();
		long refGang = 0;
		String refPunkt = "";
		long nextGang = 0;
		String nextPunkt = "";
		String serie = "";
		ObservableList<Linie> linien = FXCollections.observableArrayList();
		ObservableList<Tour> touren = FXCollections.observableArrayList();

		long lines = 0;
		Linie altLinie = null;

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			if (!(readline.contains("    -6"))) {
				throw new Exception();
			}

			lines++;
			while ((readline = br.readLine()) != null && !readline.isEmpty()) {

				String[] params = readline.split(cvsSplitBy);

				// Record type -2 in field 1 is a trip: field 2 holds its id and field 6 its date.
				if (Long.parseLong(params[1]) == -2 && !readline.startsWith("(")) {

					Tour tour = new Tour();

					tour.setTour(Long.parseLong(params[2]));
					String sDate = params[6];
					// Eight digits without a slash are read as ddMMyyyy; a "00" day or month
					// becomes "01".
					if (sDate.length() == 8 && !sDate.contains("/")) {
						if (sDate.substring(0, 2).equals("00")) sDate = "01" + sDate.substring(2, 8);
						if (sDate.substring(2, 4).equals("00")) sDate = sDate.substring(0, 2) + "01" + sDate.substring(4, 8);
						DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("ddMMyyyy");
						LocalDate date = LocalDate.parse(sDate, dateFormat);
						tour.setDatum(date);
					} else {
						// Six digits become dd/MM/yy, for example "150398" becomes "15/03/98". A
						// "00" day or month is replaced by "01".
						if (sDate.length() == 6) sDate = sDate.substring(0, 2) + "/" + sDate.substring(2, 4) + "/" + sDate.substring(4, 6);
						if (sDate.substring(0, 2).equals("00")) sDate = "01" + sDate.substring(2, 8);
						if (sDate.substring(3, 5).equals("00")) sDate = sDate.substring(0, 3) + "01" + sDate.substring(5, 8);
						DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("d/M/yy");
						LocalDate date = LocalDate.parse(sDate, dateFormat);
						// Two-digit years are parsed into the 2000s, so "98" gives 2098; years
						// from 2050 on are moved back 100 years, giving 1998.
						if (date.getYear() >= 2050) {
							date = date.minusYears(100);
						}
						tour.setDatum(date);
					}
					touren.add(tour);

				} else if (Long.parseLong(params[1]) >= 1) {

					// In records with a series number of at least 1, field 2 decides the type: -2
					// is the series name, -1 the series header, and 0 or more a shot.
					if (!readline.startsWith("(")) {
						if (Long.parseLong(params[2]) == -2) {
							// The name is read from character 24 on and is kept until the next
							// shot takes it as its Bezeichnung.
							serie = readline.substring(24).trim();
						} else if (Long.parseLong(params[2]) == -1) {
							// Before a new series starts, the previous series' last shot is
							// re-targeted to that series' end station. The new start and end
							// stations are then read from fields 6–9.
							if (altLinie != null) {
								altLinie.setGang(nextGang);
								altLinie.setPunkt(nextPunkt);
							}
							refGang = Long.parseLong(params[6]);
							refPunkt = params[7];
							nextGang = Long.parseLong(params[8]);
							nextPunkt = params[9];
						} else if (Long.parseLong(params[2]) >= 0) {

							// A shot runs from the current reference station to (series, point).
							// Fields 6–12 hold length, azimuth, inclination and the four
							// cross-section values.
							Linie linie = new Linie();

							linie.setRefGang(refGang);
							linie.setRefPunkt(refPunkt);
							linie.setGang(Long.parseLong(params[1]));
							linie.setPunkt(params[2]);
							linie.setLänge((double) (Math.round(Double.parseDouble(params[6]) * 100)) / 100d);
							linie.setAzimut((double) (Math.round(Double.parseDouble(params[7]) * 100)) / 100d);
							linie.setNeigung((double) (Math.round(Double.parseDouble(params[8]) * 100)) / 100d);
							linie.setLinks((double) (Math.round(Double.parseDouble(params[9]) * 100)) / 100d);
							linie.setRechts((double) (Math.round(Double.parseDouble(params[10]) * 100)) / 100d);
							linie.setOben((double) (Math.round(Double.parseDouble(params[11]) * 100)) / 100d);
							linie.setUnten((double) (Math.round(Double.parseDouble(params[12]) * 100)) / 100d);
							// Gerät is read from field 3 of the row instead of from Setup.
							linie.setGerät(Long.parseLong(params[3]));
							linie.setFarbe(farbe);
							linie.setEbene(1);
							linie.setRichtung(1);

							// Field 5 is the trip id; an id with no earlier trip record leaves the
							// date unset.
							for (Tour tour : touren) {
								if (tour.getTour() == Long.parseLong(params[5])) {
									linie.setDatum(tour.getDatum());
									break;
								}
							}

							linie.setBezeichnung(serie);
							serie = "";

							linien.add(linie);
							altLinie = linie;

							// The next shot of the series starts at this shot's target.
							refGang = linie.getGang();
							refPunkt = linie.getPunkt();

						}
					} else {
						// A continuation line starting with "(" appends its text from character 25
						// on to the last shot's Bemerkung.
						if (readline.startsWith("(") && altLinie != null) {
							altLinie.setBemerkung(altLinie.getBemerkung() + readline.substring(25).trim());
						}
					}
				}

				lines++;
			}

			// The last series has no following header, so its last shot gets its end station here.
			if (altLinie != null) {
				altLinie.setGang(nextGang);
				altLinie.setPunkt(nextPunkt);
			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import Toporobot");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}

	}

	/**
	 * Imports space-separated rows grouped under "Param" lines, stopping at "[Configuration". Each
	 * Param line sets the units, column meanings, reversals and date for the rows after it. Rows
	 * can continue from the previous station, station names can be split at "_" or ".", and
	 * consecutive rows for the same station pair can be averaged. Stations with zero angles then
	 * borrow them from a neighbouring row.
	 */
	public void importVisualTopo(File file, Setup setup) {

		Long startTime = System.currentTimeMillis();

		BufferedReader br = null;
		String readline = null;

		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		boolean gon = false;
		boolean feet = false;
		long farbe = setup.getPocketTopoFarbe();
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;
		Linie altLinie = null;
		double length = 0;
		double azimuth = 0;
		double neigung = 0;
		int count = 0;

		boolean start = false;
		boolean ende = false;
		boolean topofil = false;
		boolean degAzim = false;
		boolean degNeig = false;
		boolean invAzim = false;
		boolean invNeig = false;
		boolean invQuer = false;
		boolean dep = false;
		boolean prof = false;
		boolean deniv = false;
		// lastRefGang and lastRefPunkt hold the target of the latest leg; rows that start with "*"
		// continue from it.
		long lastRefGang = 0;
		String lastRefPunkt = "0";
		boolean split = true;
		boolean mehrfachmessung = true;
		String sDate = "";
		LocalDate date = null;
		boolean info = false;
		String sInfo = "";

		{

			AlertDialog alert = new AlertDialog(AlertType.NONE);
			alert.setTitle("Import VisualTopo/CaveSurvey");
			ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			ButtonType buttonTypeCancel = new ButtonType(Messages.getString("DataModell.Abbrechen"), ButtonBar.ButtonData.CANCEL_CLOSE);
			alert.getButtonTypes().setAll(buttonTypeOk, buttonTypeCancel);
			CheckBox cb1 = new CheckBox(Messages.getString("DataModell.Split"));
			CheckBox cb2 = new CheckBox(Messages.getString("DataModell.Mehrfachmessung"));
			cb1.setSelected(prefs.getBoolean("Split", true));
			cb2.setSelected(prefs.getBoolean("Mehrfachmessung", true));
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(cb1, 0, 0);
			grid.add(cb2, 0, 1);
			alert.getDialogPane().setContent(grid);
			alert.create();
			Optional<ButtonType> result = alert.showAndWait();
			prefs.putBoolean("Split", cb1.isSelected());
			prefs.putBoolean("Mehrfachmessung", cb2.isSelected());
			split = cb1.isSelected();
			mehrfachmessung = cb2.isSelected();

			if (result.get() == buttonTypeCancel) {
				return;
			}

		}

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			lines++;
			readline = br.readLine();
			if (!readline.startsWith("Version")) {
				throw new Exception();
			}

			lines++;
			while ((readline = br.readLine()) != null && ende == false) {

				// A Param line resets every per-block flag before reading its tokens, so nothing
				// carries over from the previous block.
				if (readline.startsWith("Param")) {

					start = true;
					topofil = false;
					degAzim = false;
					degNeig = false;
					invAzim = false;
					invNeig = false;
					invQuer = false;
					dep = false;
					prof = false;
					deniv = false;
					gon = false;

					String[] params = readline.split(" ");
					// "Topof" replaces the length column with a start and an end counter value.
					if (params.length >= 2 && params[1].equals("Topof")) {
						topofil = true;
					}
					// Tokens at positions 2 and 3 choose the azimuth unit; "Gra" switches to
					// grads.
					if (params.length >= 4 && (params[2].equals("Deg") || params[3].equals("Deg"))) {
						degAzim = true;
					}
					if (params.length >= 4 && (params[2].equals("Gra") || params[3].equals("Gra"))) {
						gon = true;
					}
					if (params.length >= 5 && (params[3].equals("Prof") || params[4].equals("Prof"))) {
						prof = true;
					}
					if (params.length >= 5 && (params[3].equals("Deniv") || params[4].equals("Deniv"))) {
						deniv = true;
					}
					if (params.length >= 6 && (params[4].equals("Deg") || params[5].equals("Deg"))) {
						degNeig = true;
					}
					// The surrounding spaces and commas tell the three "Inv" markers apart:
					// azimuth, then inclination, then cross-section order.
					if (readline.contains(" Inv,")) {
						invAzim = true;
					}
					if (readline.contains(",Inv,")) {
						invNeig = true;
					}
					if (readline.contains(",Inv ")) {
						invQuer = true;
					}
					// "Dep" swaps from and to for legs. The three reversals are inverted to match,
					// so "Dep" with azimuth "Inv" ends up not reversing the azimuth.
					if (readline.contains(" Dep ")) {
						dep = true;
						invAzim = !invAzim;
						invNeig = !invNeig;
						invQuer = !invQuer;
					}

					date = null;
					// Tokens 8–10 are checked for a dd/MM/yyyy date, and the last valid one wins.
					// "--/--/----" is skipped.
					for (int i = 8; i <= 10; i++) {
						if (params.length >= i + 1) {
							sDate = params[i];
							if (sDate.length() == 10 && !sDate.equals("--/--/----") && sDate.subSequence(2, 3).equals("/") && sDate.subSequence(5, 6).equals("/")) {
								DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("d/M/yyyy");
								date = LocalDate.parse(sDate, dateFormat);
							}
						}
					}

					// Text between the first two semicolons of the Param line is held in sInfo for
					// the next data row.
					sInfo = "";
					int pos = readline.indexOf(";");
					if (pos >= 0) {
						sInfo = readline.substring(pos + 1);
						pos = sInfo.indexOf(";");
						if (pos >= 0) {
							sInfo = sInfo.substring(0, pos);
						}
						info = true;
					}


				} else if (readline.startsWith("[Configuration")) {
					// "[Configuration" ends parsing, and the lines that follow are ignored.
					ende = true;
				} else if (start && !readline.isEmpty()) {

					String[] params = readline.split("\\s+");

					Linie linie = new Linie();

					// "* *" is a shot without a target from the last leg's target station.
					if (params[0].equals("*") && params[1].equals("*")) {

						linie.setRefGang(lastRefGang);
						linie.setRefPunkt(lastRefPunkt);
						linie.setGang(lastRefGang);
						linie.setPunkt("");

					} else {
						// "X *" is a shot without a target from X. It does not change lastRefGang
						// or lastRefPunkt.
						if (params[1].equals("*")) {
							String refPunkt = params[0];
							// When split is on, "_" is checked before ".", so "3_1.2" gives Gang 3
							// and Punkt "1.2".
							if (split && refPunkt.contains("_")) {
								linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('_'))));
								linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('_') + 1));
							} else if (split && refPunkt.contains(".")) {
								linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('.'))));
								linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('.') + 1));
							} else {
								linie.setRefPunkt(refPunkt);
							}
							linie.setGang(linie.getRefGang());
							linie.setPunkt("");
						} else if (params[0].equals("*")) {
							// "* Y" is a leg from the last station to Y, and Y becomes the new
							// last station.
							linie.setRefGang(lastRefGang);
							linie.setRefPunkt(lastRefPunkt);
							String punkt = params[1];
							if (split && punkt.contains("_")) {
								linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('_'))));
								linie.setPunkt(punkt.substring(punkt.indexOf('_') + 1));
							} else if (split && punkt.contains(".")) {
								linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('.'))));
								linie.setPunkt(punkt.substring(punkt.indexOf('.') + 1));
							} else {
								linie.setPunkt(punkt);
							}
							lastRefGang = linie.getGang();
							lastRefPunkt = linie.getPunkt();
						} else {
							String refPunkt = params[0];
							if (split && refPunkt.contains("_")) {
								linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('_'))));
								linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('_') + 1));
							} else if (split && refPunkt.contains(".")) {
								linie.setRefGang(Long.parseLong(refPunkt.substring(0, refPunkt.indexOf('.'))));
								linie.setRefPunkt(refPunkt.substring(refPunkt.indexOf('.') + 1));
							} else {
								linie.setRefPunkt(refPunkt);
							}
							String punkt = params[1];
							if (split && punkt.contains("_")) {
								linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('_'))));
								linie.setPunkt(punkt.substring(punkt.indexOf('_') + 1));
							} else if (split && punkt.contains(".")) {
								linie.setGang(Long.parseLong(punkt.substring(0, punkt.indexOf('.'))));
								linie.setPunkt(punkt.substring(punkt.indexOf('.') + 1));
							} else {
								linie.setPunkt(punkt);
							}
							lastRefGang = linie.getGang();
							lastRefPunkt = linie.getPunkt();
						}
					}

					// bei Dep Anfangs- und Endpunkt tauschen
					if (dep && !linie.getPunkt().isEmpty()) {
						long hGang = linie.getGang();
						String hPunkt = linie.getPunkt();
						linie.setGang(linie.getRefGang());
						linie.setPunkt(linie.getRefPunkt());
						linie.setRefGang(hGang);
						linie.setRefPunkt(hPunkt);
					}

					// Measurement columns start at index 2, and id moves one step per column read,
					// so the flags decide which column each value comes from.
					int id = 2;
					if (topofil) {
						linie.setStart((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
						linie.setEnde((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
					} else {
						linie.setLänge((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
						if (feet) {
							linie.setLänge(linie.getLänge() * 0.3048);
						}
					}
					linie.setAzimut((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
					if (degAzim) {
						// Adds two thirds of the fractional part, so 12.30 becomes 12.50 and 12.45
						// becomes 12.75.
						linie.setAzimut(linie.getAzimut() + (linie.getAzimut() - (int) linie.getAzimut()) / 1.5);
					}
					if (invAzim) {
						// Reverses the azimuth by half a circle: in degrees, 300 + 180 = 480,
						// which wraps to 120.
						double azimut = linie.getAzimut() + (gon ? 200 : 180);
						if (azimut >= (gon ? 400 : 360)) {
							azimut -= (gon ? 400 : 360);
						}
						linie.setAzimut(azimut);
					}
					if (prof) {
						linie.setTiefe((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
					} else if (deniv) {
						// The height difference is turned into an inclination by asin(height /
						// length). Height 5 over length 10 gives 30 degrees or 33.33 grads; with a
						// length of 0, the inclination is left unset.
						double höhe = Double.parseDouble(params[id++].replace(',', '.'));
						double länge = linie.getLänge();
						if (länge != 0) {
							double winkel = Math.asin((höhe / länge)) * (gon ? 200 : 180) / Math.PI;
							linie.setNeigung((double) (Math.round((winkel * 100))) / 100d);
							if (invNeig) {
								linie.setNeigung(-linie.getNeigung());
							}
						}
					} else {
						linie.setNeigung((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.')) * 100))) / 100d);
						if (degNeig) {
							linie.setNeigung(linie.getNeigung() + (linie.getNeigung() - (int) linie.getNeigung()) / 1.5);
						}
						if (invNeig) {
							linie.setNeigung(-linie.getNeigung());
						}
					}
					// With invQuer, the first cross-section column is read as right and the second
					// as left.
					if (invQuer) {
						linie.setRechts((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);
						linie.setLinks((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);
					} else {
						linie.setLinks((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);
						linie.setRechts((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);
					}
					// "*" in a cross-section column is read as 0.
					linie.setOben((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);
					linie.setUnten((double) (Math.round((Double.parseDouble(params[id++].replace(',', '.').replace('*', '0')) * 100))) / 100d);

					linie.setGerät(gon ? gerät400 : gerät360);
					linie.setFarbe(farbe);
					linie.setEbene(1);

					if (date != null) {
						linie.setDatum(date);
					}

					// Text between the first two semicolons of the row becomes Bemerkung.
					int pos = readline.indexOf(";");
					if (pos >= 0) {
						String comment = readline.substring(pos + 1);
						pos = comment.indexOf(";");
						if (pos >= 0) {
							comment = comment.substring(0, pos);
						}
						linie.setBemerkung(comment);
					}

					// The Param info goes only to the first data row after it, because the flag is
					// cleared here.
					if (info) {
						linie.setInfo(sInfo);
						info = false;
					}

					linie.setRichtung(1);
					// Same Richtung rule as in importPocketTopo.
					if (altLinie != null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
										&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
										||  altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
						linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
					}

					// Same averaging as in importCompass.
					if (mehrfachmessung && altLinie != null && !linie.getPunkt().isEmpty()
								&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt()) && altLinie.getGang() == linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt()))
								||  (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {

						if (altLinie.getRefGang() == linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt()) && altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
							double a = gon ? 200 : 180;
							if (linie.getAzimut() < a) {
								linie.setAzimut(linie.getAzimut() + a);
							} else {
								linie.setAzimut(linie.getAzimut() - a);
							}
							linie.setNeigung(-linie.getNeigung());
						}

						length = length + linie.getLänge();
						neigung = neigung + linie.getNeigung();

						double a = gon ? 400 : 360;
						if ((azimuth / count) > (a - 10) && linie.getAzimut() < 10) {
							azimuth = azimuth + linie.getAzimut() + a;
						} else if ((azimuth / count) < 10 && linie.getAzimut() > (a - 10)) {
							azimuth = azimuth + linie.getAzimut() - a;
						} else {
							azimuth = azimuth + linie.getAzimut();
						}

						count++;

						altLinie.setLänge(length / count);
						altLinie.setNeigung(neigung / count);
						altLinie.setAzimut(azimuth / count);
						if (altLinie.getAzimut() < 0) {
							altLinie.setAzimut(altLinie.getAzimut() + a);
						}
						if (altLinie.getAzimut() >= a) {
							altLinie.setAzimut(altLinie.getAzimut() - a);
						}

					} else {

						if (!linie.getPunkt().isEmpty()) {
							altLinie = linie;
							length = linie.getLänge();
							azimuth = linie.getAzimut();
							neigung = linie.getNeigung();
							count = 1;
						}

						linien.add(linie);

					}

				}

				lines++;
			}

			// Backward pass for rows without a target that come before their leg.
			altLinie = null;
			for (int i = linien.size() - 1; i >= 0; i--) {
				Linie linie = linien.get(i);
				if (altLinie != null && linie.getPunkt().isEmpty() && linie.getRichtung() == 1 && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt()))
									&& ((altLinie.getRefGang() == linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
									|| altLinie.getGang() == linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
					linie.setRichtung(Math.cos(((altLinie.getAzimut() - linie.getAzimut()) / (gon ? 200 : 180)) * Math.PI));
				}

				if (!linie.getPunkt().isEmpty()) {
					altLinie = linie;
				}

			}

			// Stationszeilen ohne Azimut und Neigung übernehmen die Werte der Nachbarzeile
			for (int i = 0; i < linien.size() - 1; i++) {

				Linie refLinie = linien.get(i);
				Linie linie = linien.get(i + 1);

				// A row whose from and to are the same station, followed by a row starting or
				// ending there, takes that row's azimuth and inclination if its own are both zero.
				if (refLinie.getRefGang() == refLinie.getGang() && refLinie.getRefPunkt().equals(refLinie.getPunkt()) && (( refLinie.getGang() == linie.getGang() && refLinie.getPunkt().equals(linie.getPunkt()) ) || ( refLinie.getGang() == linie.getRefGang() && refLinie.getPunkt().equals(linie.getRefPunkt())))) {
					if (refLinie.getAzimut() == 0 && refLinie.getNeigung() == 0) {
						refLinie.setAzimut(linie.getAzimut());
						refLinie.setNeigung(linie.getNeigung());
					}
				}

			}

			// The backward pass fills such rows from the row before them, and only rows still at
			// zero after the forward pass, so the following row's values take precedence.
			for (int i = linien.size() - 1; i > 0; i--) {

				Linie refLinie = linien.get(i);
				Linie linie = linien.get(i - 1);

				if (refLinie.getRefGang() == refLinie.getGang() && refLinie.getRefPunkt().equals(refLinie.getPunkt()) && (( refLinie.getGang() == linie.getGang() && refLinie.getPunkt().equals(linie.getPunkt()) ) || ( refLinie.getGang() == linie.getRefGang() && refLinie.getPunkt().equals(linie.getRefPunkt())))) {
					if (refLinie.getAzimut() == 0 && refLinie.getNeigung() == 0) {
						refLinie.setAzimut(linie.getAzimut());
						refLinie.setNeigung(linie.getNeigung());
					}
				}

			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import VisualTopo/CaveSurvey");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Imports tab-separated rows with "#" directives for date, units and fixed stations. Lines
	 * starting with ";" are comments. It has no options dialog, and each data row becomes one
	 * Linie, with "--" read as 0.
	 */
	public void importWalls(File file, Setup setup) {

		Long start = System.currentTimeMillis();

		BufferedReader br = null;
		// One or more tabs count as a single separator, so empty columns collapse.
		String cvsSplitBy = "\\t+";
		String readline = null;

		long farbe = setup.getPocketTopoFarbe();
		long gerät360 = setup.getPocketTopoGerät360();
		long gerät400 = setup.getPocketTopoGerät400();
		boolean gon = false;
		LocalDate date = null;
		ObservableList<Linie> linien = FXCollections.observableArrayList();

		long lines = 0;

		dataModel.getClipboardLines().clear();

		try {

			br = new BufferedReader(new FileReader(file));

			// There is no separate header read: the first line is parsed as data, and lines starts
			// at 1 for it.
			lines++;
			while ((readline = br.readLine()) != null) {

				String[] params = readline.split(cvsSplitBy);

				if (!readline.isEmpty() && !readline.startsWith(";")) {

					// The date after "#DATE " must be yyyy-MM-dd and applies to every later row
					// until the next date line.
					if (readline.startsWith("#DATE ")) {
						DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
						date = LocalDate.parse(readline.substring(6), dateFormat);
					} else if (readline.startsWith("#UNITS ")) {
						// "A=D" is checked first, so a line containing both markers selects
						// degrees.
						if (readline.contains("A=D")) {
							gon = false;
						} else if (readline.contains("A=G")) {
							gon = true;
						}
					} else if (readline.startsWith("#FIX")) {

						// A fixed station becomes a row from the station to itself. Columns 2–4
						// are joined into Bemerkung, and a ";" comment in column 6 is appended.
						Linie linie = new Linie();

						linie.setRefPunkt(params[1]);
						linie.setPunkt(params[1]);
						linie.setGerät(gon ? gerät400 : gerät360);
						linie.setFarbe(farbe);
						linie.setEbene(1);
						linie.setRichtung(1);
						linie.setDatum(date);

						if (params.length >= 5) {
							linie.setBemerkung(params[2] + " " + params[3] + " " + params[4]);
						}
						if (params.length >= 7 && params[6].startsWith(";")) {
							linie.setBemerkung(linie.getBemerkung() + " " + params[6].substring(1));
						}
						linien.add(linie);

					} else if (!readline.startsWith("#")) {

						// Other "#" directives were skipped above; this branch handles plain data
						// rows of from, to, length, azimuth and inclination.
						Linie linie = new Linie();

						linie.setRefPunkt(params[0]);
						linie.setPunkt(params[1]);
						// A target of "-" marks a shot without a target.
						if (linie.getPunkt().equals("-")) {
							linie.setPunkt("");
						}
						// "--" means no value and is read as 0.
						linie.setLänge((double) (Math.round(Double.parseDouble(params[2].replace("--", "0")) * 100)) / 100d);
						linie.setAzimut((double) (Math.round(Double.parseDouble(params[3].replace("--", "0")) * 100)) / 100d);
						linie.setNeigung((double) (Math.round(Double.parseDouble(params[4].replace("--", "0")) * 100)) / 100d);
						linie.setGerät(gon ? gerät400 : gerät360);
						linie.setFarbe(farbe);
						linie.setEbene(1);
						linie.setRichtung(1);
						linie.setDatum(date);

						// A cross-section group looks like "<l,r,u,d>"; the brackets are removed,
						// and the group is used only when it has exactly four parts.
						if (params.length >= 6 && params[5].startsWith("<")) {
							String[] lrud = params[5].substring(1, params[5].length() - 1).split(",");
							if (lrud.length == 4) {
								linie.setLinks((double) (Math.round(Double.parseDouble(lrud[0].replace("--", "0")) * 100)) / 100d);
								linie.setRechts((double) (Math.round(Double.parseDouble(lrud[1].replace("--", "0")) * 100)) / 100d);
								linie.setOben((double) (Math.round(Double.parseDouble(lrud[2].replace("--", "0")) * 100)) / 100d);
								linie.setUnten((double) (Math.round(Double.parseDouble(lrud[3].replace("--", "0")) * 100)) / 100d);
							}
						}
						// The trailing comment sits in column 5 when there is no cross-section
						// group and in column 6 when there is one.
						if (params.length >= 6 && params[5].startsWith(";")) {
							linie.setBemerkung(params[5].substring(1));
						} else if (params.length >= 7 && params[6].startsWith(";")) {
							linie.setBemerkung(params[6].substring(1));
						}
						linien.add(linie);

					}

				}

				lines++;
			}

			dataModel.getClipboardLines().addAll(linien);

		}

		catch (Exception e) {

			AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Import Walls");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiNichtVollständig"), file.getName(), lines));
			alert.create();
			alert.showAndWait();

		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}

		}

	}

}
