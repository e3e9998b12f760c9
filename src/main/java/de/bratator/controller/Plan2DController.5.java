package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Bezier;
import de.bratator.draw.DrawGroup;
import de.bratator.draw.DrawModus;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.FloodFill;
import de.bratator.draw.FontAlign;
import de.bratator.draw.FontStyle;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.NordAusrichtung;
import de.bratator.model.Ansicht;
import de.bratator.model.Huf6hle;
import de.bratator.model.Symbol;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Controller for the 2D plan pane: it turns mouse gestures into selections, context menus and new
 * elements of the active drawing. Points in line, pline and path are relative to the element's
 * reference point (startKoor or polyKoor), in drawing units.
 */
public class Plan2DController {

	Preferences					prefs				= Preferences
															.userNodeForPackage(BrataTor.class);

	// Reference to the main application.
	private BrataTor		mainApp;

	// Reference to the selected view
	private Ansicht				ansicht				= null;

	// Drawing canvas
	private Canvas				canvas				= null;									// canvas
	private GraphicsContext		gc					= null;									// graphic context

	private double				fitZoom;
	// mouse
	private double				startX, startY;
	private double				contextX, contextY;
	private List<Point2D>		selectionPolygon	= new ArrayList<>();					// selection polygon
	private boolean				selectionLasso		= false;								// lasso selection
	private boolean				selectionSelect		= true;									// select or deselect

	// link to cave list controller
	private CaveListController	cavelistController;

	/* Context menus for drawing and group selection */
	final ContextMenu			contextMenuGrafik	= new ContextMenu();
	final ContextMenu			contextMenuPlan		= new ContextMenu();
	final ContextMenu			contextMenuDraw		= new ContextMenu();

	private boolean				redraw				= false;								// redraw is needed
	private boolean				undoEsc				= false;								// undo with esc key

	/* global variables for drawing */
	Zeichnung					zeichnung			= null;									// drawing for active sketch
	ArrayList<Point2D>			line				= new ArrayList<Point2D>();
	ArrayList<Point2D>			pline				= new ArrayList<Point2D>();
	ArrayList<Point2D>			line1				= new ArrayList<Point2D>();
	ArrayList<Point2D>			line2				= new ArrayList<Point2D>();
	ArrayList<Point2D>			line3				= new ArrayList<Point2D>();
	ArrayList<Point2D>			line4				= new ArrayList<Point2D>();
	ArrayList<Point2D>			line5				= new ArrayList<Point2D>();
	ArrayList<Point2D>			path				= new ArrayList<Point2D>();
	ArrayList<Point2D>			bezier				= new ArrayList<Point2D>();
	double						curve;
	Point2D						tangente;
	Point2D						startPosition;
	Point2D						endPosition;
	Point2D						polyPosition;
	Point2D						startKoor;
	Point2D						endKoor;
	Point2D						polyKoor;
	Point2D						koor;
	double						angle;
	double						rockScale			= 1;
	double						lineWidth			= 3;
	double						textScale			= 12;

	DrawTypes					type				= DrawTypes.LINE_2;
	Symbol						symbol				= null;
	DrawModus					modus				= DrawModus.VIEW;
	Bezier						b;														// Bezier object
	Polyline					polyline			= new Polyline();						// polyline for polygon
	Polyline					polygon				= new Polyline();						// polyline for polygon selection
	/* circle properties */
	Circle						circle				= new Circle();							// circle preprocessing for drawing
	/* text drawing */
	TextArea					textField			= new TextArea();						// text edit field
	Element						textElement			= null;									// text element
	Element						textElementLast		= null;									// last text element
	String						drawFont;
	Color						color				= Color.BLACK;
	Color						colorFill			= Color.TRANSPARENT;
	FontStyle					style				= FontStyle.NORMAL;
	FontAlign					align				= FontAlign.CENTER;
	boolean						front				= true;

	// FIELDS
	@FXML
	private VBox				plan2DView;
	@FXML
	private Pane				plan2D;

	/**
	 * Completes the gesture begun on press. The stored context position, startPosition, startKoor
	 * and polyPosition must already be set, and so must ansicht, b and, when drawing, zeichnung.
	 * Nearly every new element sets undoEsc, so it is true only when this release added something.
	 */
	@FXML
	private void handle_Mouse_Released(MouseEvent event) {
		// Hide the context menus when the button has been released
		contextMenuGrafik.hide();
		contextMenuDraw.hide();
		contextMenuPlan.hide();
		undoEsc = false;

		// nothing to do in template mode
		if (modus != DrawModus.VORLAGE) {
			// Was button released for sub sheets ?
			if (mainApp.getDataModel().getRibbon().isLayoutTeilblätter()) {
				// Context menu active
				if ((contextX == event.getScreenX() &&
						contextY == event.getScreenY())) {
					// start of menu
					if (event.getButton() == MouseButton.SECONDARY) {
						contextMenuPlan.show(plan2D, event.getScreenX(),
								event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuPlan();
					}
				}
			} else if (modus == DrawModus.VIEW) {
				// Are we using the selection polygon?
				if (!selectionPolygon.isEmpty() &&
						(event.getButton() == MouseButton.PRIMARY ||
								event.getButton() == MouseButton.SECONDARY)) {
					if (!selectionPolygon.isEmpty()) {
						// lasso selection
						if (selectionLasso) {
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							if (selectionPolygon.size() >= 3) {
								selectLinesInPolygon(selectionSelect);
							} else if (selectionPolygon.size() == 1) {
								// A single click point selects the nearest line. Two points form
								// no area, so nothing is selected.
								selectLineAtPoint(startX, startY, selectionSelect);
							}
							selectionPolygon.clear();
							draw();
							// polygon ends when released near its first point
						} else if (startPosition.distance(endPosition) >= 4 &&
								endPosition.distance(selectionPolygon.get(0)) <= 10) {
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							selectLinesInPolygon(selectionSelect);
							selectionPolygon.clear();
							draw();
							// add a point to the selection polygon
						} else if (startPosition.distance(endPosition) >= 4) {
							selectionPolygon.add(new Point2D(event.getX(),
									event.getY()));
							polygon.getPoints().add(event.getX());
							polygon.getPoints().add(event.getY());
							polyline.getPoints().clear();
							// click without movement ends the selection
						} else {
							polygon.getPoints().clear();
							polygon.toBack();
							polyline.getPoints().clear();
							if (selectionPolygon.size() >= 3) {
								selectLinesInPolygon(selectionSelect);
							} else if (selectionPolygon.size() == 1) {
								selectLineAtPoint(startX, startY, selectionSelect);
							}
							selectionPolygon.clear();
							draw();
						}
					}
					// Menu action when mouse remains at start position
				} else if ((contextX == event.getScreenX() &&
						contextY == event.getScreenY())) {
					// start of context menu
					if (event.getButton() == MouseButton.SECONDARY &&
							!event.isControlDown() && !event.isAltDown()) {
						contextMenuGrafik.show(plan2D, event.getScreenX(),
								event.getScreenY());
					} else if (event.getButton() == MouseButton.PRIMARY) {
						runContextMenuGrafik();
					}
				}
			}
			// Result after drawing with mouse
			else if (zeichnung != null) {
				polyline.getPoints().clear();
				// Screen pixels per drawing unit. Dividing a pixel tolerance by it gives drawing
				// units, e.g. zoom 200 and fitZoom 1.5 give 3, so 4.0 / detail is about 1.33
				// units.
				double detail = ansicht.getZoom() / 100.0 * fitZoom; // required points for Bezier optimization
				// factor from text scale to screen pixels
				double textWidth = ansicht.getZoom() / 100.0 * fitZoom *
						ansicht.getMaßstabDouble() / 100 / 72 * 2.54;

				// In draw modes the secondary button only opens the menu and never adds an
				// element.
				if (event.getButton() == MouseButton.SECONDARY) {
					if ((contextX == event.getScreenX() &&
							contextY == event.getScreenY())) {
						// start of context menu
						contextMenuDraw.show(plan2D, event.getScreenX(),
								event.getScreenY());
					}
					
				}
				// changing a text
				else if (modus == DrawModus.CHANGE) {
					// result from start
					Element element = zeichnung.getFirstText(new Point2D(startKoor.getX(),
							startKoor.getY()), ansicht.getMaßstabDouble(),
							mainApp.getDataModel().getSetup());
					// is text found ?
					if (element != null && endPosition.distance(startPosition) <= 4) {
						// register text element
						textElementLast = textElement;
						textElement = element;
						// no selection possible
						plan2D.requestFocus();
						// set font
						drawFont = mainApp.getDataModel().getSetup().getFont1();
						if (textElement.getType() == DrawTypes.TEXT_T) {
							drawFont = mainApp.getDataModel().getSetup().getFont2();
						} else if (textElement.getType() == DrawTypes.TEXT_C) {
							drawFont = mainApp.getDataModel().getSetup().getFont3();
						} else if (textElement.getType() == DrawTypes.TEXT_N) {
							drawFont = "Arial";
						}
						// calculate value
						double fieldTextScale = Math.max(9, Math.min(144,
								textElement.getScale() * textWidth));
						// set text edit field properties
						textField.setFont(new Font(drawFont, fieldTextScale));
						textField.setText(textElement.getText());
						textField.setPadding(new Insets(0.1 * fieldTextScale));
						/* find number of rows */
						Text text = new Text(textElement.getText());
						text.setFont(new Font(drawFont, fieldTextScale));
						// Text width plus three font sizes leaves room for the padding and the
						// caret.
						double len = fieldTextScale * 3 + text.getLayoutBounds().getWidth();
						int rows = 1;
						for (int i = 0; i < textElement.getText().length(); i++) {
							if (textElement.getText().charAt(i) == '\n') {
								rows++;
							}
						}
						textField.setPrefWidth(len);
						// One spare row is allowed, clamped to 2 to 20 rows. For 3 rows at 12 px
						// the height is 10 + 12 * 1.3 * 4 = 72.4.
						textField.setPrefHeight(10 + fieldTextScale * 1.3 * Math.max(2, Math.min(20, rows + 1)));
						// translate coordinates
						Point2D center = calcDrawCenter();
						
						// Drawing to screen: the offset from the view center is scaled and moved
						// to the pane center.
						double x = (-center.getX() + textElement.getX()) *
								ansicht.getZoom() * fitZoom / 100 + plan2DView.getWidth() / 2;
						// Y is subtracted the other way because drawing y grows upwards and screen
						// y grows downwards.
						double y = (center.getY() - textElement.getY()) *
								ansicht.getZoom() * fitZoom / 100 + plan2DView.getHeight() / 2;
						
						double xPos = 0;
						// Shifts the field so it covers the text as it is aligned around its
						// reference point.
						if (textElement.getAlign() == FontAlign.LEFT) {
							xPos = 0;
						} else if (textElement.getAlign() == FontAlign.RIGHT) {
							xPos = -text.getLayoutBounds().getWidth();
						} else {
							xPos = -text.getLayoutBounds().getWidth() / 2;
						}

						Point2D fieldPos = new Point2D(x, y);
						
						textField.setTranslateX(fieldPos.getX()
								- 8 - fieldTextScale * 0.1 + xPos);
						textField.setTranslateY(fieldPos.getY()
								- 6 - fieldTextScale * 0.6 * rows);
						// set field visible
						textField.setVisible(true);
						// request focus
						textField.requestFocus();
					}
				}
				// group moving was active
				else if (modus == DrawModus.MOVE || modus == DrawModus.MOVE_1) {
				}
				// selection was done
				else if (modus == DrawModus.SELECT || modus == DrawModus.DELETE) {
					// selection Point
					if (endPosition.distance(startPosition) <= 4) {
						// startPosition
						zeichnung.setSelectedPoint(
								new Point2D(startPosition.getX(), startPosition.getY()),
								new Point2D(startKoor.getX(), startKoor.getY()));
						draw();
					} else {
						// selection rectangle
						// Draw selection
						gc.beginPath();
						gc.moveTo(startPosition.getX(), startPosition.getY());
						gc.lineTo(endPosition.getX(), startPosition.getY());
						gc.lineTo(endPosition.getX(), endPosition.getY());
						gc.lineTo(startPosition.getX(), endPosition.getY());
						gc.lineTo(startPosition.getX(), startPosition.getY());
						gc.stroke();
						// Select
						zeichnung.selectPath(gc, plan2DView.getWidth(),
								plan2DView.getHeight(), calcDrawCenter(),
								ansicht.getZoom() * fitZoom / 100);
					}
				}
				// new text
				else if (zeichnung.getDrawGroup(type) == DrawGroup.TEXT) {
					// text orientation
					angle = 0;
					// A drag of more than 4 px sets the text direction. A plain click keeps 0
					// degrees.
					if (endPosition.distance(startPosition) > 4) {
						tangente = endPosition.subtract(startPosition);
						angle = (Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180;
					}
					// snap text rotation to multiples of 90 degrees
					if (Math.abs(angle % 90) < 10 || Math.abs(angle % 90) > 80) {
						angle = Math.round(angle / 90) * 90;
					}
					/* register as text element */
					// set former element
					textElementLast = textElement;
					// The new text starts empty, and textElementLast keeps the text edited before.
					textElement = new Element(startKoor.getX(), startKoor.getY(), type,
							zeichnung.getOrder(front), color,
							colorFill, "", style, align, angle, textScale);
					// set font
					drawFont = mainApp.getDataModel().getSetup().getFont1();
					if (textElement.getType() == DrawTypes.TEXT_T) {
						drawFont = mainApp.getDataModel().getSetup().getFont2();
					} else if (textElement.getType() == DrawTypes.TEXT_C) {
						drawFont = mainApp.getDataModel().getSetup().getFont3();
					} else if (textElement.getType() == DrawTypes.TEXT_N) {
						drawFont = "Arial";
					}
					// no drag of sheet
					plan2D.requestFocus();
					textField.setVisible(true);
					textField.requestFocus();
					double fieldTextScale = Math.max(9, Math.min(144,
							textScale * textWidth)); // limited to 9 - 144
					textField.setFont(new Font(drawFont, fieldTextScale));
					textField.setText("");
					// A new field is 8 font sizes wide and two rows high.
					textField.setPrefWidth(fieldTextScale * 8);
					textField.setPrefHeight(10 + fieldTextScale * 2.6);
					textField.setTranslateX(startPosition.getX()
							- 8 - fieldTextScale * 0.1);
					textField.setTranslateY(startPosition.getY()
							- 6 - fieldTextScale * 0.6);
				}
				// for stone and rock special drawing
				else if (type == DrawTypes.DEBRIS ||
						type == DrawTypes.STONE ||
						type == DrawTypes.ROCK) {
					tangente = endPosition.subtract(startPosition);
					// A drag of 10 px or more stretches the shape along the drag by 1 to 4. With
					// rockScale 1, a drag of 2.5 units gives z = 2.5.
					double z = 1; // z - stretch
					// line stretch of rock
					if (endPosition.distance(startPosition) >= 10) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						// vertical stretch of rock
						z = Math.max(1, Math.min(4, endKoor.distance(startKoor) / rockScale));
						// draw random rock orientation
					} else {
						// random angle in whole degrees
						angle = Math.round(Math.random() * 360);
					}
					// Create rock, debris or stone
					// register this into undoGroup
					int undoGroup = zeichnung.getNextUndoGroup();
					line.clear();
					line1.clear();
					line2.clear();
					line3.clear();
					line4.clear();
					line5.clear();
					int max;
					double fractal;
					// This local curve hides the field of the same name, so the field is left
					// unchanged here.
					double curve;
					// different rock shapes
					if (type == DrawTypes.DEBRIS) {
						// 4-5 random points
						max = (int) (4 + Math.random() * 2);
						fractal = 0.75 * rockScale;
						curve = 0.15;
					} else if (type == DrawTypes.STONE) {
						// 8 random points
						max = 8;
						fractal = 0.50 * rockScale;
						curve = 0.20;
					} else {
						// 12 random points
						max = 12;
						fractal = 0.25 * rockScale;
						curve = 0.25;
					}
					// random outline around the start point
					for (double t = 0; t < max; t += 1) {
						// distances in local coordinates
						double x1 = z * Math.sin(t / max * 2.0 * Math.PI) *
								(fractal * Math.random() + rockScale / 2 - fractal / 2);
						double y1 = Math.cos(t / max * 2.0 * Math.PI) *
								(fractal * Math.random() + rockScale / 2 - fractal / 2);
						// rotate by the rock angle
						double x = x1 * Math.cos(angle / 180 * Math.PI) +
								y1 * Math.sin(angle / 180 * Math.PI);
						double y = -x1 * Math.sin(angle / 180 * Math.PI) +
								y1 * Math.cos(angle / 180 * Math.PI);
						// add to line
						line.add(new Point2D(x, y));
					}
					// close the outline next to the first point
					line.add(new Point2D(line.get(0).getX(), line.get(0).getY() + 0.01));
					// Optimize line to reduce the number of points
					path = b.filter(line, 0.01, 0.02);
					bezier = b.interpolate(path, curve);
					// create the new object
					long order = zeichnung.getOrder(front);
					if (!front) {
						order--;
					}
					// enable undo
					undoEsc = true;
					// add element with undo group
					zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
							type, order, color,
							colorFill, curve, path, bezier), undoGroup);
					// additional shading lines
					if (type == DrawTypes.ROCK) {
						// shading line 1
						line1.add(line.get(9));
						line1.add(new Point2D(line.get(9).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(9).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line1.add(new Point2D(0, 0));
						path = b.filter(line1, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
						// shading line 2
						line2.add(line.get(5));
						line2.add(new Point2D(line.get(5).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(5).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line2.add(new Point2D(0, 0));
						path = b.filter(line2, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
						// shading line 3
						line3.add(line.get(1));
						line3.add(new Point2D(line.get(1).getX() / 2 +
								fractal / 2 * (Math.random() - 0.5),
								line.get(1).getY() / 2 +
										fractal / 2 * (Math.random() - 0.5)));
						line3.add(new Point2D(0, 0));
						path = b.filter(line3, 0.01, 0);
						bezier = b.interpolate(path, curve);
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, order + 1, color,
								colorFill, curve, path, bezier), undoGroup);
					}
				}

				// single symbol placement
				else if (zeichnung.getDrawGroup(type).toString().contains("SYMBOL") &&
						!(type == DrawTypes.SYMBOL && mainApp.getDataModel()
								.getRibbon().isMuster() && symbol != null && symbol.isPattern())) {
					tangente = endPosition.subtract(startPosition);
					String text = ""; // text of symbol
					double scale; // scale of symbol

					// free draw group for crack and entry with fixed scale
					if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_FREE) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						// Free symbols get a fixed size, and the angle follows the drag.
						scale = 16.0;
						if (type == DrawTypes.CRACK) {
							scale = 6.0;
						} else if (type == DrawTypes.ENTRY) {
							scale = 24.0;
						}
					}
					
					// random draw group
					else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_RANDOM &&
							endPosition.distance(startPosition) >= 10) {
						// angle in whole degrees
						angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						scale = rockScale;
					} else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_RANDOM) {
						// random angle
						angle = Math.round(Math.random() * 360);
						scale = rockScale;
					} else if (zeichnung.getDrawGroup(type) == DrawGroup.SYMBOL_LEGENDE) {
						// for legend
						angle = 0.0;
						// add meridian correction to north symbol if grid is active 
						if (type == DrawTypes.NORTH && mainApp.getDataModel()
								.getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
							// Needs at least one selected cave, with the first of them a Huf6hle.
							// The grid meridian convergence is subtracted from the north arrow.
							angle = -((Huf6hle) cavelistController.getSelectedCaves().get(0)).getMeridiankonvergenz();
						}
						scale = 1.0;
					} else if (type == DrawTypes.SYMBOL && symbol != null) {
						text = symbol.getName();
						angle = 0; // standard is no rotation
						if (endPosition.distance(startPosition) >= 10 && symbol.isRotate()) {
							// calc angle
							angle = Math.round((Math.atan2(tangente.getY(), tangente.getX()) / Math.PI) * 180);
						}
						scale = symbol.getScale();
					} else {
						angle = 0;
						scale = 6.0;
						if (type == DrawTypes.POINT) {
							scale = 1.50;
						} else if (type == DrawTypes.SAND) {
							scale = 1.0;
						} else if (type == DrawTypes.TITE ||
								type == DrawTypes.MITE ||
								type == DrawTypes.NATE ||
								type == DrawTypes.STRAW ||
								type == DrawTypes.HELIC ) {
							scale = 10.0;
						}
					}
					// enable undo and select new item
					undoEsc = true;
					// add new element
					zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
							type, zeichnung.getOrder(front),
							color, colorFill, text, angle, scale));
				}
				// drawn line or area outline
				else if ((zeichnung.getDrawGroup(type) == DrawGroup.LINE ||
						type == DrawTypes.FLOOD ||
						(type == DrawTypes.SYMBOL &&
								mainApp.getDataModel().getRibbon().isMuster() &&
								symbol != null && symbol.isPattern()))
						&&
						(line.size() > 4 || (startPosition.distance(endPosition) >= 10))) {
							// areas keep the start point as end point
							if (type == DrawTypes.FLOOD ||
									type == DrawTypes.LAKE ||
									type == DrawTypes.SIPHON ||
									type == DrawTypes.GRID ||
									type == DrawTypes.GRID_P ||
									type == DrawTypes.SYMBOL) {
										// Points are relative to startKoor, so (0, 0) closes the
										// area at its start.
										line.add(new Point2D(0, 0));
									} else {
										// snap the end point to a close point
										Point2D p = zeichnung.findClosest(new Point2D(endKoor.getX(),
												endKoor.getY()), Math.max(textWidth * 2, 10) / detail,
												type);
										if (p != null) {
											// findClosest returns an absolute point, which is made
											// relative to startKoor here.
											line.add(p.subtract(startKoor));
										}
									}
							path = b.filter(line, 4.0 / detail, 10.0 / detail);

							if (zeichnung.getDrawGroup(type) == DrawGroup.LINE &&
									mainApp.getDataModel().getRibbon().isPolyline()) {
										// This assigns the field curve. Polyline mode gives
										// straight segments, LINE_P a slight curve and other lines
										// 0.25.
										curve = 0;
									}
									else
									if (type == DrawTypes.LINE_P) {
										curve = 0.1;
									} else {
										curve = 0.25;
									}

							// create optimized bezier from path
							bezier = b.interpolate(path, curve);
							// create the new object
							if (bezier.size() > 1) {
								// enable undo and select new item
								undoEsc = true;
								// add new element
								if (type == DrawTypes.SYMBOL &&
										mainApp.getDataModel().getRibbon().isMuster() &&
										symbol != null && symbol.isPattern()) {
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													DrawTypes.PATTERN, zeichnung.getOrder(front),
													color, colorFill, symbol.getName(), curve, path, bezier));
										} else if (type == DrawTypes.CURVE) {
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, curve, path, bezier, lineWidth));
										} else if (type == DrawTypes.FLOOD) {
											// A hand-drawn FLOOD outline is stored as an AREA
											// element.
											zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
													DrawTypes.AREA, zeichnung.getOrder(front),
													color, colorFill, curve, path, bezier));
										} else if (zeichnung.getDrawGroup(type) == DrawGroup.LINE &&
												mainApp.getDataModel().getRibbon().isPolyline()) {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(front),
															color, colorFill, curve, path, bezier, true));
												} else {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(front),
															color, colorFill, curve, path, bezier));
												}
							}
						}
				// place a bit map (first point to original point)
				else if ((type == DrawTypes.BITMAP ||
						type == DrawTypes.BITMAP_FIT) && (startPosition.distance(endPosition) >= 10)) {
					// p0 -> p1
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// open dialog and search file name
						FileChooser fileChooser = new FileChooser();
						fileChooser.setTitle(Messages.getString("Bitmap"));
						fileChooser.getExtensionFilters().addAll(
								new FileChooser.ExtensionFilter("Bitmap", "*.jpg", "*.png"),
								new FileChooser.ExtensionFilter(
										Messages.getString("RibbonController.AlleDateien"),
										"*.*"));
						// The last chosen file is remembered, and its folder opens the dialog.
						// Without it the working directory is used.
						String bitmapPath = prefs.get("bitmapPath", "");
						File bitmap = (new File(bitmapPath));
						// Show open file dialog
						File bitmapDir = bitmap.getParentFile();
						if (bitmapDir != null && bitmapDir.exists()) {
							fileChooser.setInitialDirectory(bitmapDir);
						} else {
							fileChooser.setInitialDirectory(new File("."));
						}
						bitmap = fileChooser.showOpenDialog(mainApp.getStage());
						// add new bitmap element
						if (bitmap != null) {
							// A cancelled dialog returns null, and then no element is added.
							prefs.put("bitmapPath", bitmap.getPath());
							zeichnung.add(new Element(startKoor.getX(), startKoor.getY(), type,
									zeichnung.getOrder(front), Color.TRANSPARENT,
									Color.TRANSPARENT, bitmap.getPath(), path, 0.0));
						}
					}
				}
				// place an elliptical shape
				else
				if ((type == DrawTypes.CIRCLE ||
						type == DrawTypes.CIRCLE_FILL) && (startPosition.distance(endPosition) >= 10)) {
					// add diagonal points
					// p0 -> p1 center of circle
					line.add(new Point2D(0, 0));
					// A circle is stored as its start point plus the drag vector to the opposite
					// point.
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), endKoor.getY() - startKoor.getY()));
					// Optimize line to reduce the number of points
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new area element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth));
					}
				}
				// place a rectangle
				else
				if ((type == DrawTypes.FRAME ||
						type == DrawTypes.FRAME_FILL) && (startPosition.distance(endPosition) >= 10)) {
					// reference point
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					// Optimize line to reduce the number of points
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new area element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front), color,
								colorFill, path, lineWidth));
					}
				}
				// place a title block
				else
				if ((type == DrawTypes.HEADER) && (startPosition.distance(endPosition) >= 10)) {
					// reference point
					line.add(new Point2D(0, 0));
					// p1 -> p2
					line.add(new Point2D(endKoor.getX() -
							startKoor.getX(), 0));
					// p2 -> p3
					line.add(new Point2D(endKoor.getX() - startKoor.getX(),
							endKoor.getY() - startKoor.getY()));
					// p3 -> p4
					line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
					// p4 -> reference point
					line.add(new Point2D(0, 1.0 / detail));
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						int undoGroup = zeichnung.getNextUndoGroup();
						// add frame element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								DrawTypes.FRAME, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth), undoGroup);
						// add title texts
						double width = Math.abs(endKoor.getX() - startKoor.getX());
						double height = Math.abs(endKoor.getY() - startKoor.getY());
						double x0 = Math.min(endKoor.getX(), startKoor.getX());
						double y0 = Math.max(endKoor.getY(), startKoor.getY());
						// Index 0 is the centered title, and 1 to 12 are left-aligned fields. All
						// share the frame's undo group.
						double[] x = new double[13];
						double[] y = new double[13];
						String[] text = new String[13];
						double[] size = new double[13];
						calcPlankopf(x0, y0, width, height, x, y, text, size);
						// add centered object
						zeichnung.add(new Element(x[0], y[0], DrawTypes.TEXT_T,
								zeichnung.getOrder(front), Color.BLACK,
								Color.TRANSPARENT, text[0], FontStyle.NORMAL, FontAlign.CENTER, 0, size[0]),
								undoGroup);
						// add left aligned texts
						for (int i = 1; i <= 12; i++) {
							zeichnung.add(new Element(x[i], y[i], DrawTypes.TEXT_T,
									zeichnung.getOrder(front), Color.BLACK,
									Color.TRANSPARENT, text[i], FontStyle.NORMAL, FontAlign.LEFT, 0, size[i]),
									undoGroup);
						}

					}
				}
				// mouse up - polygon will be continued or closed
				else
				if ((type == DrawTypes.POLY ||
						type == DrawTypes.POLY_FILL)) {
							// released near the polygon start: close polygon
							if (startPosition
									.distance(endPosition) >= 4 &&
									endPosition.distance(polyPosition) <= 10) {
										// remove polygon preview
										polygon.getPoints().clear();
										polygon.toBack();
										pline.add(new Point2D(0, 1.0 / detail));
										if (pline.size() >= 2) {
											path = b.filter(pline, 4.0 / detail, 10.0 / detail);
											undoEsc = true;
											// add new area element
											zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, path, lineWidth));
										}
										// add a polygon point
									} else if (startPosition.distance(endPosition) >= 4) {
										// The preview polygon is moved to the front while points
										// are collected and sent back once it ends.
										polygon.toFront();
										polygon.getPoints().add(event.getX());
										polygon.getPoints().add(event.getY());
										pline.add(new Point2D(endKoor.getX() - polyKoor.getX(),
												endKoor.getY() - polyKoor.getY()));
									} else {
										// click without movement ends the polygon
										polygon.getPoints().clear();
										polygon.toBack();
										// A polygon ended by a click needs at least two points.
										// Otherwise it is dropped.
										if (pline.size() >= 2) {
											path = b.filter(pline, 4.0 / detail, 10.0 / detail);
											undoEsc = true;
											// add new area element
											zeichnung.add(new Element(polyKoor.getX(), polyKoor.getY(),
													type, zeichnung.getOrder(front),
													color, colorFill, path, lineWidth));
										}
									}
						}
				// place a flood fill or a lake
				else
				if (type == DrawTypes.FLOOD ||
						((type == DrawTypes.LAKE ||
						type == DrawTypes.SIPHON ||
						type == DrawTypes.GRID ||
						type == DrawTypes.GRID_P ||
						(type == DrawTypes.SYMBOL &&
								mainApp.getDataModel().getRibbon().isMuster() &&
								symbol != null && symbol.isPattern()))
						&&
						line.size() <= 2)) {
									boolean found = false;
									// start flood fill if no area has been selected
									int x = (int) startPosition.getX();
									int y = (int) startPosition.getY();
									WritableImage image = canvas.snapshot(new SnapshotParameters(), null);
									FloodFill flood = new FloodFill();
									flood.setImage(image);
									flood.setColor(ansicht.calcBackground(mainApp.getDataModel().getRibbon()));
									flood.setX(x);
									flood.setY(y);
									// run flood fill
									found = flood.startFlood();
									// fill found - try closing the area
									if (found) {
										// An element is only created when the fill closes and
										// yields at least three boundary points.
										found = flood.closeFlood();
									}
									// fill was ok
									if (found && flood.getLine().size() >= 3) {
										// calculate startKoor
										startKoor = new Point2D(
												(((Point2D) flood.getLine().get(0)).getX() + 0.5 -
														plan2DView.getWidth() / 2) /
														(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
												(-((Point2D) flood.getLine().get(0)).getY() - 0.5 +
														plan2DView.getHeight() / 2) /
														(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
										// copy all points to line array
										// first point is startKoor
										for (int i = 0; i < flood.getLine().size(); i++) {
											koor = new Point2D(
													(((Point2D) flood.getLine().get(i)).getX() + 0.5 -
															plan2DView.getWidth() / 2) /
															(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().x,
													(-((Point2D) flood.getLine().get(i)).getY() - 0.5 +
															plan2DView.getHeight() / 2) /
															(ansicht.getZoom() * fitZoom / 100) + ansicht.getPunktZoom().y);
											// add calculated koor
											line.add(koor.subtract(startKoor));
										}
										// Optimize line to reduce the number of points
										path = b.filter(line, 1.5 / detail, 10.0 / detail);
										undoEsc = true;
										// add element
										if (type == DrawTypes.SYMBOL &&
												mainApp.getDataModel().getRibbon().isMuster() &&
												symbol != null && symbol.isPattern()) {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															DrawTypes.PATTERN, zeichnung.getOrder(false),
															color, colorFill, symbol.getName(), path,
															0.75));
												} else {
													zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
															type, zeichnung.getOrder(false),
															color, colorFill, path, 0.75));
												}
									}
								}
				// straight line
				else if (zeichnung.getDrawGroup(type) == DrawGroup.STRAIGHT &&
						startPosition.distance(endPosition) >= 4) {
					// snap the end point to a close point
					Point2D p = zeichnung.findClosest(new Point2D(endKoor.getX(),
							endKoor.getY()), Math.max(textWidth * 2, 10) / detail,
							type);
					// A snapped end point wins over the axis snap below.
					if (p != null) {
						line.add(p.subtract(startKoor));
					} else if (type != DrawTypes.SURVEY && type != DrawTypes.SURVEY_DASH &&
							type != DrawTypes.PROFIL && type != DrawTypes.POINTER) {
						// snap nearly vertical or horizontal lines
						if (Math.abs(endKoor.getX() - startKoor.getX()) <
								0.1 * Math.abs(endKoor.getY() - startKoor.getY())) {
							line.add(new Point2D(0, endKoor.getY() - startKoor.getY()));
						} else if (Math.abs(endKoor.getY() - startKoor.getY()) <
								0.1 * Math.abs(endKoor.getX() - startKoor.getX())) {
							line.add(new Point2D(endKoor.getX() - startKoor.getX(), 0));
						} else {
							line.add(new Point2D(endKoor.getX() - startKoor.getX(),
									endKoor.getY() - startKoor.getY()));
						}
					} else {
						line.add(new Point2D(endKoor.getX() - startKoor.getX(),
								endKoor.getY() - startKoor.getY()));
					}
					if (line.size() >= 2) {
						path = b.filter(line, 4.0 / detail, 10.0 / detail);
						undoEsc = true;
						// add new line element
						zeichnung.add(new Element(startKoor.getX(), startKoor.getY(),
								type, zeichnung.getOrder(front),
								color, colorFill, path, lineWidth));
					}
				}
				redraw();
			}
		}
		// after mouse up the drawing circle is reset
		circle.setRadius(-1.0);
	}

}
