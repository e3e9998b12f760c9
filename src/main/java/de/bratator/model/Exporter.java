package de.bratator.model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import de.bratator.BrataTor;
import de.bratator.animation.Matrix;
import de.bratator.animation.Position;
import de.bratator.bundles.Messages;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.GridTypes;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.Tabelle;
import de.bratator.view.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.paint.Color;
import javafx.scene.shape.TriangleMesh;

import javax.imageio.ImageIO;

/**
 * Holds only the DataModel and a preferences node. Each export builds its own writer, Koordinaten
 * and Ansicht scratch objects, so exports do not depend on being called in any order. The one
 * lasting side effect is the frame color that some exports store in the Farben object passed in.
 */
public class Exporter {
	
	private final DataModel dataModel;
	/**
	 * Per-user preference node keyed by the package of the BrataTor class. The only key read here
	 * is "omegaSymbol", which defaults to true and switches the cave icon styles and entrance
	 * placemarks in the KML export on or off.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	/**
	 * Stores the model reference without a null check; exportTabelle, the map exports and the
	 * overlay export dereference it later.
	 */
	public Exporter(DataModel dataModel) {
		this.dataModel = dataModel;
	}
	
	/**
	 * Writes one tab-separated header row of localized column names and then one row per cave,
	 * with 13 columns in the same order. The result is true only when the list is non-empty and no
	 * exception reached the catch block. An empty list returns false without touching the file.
	 */
	public boolean exportHöhlen(File file, ObservableList<Höhle> caveList) {

        PrintWriter pWriter = null;
        boolean exported = false;
        
		// The size check comes before the writer is created, so an empty list leaves any existing
		// file at that path unchanged.
		if (caveList.size() > 0) {
            exported = true;
	    	try {
	    		// FileWriter truncates an existing file and encodes with the platform default
	    		// charset, so non-ASCII names such as umlauts depend on that charset.
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));

	    		pWriter.println(
	    				Messages.getString("Höhle.Höhle") + "\t" + Messages.getString("Höhle.Name") + "\t"
	    						+ Messages.getString("Höhle.Info") + "\t" + Messages.getString("Höhle.Breite") + "\t"
	    	                    + Messages.getString("Höhle.Länge") + "\t" + Messages.getString("Höhle.Höhe") + "\t"
	    						+ Messages.getString("Höhle.UTM-Zone") + "\t"
	    	                    + Messages.getString("Höhle.Rechtswert") + "\t" + Messages.getString("Höhle.Hochwert") + "\t"
	    						+ Messages.getString("Höhle.Gesamtlänge") + "\t"
								+ Messages.getString("Höhle.Gesamttiefe") + "\t"
								+ Messages.getString("Höhle.Hochpunkt") + "\t" + Messages.getString("Höhle.Tiefpunkt"));

	    		@SuppressWarnings("unused")
				DateTimeFormatter dtf = DateTimeFormatter
						.ofPattern(DatumFormat.getDateFormatWrite());
	    		
	    		for (Höhle höhle : caveList) {
	    			pWriter.print(String.format("%s\t", höhle.getHöhle()));
	    			pWriter.print(String.format("%s\t", höhle.getName()));
	    			pWriter.print(String.format("%s\t", höhle.getInfo()));
	    			// The tab is part of the pattern as a literal suffix, so each format call
	    			// already ends its cell. DecimalFormat takes its separators from the default
	    			// locale: a latitude of 47.1234567 becomes "47.1234567\t", or "47,1234567\t"
	    			// under a German locale.
	    			DecimalFormat df = new DecimalFormat("0.0000000\t");
		    		pWriter.print(df.format(höhle.getLat()));
		    		pWriter.print(df.format(höhle.getLon()));
	    			// The two-decimal pattern is reused for altitude, UTM values, total length and
	    			// the z columns. For example, 1234.5 is written as "1234.50\t".
	    			df = new DecimalFormat("0.00\t");
		    		pWriter.print(df.format(höhle.getAlt()));
		    		// The integer zone number is followed directly by the getZoneLat value with no
		    		// separator, so 32 and "U" give "32U".
		    		pWriter.print(String.format("%d%s\t", höhle.getZoneLon(), höhle.getZoneLat()));
		    		pWriter.print(df.format(höhle.getUtmX()));
		    		pWriter.print(df.format(höhle.getUtmY()));
		    		pWriter.print(df.format(höhle.getGesamtlänge()));
		    		// The depth column is computed as minz minus maxz. With minz -50 and maxz 10
		    		// it writes "-60.00". The next two columns hold maxz and minz themselves.
		    		pWriter.print(df.format(höhle.getMinz() - höhle.getMaxz()));
		    		pWriter.print(df.format(höhle.getMaxz()));
		    		// The last column uses a pattern without a tab so the row ends with the line
		    		// break from println instead of an empty trailing cell.
		    		df = new DecimalFormat("0.00");
		    		pWriter.println(df.format(höhle.getMinz()));
	    		}	        
	            // PrintWriter does not throw on write errors; it only records them for
	            // checkError(). The catch block below is therefore reached by a failure to open
	            // the file or by an exception from a getter or formatter.
	            pWriter.flush();   
	    	} catch (final Exception e) {
	    		// The dialog text fills the file path into the localized DateiSchreiben template,
	    		// and showAndWait blocks until the user closes it. The same dialog block recurs in
	    		// most exports below.
	    		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
	    		alert.setTitle(Messages.getString("RibbonController.ExportHöhlen"));
	    		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
	    		alert.create();
	    		alert.showAndWait();
	            // Resetting the flag makes a failed write report false even though a partial file
	            // may already exist on disk.
	            exported = false;
	    	} finally {
	    		// The writer is null only when opening the file failed, so close runs exactly when
	    		// a stream was created.
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
		}

		return exported;
	}


	/**
	 * Works like exportHöhlen with three columns per surveyor: short name, full name and remark.
	 * It returns true only for a non-empty list written without an exception reaching the catch
	 * block.
	 */
	public boolean exportVermesser(File file, ObservableList<Vermesser> vermesserList) {

        PrintWriter pWriter = null;
        boolean exported = false;
        
		if (vermesserList.size() > 0) {
            exported = true;
        	try {
        		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        		
        		pWriter.println(Messages.getString("Vermesser.Vermesser") + "\t" + Messages.getString("Vermesser.Name") + "\t" + Messages.getString("Vermesser.Bemerkung"));

    			@SuppressWarnings("unused")
				DateTimeFormatter dtf = DateTimeFormatter
						.ofPattern(DatumFormat.getDateFormatWrite());
    			
	    		for (Vermesser vermesser : vermesserList) {
	    			pWriter.print(String.format("%s\t", vermesser.getVermesser()));
	    			pWriter.print(String.format("%s\t", vermesser.getName()));
	    			// The remark column ends the row, so it has no trailing tab.
	    			pWriter.println(String.format("%s", vermesser.getBemerkung()));
	    		}
	            pWriter.flush();   
        	} catch (final Exception e) {
        		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
        		alert.setTitle(Messages.getString("RibbonController.ExportVermesser"));
        		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
        		alert.create();
        		alert.showAndWait();
            	exported = false;
        	} finally {
        		if (pWriter != null)
        			pWriter.close();
        	}
		}

		return exported;
	}


	/**
	 * Writes every survey line as one tab-separated row of 40 columns. The header is built from
	 * the Tabelle constants and each row writes the same 40 values in the same order, so a new
	 * column has to be added in both places at the same position.
	 */
	public boolean exportTabelle(File file, ObservableList<Linie> caveData) {
		
        PrintWriter pWriter = null;
        boolean exported = false;
        
        // The guard checks the model's cave list, not caveData. While the model holds at least one
        // cave, an empty caveData still produces a file with only the header row.
        if (dataModel.getCaveList().size() > 0) {
        	exported = true;
	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    		
	    		// Each Tabelle constant is concatenated through its toString() value, so the
	    		// header text is whatever the enum yields for each constant.
	    		pWriter.println(Tabelle.HÖHLE + "\t" + Tabelle.REFGANG + "\t" + Tabelle.REFPUNKT + "\t" + Tabelle.GANG + "\t" + Tabelle.PUNKT + "\t" 
	    				+ Tabelle.START + "\t" + Tabelle.ENDE + "\t" + Tabelle.TIEFE + "\t" + Tabelle.LÄNGE + "\t" + Tabelle.AZIMUT + "\t" + Tabelle.NEIGUNG + "\t" 
	    				+ Tabelle.QUERSCHNITT + "\t" + Tabelle.LINKS + "\t" + Tabelle.RECHTS + "\t" + Tabelle.OBEN + "\t" + Tabelle. UNTEN + "\t" + Tabelle.PROFILX + "\t" 
	    				+ Tabelle.PROFILY + "\t" + Tabelle.PROFIL + "\t" + Tabelle.GERÄTE + "\t" + Tabelle.RICHTUNG + "\t" + Tabelle.GEWICHT + "\t" 
	    				+ Tabelle.RING + "\t" + Tabelle.FARBE + "\t" + Tabelle.EBENE + "\t" + Tabelle.DATUM + "\t" + Tabelle.VERMESSER + "\t" + Tabelle.BEZEICHNUNG + "\t" 
	    				+ Tabelle.INFO + "\t" + Tabelle.MATERIAL + "\t" + Tabelle.MASSNAHME + "\t" + Tabelle.BEMERKUNG + "\t" + Tabelle.REFHÖHLE + "\t" + Tabelle.REFX + "\t" 
	    				+ Tabelle.REFY + "\t" + Tabelle.REFZ + "\t" + Tabelle.X + "\t" + Tabelle.Y + "\t" + Tabelle.Z + "\t" + Tabelle.STATUS);
	    		
	    		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(DatumFormat.getDateFormatWrite());
	    		
	    		for (final Linie linie : caveData) {
					// "0.##" drops trailing zeros and keeps at most two decimals, so 12.50 becomes
					// "12.5\t" and 3.0 becomes "3\t". The columns using %.2f below always keep two
					// decimals, and both kinds use the default locale's decimal separator.
					DecimalFormat df = new DecimalFormat("0.##\t");
					pWriter.print(String.format("%s\t", linie.getHöhle()));
					pWriter.print(String.format("%d\t", linie.getRefGang()));
					pWriter.print(String.format("%s\t", linie.getRefPunkt()));
					pWriter.print(String.format("%d\t", linie.getGang()));
					pWriter.print(String.format("%s\t", linie.getPunkt()));
					pWriter.print(df.format(linie.getStart()));
					pWriter.print(df.format(linie.getEnde()));
					pWriter.print(String.format("%.2f\t",linie.getTiefe()));
					pWriter.print(String.format("%.2f\t",linie.getLänge()));
					pWriter.print(df.format(linie.getAzimut()));
					pWriter.print(df.format(linie.getNeigung()));
					pWriter.print(String.format("%d\t",linie.getQuerschnitt()));
					pWriter.print(String.format("%.2f\t",linie.getLinks()));
					pWriter.print(String.format("%.2f\t",linie.getRechts()));
					pWriter.print(String.format("%.2f\t",linie.getOben()));
					pWriter.print(String.format("%.2f\t",linie.getUnten()));
					pWriter.print(String.format("%.2f\t",linie.getProfilX()));
					pWriter.print(String.format("%.2f\t",linie.getProfilY()));
					pWriter.print(String.format("%d\t",linie.getProfil()));
					pWriter.print(String.format("%d\t",linie.getGerät()));
					pWriter.print(df.format(linie.getRichtung()));
					pWriter.print(df.format(linie.getGewicht()));
					pWriter.print(String.format("%d\t",linie.getRing()));
					pWriter.print(String.format("%d\t",linie.getFarbe()));
					pWriter.print(String.format("%d\t",linie.getEbene()));
					pWriter.print(String.format("%s\t", (linie.getDatum() == null) ? "" : dateFormat.format(linie.getDatum())));
					pWriter.print(String.format("%d\t",linie.getVermesser()));
					pWriter.print(String.format("%s\t",linie.getBezeichnung()));
					pWriter.print(String.format("%s\t",linie.getInfo()));
					pWriter.print(String.format("%s\t",linie.getMaterial()));
					pWriter.print(String.format("%s\t",linie.getMaßnahmen()));
					pWriter.print(String.format("%s\t", linie.getBemerkung()));
					pWriter.print(String.format("%s\t", linie.getRefHöhle()));
					// The six coordinate columns are absolute: the cave origin plus the line's
					// offset. A cave at X 1000 with a line refX of 2.5 writes "1002.50".
					pWriter.print(String.format("%.2f\t", linie.getCave().getX() + linie.getRefX()));
					pWriter.print(String.format("%.2f\t", linie.getCave().getY() + linie.getRefY()));
					pWriter.print(String.format("%.2f\t", linie.getCave().getZ() + linie.getRefZ()));
					pWriter.print(String.format("%.2f\t", linie.getCave().getX() + linie.getX()));
					pWriter.print(String.format("%.2f\t", linie.getCave().getY() + linie.getY()));
					pWriter.print(String.format("%.2f\t", linie.getCave().getZ() + linie.getZ()));
					// Status is the last column and ends the row without a trailing tab.
					pWriter.println(String.format("%s", linie.getStatus()));
	    		}
	    		pWriter.flush();   
	    	} catch (final Exception e) {
        		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
        		alert.setTitle(Messages.getString("RibbonController.ExportTabelle"));
        		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
        		alert.create();
        		alert.showAndWait();
	            exported = false;
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
    
        return exported;
	}
		
	
	/**
	 * Writes an ASCII DXF file of group-code and value line pairs: a comment, a minimal header, an
	 * empty tables section and one entities section with LINE, TEXT and CIRCLE entities. The
	 * ribbon's display type selects which projection of each line is drawn, and the ribbon layout
	 * settings select which kinds of line are included. It returns nothing; failures only show a
	 * dialog.
	 */
	public void exportDXF(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) {

        PrintWriter pWriter = null;
		// Base size in drawing units. Text height is 0.2, the label offset is 0.75 of it (0.15)
		// and marker half-lengths and the circle radius are 0.5 of it (0.1).
		double textgroesse = 0.2;
        
        if (caveList.size() > 0) {
	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    		
	    		pWriter.println("999\n" + dataModel.getCopyright());
	    		pWriter.println("  0\nSECTION\n  2\nHEADER\n  9\n$ACADVER\n  1\nAC1002\n  0\nENDSEC");
	    		pWriter.println("  0\nSECTION\n  2\nTABLES\n  0\nENDSEC");
	    		pWriter.println("  0\nSECTION\n  2\nENTITIES");
	    		
	    		for (final Linie linie : caveData) {
	    			// Lines whose status is "x" in either case are left out of the drawing
	    			// entirely, including their cross-sections and labels.
	    			if (!linie.getStatus().toLowerCase().equals("x")) {
	    	    		Punkt punkt;
	    	    		Punkt punktRef;
	    	    		// Picks the start and end point of the projection being shown: plan,
	    	    		// longitudinal section, profile, or 3D for any other display type. The
	    	    		// later LINE, TEXT and marker entities all use this pair.
	    	    		if (ribbon.getDisplayType() == DisplayTypes.GRUNDRISS) {
		    				punkt = linie.getPunktG();
		    				punktRef = linie.getPunktRefG();
		    			} else if (ribbon.getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
		    				punkt = linie.getPunktL();
		    				punktRef = linie.getPunktRefL();
		    			} else if (ribbon.getDisplayType() == DisplayTypes.PROFIL) {
		    				punkt = linie.getPunktP();
		    				punktRef = linie.getPunktRefP();
		    			} else {
		    				punkt = linie.getPunkt3D();
		    				punktRef = linie.getPunktRef3D();
		    			}
	    	    		
	    	    		// Cross-section and volume lines are written only when the line layout is
	    	    		// ALLE or QUERSCHNITTE.
	    	    		if ((ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE)) {
	    	    			if (ribbon.getDisplayType() == DisplayTypes.GRUNDRISS) {
	    		    			// In plan view the left and right cross-section segments are drawn
	    		    			// in x/y with z fixed at 0. Each line goes on a layer named after
	    		    			// its Ebene, such as Querschnitte_2, and code 62 carries the
	    		    			// line's Farbe as the entity color.
	    		    			if (linie.getQuerLinks() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						// String.format uses the default locale, so the comma is
	        						// replaced to keep the dot decimal separator the format needs.
	        						// Under a German locale 1,50 becomes 1.50.
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerLinks().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerLinks().getRefY()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerLinks().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerLinks().getY()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}
	    		    			
	    		    			if (linie.getQuerRechts() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerRechts().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerRechts().getRefY()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerRechts().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerRechts().getY()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}

	    		    			// Volume edges are written as plain two-point lines on the Volumen
	    		    			// layer and carry the parent line's level and color, not those of
	    		    			// the edge.
	    		    			for (Linie l : linie.getQuader()) {
	    		    		   		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nVolumen_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", l.getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", l.getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", l.getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", l.getY()).replace(",", "."));
	    		    			}
	    		    		} else if (ribbon.getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
	    		    			if (linie.getQuerOben() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerOben().getRefL()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerOben().getRefZ()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerOben().getL()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerOben().getZ()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}
	    		    			
	    		    			if (linie.getQuerUnten() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerUnten().getRefL()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerUnten().getRefZ()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerUnten().getL()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerUnten().getZ()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}

	    		    			for (Linie l : linie.getQuader()) {
	    		    		   		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nVolumen_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", l.getRefL()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", l.getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", l.getL()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", l.getZ()).replace(",", "."));
	    		    			}
	    		    		} else if (ribbon.getDisplayType() == DisplayTypes.PROFIL) {
	    		    			if (linie.getQuerOben() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerOben().getRefP()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerOben().getRefZ()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerOben().getP()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerOben().getZ()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}
	    		    			
	    		    			if (linie.getQuerUnten() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerUnten().getRefP()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerUnten().getRefZ()).replace(",", "."));
	        						pWriter.println(" 30\n0");
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerUnten().getP()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerUnten().getZ()).replace(",", "."));
	        						pWriter.println(" 31\n0");
	    		    			}

	    		    			for (Linie l : linie.getQuader()) {
	    		    		   		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nVolumen_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", l.getRefP()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", l.getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", l.getP()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", l.getZ()).replace(",", "."));
	    		    			}
	    		    		} else {
	    		    			if (linie.getQuerLinks() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerLinks().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerLinks().getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 30\n%.2f", linie.getQuerLinks().getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerLinks().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerLinks().getY()).replace(",", "."));
	        						pWriter.println(String.format(" 31\n%.2f", linie.getQuerLinks().getZ()).replace(",", "."));
	    		    			}
	    		    			
	    		    			if (linie.getQuerRechts() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerRechts().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerRechts().getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 30\n%.2f", linie.getQuerRechts().getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerRechts().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerRechts().getY()).replace(",", "."));
	        						pWriter.println(String.format(" 31\n%.2f", linie.getQuerRechts().getZ()).replace(",", "."));
	    		    			}
	    		    			
	    		    			if (linie.getQuerOben() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerOben().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerOben().getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 30\n%.2f", linie.getQuerOben().getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerOben().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerOben().getY()).replace(",", "."));
	        						pWriter.println(String.format(" 31\n%.2f", linie.getQuerOben().getZ()).replace(",", "."));
	    		    			}
	    		    			
	    		    			if (linie.getQuerUnten() != null) {
	    		    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nQuerschnitte_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", linie.getQuerUnten().getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", linie.getQuerUnten().getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 30\n%.2f", linie.getQuerUnten().getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", linie.getQuerUnten().getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", linie.getQuerUnten().getY()).replace(",", "."));
	        						pWriter.println(String.format(" 31\n%.2f", linie.getQuerUnten().getZ()).replace(",", "."));
	    		    			}

	    		    			for (Linie l : linie.getQuader()) {
	    		    		   		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nVolumen_%d", linie.getEbene()));
	        						pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        						pWriter.println(String.format(" 10\n%.2f", l.getRefX()).replace(",", "."));
	        						pWriter.println(String.format(" 20\n%.2f", l.getRefY()).replace(",", "."));
	        						pWriter.println(String.format(" 30\n%.2f", l.getRefZ()).replace(",", "."));
	        						pWriter.println(String.format(" 11\n%.2f", l.getX()).replace(",", "."));
	        						pWriter.println(String.format(" 21\n%.2f", l.getY()).replace(",", "."));
	        						pWriter.println(String.format(" 31\n%.2f", l.getZ()).replace(",", "."));
	    		    			}
	    		    		}
	    	    		}
	    	    		
	    				// Only lines with a target point name go on the Linien layer, using the
	    				// projected pair chosen above.
	    				if (!linie.getPunkt().isEmpty()) {
	    		    		pWriter.println("  0\nLINE");
							pWriter.println(String.format("  8\nLinien_%d", linie.getEbene()));
	    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	    					pWriter.println(String.format(" 10\n%.2f", punktRef.x).replace(",", "."));
	    					pWriter.println(String.format(" 20\n%.2f", punktRef.y).replace(",", "."));
	    					pWriter.println(String.format(" 30\n%.2f", punktRef.z).replace(",", "."));
	    					pWriter.println(String.format(" 11\n%.2f", punkt.x).replace(",", "."));
	    					pWriter.println(String.format(" 21\n%.2f", punkt.y).replace(",", "."));
	    					pWriter.println(String.format(" 31\n%.2f", punkt.z).replace(",", "."));
	    	    		}
	    	    		
		    			// Unnamed lines go on the Hilfslinien layer when the layout is ALLE. With
		    			// HILFSLINIEN the condition does not check the point name, so every non-x
		    			// line, named or not, is written to that layer.
		    			if ((linie.getPunkt().isEmpty() && (ribbon.getLayoutLinien() == LayoutLinien.ALLE)) || (ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN)) {
	    		    		pWriter.println("  0\nLINE");
							pWriter.println(String.format("  8\nHilfslinien_%d", linie.getEbene()));
	    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
		    				pWriter.println(String.format(" 10\n%.2f", punktRef.x).replace(",", "."));
		    				pWriter.println(String.format(" 20\n%.2f", punktRef.y).replace(",", "."));
		    				pWriter.println(String.format(" 30\n%.2f", punktRef.z).replace(",", "."));
		    				pWriter.println(String.format(" 11\n%.2f", punkt.x).replace(",", "."));
		    				pWriter.println(String.format(" 21\n%.2f", punkt.y).replace(",", "."));
		    				pWriter.println(String.format(" 31\n%.2f", punkt.z).replace(",", "."));

		    			}
		    			
	    	    		// Labels and station markers belong only to named points. Unnamed helper
	    	    		// lines get neither.
	    	    		if (!linie.getPunkt().isEmpty()) {
	    	    			if (!linie.getText().isEmpty()) {
	    	    	    		pWriter.println("  0\nTEXT");
								pWriter.println(String.format("  8\nTexte_%d", linie.getEbene()));
		    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
		    					// The label sits 0.15 units right of and above the end point. A
		    					// point at (10, 5) puts the text insertion at (10.15, 5.15), with
		    					// height 0.2 from code 40.
		    					pWriter.println(String.format(" 10\n%.2f", punkt.x + 0.75 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 20\n%.2f", punkt.y + 0.75 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 30\n%.2f", punkt.z).replace(",", "."));
		    					pWriter.println(String.format(" 40\n%.2f", textgroesse).replace(",", "."));
		    					pWriter.println(String.format("  1\n%s", linie.getText()));
	    	    			}
	    	    			
	    	    			if ((ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN) && (linie.getRefGang() == linie.getGang()) && (linie.getRefPunkt().equals(linie.getPunkt()))) {
	    	    	    		pWriter.println("  0\nLINE");
								pWriter.println(String.format("  8\nPunkte_%d", linie.getEbene()));
		    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
		    					pWriter.println(String.format(" 10\n%.2f", punkt.x + 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 20\n%.2f", punkt.y - 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 30\n%.2f", punkt.z).replace(",", "."));
		    					pWriter.println(String.format(" 11\n%.2f", punkt.x - 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 21\n%.2f", punkt.y + 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 31\n%.2f", punkt.z).replace(",", "."));

	    	    	    		pWriter.println("  0\nLINE");
								pWriter.println(String.format("  8\nPunkte_%d", linie.getEbene()));
		    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
		    					pWriter.println(String.format(" 10\n%.2f", punkt.x + 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 20\n%.2f", punkt.y + 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 30\n%.2f", punkt.z).replace(",", "."));
		    					pWriter.println(String.format(" 11\n%.2f", punkt.x - 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 21\n%.2f", punkt.y - 0.5 * textgroesse).replace(",", "."));
		    					pWriter.println(String.format(" 31\n%.2f", punkt.z).replace(",", "."));
	    	    			} else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.LINIEN) {
	    		    			// The tick needs a direction, so lines shorter than 0.01 in both x
	    		    			// and y get no marker.
	    		    			if ((Math.abs(punktRef.x - punkt.x) >= 0.01) || (Math.abs(punktRef.y - punkt.y) >= 0.01)) {
		    	    				// alpha is the angle from the end point toward the start
		    	    				// point, and the tick runs perpendicular to it. If the start
		    	    				// lies straight in +x, alpha is 0 and the tick runs from (x,
		    	    				// y-0.1) to (x, y+0.1).
		    	    				double alpha = Math.atan2(punktRef.y - punkt.y, punktRef.x - punkt.x);
	        	    	    		pWriter.println("  0\nLINE");
	    							pWriter.println(String.format("  8\nPunkte_%d", linie.getEbene()));
	        	    				pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
	        	    				pWriter.println(String.format(" 10\n%.2f", punkt.x + 0.5 * textgroesse * Math.sin(alpha)).replace(",", "."));
	        	    				pWriter.println(String.format(" 20\n%.2f", punkt.y - 0.5 * textgroesse * Math.cos(alpha)).replace(",", "."));
	        	    				pWriter.println(String.format(" 30\n%.2f", punkt.z).replace(",", "."));
	        	    				pWriter.println(String.format(" 11\n%.2f", punkt.x - 0.5 * textgroesse * Math.sin(alpha)).replace(",", "."));
	        	    				pWriter.println(String.format(" 21\n%.2f", punkt.y + 0.5 * textgroesse * Math.cos(alpha)).replace(",", "."));
	        	    				pWriter.println(String.format(" 31\n%.2f", punkt.z).replace(",", "."));
	    		    			} 
	    	    			} else if (ribbon.getLayoutMarkierung() == LayoutMarkierung.KREISE) {
	    	    	    		pWriter.println("  0\nCIRCLE");
								pWriter.println(String.format("  8\nPunkte_%d", linie.getEbene()));
		    					pWriter.println(String.format(" 62\n%d", linie.getFarbe()));
		    					pWriter.println(String.format(" 10\n%.2f", punkt.x).replace(",", "."));
		    					pWriter.println(String.format(" 20\n%.2f", punkt.y).replace(",", "."));
		    					pWriter.println(String.format(" 30\n%.2f", punkt.z).replace(",", "."));
		    					pWriter.println(String.format(" 40\n%.2f", 0.5 * textgroesse).replace(",", "."));
	    	    			}
	    	    		}
	    			}
	    		}	        
	            // Closes the entities section and ends the file. It is written only when no
	            // exception occurred, so an interrupted export leaves a file without EOF.
	            pWriter.println("  0\nENDSEC\n  0\nEOF");
	    		pWriter.flush();   
	    	} catch (final Exception e) {
        		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
        		alert.setTitle("Export DXF");
        		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
        		alert.create();
        		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
	}
	
	
	/**
	 * Writes a KML document with optional cave icon styles, 41 numbered line styles and, for each
	 * cave, an entrance placemark plus a folder of survey lines, shadow polygons, cross-sections
	 * and volume edges in geographic coordinates. It returns true on error, including the
	 * coordinate check that stops before any file is written, and false once the document is
	 * complete.
	 */
	public boolean exportGoogleEarth(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {

        PrintWriter pWriter = null;
    	// These Koordinaten objects are scratch space reused for every line. Each setGEO call
    	// overwrites them, so their values are only valid until the next conversion.
    	Koordinaten koorRef = new Koordinaten();
    	Koordinaten koor = new Koordinaten();
    	Koordinaten koorQuer = new Koordinaten();
    	Koordinaten koorQuaderRef = new Koordinaten();
    	Koordinaten koorQuader = new Koordinaten();
    	Ansicht ansicht = new Ansicht();
    	boolean error = true;
		long dcount = 0;
        
        if (caveList.size() > 0) {
			for (Höhle höhle : caveList) {
				// A cave with latitude and longitude both 0, or with a latitude beyond ±85°, stops
				// the export at the first such cave. The dialog names that cave and no file is
				// created.
				if ((höhle.getLat() == 0 && höhle.getLon() == 0) || (Math.abs(höhle.getLat()) > 85)) {
	        		AlertDialog alert = new AlertDialog(AlertType.ERROR);
	        		alert.setTitle("Export Google Earth");
	        		String title = höhle.getTitel();
	        		alert.setContentText(Messages.getString("DataModel.FehlendeEingangskoordinaten") + ": " + title);
	        		alert.create();
	        		alert.showAndWait();
					return true;
				}
			}
	    	
			// The view, layout, identity matrix and line calculations for both the main and the
			// gray list run with DisplayTypes.EXPORT before the file is opened. They sit outside
			// the try block, so an exception here does not produce the write-error dialog.
			ansicht.calcAnsicht(caveList);
			ansicht.calcLayout(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben);
			ansicht.setMatrix(new Matrix());
			ansicht.calcLinien(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben, setup);
			ansicht.calcLinien(caveList, grayData, DisplayTypes.EXPORT, ribbon, farben, setup);
			
	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    		
	    		pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    		pWriter.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
	    		pWriter.println("<!-- " + dataModel.getCopyright_c() + " -->");
	    		pWriter.println("<Document>");

	    		// The icon styles and style maps are defined only when the preference allows them.
	    		// The cave loop checks the same preference before it refers to them.
	    		if (prefs.getBoolean("omegaSymbol", true)) {
	    			// Each icon gets a normal and a highlight style, and the StyleMap pairs them
	    			// under the keys normal and highlight. Placemarks refer only to the StyleMap
	    			// id.
	    			pWriter.println("<Style id=\"normalState_CaveIcon\">");
	    			pWriter.println("<IconStyle>");
	    			pWriter.println("<scale>1.0</scale>");
	    			pWriter.println("<Icon>");
	    			pWriter.println("<href>http://icons.example//CaveIcon.png</href>");
	    			pWriter.println("</Icon>");
	    			pWriter.println("</IconStyle>");
	    			pWriter.println("<LabelStyle>");
	    			pWriter.println("<scale>1.0</scale>");
	    			pWriter.println("</LabelStyle>");
	    			pWriter.println("</Style>");
	    			pWriter.println("<Style id=\"highlightState_CaveIcon\">");
	    			pWriter.println("<IconStyle>");
	    			pWriter.println("<scale>1.1</scale>");
	    			pWriter.println("<Icon>");
	    			pWriter.println("<href>http://icons.example//CaveIcon.png</href>");
	    			pWriter.println("</Icon>");
	    			pWriter.println("</IconStyle>");
	    			pWriter.println("<LabelStyle>");
	    			pWriter.println("<scale>1.1</scale>");
	    			pWriter.println("<color>ff0000ff</color>");
	    			pWriter.println("</LabelStyle>");
	    			pWriter.println("</Style>");
	    			pWriter.println("<StyleMap id=\"styleMap_CaveIcon\">");
	    			pWriter.println("<Pair>");
	    			pWriter.println("<key>normal</key>");
	    			pWriter.println("<styleUrl>#normalState_CaveIcon</styleUrl>");
	    			pWriter.println("</Pair>");
	    			pWriter.println("<Pair>");
	    			pWriter.println("<key>highlight</key>");
	    			pWriter.println("<styleUrl>#highlightState_CaveIcon</styleUrl>");
	    			pWriter.println("</Pair>");
	    			pWriter.println("</StyleMap>");

	    			pWriter.println("<Style id=\"normalState_CrossIcon\">");
	    			pWriter.println("<IconStyle>");
	    			pWriter.println("<scale>1.0</scale>");
	    			pWriter.println("<Icon>");
	    			pWriter.println("<href>http://icons.example//CrossIcon.png</href>");
	    			pWriter.println("</Icon>");
	    			pWriter.println("</IconStyle>");
	    			pWriter.println("<LabelStyle>");
	    			pWriter.println("<scale>1.0</scale>");
	    			pWriter.println("</LabelStyle>");
	    			pWriter.println("</Style>");
	    			pWriter.println("<Style id=\"highlightState_CrossIcon\">");
	    			pWriter.println("<IconStyle>");
	    			pWriter.println("<scale>1.1</scale>");
	    			pWriter.println("<Icon>");
	    			pWriter.println("<href>http://icons.example//CrossIcon.png</href>");
	    			pWriter.println("</Icon>");
	    			pWriter.println("</IconStyle>");
	    			pWriter.println("<LabelStyle>");
	    			pWriter.println("<scale>1.1</scale>");
	    			pWriter.println("<color>ff0000ff</color>");
	    			pWriter.println("</LabelStyle>");
	    			pWriter.println("</Style>");
	    			pWriter.println("<StyleMap id=\"styleMap_CrossIcon\">");
	    			pWriter.println("<Pair>");
	    			pWriter.println("<key>normal</key>");
	    			pWriter.println("<styleUrl>#normalState_CrossIcon</styleUrl>");
	    			pWriter.println("</Pair>");
	    			pWriter.println("<Pair>");
	    			pWriter.println("<key>highlight</key>");
	    			pWriter.println("<styleUrl>#highlightState_CrossIcon</styleUrl>");
	    			pWriter.println("</Pair>");
	    			pWriter.println("</StyleMap>");
	    		}

	    		// The frame color stored in Farben depends on the background and stays set after
	    		// the export returns. Gray lines below take their style from the index this color
	    		// maps to.
	    		if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
	    			farben.setRahmenfarbe(Color.LIGHTGRAY);
	    		} else {
	    			farben.setRahmenfarbe(Color.DIMGRAY);
	    		}
	    		
				// Styles Color0 to Color40 cover every export color index that placemarks refer to
				// with "#Color%d", including the fixed 33 used for default-colored cross-sections.
				for (int i = 0; i <= 40; i++) {
		    		pWriter.println(String.format("<Style id=\"Color%d\">", i));
		    		pWriter.println("<LineStyle>");
		    		// KML colors are written alpha, blue, green, red, which is why blue comes
		    		// first after the opaque ff. Red 1.0, green 0.5 and blue 0 give 255, 127 and
		    		// 0, written as "#ff007fff".
		    		pWriter.println(String.format("<color>#ff%02x%02x%02x</color>", (int)(255 * farben.getExportFarbe(i).getBlue()), (int)(255 * farben.getExportFarbe(i).getGreen()), (int)(255 * farben.getExportFarbe(i).getRed())));
		    		pWriter.println(String.format("<width>%d</width>", 4));
		    		pWriter.println("</LineStyle>");
		    		pWriter.println("<PolyStyle>");
		    		pWriter.println(String.format("<color>#ff%02x%02x%02x</color>", (int)(255 * farben.getExportFarbe(i).getBlue()), (int)(255 * farben.getExportFarbe(i).getGreen()), (int)(255 * farben.getExportFarbe(i).getRed())));
		    		pWriter.println(String.format("<width>%d</width>", 4));
		    		pWriter.println("</PolyStyle>");
		    		pWriter.println("</Style>");
				}

				for (Höhle höhle : caveList) {
		    		if (prefs.getBoolean("omegaSymbol", true)) {
		                // Names and description lines go through utf8 so XML special characters
		                // and accented letters become entities.
		                pWriter.println("<Placemark><name>" + utf8(höhle.getTitel()) + "</name>");
		                pWriter.println("<description>");
		                pWriter.println(utf8(Messages.getString("DataModel.Breite") + String.format(": %.5f°", höhle.getLat())));
		                pWriter.println(utf8(Messages.getString("DataModel.Länge") + String.format(": %.5f°", höhle.getLon())));
		                pWriter.println(utf8(Messages.getString("DataModel.Höhe") + String.format(": %.0fm", höhle.getAlt())));
		                pWriter.println("</description>");
		                pWriter.print("<styleUrl>");
		                if (höhle.isVerbindung()) {
		                	pWriter.print("#styleMap_CrossIcon");
		                } else {
		                	pWriter.print("#styleMap_CaveIcon");
		                }
		                pWriter.println("</styleUrl>");
		                pWriter.println("<Point>");
		                // Locale.US keeps dot decimals. KML expects longitude before latitude,
		                // followed by altitude in metres.
		                pWriter.println(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f</coordinates>", höhle.getLon(), höhle.getLat(), höhle.getAlt()));
		                pWriter.println("</Point>");
						pWriter.println("</Placemark>");
	    			}

					// Each cave gets its own folder holding its gray lines, shadow polygons and
					// survey lines.
					pWriter.println("<Folder>");
					
					// Gray lines are read from the model's filtered list, not the grayData
					// parameter. Only named lines whose cave is this exact object are drawn.
					for (final Linie linie : dataModel.getFilteredGrayData()) {
	                    if (linie.getCave() == höhle && !linie.getPunkt().isEmpty()) {
							// The line's local x/y offset is handed to setGEO together with the
							// cave's latitude and longitude, and the grid-north flag follows the
							// ribbon's north setting. The results are read back as longitude and
							// latitude.
							koorRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							koor.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
						    pWriter.println("<Placemark><name>" + utf8(linie.getText()) + "</name>");
						    pWriter.print("<styleUrl>");
						    pWriter.print(String.format("#Color%d", farben.getRahmenFarbIndex()));
						    pWriter.println("</styleUrl>");
						    pWriter.println("<MultiGeometry>");
						    pWriter.println("<LineString>");
						    // Altitude is the cave altitude plus the line's z offset. A cave at
						    // 1200 m with refZ -15 gives 1185.00.
						    pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ()));
						    pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ()));
						    pWriter.println("</LineString>");
						    pWriter.println("</MultiGeometry>");
						    pWriter.println("</Placemark>");
	                    }
					}
					
					// Collects the lines that became filled areas, so the line loop below can
					// leave them out in shadow mode.
					Set<Linie> flächenLinien = new HashSet<Linie>();

					if (ribbon.isLayoutSchatten()) {
						ObservableList<ObservableList<Punkt>> areas = FXCollections.observableArrayList();
						ObservableList<Linie> areasLinien = FXCollections.observableArrayList();
						// build fills both lists. The code reads them with the same index, so
						// polygon i belongs to line i. The areas are rebuilt for every cave and
						// then filtered to the current one.
						new Area().build(dataModel.getFilteredDrawData(), setup, ribbon, areas, areasLinien);
						flächenLinien.addAll(areasLinien);
						//sort by z of the first point
						Integer[] order = new Integer[areas.size()];
						for (int i = 0; i < order.length; i++) 
							order[i] = i;
						// Indices are sorted by the z of each polygon's first point in ascending
						// order, so lower polygons come earlier in the file.
						java.util.Arrays.sort(order, (a,b) -> Double.compare(areas.get(a).get(0).z, areas.get(b).get(0).z));
						for (int idx : order) {
							ObservableList<Punkt> polygon = areas.get(idx);
							Linie linie = areasLinien.get(idx);
							// Polygons of other caves are skipped here and written in their own
							// cave's folder.
							if (linie.getCave() != höhle) continue;
					    	Punkt koorCave = linie.getCave().getKoor();
					    	pWriter.println("<Placemark><name>" + utf8(linie.getText()) + "</name>");
							pWriter.print("<styleUrl>");
							pWriter.print(String.format("#Color%d", linie.getColorIndex()));
							pWriter.println("</styleUrl>");
							pWriter.println("<Polygon>");
							pWriter.println("<outerBoundaryIs>");
							pWriter.println("<LinearRing>");
							pWriter.println("<coordinates>");
							// The loop runs one step past the last point and i % size wraps back
							// to point 0, which closes the ring. Three points are written as p0,
							// p1, p2, p0, and the final pair uses println without a trailing
							// space.
							for (int i = 0; i <= polygon.size(); i++) {
								Punkt p = polygon.get(i % polygon.size());
								// Area points use the same frame as the cave's Koor, so
								// subtracting it gives the offset from the entrance that setGEO
								// expects.
								koorQuader.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), p.x - koorCave.x, p.y - koorCave.y, ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
								if (i < polygon.size()) {
							    	pWriter.print(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f ", koorQuader.getLon(), koorQuader.getLat(), linie.getCave().getAlt() + p.z - koorCave.z));
								} else {
							    	pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f", koorQuader.getLon(), koorQuader.getLat(), linie.getCave().getAlt() + p.z - koorCave.z));
								}
							}
							pWriter.println("</coordinates>");
							pWriter.println("</LinearRing>");
							pWriter.println("</outerBoundaryIs>");
							pWriter.println("</Polygon>");
							pWriter.println("</Placemark>");
						}
					}

					// Survey lines are visited in the order zSortMapLines returns. Named lines
					// always qualify; unnamed ones qualify when the layout is ALLE or HILFSLINIEN.
					for (final Linie linie : ansicht.zSortMapLines(dataModel.getFilteredDrawData())) {
	                    if (linie.getCave() == höhle && (!linie.getPunkt().isEmpty() || (ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN))) {
							koorRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
							koor.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);

							if (ribbon.isLayoutSchatten()) {
								// In shadow mode only the line itself is written, and only when it
								// did not become an area and is not a profile grid line.
								// Cross-sections and volumes are left out.
								if (!flächenLinien.contains(linie) && (linie.getGridType() != GridTypes.PROFIL)) {
									pWriter.println("<Placemark><name>" + utf8(linie.getText()) + "</name>");
									pWriter.print("<styleUrl>");
									pWriter.print(String.format("#Color%d", linie.getColorIndex()));
									pWriter.println("</styleUrl>");
								    pWriter.println("<MultiGeometry>");
								    pWriter.println("<LineString>");
								    pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ()));
								    pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ()));
								    pWriter.println("</LineString>");
								    pWriter.println("</MultiGeometry>");
								    pWriter.println("</Placemark>");
								}
							} else {
								long color = linie.getColorIndex();
								if (ribbon.getLayoutLineColors() == LayoutLineColors.DEFAULT) {
									color = 33;
								}
								
								if ((ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE)) {
									if (linie.getQuerLinks() != null) {
						    			// Cross-section segments start at the line's end point
						    			// koor and run to the converted cross-section point. Their
						    			// heights come from the cross-section's own refZ and z.
						    			koorQuer.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getQuerLinks().getX(), linie.getQuerLinks().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
			    	                    pWriter.println("<Placemark><name></name>");
			    	                    pWriter.print("<styleUrl>");
			    	                    pWriter.print(String.format("#Color%d", color));
			    	                    pWriter.println("</styleUrl>");
			    	                    pWriter.println("<MultiGeometry>");
			    	                    pWriter.println("<LineString>");
			    	                    pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getQuerLinks().getRefZ()));
			    	                    pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koorQuer.getLon(), koorQuer.getLat(), linie.getCave().getAlt() + linie.getQuerLinks().getZ()));
			    	                    pWriter.println("</LineString>");
			    	                    pWriter.println("</MultiGeometry>");
			    	                    pWriter.println("</Placemark>");
									}

									if (linie.getQuerRechts() != null) {
						    			koorQuer.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getQuerRechts().getX(), linie.getQuerRechts().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
			    	                    pWriter.println("<Placemark><name></name>");
			    	                    pWriter.print("<styleUrl>");
			    	                    pWriter.print(String.format("#Color%d", color));
			    	                    pWriter.println("</styleUrl>");
			    	                    pWriter.println("<MultiGeometry>");
			    	                    pWriter.println("<LineString>");
			    	                    pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getQuerRechts().getRefZ()));
			    	                    pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koorQuer.getLon(), koorQuer.getLat(), linie.getCave().getAlt() + linie.getQuerRechts().getZ()));
			    	                    pWriter.println("</LineString>");
			    	                    pWriter.println("</MultiGeometry>");
			    	                    pWriter.println("</Placemark>");
									}
								}

								// Each volume edge converts both of its own ends, so it needs its
								// own pair of scratch coordinates.
								for (Linie l : linie.getQuader()) {
					    			koorQuaderRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), l.getRefX(), l.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
					    			koorQuader.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), l.getX(), l.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
    	    	    				pWriter.println("<Placemark><name></name>");
    	    	    				pWriter.print("<styleUrl>");
    	    	    				pWriter.print(String.format("#Color%d", color));
    	    	    				pWriter.println("</styleUrl>");
    	    	    				pWriter.println("<MultiGeometry>");
    	    	    				pWriter.println("<LineString>");
    	    	    				pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koorQuaderRef.getLon(), koorQuaderRef.getLat(), linie.getCave().getAlt() + l.getRefZ()));
    	    	    				pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koorQuader.getLon(), koorQuader.getLat(), linie.getCave().getAlt() + l.getZ()));
    	    	    				pWriter.println("</LineString>");
    	    	    				pWriter.println("</MultiGeometry>");
    	    	    				pWriter.println("</Placemark>");
								}
					    	
			                    // The survey line is written after its cross-sections and volume
			                    // edges.
			                    pWriter.println("<Placemark><name>" + utf8(linie.getText()) + "</name>");
			                    pWriter.print("<styleUrl>");
			                    pWriter.print(String.format("#Color%d", linie.getColorIndex()));
			                    pWriter.println("</styleUrl>");
			                    pWriter.println("<MultiGeometry>");
			                    pWriter.println("<LineString>");
			                    pWriter.print(String.format(java.util.Locale.US, "<coordinates>%.7f,%.7f,%.2f ", koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ()));
			                    pWriter.println(String.format(java.util.Locale.US, "%.7f,%.7f,%.2f</coordinates>", koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ()));
			                    pWriter.println("</LineString>");
			                    pWriter.println("</MultiGeometry>");
			                    pWriter.println("</Placemark>");
					        }
					    }
					}
					pWriter.println("</Folder>");
	    		}	        
	            pWriter.println("</Document>");
	            pWriter.println("</kml>");
	    		pWriter.flush();   
	    		// Reached only after the closing tags and the flush, so any earlier exception
	    		// leaves error true.
	    		error = false;
	    	} catch (final Exception e) {
        		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
        		alert.setTitle("Export KML");
        		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
        		alert.create();
        		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
        return error;
	}
	
	/**
	 * Writes a GeoJSON FeatureCollection containing shadow polygons, an entrance point per cave,
	 * gray lines and survey lines with cross-sections and volume edges. Validation, view
	 * preparation and filtering match the KML export, and it also returns true on error.
	 */
	public boolean exportGeoJSON(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {

        PrintWriter pWriter = null;
        Koordinaten koorRef = new Koordinaten();
        Koordinaten koor = new Koordinaten();
        Koordinaten koorQuer = new Koordinaten();
        Koordinaten koorQuaderRef = new Koordinaten();
        Koordinaten koorQuader = new Koordinaten();
        Ansicht ansicht = new Ansicht();
        boolean error = true;
        // Controls the comma between features. Only the first feature written goes without a
        // leading comma.
        boolean first = true;
        
        if (caveList.size() > 0) {
            for (Höhle höhle : caveList) {
                if ((höhle.getLat() == 0 && höhle.getLon() == 0) || (Math.abs(höhle.getLat()) > 85)) {
                    AlertDialog alert = new AlertDialog(AlertType.ERROR);
                    alert.setTitle("Export GeoJSON");
                    String title = höhle.getTitel();
                    alert.setContentText(Messages.getString("DataModel.FehlendeEingangskoordinaten") + ": " + title);
                    alert.create();
                    alert.showAndWait();
                    return true;
                }
            }

            ansicht.calcAnsicht(caveList);
            ansicht.calcLayout(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben);
            ansicht.setMatrix(new Matrix());
            ansicht.calcLinien(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben, setup);
            ansicht.calcLinien(caveList, grayData, DisplayTypes.EXPORT, ribbon, farben, setup);

            try {
                pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));

                // The frame color is set in the shared Farben before the gray line features read
                // its index.
                if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
                    farben.setRahmenfarbe(Color.LIGHTGRAY);
                } else {
                    farben.setRahmenfarbe(Color.DIMGRAY);
                }

                pWriter.println("{\"type\":\"FeatureCollection\",\"features\":[");

                // Poly features
                Set<Linie> flächenLinien = new HashSet<Linie>();

                // Polygons are written once for all caves, before any cave point, and are not
                // grouped by cave.
                if (ribbon.isLayoutSchatten()) {
                    ObservableList<ObservableList<Punkt>> areas = FXCollections.observableArrayList();
                    ObservableList<Linie> areasLinien = FXCollections.observableArrayList();
                    new Area().build(dataModel.getFilteredDrawData(), setup, ribbon, areas, areasLinien);
                    flächenLinien.addAll(areasLinien);
                    //sort by z of the first point
                    Integer[] order = new Integer[areas.size()];
                    for (int i = 0; i < order.length; i++)
                        order[i] = i;
                    java.util.Arrays.sort(order, (a, b) -> Double.compare(areas.get(a).get(0).z, areas.get(b).get(0).z));
                    for (int idx : order) {
                        ObservableList<Punkt> polygon = areas.get(idx);
                        Linie linie = areasLinien.get(idx);
                        Punkt koorCave = linie.getCave().getKoor();
                        // The first polygon, or the first cave point when there are no polygons,
                        // clears first. Every later feature starts with a comma.
                        String sep = first ? "" : ",";
                        first = false;
                        pWriter.print(sep + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[");
                        // Closing the ring repeats point 0 as the last position, as in the KML
                        // export. Commas go between positions, so three points give
                        // [p0],[p1],[p2],[p0].
                        for (int i = 0; i <= polygon.size(); i++) {
                            Punkt p = polygon.get(i % polygon.size());
                            koorQuader.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), p.x - koorCave.x, p.y - koorCave.y, ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                            if (i > 0) pWriter.print(",");
                            pWriter.print(String.format(java.util.Locale.US, "[%.7f,%.7f,%.2f]", koorQuader.getLon(), koorQuader.getLat(), linie.getCave().getAlt() + p.z - koorCave.z));
                        }
                        // This format call has only string arguments, so the default locale does
                        // not affect it. colorHex gives plain #rrggbb, unlike the KML color order.
                        pWriter.println(String.format("]]},\"properties\":{\"name\":\"%s\",\"fill\":\"%s\",\"fill-opacity\":1.0,\"stroke-width\":0,\"stroke-opacity\":0}}",
                            jsonEscape(linie.getText()), colorHex(farben, linie.getColorIndex())));
                    }
                }

                // Cave point and gray lines
                for (Höhle höhle : caveList) {
                    String sep = first ? "" : ",";
                    first = false;
                    // The cave point carries latitude, longitude and altitude both as geometry, in
                    // longitude-first order, and as rounded properties. From here on first is
                    // false, so every line feature below can start with a literal comma.
                    pWriter.println(String.format(java.util.Locale.US, sep + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%.7f,%.7f,%.2f]},\"properties\":{\"name\":\"%s\",\"lat\":%.5f,\"lon\":%.5f,\"alt\":%.0f}}",
                        höhle.getLon(), höhle.getLat(), höhle.getAlt(), jsonEscape(höhle.getTitel()), höhle.getLat(), höhle.getLon(), höhle.getAlt()));

                    for (final Linie linie : dataModel.getFilteredGrayData()) {
                        if (linie.getCave() == höhle && !linie.getPunkt().isEmpty()) {
                            koorRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                            koor.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                            // Gray lines take the frame color's hex value as their stroke, with
                            // the text escaped for JSON.
                            pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"name\":\"%s\",\"stroke\":\"%s\"}}",
                                koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ(),
                                koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ(),
                                jsonEscape(linie.getText()), colorHex(farben, farben.getRahmenFarbIndex())));
                        }
                    }

                    for (final Linie linie : ansicht.zSortMapLines(dataModel.getFilteredDrawData())) {
                        if (linie.getCave() == höhle && (!linie.getPunkt().isEmpty() || (ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN))) {
                            koorRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getRefX(), linie.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                            koor.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getX(), linie.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);

                            if (ribbon.isLayoutSchatten()) {
                                // Shadow mode writes only lines that did not become polygons and
                                // are not profile grid lines, as in the KML export.
                                if (!flächenLinien.contains(linie) && (linie.getGridType() != GridTypes.PROFIL)) {
                                    pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"name\":\"%s\",\"stroke\":\"%s\"}}",
                                        koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ(),
                                        koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ(),
                                        jsonEscape(linie.getText()), colorHex(farben, linie.getColorIndex())));
                                }
                            } else {
                                // With DEFAULT colors, index 33 colors the cross-sections and
                                // volume edges. Those features carry no name property.
                                long color = linie.getColorIndex();
                                if (ribbon.getLayoutLineColors() == LayoutLineColors.DEFAULT) {
                                    color = 33;
                                }

                                if ((ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE)) {
                                    if (linie.getQuerLinks() != null) {
                                        koorQuer.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getQuerLinks().getX(), linie.getQuerLinks().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                                        pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"stroke\":\"%s\"}}",
                                            koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getQuerLinks().getRefZ(),
                                            koorQuer.getLon(), koorQuer.getLat(), linie.getCave().getAlt() + linie.getQuerLinks().getZ(),
                                            colorHex(farben, color)));
                                    }

                                    if (linie.getQuerRechts() != null) {
                                        koorQuer.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), linie.getQuerRechts().getX(), linie.getQuerRechts().getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                                        pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"stroke\":\"%s\"}}",
                                            koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getQuerRechts().getRefZ(),
                                            koorQuer.getLon(), koorQuer.getLat(), linie.getCave().getAlt() + linie.getQuerRechts().getZ(),
                                            colorHex(farben, color)));
                                    }
                                }

                                for (Linie l : linie.getQuader()) {
                                    koorQuaderRef.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), l.getRefX(), l.getRefY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                                    koorQuader.setGEO(linie.getCave().getLat(), linie.getCave().getLon(), l.getX(), l.getY(), ribbon.getNordAusrichtung() == NordAusrichtung.GITTER);
                                    pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"stroke\":\"%s\"}}",
                                        koorQuaderRef.getLon(), koorQuaderRef.getLat(), linie.getCave().getAlt() + l.getRefZ(),
                                        koorQuader.getLon(), koorQuader.getLat(), linie.getCave().getAlt() + l.getZ(),
                                        colorHex(farben, color)));
                                }

                                // The main line uses its own color index even when the layout
                                // colors are DEFAULT.
                                pWriter.println(String.format(java.util.Locale.US, ",{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%.7f,%.7f,%.2f],[%.7f,%.7f,%.2f]]},\"properties\":{\"name\":\"%s\",\"stroke\":\"%s\"}}",
                                    koorRef.getLon(), koorRef.getLat(), linie.getCave().getAlt() + linie.getRefZ(),
                                    koor.getLon(), koor.getLat(), linie.getCave().getAlt() + linie.getZ(),
                                    jsonEscape(linie.getText()), colorHex(farben, linie.getColorIndex())));
                            }
                        }
                    }
                }

                // Closes the features array and the collection. An exception before this point
                // leaves a truncated JSON file and error true.
                pWriter.println("]}");
                pWriter.flush();
                error = false;
            } catch (final Exception e) {
                final AlertDialog alert = new AlertDialog(AlertType.ERROR);
                alert.setTitle("Export GeoJSON");
                alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
                alert.create();
                alert.showAndWait();
            } finally {
                if (pWriter != null)
                    pWriter.close();
            }
        }
        return error;
    }

    /**
     * Writes a KML GroundOverlay that places the PNG over the area from pmin to pmax, using the
     * first cave for position, zone and description. It returns true on error and false after a
     * complete write.
     */
    public boolean exportOverlay(File file, File pngFile, ObservableList<Höhle> caveList, Point2D pmin, Point2D pmax) {
        
        PrintWriter pWriter = null;
		boolean error = true;
        Koordinaten koorMin = new Koordinaten();
		Koordinaten koorMax = new Koordinaten();
		Koordinaten koorCenter = new Koordinaten();
		// North alignment is taken from the model's ribbon, since this method receives none.
		Ribbon ribbon = dataModel.getRibbon();
        
        if (caveList.size() > 0) {
            for (Höhle höhle : caveList) {
                if ((höhle.getLat() == 0 && höhle.getLon() == 0) || (Math.abs(höhle.getLat()) > 85)) {
                    AlertDialog alert = new AlertDialog(AlertType.ERROR);
                    alert.setTitle("Export Overlay");
                    String title = höhle.getTitel();
                    alert.setContentText(Messages.getString("DataModel.FehlendeEingangskoordinaten") + ": " + title);
                    alert.create();
                    alert.showAndWait();
                    return true;
                }
            }

	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));

	        	// Only the first cave defines the reference point and zone. All caves are still
	        	// checked for valid coordinates above.
	        	Höhle höhle = caveList.get(0);
	        	double meridian;
	        	double west;
	        	double east;
	        	double north;
	        	double south;
				// The margin is 1 % of the x extent and is applied on all four sides. A width of
				// 200 gives 2 units, so the box grows by 2 in both x and y on each side.
				double rand = (pmax.getX() - pmin.getX()) * 0.01;

	    		// With grid north, pmin and pmax are treated as UTM values. Their centre is
	    		// converted in the first cave's zone, and the corners are placed as offsets of
	    		// half the extent plus the margin from that centre.
	    		if (ribbon.getNordAusrichtung() == NordAusrichtung.GITTER) {
		        	koorCenter.setZoneLat(höhle.getZoneLat());
		        	koorCenter.setZoneLon(höhle.getZoneLon());
		        	koorCenter.setUTM((pmin.getX() + pmax.getX()) / 2, (pmin.getY() + pmax.getY()) / 2);
					koorMin.setGEO(koorCenter.getLat(), koorCenter.getLon(), -(pmax.getX() - pmin.getX()) / 2 - rand, -(pmax.getY() - pmin.getY()) / 2 - rand, false);
					koorMax.setGEO(koorCenter.getLat(), koorCenter.getLon(), +(pmax.getX() - pmin.getX()) / 2 + rand, +(pmax.getY() - pmin.getY()) / 2 + rand, false);
		        	west = koorMin.getLon();
		        	east = koorMax.getLon();
		        	north = koorMax.getLat();
		        	south = koorMin.getLat();
					// The overlay is turned by the negated meridian convergence so the
					// grid-aligned image lines up with geographic north.
					meridian = -höhle.getMeridiankonvergenz();
	    		} else {
					// Otherwise the corners are offsets from the cave's own x/y position and no
					// rotation is applied.
					koorMin.setGEO(höhle.getLat(), höhle.getLon(), pmin.getX() - höhle.getX() - rand, pmin.getY() - höhle.getY() - rand, false);
					koorMax.setGEO(höhle.getLat(), höhle.getLon(), pmax.getX() - höhle.getX() + rand, pmax.getY() - höhle.getY() + rand, false);
		        	west = koorMin.getLon();
		        	east = koorMax.getLon();
		        	north = koorMax.getLat();
		        	south = koorMin.getLat();
					meridian = 0;
	    		}
	        	
	    		pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    		pWriter.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
	    		pWriter.println("<!-- " + dataModel.getCopyright() + " -->");
	    		pWriter.println("<Document>");
	            pWriter.println("<GroundOverlay>");
                pWriter.println("<name>" + utf8(höhle.getTitel()) + "</name>");
                pWriter.println("<description>");
                // The description values use the default locale's decimal separator; the LatLonBox
                // values below use Locale.US.
                pWriter.println(Messages.getString("DataModel.Breite") + String.format(": %.7f°", höhle.getLat()));
                pWriter.println(Messages.getString("DataModel.Länge") + String.format(": %.7f°", höhle.getLon()));
                pWriter.println(Messages.getString("DataModel.Höhe") + String.format(": %.2fm", höhle.getAlt()));
                pWriter.println("</description>");
                pWriter.println("<Icon>");
                // Only the file name is written, so the href resolves relative to the KML file and
                // the PNG has to sit next to it.
                pWriter.println("<href>" + utf8(pngFile.getName()) + "</href>");
                pWriter.println("</Icon>");
                pWriter.println("<LatLonBox>");
                pWriter.println("<north>" + String.format(java.util.Locale.US, "%.7f", north) + "</north>");
                pWriter.println("<south>" + String.format(java.util.Locale.US, "%.7f", south) + "</south>");
                pWriter.println("<east>" + String.format(java.util.Locale.US, "%.7f", east) + "</east>");
                pWriter.println("<west>" + String.format(java.util.Locale.US, "%.7f", west) + "</west>");
				pWriter.println("<rotation>" + String.format(java.util.Locale.US, "%.7f", meridian) + "</rotation>");
                pWriter.println("</LatLonBox>");
                pWriter.println("</GroundOverlay>");
	            pWriter.println("</Document>");
	            pWriter.println("</kml>");
	    		pWriter.flush();   
	    		error = false;
	    	} catch (final Exception e) {
	    		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
	    		alert.setTitle("Export KML");
	    		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
	    		alert.create();
	    		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
        return error;
    }

	/**
	 * Writes a GPX 1.1 file with one waypoint per cave: position, elevation, name and icon symbol.
	 * Survey lines are not exported, and the method returns nothing.
	 */
	public void exportGPX(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) {

        PrintWriter pWriter = null;
        long dcount = 0;
        
        if (caveList.size() > 0) {
			for (Höhle höhle : caveList) {
				if ((höhle.getLat() == 0 && höhle.getLon() == 0) || (Math.abs(höhle.getLat()) > 85)) {
	        		AlertDialog alert = new AlertDialog(AlertType.ERROR);
	        		alert.setTitle("Export GPX");
	        		String title = höhle.getTitel();
	        		alert.setContentText(Messages.getString("DataModel.FehlendeEingangskoordinaten") + ": " + title);
	        		alert.create();
	        		alert.showAndWait();
					return;
				}
			}
	    	
	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    		pWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");

	    		pWriter.println("<gpx");
	    		pWriter.println("  version=\"1.1\"");
	    		pWriter.println("  creator=\"" + dataModel.getCopyright() + "\"");
	    		pWriter.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
	    		pWriter.println("  xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
	    		pWriter.println("  xmlns=\"http://www.topografix.com/GPX/1/1\"");
	    		pWriter.println("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");
	    		pWriter.println("  xmlns:locus=\"http://www.locusmap.eu\">");
	    		pWriter.println("<metadata>");
	    		pWriter.println("</metadata>");
	    		
	    		for (Höhle höhle : caveList) {
	    			// The comma replacement keeps dot decimals in the latitude and longitude
	    			// attributes under any locale.
	    			pWriter.print("<wpt" + String.format(" lat=\"%.7f\"", höhle.getLat()).replace(",", "."));
	    			pWriter.println(String.format(" lon=\"%.7f\">", höhle.getLon()).replace(",", "."));
	    			pWriter.println(String.format("    <ele>%.2f</ele>", höhle.getAlt()).replace(",", "."));
	    			pWriter.println("    <name>" + utf8(höhle.getTitel()) + "</name>");
	    			// Connection caves get the cross symbol and all others the cave symbol, both
	    			// in the standard sym element and in the extension icon path.
	    			if (höhle.isVerbindung()) {
	        			pWriter.println("    <sym>CrossIcon</sym>");
	    			} else {
	    				pWriter.println("    <sym>CaveIcon</sym>");
	    			}
	    			pWriter.println("    <extensions>");
	    			if (höhle.isVerbindung()) {
	        			pWriter.println("        <locus:icon>file:CaveIcon.zip:CrossIcon.png</locus:icon>");
	    			} else {
	    				pWriter.println("        <locus:icon>file:CaveIcon.zip:CaveIcon.png</locus:icon>");
	    			}
	    			pWriter.println("    </extensions>");
	    			pWriter.println("</wpt>");
	    		}
	    		
	            pWriter.println("</gpx>");
	    		pWriter.flush();   
	    	} catch (final Exception e) {
	    		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
	    		alert.setTitle("Export KML");
	    		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
	    		alert.create();
	    		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
	}

	
	public void exportJavaCaveRender(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) {

        PrintWriter pWriter = null;
    	Ansicht ansicht = new Ansicht();
        
        if (caveList.size() > 0) {
        	// The view, layout, lines, 3D legend, frame and grid are computed before the file is
        	// opened. calcFrame and calcGrid fill the lists returned by getCaveFrame and
        	// getCaveGrid.
        	ansicht.calcAnsicht(caveList);
			ansicht.calcLayout(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben);
			ansicht.setMatrix(new Matrix());
			ansicht.calcLinien(caveList, caveData, DisplayTypes.EXPORT, ribbon, farben, setup);
            ansicht.prepare3DLegende(caveList, ribbon);	
    		ObservableList<Linie> caveFrame = ansicht.getCaveFrame();
    		ObservableList<Linie> caveGrid = ansicht.getCaveGrid();
    		ansicht.calcFrame(caveList, caveFrame, farben);
    		ansicht.calcGrid(caveList, caveGrid, farben);
        	Höhle höhle = caveList.get(0);
			// The frame color is set to gray in the shared Farben and stays that way after the
			// export. It becomes palette entry 17 below.
			farben.setRahmenfarbe(Color.GRAY);

			
			try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    		pWriter.println("/ " + dataModel.getCopyright());
				// A literal 2 is placed directly in front of the text from getVersion inside one
				// quoted value.
				pWriter.println("version \"2" + dataModel.getVersion() + "\"");
				String k = "0";
				String h = höhle.getHöhle();
				// The cave id is split at the first slash into a register part and a cave part,
				// and each keeps only its digits. "1234/56a" gives 1234 and 56; "A12" has no slash
				// and gives 0 and 12. An empty result becomes "0".
				if (höhle.getHöhle().contains("/")) {
					k = höhle.getHöhle().substring(0,höhle.getHöhle().indexOf("/"));
					h = höhle.getHöhle().substring(höhle.getHöhle().indexOf("/") + 1);
				}
				k = k.replaceAll("\\D+", "");
				h = h.replaceAll("\\D+", "");
				if (k.isEmpty())
					k = "0";
				if (h.isEmpty())
					h = "0";
				pWriter.println("kataster \"" + k + "\"");
				pWriter.println("höhle \"" + h + "\"");
	    		pWriter.println("name \"" + höhle.getName() + "\"");
	    		String s = höhle.getBeschreibung();
				// Only the first line of the description is kept, so a multi-line description fits
				// into one quoted value.
				if (s.contains("\n"))
					s = s.substring(0,s.indexOf("\n"));
	    		pWriter.println("beschreibung \"" + s + "\"");
	    		pWriter.println(String.format("breite %.7f", höhle.getLat()).replace(",", "."));
	    		pWriter.println(String.format("länge %.7f", höhle.getLon()).replace(",", "."));
	    		pWriter.println(String.format("höhe %.2f", höhle.getAlt()).replace(",", "."));
				// With geographic north the meridian value is 0; otherwise it is the cave's
				// meridian convergence with two decimals.
				if (ribbon.getNordAusrichtung() == NordAusrichtung.GEOGRAPHISCH)
					pWriter.println("meridian 0");
				else
					pWriter.println(String.format("meridian %.2f", höhle.getMeridiankonvergenz()).replace(",", "."));
	    		
				double dX;
				double dY;
				double dZ;
				
	    		pWriter.println("zoom 100");
	    		// The frame count is the animation time in milliseconds divided by the frame time,
	    		// so 10 and 40 give 250.
	    		pWriter.println("frames " + (setup.getAnimationTime() * 1000 / setup.getFrameTime()));
	    		pWriter.println("time " + setup.getFrameTime());
	    		pWriter.println("repeat 1");
	    		pWriter.println("pos 1");
	    		pWriter.println("text 12");
	    		pWriter.println("rotate 0");

	    		// Colors are packed as 65536·blue + 256·green + red, so 16777215 has every channel
	    		// at 255. Entry 0 is the foreground, chosen to contrast with the background.
	    		if (ribbon.getLayoutBackground() == LayoutBackground.SCHWARZ) {
	    			pWriter.println("background 0");
	    			pWriter.println("color 0 16777215");
	    		} else {
	    			pWriter.println("background 16777215");
	    			pWriter.println("color 0 0");
	    		}
				
	    		int offset;
	    		int count;
	    		// The line color mode selects a block of export colors. Coloring by line,
	    		// surveyor, level or cave uses indices 0 to 15, depth, date and ring use 16 to 31,
	    		// direction uses 37 and 38, and every other mode uses 32 and 33.
	    		switch (ribbon.getLayoutLineColors()) {
	    		case LINIEN:
				case VERMESSER:
				case EBENE:
				case HÖHLE:
	    			offset = 0;
	    			count = 16;
	    			break;
				case TIEFE:
				case DATUM:
				case RING:
	    			offset = 16;
	    			count = 16;
	    			break;
				case RICHTUNG:
	    			offset = 37;
	    			count = 2;
	    			break;
	    		default:
	    			offset = 32;
	    			count = 2;
	    			break;
	    		}
				
				for (int i = 0; i < count; i++) {
					// Palette entries start at 1. Red 1.0, green 0.5 and blue 0 pack to 256·127 +
					// 255 = 32767.
					pWriter.println(String.format("color %d %d", i + 1, 65536 * (int) (255 * farben.getExportFarbe(offset + i).getBlue()) + 256 * (int) (255 * farben.getExportFarbe(offset + i).getGreen()) + (int) (255 * farben.getExportFarbe(offset + i).getRed())));
				}
				pWriter.println(String.format("color 17 %d", 65536 * (int) (255 * farben.getRahmenfarbe().getBlue()) + 256 * (int) (255 * farben.getRahmenfarbe().getGreen()) + (int) (255 * farben.getRahmenfarbe().getRed())));

				// Gray lines take palette entry 17 (the frame color) and an empty label. Lines
				// with status "x" and unnamed lines are skipped.
				for (final Linie linie : grayData) {
					if (!linie.getStatus().toLowerCase().equals("x")) {
		    			// Subtracting the difference between the first cave's origin and this
		    			// line's cave origin moves every cave into the first cave's frame. First
		    			// cave X 1000, line cave X 1050 and refX 3 give 3 - (-50) = 53.
		    			dX = caveList.get(0).getX() - linie.getCave().getX();
		    			dY = caveList.get(0).getY() - linie.getCave().getY();
						dZ = caveList.get(0).getZ() - linie.getCave().getZ();
						long color = 17;
						if (!linie.getPunkt().isEmpty()) {
							// The comma replacement runs before the empty quotes are appended, so
							// only the numbers are affected.
							pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d ", linie.getRefX() - dX, linie.getRefY() - dY, linie.getRefZ() - dZ, linie.getX() - dX, linie.getY() - dY, linie.getZ() - dZ, color, 0).replace(",", ".") + "\"\"");
						}
					}
				}

				for (final Linie linie : caveData) {
					if (!linie.getStatus().toLowerCase().equals("x")) {
		    			dX = caveList.get(0).getX() - linie.getCave().getX();
		    			dY = caveList.get(0).getY() - linie.getCave().getY();
						dZ = caveList.get(0).getZ() - linie.getCave().getZ();
						// A color index is mapped to its slot in the selected palette block. Index
						// 20 with offset 16 gives 5, and anything outside 0 to 16 falls back to 0.
						long color = linie.getColorIndex() - offset + 1;
						if (color < 0 || color > 16)
							color = 0;
						if (ribbon.getLayoutLineColors() == LayoutLineColors.DEFAULT) {
							color = 2;
						}
						if ((ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.QUERSCHNITTE)) {
							if (linie.getQuerLinks() != null)
								pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d \"\"", linie.getQuerLinks().getRefX() - dX, linie.getQuerLinks().getRefY() - dY, linie.getQuerLinks().getRefZ() - dZ, linie.getQuerLinks().getX() - dX, linie.getQuerLinks().getY() - dY, linie.getQuerLinks().getZ() - dZ, color, 0).replace(",", "."));
							if (linie.getQuerRechts() != null)
								pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d \"\"", linie.getQuerRechts().getRefX() - dX, linie.getQuerRechts().getRefY() - dY, linie.getQuerRechts().getRefZ() - dZ, linie.getQuerRechts().getX() - dX, linie.getQuerRechts().getY() - dY, linie.getQuerRechts().getZ() - dZ, color, 0).replace(",", "."));
							if (linie.getQuerOben() != null)
								pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d \"\"", linie.getQuerOben().getRefX() - dX, linie.getQuerOben().getRefY() - dY, linie.getQuerOben().getRefZ() - dZ, linie.getQuerOben().getX() - dX, linie.getQuerOben().getY() - dY, linie.getQuerOben().getZ() - dZ, color, 0).replace(",", "."));
							if (linie.getQuerUnten() != null)
								pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d \"\"", linie.getQuerUnten().getRefX() - dX, linie.getQuerUnten().getRefY() - dY, linie.getQuerUnten().getRefZ() - dZ, linie.getQuerUnten().getX() - dX, linie.getQuerUnten().getY() - dY, linie.getQuerUnten().getZ() - dZ, color, 0).replace(",", "."));
						}

						for (Linie l : linie.getQuader()) {
							pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d \"\"", l.getRefX() - dX, l.getRefY() - dY, l.getRefZ() - dZ, l.getX() - dX, l.getY() - dY, l.getZ() - dZ, color, 0).replace(",", "."));
						}
		    			
						color = linie.getColorIndex() - offset + 1;
						if (color < 0 || color > 16)
							color = 0;
						if (!linie.getPunkt().isEmpty() || (ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN)) {
							// The label is appended after the comma replacement, so commas inside
							// the text stay as written.
							pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d ", linie.getRefX() - dX, linie.getRefY() - dY, linie.getRefZ() - dZ, linie.getX() - dX, linie.getY() - dY, linie.getZ() - dZ, color, 0).replace(",", ".") + "\"" + linie.getText() + "\"");
						}
					}
				}

				// Frame and grid lines subtract the first cave's absolute origin and are drawn
				// with entry 17 and their own text.
				dX = caveList.get(0).getX();
    			dY = caveList.get(0).getY();
				dZ = caveList.get(0).getZ();
				long color = 17;
				for (Linie linie : caveFrame) {
					pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d ", linie.getRefX() - dX, linie.getRefY() - dY, linie.getRefZ() - dZ, linie.getX() - dX, linie.getY() - dY, linie.getZ() - dZ, color, 0).replace(",", ".") + "\"" + linie.getText() + "\"");
				}
				for (Linie linie : caveGrid) {
					pWriter.println(String.format("line %.2f %.2f %.2f %.2f %.2f %.2f %d %d ", linie.getRefX() - dX, linie.getRefY() - dY, linie.getRefZ() - dZ, linie.getX() - dX, linie.getY() - dY, linie.getZ() - dZ, color, 0).replace(",", ".") + "\"" + linie.getText() + "\"");
				}

				// Camera positions come from the model's Ansicht, while viewpos on the next line
				// comes from the local Ansicht prepared above. Both are shifted by the same
				// origin.
				for (Position position : dataModel.getAnsicht().getPositionen()) {
					pWriter.println(String.format("position %.2f %.2f %.2f %.2f %.2f %.2f", position.Azimut, position.Neigung, position.Abstand, position.Zentrum.x - dX, position.Zentrum.y - dY, position.Zentrum.z - dZ).replace(",", "."));
				}
				pWriter.println(String.format("viewpos %.2f %.2f %.2f %.2f %.2f %.2f", ansicht.getViewpos().Azimut, ansicht.getViewpos().Neigung, ansicht.getViewpos().Abstand, ansicht.getViewpos().Zentrum.x - dX, ansicht.getViewpos().Zentrum.y - dY, ansicht.getViewpos().Zentrum.z - dZ).replace(",", "."));
	            pWriter.flush();   
	    	} catch (final Exception e) {
	    		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
	    		alert.setTitle("Export CaveRenderView");
	    		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
	    		alert.create();
	    		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
	}


	/**
	 * Writes a fixed-column survey text file. A header block starts each time the cave changes,
	 * followed by one shot per line with from and to stations, length, azimuth and inclination in
	 * degrees, and the left, right, up and down widths. It returns nothing.
	 */
	public void exportPocketTopo(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) {
		
        PrintWriter pWriter = null;
        // Holds the cave of the last written shot. It starts as null so the first written line
        // always produces a header.
        Höhle höhle = null;
        
        if (caveList.size() > 0) {
	    	try {
	    		pWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));

	    		
				for (final Linie linie : caveData) {
					// Skipped shots are those with status "x" and, unless the layout is ALLE or
					// HILFSLINIEN, unnamed ones.
					if (!linie.getStatus().toLowerCase().equals("x") && (!linie.getPunkt().isEmpty() || (ribbon.getLayoutLinien() == LayoutLinien.ALLE) || (ribbon.getLayoutLinien() == LayoutLinien.HILFSLINIEN))) {
						// The cave is compared by reference, so if caveData switches between caves
						// more than once, the header is repeated each time.
						if (höhle != linie.getCave()) {
							höhle = linie.getCave();
							pWriter.println("Version 5.02");
							// UTM values are written in kilometres with three decimals, so
							// 456789.0 becomes 456.789.
							String strX = String.format("%.3f", höhle.getUtmX() / 1000).replace(",", ".");
							String strY = String.format("%.3f", höhle.getUtmY() / 1000).replace(",", ".");
							pWriter.println(String.format("Trou %s,%s,%s,%.0f,UTM%d", 
									höhle.getTitel(), strX, strY, höhle.getAlt(), höhle.getZoneLon()));
		    	    		// The entrance station is the reference station of the first shot
		    	    		// written for this cave.
		    	    		pWriter.println(String.format("Entree %d.%s", linie.getRefGang(), linie.getRefPunkt()));
							pWriter.println("Param Deca Degd Clino Degd 0.0000 Dir,Dir,Dir Inc Std");
						}

						// An unnamed shot is a splay: it has only its from-station and a * in the
						// to-station column.
						if (linie.getPunkt().isEmpty()) {
			    			// Station names are "gang.punkt" padded with ten spaces and cut to
			    			// exactly ten characters. Gang 2 and point "15" give "2.15" followed
			    			// by six spaces; longer names are cut off.
			    			pWriter.print(String.format("%d.%s          ", linie.getRefGang(), linie.getRefPunkt()).substring(0,10));
			    			pWriter.print(" " + "*          ");
						} else {
							// For backward-linked shots the two stations are swapped, so the shot
							// is written from the line's own point to its reference point.
							if (linie.getLinked() != LinkTypes.RÜCKWÄRTS) {
								pWriter.print(String.format("%d.%s          ", linie.getRefGang(), linie.getRefPunkt()).substring(0,10));
				    			pWriter.print(" ");
				    			pWriter.print(String.format("%d.%s          ", linie.getGang(), linie.getPunkt()).substring(0,10));
								pWriter.print(" ");
							} else {
	    	    				pWriter.print(String.format("%d.%s          ", linie.getGang(), linie.getPunkt()).substring(0,10));
				    			pWriter.print(" ");
				    			pWriter.print(String.format("%d.%s          ", linie.getRefGang(), linie.getRefPunkt()).substring(0,10));
								pWriter.print(" ");
							}
						}

						// Twenty-two leading spaces and the last 19 characters right-align the
						// length in a 19-wide column, for example 12.35 preceded by 14 spaces.
						String str = String.format("                      %.2f", linie.getLinieLänge()).replace(",", ".");
						pWriter.print(str.substring(str.length() - 19));
		    	    	pWriter.print(" ");

		    	    	// Radians become degrees, and negative values are moved into 0 to 360:
		    	    	// -π/2 gives -90, then 270. The last seven characters give " 270.00".
		    	    	double azimut = (linie.getLinieAzimut() / Math.PI) * 180;
		    	    	if (azimut < 0)
		    	    		azimut += 360;
			    	    str = String.format("          %.2f", azimut).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 7));
		    	    	pWriter.print(" ");

			    	    // Inclination is converted to degrees but keeps its sign, so downward
			    	    // shots stay negative.
			    	    str = String.format("          %.2f", (linie.getLinieNeigung() / Math.PI) * 180).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 7));
		    	    	pWriter.print(" ");

		    	    	// Each width is right-aligned in six characters; a value of 1.2 becomes "
		    	    	// 1.20".
		    	    	str = String.format("          %.2f", linie.getLinks()).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 6));
		    	    	pWriter.print(" ");

		    	    	str = String.format("          %.2f", linie.getRechts()).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 6));
		    	    	pWriter.print(" ");

		    	    	str = String.format("          %.2f", linie.getOben()).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 6));
		    	    	pWriter.print(" ");

		    	    	str = String.format("          %.2f", linie.getUnten()).replace(",", ".");
		    			pWriter.print(str.substring(str.length() - 6));
	    	    		// Every shot row ends with the same two flag characters.
	    	    		pWriter.println(" N I");
					}
				}	        
	            pWriter.flush();   
	    	} catch (final Exception e) {
        		final AlertDialog alert = new AlertDialog(AlertType.ERROR);
        		alert.setTitle("Export PocketTopo/VisualTopo");
        		alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
        		alert.create();
        		alert.showAndWait();
	    	} finally {
	    		if (pWriter != null)
	    			pWriter.close();
	    	}
    	}    	
    }


	/**
	 * Encodes the cave title and its QR text as a QR code and saves it as a PNG. When both are
	 * empty nothing is written and no dialog is shown.
	 */
	public void exportQRCode(Höhle höhle, File file) {
		try {
			StringBuilder sb = new StringBuilder();
			String titel = höhle.getTitel();
			// The title takes the first line when present, and the QR text follows. trim removes
			// the trailing newline when only a title exists.
			if (!titel.isEmpty())
				sb.append(titel).append("\n");
			if (!höhle.getQrCode().isEmpty())
				sb.append(höhle.getQrCode());
			String content = sb.toString().trim();
			if (content.isEmpty())
				return;

			// The hints select UTF-8 encoding, error correction level M and a one-module quiet
			// zone.
			Map<EncodeHintType, Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hints.put(EncodeHintType.MARGIN, 1);
			QRCodeWriter writer = new QRCodeWriter();
			// 400 by 400 is the requested size. The returned matrix's width and height are read
			// back and used for the image.
			BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 400, 400, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					// Set modules become black pixels and all others white, one pixel per matrix
					// cell.
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ImageIO.write(image, "PNG", file);
		} catch (WriterException | IOException e) {
			final AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle(Messages.getString("RibbonController.ExportQRCode"));
			// The dialog shows the exception message directly, unlike the other exports, which use
			// the localized write-error template.
			alert.setContentText(e.getMessage());
			alert.create();
			alert.showAndWait();
		}
	}


	/**
	 * Writes a single binary glTF (GLB) file from the view's volume meshes: positions and texture
	 * coordinates for every triangle corner, one node and material per mesh, and an optional
	 * embedded PNG texture. It returns without writing when there are no caves or no volumes.
	 */
	public void exportGLTF(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Ansicht ansicht, Ribbon ribbon, Farben farben, byte[] textureData) {
		if (caveList.size() == 0 || ansicht.getVolumes().isEmpty())
			return;

		try {
			ObservableList<TriangleMesh> volumes = ansicht.getVolumes();

			// Compute total vertices (three per triangle)
			int totalVerts = 0;
			for (TriangleMesh mesh : volumes) {
				// The faces array holds six ints per triangle, a point and a texture index for
				// each corner. Every triangle is expanded into three separate vertices without
				// index sharing, so four faces (24 ints) give 12 vertices.
				totalVerts += mesh.getFaces().size() / 6 * 3;
			}

			int totalVertexBytes = totalVerts * 12; // VEC3 FLOAT: 3 floats * 4 bytes
			int totalTexCoordBytes = totalVerts * 8; // VEC2 FLOAT: 2 floats * 4 bytes
			// The buffer holds all positions first and all texture coordinates after them. Twelve
			// vertices take 144 plus 96 bytes, and buffer view 1 starts exactly at
			// totalVertexBytes.
			ByteBuffer buffer = ByteBuffer.allocate(totalVertexBytes + totalTexCoordBytes);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			// Store per-mesh accessor min/max and vertex counts
			List<float[]> minMaxList = new ArrayList<>(); // [minX,minY,minZ,maxX,maxY,maxZ] per mesh
			List<Integer> vertCountList = new ArrayList<>();

			// Write all vertex positions, converted to Y-up
			for (TriangleMesh mesh : volumes) {
				ObservableIntegerArray faces = mesh.getFaces();
				ObservableFloatArray points = mesh.getPoints();
				// Each point has three floats, so nine floats give a highest valid index of 2.
				int maxVertexIndex = points.size() / 3 - 1;

				float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
				float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
				int meshVerts = 0;

				for (int i = 0; i < faces.size(); i += 6) {
					int v0 = faces.get(i);
					int v1 = faces.get(i + 2);
					int v2 = faces.get(i + 4);

					// Point indices outside the points array are replaced by point 0 so the read
					// cannot run past the array.
					if (v0 < 0 || v0 > maxVertexIndex) v0 = 0;
					if (v1 < 0 || v1 > maxVertexIndex) v1 = 0;
					if (v2 < 0 || v2 > maxVertexIndex) v2 = 0;

					for (int v : new int[]{v0, v1, v2}) {
						float ex = points.get(v * 3);
						float ey = points.get(v * 3 + 2);  // new Y = old Z
						float ez = -points.get(v * 3 + 1); // new Z = -old Y
						buffer.putFloat(ex);
						buffer.putFloat(ey);
						buffer.putFloat(ez);
						minX = Math.min(minX, ex); maxX = Math.max(maxX, ex);
						minY = Math.min(minY, ey); maxY = Math.max(maxY, ey);
						minZ = Math.min(minZ, ez); maxZ = Math.max(maxZ, ez);
						meshVerts++;
					}
				}
				// glTF requires min and max on POSITION accessors. They are collected per mesh
				// after the axis change, so they bound the exported coordinates.
				minMaxList.add(new float[]{minX, minY, minZ, maxX, maxY, maxZ});
				vertCountList.add(meshVerts);
			}

			// Write texture coordinates directly from mesh UV data
			for (TriangleMesh mesh : volumes) {
				ObservableIntegerArray faces = mesh.getFaces();
				ObservableFloatArray texCoords = mesh.getTexCoords();
				// Without texture coordinates the highest index is -1, so every corner gets (0,
				// 0).
				int maxTexIndex = (texCoords == null) ? -1 : texCoords.size() / 2 - 1;

				for (int i = 0; i < faces.size(); i += 6) {
					int t0 = faces.get(i + 1);
					int t1 = faces.get(i + 3);
					int t2 = faces.get(i + 5);
					for (int t : new int[]{t0, t1, t2}) {
						float u = 0f, v = 0f;
						if (t >= 0 && t <= maxTexIndex) {
							u = texCoords.get(t * 2);
							v = texCoords.get(t * 2 + 1);
						}
						buffer.putFloat(u);
						buffer.putFloat(v);
					}
				}
			}

			// The position after writing equals the allocated size. flip and get copy exactly
			// those bytes into binData.
			byte[] binData = new byte[buffer.position()];
			buffer.flip();
			buffer.get(binData);

			// Also prepare mesh-to-color index mapping for materials
			List<Color> volumeColors = new ArrayList<>();
			List<Integer> colorIndices = new ArrayList<>();
			// There is one material per volume line, in list order, and mesh i refers to material
			// i, so this list has to run parallel to the volumes list.
			for (int i = 0; i < ansicht.getVolumesLinien().size(); i++) {
				Linie l = ansicht.getVolumesLinien().get(i);
				int colorIndex = (int) l.getColorIndex();
				colorIndices.add(colorIndex);
				volumeColors.add(farben.getExportFarbe(colorIndex));
			}

			// Embed texture image in binary buffer if provided
			boolean hasTexture = textureData != null && textureData.length > 0;
			int imageByteOffset = binData.length;
			int imageByteLength = hasTexture ? textureData.length : 0;
			if (hasTexture) {
				byte[] combined = new byte[binData.length + textureData.length];
				System.arraycopy(binData, 0, combined, 0, binData.length);
				System.arraycopy(textureData, 0, combined, binData.length, textureData.length);
				binData = combined;
			}

			// Build glTF JSON
			StringBuilder json = new StringBuilder();
			json.append("{");
			json.append("\"asset\":{\"version\":\"2.0\",\"generator\":\"CaveRenderPro\"},");
			json.append("\"scene\":0,");
			json.append("\"scenes\":[{\"nodes\":[");
			// The scene lists one node per mesh and each node points at the mesh with the same
			// index.
			for (int i = 0; i < volumes.size(); i++) {
				if (i > 0) json.append(",");
				json.append(i);
			}
			json.append("]}]");

			// Nodes & meshes
			json.append(",\"nodes\":[");
			for (int i = 0; i < volumes.size(); i++) {
				if (i > 0) json.append(",");
				json.append("{\"mesh\":").append(i).append("}");
			}
			json.append("]");

			json.append(",\"meshes\":[");
			for (int i = 0; i < volumes.size(); i++) {
				if (i > 0) json.append(",");
				// Each mesh owns two consecutive accessors: mesh 3 uses accessor 6 for POSITION
				// and 7 for TEXCOORD_0, matching the order they are written below.
				int posAcc = i * 2;
				int texAcc = i * 2 + 1;
				json.append("{\"primitives\":[{\"attributes\":{\"POSITION\":").append(posAcc);
				json.append(",\"TEXCOORD_0\":").append(texAcc).append("}");
				json.append(",\"material\":").append(i).append("}]}");
			}
			json.append("]");

			// Materials: texture when provided, plain color for export colors 35 and 36 or without texture
			json.append(",\"materials\":[");
			for (int i = 0; i < volumeColors.size(); i++) {
				if (i > 0) json.append(",");
				int ci = colorIndices.get(i);
				// Color indices 35 and 36 always use a plain color, and so does every material
				// when there is no texture. JavaFX color components are already in 0 to 1, as
				// baseColorFactor expects.
				if (!hasTexture || (ci == 35 || ci == 36)) {
					Color c = volumeColors.get(i);
					double r = c.getRed();
					double g = c.getGreen();
					double b = c.getBlue();
					double a = c.getOpacity();
					json.append("{\"pbrMetallicRoughness\":{\"baseColorFactor\":[");
					json.append(r).append(",").append(g).append(",").append(b).append(",").append(a);
					json.append("]}}");
				} else {
					// Texture-based material
					json.append("{\"pbrMetallicRoughness\":{\"baseColorTexture\":{\"index\":0}}}");
				}
			}
			json.append("]");

			// Accessors: POSITION + TEXCOORD_0 per mesh
			json.append(",\"accessors\":[");
			boolean firstAcc = true;
			int posByteOffset = 0;  // byte offset in positions buffer view
			int texByteOffset = 0;  // byte offset in texcoords buffer view
			// Byte offsets accumulate mesh by mesh, so a first mesh of 12 vertices moves the next
			// position accessor to 144 and the next texture accessor to 96.
			for (int i = 0; i < volumes.size(); i++) {
				int meshVerts = vertCountList.get(i);
				float[] mm = minMaxList.get(i);
				if (!firstAcc) json.append(",");
				firstAcc = false;

				// POSITION accessor
				json.append("{\"bufferView\":0,\"byteOffset\":").append(posByteOffset);
				json.append(",\"componentType\":5126,\"count\":").append(meshVerts);
				json.append(",\"type\":\"VEC3\",\"min\":[").append(mm[0]).append(",").append(mm[1]).append(",").append(mm[2]);
				json.append("],\"max\":[").append(mm[3]).append(",").append(mm[4]).append(",").append(mm[5]).append("]}");
				posByteOffset += meshVerts * 12;

				// TEXCOORD_0 accessor
				json.append(",{\"bufferView\":1,\"byteOffset\":").append(texByteOffset);
				json.append(",\"componentType\":5126,\"count\":").append(meshVerts);
				json.append(",\"type\":\"VEC2\"}");
				texByteOffset += meshVerts * 8;
			}
			json.append("]");

			// Buffer views: [positions (0), texcoords (1)] + optional image (2)
			json.append(",\"bufferViews\":[");
			// Both vertex views declare their stride and the ARRAY_BUFFER target. The texture
			// coordinate view begins where the position view ends.
			json.append("{\"buffer\":0,\"byteOffset\":0,\"byteLength\":").append(totalVertexBytes);
			json.append(",\"byteStride\":12,\"target\":34962}"); // ARRAY_BUFFER for POSITION
			json.append(",{\"buffer\":0,\"byteOffset\":").append(totalVertexBytes);
			json.append(",\"byteLength\":").append(totalTexCoordBytes);
			json.append(",\"byteStride\":8,\"target\":34962}"); // ARRAY_BUFFER for TEXCOORD
			if (hasTexture) {
				// Image bufferView
				json.append(",{\"buffer\":0,\"byteOffset\":").append(imageByteOffset);
				json.append(",\"byteLength\":").append(imageByteLength).append("}");
			}
			json.append("]");

			// Textures & images (only when texture provided)
			if (hasTexture) {
				// Images: embed PNG in GLB binary
				json.append(",\"images\":[{\"bufferView\":2,\"mimeType\":\"image/png\"}]");
				// Samplers (defaults)
				json.append(",\"samplers\":[{}]");
				// Textures
				json.append(",\"textures\":[{\"sampler\":0,\"source\":0}]");
			}

			// The buffer length counts vertex data and image but not the chunk padding, which glTF
			// allows to follow the declared length.
			json.append(",\"buffers\":[{\"byteLength\":").append(binData.length).append("}]");
			json.append("}");

			byte[] jsonData = json.toString().getBytes(StandardCharsets.UTF_8);
			// Padding of both chunks to 4-byte alignment
			int jsonPadding = (4 - (jsonData.length % 4)) % 4;
			int binPadding = (4 - (binData.length % 4)) % 4;

			// The total is the 12-byte file header plus, for each chunk, its 8-byte chunk header,
			// data and padding. JSON of 1000 bytes and binary of 240 bytes give 12 + 1008 + 248 =
			// 1268.
			int glbFileSize = 12 + (8 + jsonData.length + jsonPadding) + (8 + binData.length + binPadding);

			// Write GLB
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Header
				fos.write(new byte[]{0x67, 0x6C, 0x54, 0x46}); // "glTF"
				// The GLB header is magic, container version 2 and the total file length, all
				// little-endian.
				writeUint32LE(fos, 2);        // version
				writeUint32LE(fos, glbFileSize);

				// JSON chunk (padded with spaces to 4-byte alignment)
				writeUint32LE(fos, jsonData.length + jsonPadding);
				fos.write(new byte[]{0x4A, 0x53, 0x4F, 0x4E}); // "JSON"
				fos.write(jsonData);
				for (int i = 0; i < jsonPadding; i++) fos.write(0x20); // pad with spaces

				// BIN chunk
				writeUint32LE(fos, binData.length + binPadding);
				fos.write(new byte[]{0x42, 0x49, 0x4E, 0x00}); // "BIN\0"
				fos.write(binData);
				for (int i = 0; i < binPadding; i++) fos.write(0x00); // pad with nulls
			}

		} catch (Exception e) {
			final AlertDialog alert = new AlertDialog(AlertType.ERROR);
			alert.setTitle("Export glTF");
			alert.setContentText(String.format(Messages.getString("DataModel.DateiSchreiben"), file.getPath()));
			alert.create();
			alert.showAndWait();
		}
	}

	/**
	 * Prepares text for XML element content. It first turns the ampersand, the markup characters
	 * and quotes into entities, then replaces a fixed set of symbols and accented letters with
	 * numeric character references. Any character still outside ASCII becomes a space, so "Höhle &
	 * Co" becomes "H&#246;hle &amp; Co".
	 */
	String utf8(String text) {
		// The ampersand must be replaced first; otherwise the & of every entity added later would
		// be escaped again, turning &lt; into &amp;lt;.
		text = text.replaceAll("&","&amp;");
		// replaceAll treats its first argument as a regular expression. The characters in this
		// list have no special regex meaning, but a new entry such as $ or . would need quoting.
		text = text.replaceAll("§","&#167;");
		text = text.replaceAll("€","&#8364;");
		text = text.replaceAll("µ","&#181;");
		// The angle brackets and both quote characters are escaped, so the result also fits inside
		// quoted attribute values.
		text = text.replaceAll("<","&lt;");
		text = text.replaceAll(">","&gt;");
		text = text.replaceAll("»","&#187;");
		text = text.replaceAll("«","&#171;");
		text = text.replaceAll("\"","&quot;");
		text = text.replaceAll("'","&apos;");
		
		text = text.replaceAll("°","&#176;");
		text = text.replaceAll("©","&#169;");
		text = text.replaceAll("²","&#178;");
		text = text.replaceAll("³","&#179;");
		
		// Accented Latin letters are mapped pairwise, upper case before lower case, to decimal
		// code points. These letters are kept readable in the output instead of becoming spaces at
		// the end.
		text = text.replaceAll("Ä","&#196;");
		text = text.replaceAll("ä","&#228;");
		text = text.replaceAll("Á","&#193;");
		text = text.replaceAll("á","&#225;");
		text = text.replaceAll("À","&#192;");
		text = text.replaceAll("à","&#224;");
		text = text.replaceAll("Â","&#194;");
		text = text.replaceAll("â","&#226;");
		text = text.replaceAll("Æ","&#198;");
		text = text.replaceAll("æ","&#230;");
		text = text.replaceAll("Å","&#197;");
		text = text.replaceAll("å","&#229;");
		text = text.replaceAll("Ç","&#199;");
		text = text.replaceAll("ç","&#231;");
		text = text.replaceAll("Č","&#268;");
		text = text.replaceAll("č","&#269;");
		text = text.replaceAll("Ď","&#270;");
		text = text.replaceAll("ď","&#271;");
		text = text.replaceAll("Ð","&#208;");
		text = text.replaceAll("ð","&#240;");
		text = text.replaceAll("Ě","&#282;");
		text = text.replaceAll("ě","&#283;");
		text = text.replaceAll("È","&#200;");
		text = text.replaceAll("è","&#232;");
		text = text.replaceAll("É","&#201;");
		text = text.replaceAll("é","&#233;");
		text = text.replaceAll("Ê","&#202;");
		text = text.replaceAll("ê","&#234;");
		text = text.replaceAll("Ë","&#203;");
		text = text.replaceAll("ë","&#235;");
		text = text.replaceAll("Ğ","&#286;");
		text = text.replaceAll("ğ","&#287;");
		text = text.replaceAll("Í","&#205;");
		text = text.replaceAll("í","&#237;");
		text = text.replaceAll("Î","&#206;");
		text = text.replaceAll("î","&#238;");
		text = text.replaceAll("Ï","&#207;");
		text = text.replaceAll("ï","&#239;");
		text = text.replaceAll("İ","&#304;");
		text = text.replaceAll("ı","&#305;");
		text = text.replaceAll("Ň","&#327;");
		text = text.replaceAll("ň","&#328;");
		text = text.replaceAll("Ö","&#214;");
		text = text.replaceAll("ö","&#246;");
		text = text.replaceAll("Ó","&#211;");
		text = text.replaceAll("ó","&#243;");
		text = text.replaceAll("Ô","&#212;");
		text = text.replaceAll("ô","&#244;");
		text = text.replaceAll("Ó","&#211;");
		text = text.replaceAll("ó","&#243;");
		text = text.replaceAll("Œ","&#338;");
		text = text.replaceAll("œ","&#339;");
		text = text.replaceAll("Ø","&#216;");
		text = text.replaceAll("ø","&#248;");
		text = text.replaceAll("Ř","&#344;");
		text = text.replaceAll("ř","&#345;");
		text = text.replaceAll("Š","&#352;");
		text = text.replaceAll("š","&#353;");
		text = text.replaceAll("Ş","&#350;");
		text = text.replaceAll("ş","&#351;");
		text = text.replaceAll("Ť","&#356;");
		text = text.replaceAll("ť","&#357;");
		text = text.replaceAll("Þ","&#222;");
		text = text.replaceAll("þ","&#254;");
		text = text.replaceAll("Ü","&#220;");
		text = text.replaceAll("ü","&#252;");
		text = text.replaceAll("Ú","&#218;");
		text = text.replaceAll("ú","&#250;");
		text = text.replaceAll("Ù","&#217;");
		text = text.replaceAll("ù","&#249;");
		text = text.replaceAll("Û","&#219;");
		text = text.replaceAll("û","&#251;");
		text = text.replaceAll("Ů","&#366;");
		text = text.replaceAll("ů","&#367;");
		text = text.replaceAll("Ÿ","&#376;");
		text = text.replaceAll("ÿ","&#255;");
		text = text.replaceAll("Ý","&#221;");
		text = text.replaceAll("ý","&#253;");
		text = text.replaceAll("Ž","&#381;");
		text = text.replaceAll("ž","&#382;");
		text = text.replaceAll("ß","&#223;");
		
		// Runs after all mappings, so it only affects characters none of them covered. A Greek
		// letter or an emoji becomes a single space for each char the string holds.
		text = text.replaceAll("[^\\p{ASCII}]", " ");
		return text;
	}

	/**
	 * Unlike the KML styles, the order here is red, green, blue. Red 1.0, green 0.5 and blue 0
	 * give "#ff7f00".
	 */
	private String colorHex(Farben farben, long index) {
		Color c = farben.getExportFarbe((int) index);
		return String.format("#%02x%02x%02x", (int)(255*c.getRed()), (int)(255*c.getGreen()), (int)(255*c.getBlue()));
	}

	/**
	 * Null becomes an empty string. Backslashes are doubled first so the backslashes added for
	 * quotes and control characters are not doubled again. Other control characters pass through
	 * unchanged.
	 */
	String jsonEscape(String text) {
		if (text == null) return "";
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Writes the int least significant byte first, as GLB requires. FileOutputStream.write(int)
	 * keeps only the low eight bits, so 300 is written as 2C 01 00 00.
	 */
	private void writeUint32LE(FileOutputStream fos, int value) throws IOException {
		fos.write(value & 0xFF);
		fos.write((value >> 8) & 0xFF);
		fos.write((value >> 16) & 0xFF);
		fos.write((value >> 24) & 0xFF);
	}
}
