package de.bratator.controller;

import de.bratator.bundles.Messages;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * Imports sketches from other programs into the model layer. All vector formats
 * produce elements of type {@link DrawTypes#SKETCH}:
 *
 * <ul>
 * <li>.csv — point cloud with the header "//X,Y" and the point count, thinned
 * out to single points</li>
 * <li>.dxf — TopoDroid sketch files: polylines and LEG/SPLAY lines</li>
 * <li>.dxf — PocketTopo sketch files: polylines and lines, color from group
 * 62</li>
 * <li>.svg — Qave CavingApp sketch files: paths and lines in their stroke
 * color</li>
 * <li>.svg — SexyTopo sketch files: polylines and symbol references of the
 * sketch group</li>
 * </ul>
 * Bitmaps are loaded as images.
 */
public class SketchImporter {

	/** Divisor for the coordinates of SexyTopo SVG files. */
	private static final double SEXYTOPO_SCALE = 50d;

	/**
	 * Loads a bitmap sketch file as an image.
	 * @param file image file
	 * @return image for the drawing
	 */
	public Image loadBitmap(File file) {
		return new Image("file:///" + file.getPath());
	}

	/**
	 * Loads a point cloud CSV file into the model layer. The file starts with
	 * the header "//X,Y" and the point count. Only every n-th point is read,
	 * each becomes its own element (DrawTypes.SKETCH).
	 * @param file CSV file
	 * @param sketchElements model layer list, is cleared beforehand
	 * @param decimation approximate number of points to import
	 */
	public void loadCSV(File file, ObservableList<Element> sketchElements, int decimation) {
		BufferedReader br = null;
		boolean seedPoints = false;
		double startX = 0, startY = 0;
		// clear the old sketch
		sketchElements.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			// read and check the header
			String zeile = br.readLine();
			if (zeile == null || !zeile.startsWith("//X,Y")) {
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import Cloud CSV");
				alert.setContentText(Messages.getString("Plan2DController.KeinCSV") + " " + file.getName());
				alert.create();
				alert.showAndWait();
				return;
			}
			// read the number of points
			zeile = br.readLine();
			int anzahlPunkte = 0;
			try {
				// A missing second line makes zeile null. trim then throws a NullPointerException,
				// which is not caught here and reaches the outer load-error dialog.
				anzahlPunkte = Integer.parseInt(zeile.trim());
			} catch (NumberFormatException e) {
				// unknown count, every point is read
			}
			// decimation must be positive; 0 throws ArithmeticException, which ends in the
			// load-error dialog. Example: 100000 points and decimation 5000 give a step of 20, so
			// rows 1, 21, 41 and so on are kept. A count of 0, or one below decimation, keeps
			// every row.
			int minDistanz = Math.max(1, anzahlPunkte / decimation);
			int rowIndex = 0;
			// point cloud can be huge, only every minDistanz-th point is read
			while ((zeile = br.readLine()) != null) {
				if (zeile.trim().isEmpty()) continue;
				String[] zelle = zeile.split(",");
				if (zelle.length < 2) continue;
				// count every point but only read every minDistanz-th
				rowIndex++;
				// Rows with two cells are counted before their numbers are parsed, so a row with
				// unparseable numbers still takes its slot in the step. The - 1 keeps the first
				// counted row.
				if ((rowIndex - 1) % minDistanz != 0) continue;
				try {
					double x = Double.parseDouble(zelle[0].trim());
					double y = Double.parseDouble(zelle[1].trim());
					// optional shift of the coordinate origin to the first point
					if (seedPoints) {
						startX = x;
						startY = y;
						seedPoints = false;
					}
					ArrayList<Point2D> knickpunkte = new ArrayList<Point2D>();
					knickpunkte.add(new Point2D(0, 0));
					knickpunkte.add(new Point2D(0, 0));
					sketchElements.add(new Element(x - startX, y - startY, DrawTypes.SKETCH, 0L, Color.GRAY, Color.TRANSPARENT, 0.0, knickpunkte, new ArrayList<Point2D>()));
				} catch (NumberFormatException e) {
					// skip invalid coordinates
				}
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import Cloud CSV");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), " " + file.getName()));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done
				}
			}
		}
	}

	/**
	 * Loads a DXF file as a sketch, either from PocketTopo or from TopoDroid.
	 * @param file DXF file
	 * @param sketchElements model layer list, cleared by the format loader
	 */
	public void loadDXF(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			// read the first line of the dxf file
			zeile = br.readLine();
			// read the second line
			zeile = br.readLine();
			// Only the first two lines are read here. The chosen loader opens the file again and
			// checks the second line itself. SECTION is tested first, so a second line holding
			// both markers goes to PocketTopo. A file with fewer than two lines makes zeile null
			// and ends in the load-error dialog.
			if (zeile.contains("SECTION")) {
				// pocket topo
				loadPocketTopoDXF(file, sketchElements);
			} else if (zeile.contains("TopoDroid")) {
				// topo droid
				loadTopoDroidDXF(file, sketchElements);
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), " " + file.getName()));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Loads a TopoDroid sketch file. Each polyline becomes one gray element,
	 * each line of the layers LEG and SPLAY becomes one pink element.
	 * @param file DXF file
	 * @param sketchElements model layer list, is cleared beforehand
	 */
	public void loadTopoDroidDXF(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		long rowIndex = 0;
		Element element = null;
		ArrayList<Point2D> path = null;
		boolean importPolyLine = false;
		boolean firstPoint = false;
		boolean seedPoints = false;
		double currentX = 0, currentY = 0;
		double startX = 0, startY = 0;
		double skalierung = 1;
		// clear the old sketch
		sketchElements.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			String nummer = null;
			// read the first line of the dxf file
			zeile = br.readLine();
			rowIndex++;
			// read the second line
			zeile = br.readLine();
			rowIndex++;
			if (zeile.contains("TopoDroid")) {
				while ((zeile = br.readLine()) != null) {
					rowIndex++;
					if (zeile.equals("POLYLINE")) {
						// new polyline object
						importPolyLine = true;
						firstPoint = true;
						element = new Element();
						element.setType(DrawTypes.SKETCH);
						path = new ArrayList<Point2D>();
						element.setPath(path);
						// always gray
						element.setColor(Color.GRAY);
					} else if (zeile.equals("VERTEX")) {
						// search for the tag of the x coordinate
						nummer = br.readLine();
						rowIndex++;
						// TopoDroid writes group codes with leading blanks, so the exact strings "
						// 10", "  20", "  8", "  11" and "  21" are compared; a code written
						// without them is not found. Each pass skips one value line and reads the
						// next code line, which keeps the code/value pairs aligned.
						while (nummer != null && !nummer.equals("  10")) {
							// not yet the tag
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the x coordinate
						zeile = br.readLine();
						rowIndex++;
						// At end of file the search leaves zeile null and parseDouble throws,
						// which ends the import in the incomplete-file dialog.
						double x = Double.parseDouble(zeile) * skalierung;
						// search for the tag of the y coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("  20")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the y coordinate
						zeile = br.readLine();
						rowIndex++;
						double y = Double.parseDouble(zeile) * skalierung;
						if (seedPoints) {
							startX = x;
							startY = y;
							seedPoints = false;
						}
						if (firstPoint) {
							currentX = x;
							currentY = y;
							// the first vertex is the position of the element
							element.setX(currentX - startX);
							element.setY(currentY - startY);
							firstPoint = false;
						}
						// Offsets are relative to the first vertex, which gives (0,0). Example:
						// vertices (5,3) and (7,4) put the element at (5,3) with the path (0,0),
						// (2,1).
						path.add(new Point2D(x - currentX, y - currentY));
					} else if (zeile.equals("SEQEND")) {
						// end of the polyline
						if (importPolyLine) {
							// A polyline is added only here, so one without SEQEND before the end
							// of the file is not added. The flag keeps a repeated SEQEND from
							// adding the same element twice.
							sketchElements.add(element);
							importPolyLine = false;
						}
					} else if (zeile.equals("LINE")) {
						// search for the tag of the layer
						nummer = br.readLine();
						rowIndex++;
						// Lines on other layers are not read further. Their remaining code and
						// value lines pass through the outer loop, where only exact entity names
						// act.
						while (nummer != null && !nummer.equals("  8")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the layer value
						zeile = br.readLine();
						rowIndex++;
						if (zeile.equals("LEG") || zeile.equals("SPLAY")) {
							// new leg or splay element
							element = new Element();
							element.setType(DrawTypes.SKETCH);
							path = new ArrayList<Point2D>();
							element.setPath(path);
							// always pink
							element.setColor(Color.PINK);
							// search for the tag of the start point
							nummer = br.readLine();
							rowIndex++;
							// The searches only move forward, so the codes must come in the order
							// 10, 20, 11, 21. A code that comes before its predecessor is skipped
							// over, and the search runs on into later entities.
							while (nummer != null && !nummer.equals("  10")) {
								// not yet the tag, skip the content
								zeile = br.readLine();
								rowIndex++;
								nummer = br.readLine();
								rowIndex++;
							}
							// read the x coordinate
							zeile = br.readLine();
							rowIndex++;
							currentX = Double.parseDouble(zeile) * skalierung;
							// search for the tag of the y coordinate
							nummer = br.readLine();
							rowIndex++;
							while (nummer != null && !nummer.equals("  20")) {
								// not yet the tag, skip the content
								zeile = br.readLine();
								rowIndex++;
								nummer = br.readLine();
								rowIndex++;
							}
							// read the y coordinate
							zeile = br.readLine();
							rowIndex++;
							currentY = Double.parseDouble(zeile) * skalierung;
							// search for the tag of the end x coordinate
							nummer = br.readLine();
							rowIndex++;
							while (nummer != null && !nummer.equals("  11")) {
								// not yet the tag, skip the content
								zeile = br.readLine();
								rowIndex++;
								nummer = br.readLine();
								rowIndex++;
							}
							// read the x coordinate
							zeile = br.readLine();
							rowIndex++;
							double x = Double.parseDouble(zeile) * skalierung;
							// search for the tag of the end y coordinate
							nummer = br.readLine();
							rowIndex++;
							while (nummer != null && !nummer.equals("  21")) {
								// not yet the tag, skip the content
								zeile = br.readLine();
								rowIndex++;
								nummer = br.readLine();
								rowIndex++;
							}
							// read the y coordinate
							zeile = br.readLine();
							rowIndex++;
							double y = Double.parseDouble(zeile) * skalierung;
							if (seedPoints) {
								startX = x;
								startY = y;
								seedPoints = false;
							}
							// the start point is the position of the element
							element.setX(currentX - startX);
							element.setY(currentY - startY);
							path.add(new Point2D(0, 0));
							// Example: start (2,3) and end (5,7) put the element at (2,3) with the
							// path (0,0), (3,4).
							path.add(new Point2D(x - currentX, y - currentY));
							sketchElements.add(element);
						}
					}
				}
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			// Elements added before the failure stay in the list. rowIndex is the number of lines
			// read up to the failure, including those consumed by the tag searches.
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollst\u00e4ndig"), " " + file.getName(), rowIndex));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Loads a PocketTopo sketch file. Each polyline and each line becomes its
	 * own element, colored by the DXF color number.
	 * @param file DXF file
	 * @param sketchElements model layer list, is cleared beforehand
	 */
	public void loadPocketTopoDXF(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		long rowIndex = 0;
		Element element = null;
		ArrayList<Point2D> path = null;
		boolean importPolyLine = false;
		boolean firstPoint = false;
		boolean seedPoints = false;
		double currentX = 0, currentY = 0;
		double startX = 0, startY = 0;
		// clear the old sketch
		sketchElements.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			String nummer = null;
			// read the first line of the dxf file
			zeile = br.readLine();
			rowIndex++;
			// read the second line
			zeile = br.readLine();
			rowIndex++;
			if (zeile.contains("SECTION")) {
				while ((zeile = br.readLine()) != null) {
					rowIndex++;
					if (zeile.equals("POLYLINE")) {
						// search for the tag of the color
						nummer = br.readLine();
						rowIndex++;
						// Each polyline and line must carry code 62; without it the search
						// consumes the following entities until a 62 appears or the file ends.
						// Group codes here have no leading blanks, unlike in TopoDroid files.
						while (nummer != null && !nummer.equals("62")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the color value
						nummer = br.readLine();
						rowIndex++;
						// new polyline object
						importPolyLine = true;
						firstPoint = true;
						element = new Element();
						element.setType(DrawTypes.SKETCH);
						path = new ArrayList<Point2D>();
						element.setPath(path);
						// The value line must be a plain integer; leading blanks or a missing line
						// throw and end the import in the incomplete-file dialog. Known color
						// numbers map to light shades, and any other number becomes gray.
						switch ((int) Long.parseLong(nummer)) {
						case 1:
							element.setColor(Color.PINK);
							break;
						case 3:
							element.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							element.setColor(Color.LIGHTBLUE);
							break;
						case 9:
							element.setColor(Color.LIGHTGRAY);
							break;
						case 30:
							element.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							element.setColor(Color.BURLYWOOD);
							break;
						default:
							// any other color: gray
							element.setColor(Color.GRAY);
							break;
						}
					} else if (zeile.equals("VERTEX")) {
						// search for the tag of the x coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("10")) {
							// not yet the tag
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the x coordinate
						zeile = br.readLine();
						rowIndex++;
						// Coordinates are divided by 1000, so 2500 becomes 2.5.
						double x = Double.parseDouble(zeile) / 1000;
						// search for the tag of the y coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("20")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the y coordinate
						zeile = br.readLine();
						rowIndex++;
						double y = Double.parseDouble(zeile) / 1000;
						if (seedPoints) {
							startX = x;
							startY = y;
							seedPoints = false;
						}
						if (firstPoint) {
							currentX = x;
							currentY = y;
							// the first vertex is the position of the element
							element.setX(currentX - startX);
							element.setY(currentY - startY);
							firstPoint = false;
						}
						path.add(new Point2D(x - currentX, y - currentY));
					} else if (zeile.equals("SEQEND")) {
						// end of the polyline
						if (importPolyLine) {
							sketchElements.add(element);
							importPolyLine = false;
						}
					} else if (zeile.equals("LINE")) {
						// search for the tag of the color
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("62")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the color value
						nummer = br.readLine();
						rowIndex++;
						// new line element
						element = new Element();
						element.setType(DrawTypes.SKETCH);
						path = new ArrayList<Point2D>();
						element.setPath(path);
						switch ((int) Long.parseLong(nummer)) {
						case 1:
							element.setColor(Color.PINK);
							break;
						case 3:
							element.setColor(Color.LIGHTGREEN);
							break;
						case 5:
							element.setColor(Color.LIGHTBLUE);
							break;
						case 9:
							element.setColor(Color.LIGHTGRAY);
							break;
						case 30:
							element.setColor(Color.LIGHTSALMON);
							break;
						case 32:
							element.setColor(Color.BURLYWOOD);
							break;
						default:
							// any other color: gray
							element.setColor(Color.GRAY);
							break;
						}
						// search for the tag of the start point
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("10")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the x coordinate
						zeile = br.readLine();
						rowIndex++;
						currentX = Double.parseDouble(zeile) / 1000;
						// search for the tag of the y coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("20")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the y coordinate
						zeile = br.readLine();
						rowIndex++;
						currentY = Double.parseDouble(zeile) / 1000;
						// search for the tag of the end x coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("11")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the x coordinate
						zeile = br.readLine();
						rowIndex++;
						double x = Double.parseDouble(zeile) / 1000;
						// search for the tag of the end y coordinate
						nummer = br.readLine();
						rowIndex++;
						while (nummer != null && !nummer.equals("21")) {
							// not yet the tag, skip the content
							zeile = br.readLine();
							rowIndex++;
							nummer = br.readLine();
							rowIndex++;
						}
						// read the y coordinate
						zeile = br.readLine();
						rowIndex++;
						double y = Double.parseDouble(zeile) / 1000;
						// the start point is the position of the element
						element.setX(currentX - startX);
						element.setY(currentY - startY);
						path.add(new Point2D(0, 0));
						path.add(new Point2D(x - currentX, y - currentY));
						sketchElements.add(element);
					}
				}
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import DXF");
				alert.setContentText(Messages.getString("Plan2DController.KeinDXF") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import DXF");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollst\u00e4ndig"), " " + file.getName(), rowIndex));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Loads a SVG file as a sketch. The file is either from Qave CavingApp or
	 * SexyTopo, distinguished by the first 20 lines of its content.
	 * @param file SVG file
	 * @param sketchElements model layer list, cleared by the format loader
	 */
	public void loadSVG(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			// read the start of the file
			StringBuilder verbindungszeile = new StringBuilder();
			int anzahl = 0;
			// Only the first 20 lines are examined, so a marker after them is not seen and the
			// file is reported as unknown. DOCTYPE is tested first, so a file holding both markers
			// goes to the Qave loader.
			while (anzahl < 20 && (zeile = br.readLine()) != null) {
				verbindungszeile.append(zeile);
				anzahl++;
			}
			// and test the type
			if (verbindungszeile.toString().contains("DOCTYPE svg")) {
				// Qave CavingApp
				loadQaveSVG(file, sketchElements);
			} else if (verbindungszeile.toString().contains("id=\"sketch\"")) {
				// SexyTopo
				loadSexyTopoSVG(file, sketchElements);
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import SVG");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiLaden"), " " + file.getName()));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Loads the sketch group of a SexyTopo export. Polylines and the paths of
	 * referenced symbols become their own elements, polylines of the data
	 * group become two-point lines, all in a lightened color read from the SVG.
	 * @param file SVG file
	 * @param sketchElements model layer list, is cleared beforehand
	 */
	public void loadSexyTopoSVG(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		long rowIndex = 0;
		Element element = null;
		ArrayList<Point2D> path = null;
		boolean seedPoints = false;
		boolean inSketchGroup = false;
		boolean inDataGroup = false;
		boolean inSymbol = false;
		double currentX = 0, currentY = 0;
		double startX = 0, startY = 0;
		String currentSymbolId = null;
		// Maps each symbol id to its subpaths in the symbol's own units. It is filled while
		// definitions are parsed and read by later use tags.
		Map<String, ArrayList<ArrayList<Point2D>>> symbols = new HashMap<>();
		Map<String, Point2D> symbolSizes = new HashMap<>();
		// clear the old sketch
		sketchElements.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			// read the first line
			zeile = br.readLine();
			rowIndex++;
			if (zeile != null && zeile.contains("id=\"sketch\"")) {
				inSketchGroup = true;
			}
			// read the second line
			zeile = br.readLine();
			rowIndex++;
			// check the type, once more
			if (!inSketchGroup && zeile != null && zeile.contains("id=\"sketch\"")) {
				inSketchGroup = true;
			}
			while ((!inSketchGroup) && (zeile = br.readLine()) != null) {
				rowIndex++;
				// skip lines until the sketch group starts
				if (zeile.contains("id=\"sketch\"")) {
					inSketchGroup = true;
				}
			}
			if (inSketchGroup) {
				// Parsing starts after the line holding id="sketch", and never before the third
				// line: when the marker is on the first line, the second line is read but not
				// parsed. Symbols defined before this point are unknown to later use tags.
				while ((zeile = br.readLine()) != null) {
					rowIndex++;
					// from the data group on, polylines are read as two-point lines
					if (zeile.contains("id=\"data\"")) {
						// inDataGroup stays true for the rest of the file. After this line, symbol
						// definitions, use tags and full polylines are no longer read, and
						// polylines become two-point lines.
						inDataGroup = true;
					}
					// symbol definitions: either multi-line blocks or single-line symbols
					if (!inDataGroup && zeile.contains("<symbol")) {
						String symbolId = getXmlAttribute(zeile, "id");
						if (symbolId != null && !symbolId.isEmpty()) {
							currentSymbolId = symbolId;
							int symbolTagEnd = zeile.indexOf(">", zeile.indexOf("<symbol"));
							inSymbol = !(symbolTagEnd > 0 && zeile.charAt(symbolTagEnd - 1) == '/');
							// extract viewBox dimensions for scaling
							double viewBoxW = 40, viewBoxH = 40;
							String viewBox = getXmlAttribute(zeile, "viewBox");
							if (viewBox != null) {
								String[] parts = viewBox.trim().split("[,\\s]+");
								if (parts.length >= 4) {
									try {
										viewBoxW = Math.abs(Double.parseDouble(parts[2]));
										viewBoxH = Math.abs(Double.parseDouble(parts[3]));
									} catch (Exception e) {
										// use defaults
									}
								}
							}
							// A repeated id replaces the earlier definition.
							symbols.put(currentSymbolId, new ArrayList<ArrayList<Point2D>>());
							symbolSizes.put(currentSymbolId, new Point2D(viewBoxW, viewBoxH));
							if (!inSymbol) {
								currentSymbolId = null;
							}
						}
					}
					// parse symbol definitions: paths, circles, ellipses and lines
					if (inSymbol && currentSymbolId != null) {
						// parse paths
						int pidx = 0;
						while ((pidx = zeile.indexOf("<path", pidx)) >= 0) {
							// Each tag must end on the same line; a tag continuing onto the next
							// line is not read.
							int pathEnd = zeile.indexOf(">", pidx);
							if (pathEnd < 0) {
								break;
							}
							String tag = zeile.substring(pidx, pathEnd + 1);
							String dAttr = getXmlAttribute(tag, "d");
							if (dAttr != null && !dAttr.trim().isEmpty()) {
								SvgPathParser parser = new SvgPathParser(dAttr);
								ArrayList<ArrayList<Point2D>> paths = parser.parse();
								// apply transform matrix if present
								for (ArrayList<Point2D> p : paths) {
									// Only the element's own transform is applied. Transforms of
									// enclosing groups and of the symbol itself are not.
									applyMatrix(p, tag);
								}
								symbols.get(currentSymbolId).addAll(paths);
							}
							pidx = pathEnd + 1;
						}
						// parse circles (approximate as 24-segment polyline)
						int cidx = 0;
						while ((cidx = zeile.indexOf("<circle", cidx)) >= 0) {
							int circleEnd = zeile.indexOf(">", cidx);
							if (circleEnd < 0) {
								break;
							}
							String tag = zeile.substring(cidx, circleEnd + 1);
							double cx = 0, cy = 0, r = 0;
							try {
								String val;
								val = getXmlAttribute(tag, "cx");
								if (val != null) {
									cx = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "cy");
								if (val != null) {
									cy = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "r");
								if (val != null) {
									r = Double.parseDouble(val);
								}
							} catch (Exception e) {
								// use defaults
							}
							// r is read last, so any attribute that fails to parse leaves r at 0
							// and the circle is not added.
							if (r > 0) {
								ArrayList<Point2D> circlePath = new ArrayList<>();
								int segments = 24;
								// Steps 0 to 24 give 25 points. The last one lies on the first,
								// which closes the outline.
								for (int i = 0; i <= segments; i++) {
									double angle = 2 * Math.PI * i / segments;
									circlePath.add(new Point2D(cx + r * Math.cos(angle), cy + r * Math.sin(angle)));
								}
								applyMatrix(circlePath, tag);
								symbols.get(currentSymbolId).add(circlePath);
							}
							cidx = circleEnd + 1;
						}
						// parse ellipses (approximate as 24-segment polyline)
						int eidx = 0;
						while ((eidx = zeile.indexOf("<ellipse", eidx)) >= 0) {
							int ellipseEnd = zeile.indexOf(">", eidx);
							if (ellipseEnd < 0) {
								break;
							}
							String tag = zeile.substring(eidx, ellipseEnd + 1);
							double cx = 0, cy = 0, rx = 0, ry = 0;
							try {
								String val;
								val = getXmlAttribute(tag, "cx");
								if (val != null) {
									cx = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "cy");
								if (val != null) {
									cy = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "rx");
								if (val != null) {
									rx = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "ry");
								if (val != null) {
									ry = Double.parseDouble(val);
								}
							} catch (Exception e) {
								// use defaults
							}
							// ry is read last, so any attribute that fails to parse leaves ry at 0
							// and the ellipse is not added.
							if (rx > 0 && ry > 0) {
								ArrayList<Point2D> ellipsePath = new ArrayList<>();
								int segments = 24;
								for (int i = 0; i <= segments; i++) {
									double angle = 2 * Math.PI * i / segments;
									ellipsePath.add(new Point2D(cx + rx * Math.cos(angle), cy + ry * Math.sin(angle)));
								}
								applyMatrix(ellipsePath, tag);
								symbols.get(currentSymbolId).add(ellipsePath);
							}
							eidx = ellipseEnd + 1;
						}
						// parse lines (<line, not <linearGradient etc.)
						int lidx = 0;
						while ((lidx = zeile.indexOf("<line", lidx)) >= 0) {
							// A letter after <line marks another element name, such as
							// linearGradient, which is skipped.
							if (lidx + 5 < zeile.length() && Character.isLetter(zeile.charAt(lidx + 5))) {
								lidx += 5;
								continue;
							}
							int lineEnd = zeile.indexOf(">", lidx);
							if (lineEnd < 0) {
								break;
							}
							String tag = zeile.substring(lidx, lineEnd + 1);
							double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
							boolean ok = true;
							try {
								String val;
								val = getXmlAttribute(tag, "x1");
								if (val != null) {
									x1 = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "y1");
								if (val != null) {
									y1 = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "x2");
								if (val != null) {
									x2 = Double.parseDouble(val);
								}
								val = getXmlAttribute(tag, "y2");
								if (val != null) {
									y2 = Double.parseDouble(val);
								}
							} catch (Exception e) {
								ok = false;
							}
							// Missing coordinates default to 0; a value that fails to parse leaves
							// out the whole line.
							if (ok) {
								ArrayList<Point2D> linePath = new ArrayList<>();
								linePath.add(new Point2D(x1, y1));
								linePath.add(new Point2D(x2, y2));
								applyMatrix(linePath, tag);
								symbols.get(currentSymbolId).add(linePath);
							}
							lidx = lineEnd + 1;
						}
						// reset symbol when the end tag is found
						if (zeile.contains("</symbol")) {
							inSymbol = false;
							currentSymbolId = null;
						}
						// content of a symbol definition is not drawn directly
						continue;
					}
					// default color black
					Color strokeColor = Color.BLACK;
					// get the color name of the element
					int colorIndex = zeile.indexOf("stroke=\"");
					// check whether the color was found in the line
					if (colorIndex >= 0) {
						// remove the start text of the color value
						String colorText = zeile.substring(colorIndex + 8);
						// extract the color value
						colorIndex = colorText.indexOf("\"");
						// check whether there was a trailing "
						if (colorIndex >= 0) {
							// convert the color name, white is drawn as black
							if (colorText.substring(0, colorIndex).toUpperCase().equals("BROWN")) {
								strokeColor = Color.BROWN;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("GREY")) {
								strokeColor = Color.GREY;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("RED")) {
								strokeColor = Color.RED;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("ORANGE")) {
								strokeColor = Color.ORANGE;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("GREEN")) {
								strokeColor = Color.GREEN;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("BLUE")) {
								strokeColor = Color.BLUE;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("WHITE")) {
								strokeColor = Color.BLACK;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("BLACK")) {
								strokeColor = Color.BLACK;
							} else if (colorText.substring(0, colorIndex).toUpperCase().equals("PURPLE")) {
								strokeColor = Color.PURPLE;
							}
						}
					} else {
						// no stroke color was found, check for a color attribute
						colorIndex = zeile.indexOf("color=\"");
						// check whether the color was found in the line
						if (colorIndex >= 0) {
							// remove the start text of the color value
							String colorText = zeile.substring(colorIndex + 7);
							// extract the color value
							colorIndex = colorText.indexOf("\"");
							// check whether there was a trailing "
							if (colorIndex >= 0) {
								// convert the color name, white is drawn as black
								if (colorText.substring(0, colorIndex).toUpperCase().equals("BROWN")) {
									strokeColor = Color.BROWN;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("GREY") || colorText.substring(0, colorIndex).toUpperCase().equals("GRAY")) {
									strokeColor = Color.GREY;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("RED")) {
									strokeColor = Color.RED;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("ORANGE")) {
									strokeColor = Color.ORANGE;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("GREEN")) {
									strokeColor = Color.GREEN;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("BLUE")) {
									strokeColor = Color.BLUE;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("WHITE")) {
									strokeColor = Color.BLACK;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("BLACK")) {
									strokeColor = Color.BLACK;
								} else if (colorText.substring(0, colorIndex).toUpperCase().equals("PURPLE")) {
									strokeColor = Color.PURPLE;
								}
							}
						}
					}
					// lightened color for the sketch
					Color strokeColor2 = Color.color(1 - 0.5 * (1 - strokeColor.getRed()), 1 - 0.5 * (1 - strokeColor.getGreen()), 1 - 0.5 * (1 - strokeColor.getBlue()));
					// a polyline outside the data group becomes one element with all its points
					if (!inDataGroup && (colorIndex = zeile.indexOf("<polyline")) >= 0) {
						int pendEnd = zeile.indexOf(">", colorIndex);
						String pts = pendEnd >= 0 ? getXmlAttribute(zeile.substring(colorIndex, pendEnd + 1), "points") : null;
						if (pts != null && !pts.trim().isEmpty()) {
							// Points are x,y pairs separated by blanks. y is negated after
							// dividing by SEXYTOPO_SCALE, so 100,-50 gives (2, 1). A pair without
							// a comma throws and ends the import. Only the first polyline on a
							// line is read.
							String[] coords = pts.trim().split("\\s+");
							boolean first = true;
							for (int i = 0; i < coords.length; i++) {
								String[] xy = coords[i].split(",");
								double x = Double.parseDouble(xy[0]) / SEXYTOPO_SCALE;
								double y = -Double.parseDouble(xy[1]) / SEXYTOPO_SCALE;
								if (seedPoints) { startX = x; startY = y; seedPoints = false; }
								if (first) {
									currentX = x; currentY = y;
									// The element is added before its points, so an exception
									// later on the line leaves it partly filled in the list.
									element = new Element(); sketchElements.add(element);
									element.setType(DrawTypes.SKETCH);
									element.setColor(strokeColor2);
									path = new ArrayList<Point2D>(); element.setPath(path);
									element.setX(currentX - startX); element.setY(currentY - startY);
									path.add(new Point2D(0, 0));
									first = false;
								} else {
									path.add(new Point2D(x - currentX, y - currentY));
								}
							}
						}
					}
					// draw the paths of symbols referenced by use tags
					if (!inDataGroup && (colorIndex = zeile.indexOf("<use")) >= 0) {
						while (colorIndex >= 0) {
							int useEnd = zeile.indexOf(">", colorIndex);
							if (useEnd < 0) break;
							String useTag = zeile.substring(colorIndex, useEnd + 1);
							String href = getXmlAttribute(useTag, "href");
							// getXmlAttribute needs whitespace or < before the name, so href does
							// not match inside xlink:href; this second lookup covers that form.
							if (href == null) href = getXmlAttribute(useTag, "xlink:href");
							if (href != null && href.startsWith("#")) {
								String refId = href.substring(1);
								ArrayList<ArrayList<Point2D>> symbol = symbols.get(refId);
								Point2D symbolSize = symbolSizes.get(refId);
								// A symbol must be defined earlier in the file. A zero viewBox
								// size is skipped, since it would be a divisor below.
								if (symbol != null && symbolSize != null && symbolSize.getX() != 0 && symbolSize.getY() != 0) {
									double ux = 0, uy = 0;
									double uwidth = symbolSize.getX(), uheight = symbolSize.getY();
									try {
										String val;
										val = getXmlAttribute(useTag, "x");
										if (val != null) {
											ux = Double.parseDouble(val);
										}
										val = getXmlAttribute(useTag, "y");
										if (val != null) {
											uy = Double.parseDouble(val);
										}
										val = getXmlAttribute(useTag, "width");
										if (val != null) {
											uwidth = Double.parseDouble(val);
										}
										val = getXmlAttribute(useTag, "height");
										if (val != null) {
											uheight = Double.parseDouble(val);
										}
									} catch (Exception e) {
										// use defaults
									}
									// viewBox min-x and min-y are not subtracted. Example: viewBox
									// width 40 and use width 20 give scaleX 0.5. Symbol point (10,
									// 40) with x=100, y=200 and both scales at 0.5 lands at (105,
									// 220), which becomes (2.1, -4.4).
									double scaleX = uwidth / symbolSize.getX();
									double scaleY = uheight / symbolSize.getY();
									for (ArrayList<Point2D> symPath : symbol) {
										boolean firstInPath = true;
										for (int i = 0; i < symPath.size(); i++) {
											Point2D pt = symPath.get(i);
											double absX = ux + pt.getX() * scaleX;
											double absY = uy + pt.getY() * scaleY;
											double x = absX / SEXYTOPO_SCALE;
											double y = -absY / SEXYTOPO_SCALE;
											if (seedPoints) { startX = x; startY = y; seedPoints = false; }
											if (firstInPath) {
												currentX = x; currentY = y;
												element = new Element(); sketchElements.add(element);
												element.setType(DrawTypes.SKETCH);
												element.setColor(strokeColor2);
												path = new ArrayList<Point2D>(); element.setPath(path);
												element.setX(currentX - startX); element.setY(currentY - startY);
												path.add(new Point2D(0, 0));
												firstInPath = false;
											} else {
												path.add(new Point2D(x - currentX, y - currentY));
											}
										}
									}
								}
							}
							colorIndex = zeile.indexOf("<use", useEnd + 1);
						}
					}
					// a polyline inside the data group becomes a line from its first to its second point
					if (inDataGroup && (colorIndex = zeile.indexOf("<polyline")) >= 0) {
						int pendEnd2 = zeile.indexOf(">", colorIndex);
						String pts2 = pendEnd2 >= 0 ? getXmlAttribute(zeile.substring(colorIndex, pendEnd2 + 1), "points") : null;
						if (pts2 != null && !pts2.trim().isEmpty()) {
							// Commas and blanks split alike, so "0,0 50,100" gives four numbers.
							// Only the first two points are used.
							String[] num = pts2.trim().split("[,\\s]+");
							if (num.length >= 4) {
								currentX = Double.parseDouble(num[0]) / SEXYTOPO_SCALE;
								currentY = -Double.parseDouble(num[1]) / SEXYTOPO_SCALE;
								double x = Double.parseDouble(num[2]) / SEXYTOPO_SCALE;
								double y = -Double.parseDouble(num[3]) / SEXYTOPO_SCALE;
								if (seedPoints) { startX = currentX; startY = currentY; seedPoints = false; }
								element = new Element(); sketchElements.add(element);
								element.setType(DrawTypes.SKETCH);
								element.setColor(strokeColor2);
								path = new ArrayList<Point2D>(); element.setPath(path);
								element.setX(currentX - startX); element.setY(currentY - startY);
								path.add(new Point2D(0, 0));
								path.add(new Point2D(x - currentX, y - currentY));
							}
						}
					}
				}
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import SVG");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollst\u00e4ndig"), " " + file.getName(), rowIndex));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Loads the paths and lines of a Qave CavingApp export. Each path outside
	 * the symbol definitions becomes its own element, solid lines after the
	 * first path become two-point elements, all in a lightened stroke color.
	 * @param file SVG file
	 * @param sketchElements model layer list, is cleared beforehand
	 */
	public void loadQaveSVG(File file, ObservableList<Element> sketchElements) {
		BufferedReader br = null;
		long rowIndex = 0;
		Element element = null;
		ArrayList<Point2D> path = null;
		boolean inSymbol = false;
		boolean pathFound = false;
		boolean firstPoint = false;
		boolean seedPoints = false;
		double currentX = 0, currentY = 0;
		double startX = 0, startY = 0;
		// clear the old sketch
		sketchElements.clear();
		try {
			br = new BufferedReader(new FileReader(file));
			String zeile = null;
			// skip the headline
			zeile = br.readLine();
			rowIndex++;
			// read the second line
			zeile = br.readLine();
			rowIndex++;
			// check the type
			if (zeile.contains("DOCTYPE svg")) {
				while ((zeile = br.readLine()) != null) {
					rowIndex++;
					// Tags are matched with startsWith, so they must begin the line without
					// indentation.
					if (zeile.startsWith("<symbol")) {
						// symbol definition, its content is ignored
						inSymbol = true;
					} else if (zeile.startsWith("</symbol")) {
						// symbol end
						inSymbol = false;
					} else if (!inSymbol && zeile.startsWith("<path")) {
						// lines are only read after the first path
						pathFound = true;
						// read all paths of the row
						int kommaIndex = 0;
						// Each pass cuts zeile after the found <path, so several paths on one line
						// are read in turn.
						while ((kommaIndex = zeile.indexOf("<path")) >= 0) {
							// remove text for more easy searching
							zeile = zeile.substring(kommaIndex + 5);
							firstPoint = true;
							// default color gray
							Color strokeColor = Color.GRAY;
							// get the color of the element as hex value
							kommaIndex = zeile.indexOf("stroke=\"");
							// check whether the color was found in the line and is not none
							if (kommaIndex >= 0 && !zeile.substring(kommaIndex + 8, kommaIndex + 12).equals("none")) {
								// six hex digits after the #
								Color strokeColor2 = Color.web("0x" + zeile.substring(kommaIndex + 9, kommaIndex + 15));
								strokeColor = Color.color(1 - 0.5 * (1 - strokeColor2.getRed()), 1 - 0.5 * (1 - strokeColor2.getGreen()), 1 - 0.5 * (1 - strokeColor2.getBlue()));
							}
							// read the points of the path from the d attribute
							kommaIndex = zeile.indexOf(" d=\"");
							if (kommaIndex >= 0) {
								zeile = zeile.substring(kommaIndex + 4);
								// end of the attribute value
								kommaIndex = zeile.indexOf("\" ");
								if (kommaIndex >= 0) {
									// tokens separated by blanks, a comma separates the x and y coordinates
									String[] wert = zeile.substring(0, kommaIndex).split(" ");
									// The last token is never read as a point. The letter is
									// expected to be attached to its first pair. For C, the two
									// control-point tokens are skipped and the end point is taken.
									// Example: "M0,0 C1,1 2,2 3,3 Z" yields (0,0) and then (3,-3)
									// after y is mirrored.
									for (int i = 0; i < wert.length - 1; i++) {
										if (wert[i].startsWith("M")) {
											// move: the point follows the command letter
											wert[i] = wert[i].substring(1);
										} else if (wert[i].startsWith("C")) {
											// curve: skip the control points
											i = i + 2;
										} else if (wert[i].startsWith("L") || wert[i].startsWith("Z")) {
											i = i + 2;
										}
										if (i < wert.length - 1) {
											String[] richtung = wert[i].split(",");
											double x = Double.parseDouble(richtung[0]);
											// Qave's y-axis is mirrored
											double y = -Double.parseDouble(richtung[1]);
											if (seedPoints) {
												startX = x;
												startY = y;
												seedPoints = false;
											}
											if (firstPoint) {
												currentX = x;
												currentY = y;
												// the first point is the position of the new element
												element = new Element();
												sketchElements.add(element);
												element.setType(DrawTypes.SKETCH);
												element.setColor(strokeColor);
												path = new ArrayList<Point2D>();
												element.setPath(path);
												element.setX(currentX - startX);
												element.setY(currentY - startY);
												path.add(new Point2D(0, 0));
												firstPoint = false;
											} else {
												path.add(new Point2D(x - currentX, y - currentY));
											}
										}
									}
									// check whether more paths exist in the current row
									zeile = zeile.substring(kommaIndex + 2);
								}
							}
						}
					} else if (pathFound && !inSymbol && zeile.startsWith("<line") && !zeile.contains("stroke-dasharray")) {
						// default color gray
						Color strokeColor = Color.GRAY;
						// get the color of the element as hex value
						int kommaIndex = zeile.indexOf("stroke=\"");
						if (kommaIndex >= 0) {
							// the color value ends at the trailing double quotes
							int colorEnd = zeile.substring(kommaIndex + 9).indexOf("\"");
							if (colorEnd >= 0) {
								Color strokeColor2 = Color.web("0x" + zeile.substring(kommaIndex + 9, kommaIndex + colorEnd + 9));
								strokeColor = Color.color(1 - 0.5 * (1 - strokeColor2.getRed()), 1 - 0.5 * (1 - strokeColor2.getGreen()), 1 - 0.5 * (1 - strokeColor2.getBlue()));
							}
						}
						currentX = 0;
						// get the start point of the element
						kommaIndex = zeile.indexOf("x1=\"");
						if (kommaIndex >= 0) {
							// the value ends at the trailing double quotes, 4 for x1="
							kommaIndex = zeile.substring(kommaIndex + 4).indexOf("\"");
							if (kommaIndex >= 0) {
								currentX = Double.parseDouble(zeile.substring(zeile.indexOf("x1=\"") + 4, zeile.indexOf("x1=\"") + kommaIndex + 4));
							}
						}
						currentY = 0;
						// get the start point of the element
						kommaIndex = zeile.indexOf("y1=\"");
						if (kommaIndex >= 0) {
							// the value ends at the trailing double quotes, 4 for y1="
							kommaIndex = zeile.substring(kommaIndex + 4).indexOf("\"");
							if (kommaIndex >= 0) {
								// Qave's y-axis is mirrored
								currentY = -Double.parseDouble(zeile.substring(zeile.indexOf("y1=\"") + 4, zeile.indexOf("y1=\"") + kommaIndex + 4));
							}
						}
						double x = 0;
						// get the endpoint of the element
						kommaIndex = zeile.indexOf("x2=\"");
						if (kommaIndex >= 0) {
							// the value ends at the trailing double quotes, 4 for x2="
							kommaIndex = zeile.substring(kommaIndex + 4).indexOf("\"");
							if (kommaIndex >= 0) {
								x = Double.parseDouble(zeile.substring(zeile.indexOf("x2=\"") + 4, zeile.indexOf("x2=\"") + kommaIndex + 4));
							}
						}
						double y = 0;
						// get the endpoint of the element
						kommaIndex = zeile.indexOf("y2=\"");
						if (kommaIndex >= 0) {
							// the value ends at the trailing double quotes, 4 for y2="
							kommaIndex = zeile.substring(kommaIndex + 4).indexOf("\"");
							if (kommaIndex >= 0) {
								// Qave's y-axis is mirrored
								y = -Double.parseDouble(zeile.substring(zeile.indexOf("y2=\"") + 4, zeile.indexOf("y2=\"") + kommaIndex + 4));
							}
						}
						if (seedPoints) {
							startX = currentX;
							startY = currentY;
							seedPoints = false;
						}
						// the start point is the position of the new element
						element = new Element();
						sketchElements.add(element);
						element.setType(DrawTypes.SKETCH);
						element.setColor(strokeColor);
						path = new ArrayList<Point2D>();
						element.setPath(path);
						element.setX(currentX - startX);
						element.setY(currentY - startY);
						path.add(new Point2D(0, 0));
						path.add(new Point2D(x - currentX, y - currentY));
					}
				}
			} else {
				// unknown format
				AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
				alert.setTitle("Import SVG");
				alert.setContentText(Messages.getString("Plan2DController.KeinSVG") + " " + file.getName());
				alert.create();
				alert.showAndWait();
			}
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
			alert.setTitle("Import SVG");
			alert.setContentText(String.format(Messages.getString("Plan2DController.DateiNichtVollst\u00e4ndig"), " " + file.getName(), rowIndex));
			alert.create();
			alert.showAndWait();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// nothing to be done, simply go back
				}
			}
		}
	}

	/**
	 * Applies an SVG transform="matrix(a,b,c,d,e,f)" attribute to all points in the list.
	 * The matrix is applied as [x' y'] = [a c; b d] * [x y] + [e f].
	 * @param points list of points to transform in-place
	 * @param tag SVG tag containing the transform attribute
	 */
	private void applyMatrix(ArrayList<Point2D> points, String tag) {
		String transform = getXmlAttribute(tag, "transform");
		if (transform == null) {
			return;
		}
		// Only matrix() is read. translate, scale, rotate and other forms leave the points
		// unchanged, as do fewer than six values.
		int midx = transform.indexOf("matrix(");
		if (midx < 0) {
			return;
		}
		int mend = transform.indexOf(")", midx);
		if (mend < 0) {
			return;
		}
		String matrixParams = transform.substring(midx + 7, mend).trim();
		String[] parts = matrixParams.split("[,\\s]+");
		if (parts.length < 6) {
			return;
		}
		try {
			double a = Double.parseDouble(parts[0]);
			double b = Double.parseDouble(parts[1]);
			double c = Double.parseDouble(parts[2]);
			double d = Double.parseDouble(parts[3]);
			double e = Double.parseDouble(parts[4]);
			double f = Double.parseDouble(parts[5]);
			// All six values are parsed before any point changes, so a parse failure leaves the
			// list untouched. Example: matrix(0,1,-1,0,5,0) maps (1,0) to (5,1).
			for (int i = 0; i < points.size(); i++) {
				Point2D p = points.get(i);
				double nx = a * p.getX() + c * p.getY() + e;
				double ny = b * p.getX() + d * p.getY() + f;
				points.set(i, new Point2D(nx, ny));
			}
		} catch (Exception ex) {
			// on error keep original points
		}
	}

	/**
	 * Extracts an XML attribute value from a tag string like attr="value" (double-quoted only).
	 * Only matches the exact attribute name followed by '=' preceded by whitespace or '<'
	 * @param tag XML tag string
	 * @param name attribute name
	 * @return attribute value or null
	 */
	private String getXmlAttribute(String tag, String name) {
		// Example: the name id matches id="a" and <x id = "a", but not data-id="a". Only the first
		// match is returned, and the pattern is compiled on every call.
		Pattern pattern = Pattern.compile("(?:^|[\\s<])" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(tag);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Parser for SVG path "d" attributes. Supports M, m, L, l, C, c, Z, z commands.
	 * Returns a list of subpaths, each subpath is a list of points.
	 */
	private static class SvgPathParser {
		/**
		 * idx is never reset, so each instance serves one parse() call. A second call finds
		 * nothing and returns the fallback result.
		 */
		private final String path;

		private int idx = 0;

		SvgPathParser(String path) {
			this.path = path;
		}

		private void skipSeparators() {
			while (idx < path.length()) {
				char ch = path.charAt(idx);
				if (Character.isWhitespace(ch) || ch == ',') {
					idx++;
				} else {
					break;
				}
			}
		}

		private boolean isCommand(char ch) {
			return ch == 'M' || ch == 'm' || ch == 'L' || ch == 'l' || ch == 'C' || ch == 'c' || ch == 'Z' || ch == 'z';
		}

		/**
		 * Only the first character is checked, so a lone - or . passes here; readNumber then
		 * returns null, which ends the calling loop.
		 */
		private boolean hasNumber() {
			skipSeparators();
			if (idx >= path.length()) {
				return false;
			}
			char ch = path.charAt(idx);
			return ch == '-' || ch == '+' || ch == '.' || Character.isDigit(ch);
		}

		private Double readNumber() {
			skipSeparators();
			if (idx >= path.length()) {
				return null;
			}
			int start = idx;
			char ch = path.charAt(idx);
			if (ch != '-' && ch != '+' && ch != '.' && !Character.isDigit(ch)) {
				return null;
			}
			idx++;
			// A sign is taken only as the first character, so 10-5 reads as 10 and then -5. Digits
			// and dots are gathered without checking, so 1.5.3 is consumed whole, fails to parse
			// and gives null.
			while (idx < path.length()) {
				ch = path.charAt(idx);
				if (Character.isDigit(ch) || ch == '.') {
					idx++;
				} else {
					break;
				}
			}
			if (idx < path.length()) {
				ch = path.charAt(idx);
				if (ch == 'e' || ch == 'E') {
					idx++;
					if (idx < path.length()) {
						ch = path.charAt(idx);
						if (ch == '+' || ch == '-') {
							idx++;
						}
					}
					while (idx < path.length()) {
						ch = path.charAt(idx);
						if (Character.isDigit(ch)) {
							idx++;
						} else {
							break;
						}
					}
				}
			}
			try {
				return Double.parseDouble(path.substring(start, idx));
			} catch (Exception e) {
				return null;
			}
		}

		private void cubicTo(ArrayList<Point2D> pts, double startX, double startY, double c1x, double c1y, double c2x, double c2y, double endX, double endY) {
			int steps = 12;
			// The start point is not added again, since it already ends the path. Each curve adds
			// 12 points at t = 1/12 up to 1, the last equal to the end point.
			for (int i = 1; i <= steps; i++) {
				double t = (double) i / steps;
				double mt = 1 - t;
				double x = mt * mt * mt * startX + 3 * mt * mt * t * c1x + 3 * mt * t * t * c2x + t * t * t * endX;
				double y = mt * mt * mt * startY + 3 * mt * mt * t * c1y + 3 * mt * t * t * c2y + t * t * t * endY;
				pts.add(new Point2D(x, y));
			}
		}

		private boolean isNumberToken(String s) {
			if (s == null || s.isEmpty()) {
				return false;
			}
			char ch = s.charAt(0);
			return ch == '-' || ch == '+' || ch == '.' || Character.isDigit(ch);
		}

		/**
		 * Reached only when parse() finds no subpath. Only M, L and Z letters and numbers become
		 * tokens, and other text is dropped. Numbers before the first command are skipped one at a
		 * time.
		 */
		private ArrayList<ArrayList<Point2D>> parseMoveLineFallback() {
			ArrayList<ArrayList<Point2D>> paths = new ArrayList<>();
			ArrayList<Point2D> path = null;
			String regex = "([MmLlZz])|([-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(this.path);
			ArrayList<String> tokens = new ArrayList<>();
			while (m.find()) {
				if (m.group(1) != null) {
					tokens.add(m.group(1));
				} else if (m.group(2) != null) {
					tokens.add(m.group(2));
				}
			}
			int i = 0;
			char cmd = ' ';
			double startX = 0, startY = 0, currentX = 0, currentY = 0;
			while (i < tokens.size()) {
				int tokenStart = i;
				String token = tokens.get(i);
				if (token.length() == 1 && Character.isLetter(token.charAt(0))) {
					cmd = token.charAt(0);
					i++;
				}
				char c = cmd;
				if (c == 'M' || c == 'm') {
					if (i + 1 < tokens.size() && isNumberToken(tokens.get(i)) && isNumberToken(tokens.get(i + 1))) {
						double x = Double.parseDouble(tokens.get(i++));
						double y = Double.parseDouble(tokens.get(i++));
						if (c == 'm') {
							currentX += x;
							currentY += y;
						} else {
							currentX = x;
							currentY = y;
						}
						startX = currentX;
						startY = currentY;
						path = new ArrayList<>();
						path.add(new Point2D(currentX, currentY));
						paths.add(path);
						while (i + 1 < tokens.size() && isNumberToken(tokens.get(i)) && isNumberToken(tokens.get(i + 1))) {
							x = Double.parseDouble(tokens.get(i++));
							y = Double.parseDouble(tokens.get(i++));
							if (c == 'm') {
								currentX += x;
								currentY += y;
							} else {
								currentX = x;
								currentY = y;
							}
							path.add(new Point2D(currentX, currentY));
						}
					} else {
						break;
					}
				} else if (c == 'L' || c == 'l') {
					if (path == null) {
						path = new ArrayList<>();
						path.add(new Point2D(currentX, currentY));
						paths.add(path);
					}
					while (i + 1 < tokens.size() && isNumberToken(tokens.get(i)) && isNumberToken(tokens.get(i + 1))) {
						double x = Double.parseDouble(tokens.get(i++));
						double y = Double.parseDouble(tokens.get(i++));
						if (c == 'l') {
							currentX += x;
							currentY += y;
						} else {
							currentX = x;
							currentY = y;
						}
						path.add(new Point2D(currentX, currentY));
					}
				} else if (c == 'Z' || c == 'z') {
					if (path != null && path.size() > 1) {
						Point2D first = path.get(0);
						Point2D last = path.get(path.size() - 1);
						if (!first.equals(last)) {
							path.add(first);
						}
					}
					currentX = startX;
					currentY = startY;
				} else {
					i++;
				}
				if (i == tokenStart) {
					i++;
				}
			}
			return paths;
		}

		public ArrayList<ArrayList<Point2D>> parse() {
			ArrayList<ArrayList<Point2D>> paths = new ArrayList<>();
			ArrayList<Point2D> path = null;
			double currentX = 0, currentY = 0;
			double startX = 0, startY = 0;
			char cmd = ' ';
			while (idx < this.path.length()) {
				skipSeparators();
				if (idx >= this.path.length()) {
					break;
				}
				int commandStart = idx;
				char ch = this.path.charAt(idx);
				// A letter that is not a supported command, such as H, V, Q or A, keeps the
				// previous command, which consumes nothing there. Parsing then stops with the
				// subpaths found so far.
				if (isCommand(ch)) {
					cmd = ch;
					idx++;
				} else if (cmd == ' ') {
					// no command yet and current char is not a command: stop
					break;
				}
				switch (cmd) {
				case 'M':
				case 'm':
					Double x = readNumber();
					Double y = readNumber();
					if (x != null && y != null) {
						// A leading m starts from (0,0), so it acts as absolute. Later pairs of an
						// m are relative to the previous point.
						if (cmd == 'm') {
							currentX += x;
							currentY += y;
						} else {
							currentX = x;
							currentY = y;
						}
						startX = currentX;
						startY = currentY;
						path = new ArrayList<>();
						path.add(new Point2D(currentX, currentY));
						paths.add(path);
						// implicit lineto for remaining coordinate pairs
						while (hasNumber()) {
							x = readNumber();
							y = readNumber();
							if (x == null || y == null) {
								break;
							}
							if (cmd == 'm') {
								currentX += x;
								currentY += y;
							} else {
								currentX = x;
								currentY = y;
							}
							path.add(new Point2D(currentX, currentY));
						}
					} else {
						// An M without two numbers ends the parse.
						idx = this.path.length();
					}
					break;
				case 'L':
				case 'l':
					// A lineto without a preceding moveto starts its path at the current point,
					// which is (0,0) at the start.
					if (path == null) {
						path = new ArrayList<>();
						path.add(new Point2D(currentX, currentY));
						paths.add(path);
					}
					while (hasNumber()) {
						x = readNumber();
						y = readNumber();
						if (x == null || y == null) {
							break;
						}
						if (cmd == 'l') {
							currentX += x;
							currentY += y;
						} else {
							currentX = x;
							currentY = y;
						}
						path.add(new Point2D(currentX, currentY));
					}
					break;
				case 'C':
				case 'c':
					if (path == null) {
						path = new ArrayList<>();
						path.add(new Point2D(currentX, currentY));
						paths.add(path);
					}
					while (hasNumber()) {
						Double cx1 = readNumber();
						Double cy1 = readNumber();
						Double cx2 = readNumber();
						Double cy2 = readNumber();
						Double ex = readNumber();
						Double ey = readNumber();
						if (cx1 == null || cy1 == null || cx2 == null || cy2 == null || ex == null || ey == null) {
							break;
						}
						// For c, all three points are relative to the current point at the start
						// of the segment, not to the previous control point.
						double cp1x = (cmd == 'c') ? currentX + cx1 : cx1;
						double cp1y = (cmd == 'c') ? currentY + cy1 : cy1;
						double cp2x = (cmd == 'c') ? currentX + cx2 : cx2;
						double cp2y = (cmd == 'c') ? currentY + cy2 : cy2;
						double ecx = (cmd == 'c') ? currentX + ex : ex;
						double ecy = (cmd == 'c') ? currentY + ey : ey;
						cubicTo(path, currentX, currentY, cp1x, cp1y, cp2x, cp2y, ecx, ecy);
						currentX = ecx;
						currentY = ecy;
					}
					break;
				case 'Z':
				case 'z':
					// The first point is appended only if the path does not already end on it, and
					// the current point returns to the subpath start. Later commands without an M
					// keep adding to the same list.
					if (path != null && path.size() > 1) {
						Point2D first = path.get(0);
						Point2D last = path.get(path.size() - 1);
						if (!first.equals(last)) {
							path.add(first);
						}
					}
					currentX = startX;
					currentY = startY;
					break;
				default:
					idx++;
					break;
				}
				// stop at content that no supported command consumes
				if (idx == commandStart) {
					break;
				}
			}
			// Example: a d that starts with a number instead of a command yields no subpath here
			// and is read by the fallback.
			if (paths.isEmpty()) {
				return parseMoveLineFallback();
			}
			return paths;
		}
	}

}
