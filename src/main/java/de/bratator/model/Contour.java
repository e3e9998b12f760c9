/*
 * Reads contour lines from a GML feature collection into a shared observable list of straight
 * segments, and keeps the two settings written to XML. loadContour scans the file line by line.
 * Each line with a geometry property yields segments at height zero, collected per feature. A
 * later line with an ELEV value lifts that feature's segments to the parsed height. Problems are
 * reported in an error dialog rather than thrown.
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Contour
 * Höhenlinien aus einer GML-Datei (ogr:FeatureCollection).
 */
@XmlType(propOrder = {"contourFile", "contourDisplay"} )
public class Contour {

	private String contourFile;
	private boolean contourDisplay;
	private boolean contourLoad;

	// Receives every segment parsed by loadContour; the getter returns this same list, so callers
	// see later loads and clears directly.
	private ObservableList<Linie> contourLines = FXCollections.observableArrayList();

	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	public Contour() {
		super();

		contourFile = "";
		contourDisplay = false;
		contourLoad = false;
	}

	@Override
	public Contour clone() {
		// Only the file and the display flag are copied; the copy starts with an empty segment
		// list and contourLoad false.
		Contour copy = new Contour();
		copy.setContourFile(this.getContourFile());
		copy.setContourDisplay(this.isContourDisplay());
		return copy;
	}

	/**
	 * @return the contourFile
	 */
	public String getContourFile() {
		return contourFile;
	}

	/**
	 * @param contourFile the contourFile to set
	 */
	public void setContourFile(String contourFile) {
		this.contourFile = contourFile;
	}

	/**
	 * @return the contourDisplay
	 */
	public boolean isContourDisplay() {
		return contourDisplay;
	}

	/**
	 * @param contourDisplay the contourDisplay to set
	 */
	public void setContourDisplay(boolean contourDisplay) {
		this.contourDisplay = contourDisplay;
	}

	/**
	 * @return the contourLoad
	 */
	@XmlTransient
	public boolean isContourLoad() {
		return contourLoad;
	}

	/**
	 * @param contourLoad the contourLoad to set
	 */
	public void setContourLoad(boolean contourLoad) {
		this.contourLoad = contourLoad;
	}

	/**
	 * @return the contourLines
	 */
	@XmlTransient
	public ObservableList<Linie> getContourLines() {
		return contourLines;
	}

	/**
	 * Lädt die Höhenlinien aus einer GML-Datei in die Liste der Konturlinien.
	 * @param cFile die GML-Datei
	 */
	public void loadContour(File cFile) {
		String line = null;
	    long linesRead = 0;
	    long posLists = 0;
		BufferedReader br = null;
		Linie contourLine = null;
		// Holds the segments of the feature currently being read, so the next ELEV value can be
		// assigned to exactly those segments.
		ObservableList<Linie> höhenlinie = FXCollections.observableArrayList(); // Linien der aktuellen Höhenlinie
		if (contourLines==null) return;
		// Each load replaces the previous segments rather than appending to them.
		contourLines.clear();
        try {
        	br = new BufferedReader(new FileReader(cFile));
        	// Header
        	line = br.readLine(); linesRead++; // xml-Header
            // The first line is skipped unchecked and the second must name the feature collection.
            // A file with fewer than two lines leaves line null here, and the resulting exception
            // ends in the incomplete-import dialog.
            line = br.readLine(); linesRead++; // ogr:FeatureCollection
            if (line.contains("ogr:FeatureCollection")) {
                while ((line = br.readLine()) != null) {
                	linesRead++;
                	if (line.contains("ogr:geometryProperty")) {
                		höhenlinie.clear();
                		int pos1, pos2;
                		// GML-Tags gml:coordinates in derselben Zeile
                		while ((pos1 = line.indexOf("<gml:coordinates>")) >= 0) {
                			line = line.substring(pos1 + "<gml:coordinates>".length());
                			pos2 = line.indexOf("</gml:coordinates>");
                			if (pos2 >= 0) {
                				// Pairs are separated by spaces and components by commas, and
                				// consecutive pairs are joined: "1,2 3,4 5,6" gives the segments
                				// (1,2)-(3,4) and (3,4)-(5,6).
                				String[] coordinates = line.substring(0,pos2).split(" ");
                				for (int i = 0; i < coordinates.length-1; i++) {
                					String[] p1 = coordinates[i].split(",");
                					String[] p2 = coordinates[i+1].split(",");
                					contourLine = new Linie(Double.parseDouble(p1[0]), Double.parseDouble(p1[1]), 0.0, Double.parseDouble(p2[0]), Double.parseDouble(p2[1]), 0.0);
                					contourLines.add(contourLine);
                					höhenlinie.add(contourLine);
                				}
                				line = line.substring(pos2 + "</gml:coordinates>".length());
                				posLists += coordinates.length - 1;
                			}
                		}
                		// GML-Tags gml:posList in derselben Zeile
                		while ((pos1 = line.indexOf("<gml:posList>")) >= 0) {
                			line = line.substring(pos1 + "<gml:posList>".length());
                			pos2 = line.indexOf("</gml:posList>");
                			if (pos2 >= 0) {
                				String[] coordinates = line.substring(0,pos2).split(" ");
                				// A posList is a flat sequence x y x y, so the index advances by
                				// two: "1 2 3 4 5 6" gives i=0 and i=2, the same two segments as
                				// above.
                				for (int i = 0; i < coordinates.length-3; i+=2) {
                					String x1 = coordinates[i];
                					String y1 = coordinates[i+1];
                					String x2 = coordinates[i+2];
                					String y2 = coordinates[i+3];
                					contourLine = new Linie(Double.parseDouble(x1), Double.parseDouble(y1), 0.0, Double.parseDouble(x2), Double.parseDouble(y2), 0.0);
                					contourLines.add(contourLine);
                					höhenlinie.add(contourLine);
                				}
                				line = line.substring(pos2 + "</gml:posList>".length());
                				posLists += coordinates.length - 1;
                			}
                		}
                		// Skips the ELEV check, so geometry and height must stand on separate
                		// lines.
                		continue;
                	}
                	if (line.contains("ogr:ELEV")) {
                		double height = 0;
                		int pos1, pos2;
                		// Both tags must be on the same line; otherwise no height is applied, but
                		// the collected segments are still discarded below and keep z 0.
                		if ((pos1 = line.indexOf("<ogr:ELEV>"))>=0&&(pos2 = line.indexOf("</ogr:ELEV>"))>=0) {
                			height = Double.parseDouble(line.substring(pos1+"<ogr:ELEV>".length(), pos2));
                    		// A height goes only to the segments of geometry lines read since the
                    		// previous ELEV line, so each ELEV must follow its geometry.
                    		for (Linie l: höhenlinie) {
                    			l.setRefZ(height);
                    			l.setZ(height);
                    		}
                    	}
                		höhenlinie.clear();
                	}
                }
            } else {
            	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
        		alert.setTitle(Messages.getString("Plan3DController.ImportHöhenlinien")); 
        		alert.setContentText(Messages.getString("Plan3DController.KeineHöhenlinien") + cFile.getName());
        		alert.create();
        		alert.showAndWait();
           }
        } catch (Exception e) {
        	// Any parse or read error ends the load here; segments added before the failure stay
        	// in contourLines, and the dialog reports how many lines were read.
        	AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
    		alert.setTitle(Messages.getString("Plan3DController.ImportHöhenlinien")); 
    		alert.setContentText(String.format(Messages.getString("Plan3DController.HöhenlinienNichtVollständig"), cFile.getName(),linesRead));
    		alert.create();
    		alert.showAndWait();
        	return;
        } finally {
        	if (br != null) 
				try {
					br.close();
				} catch (IOException e) {
					// ok
				}
        }
	}
}
