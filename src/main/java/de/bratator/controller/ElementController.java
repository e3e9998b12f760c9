/*
 * Shows the position and size of one selected drawing element in text fields and writes edits back
 * to it when a field loses focus. setElement fills the fields from the element and stores each
 * shown value in the matching old field. Each focus listener set up in initialize parses its
 * field, rounds to two decimals and reformats the text. Only when the value differs from the
 * stored old value does it call changeSelected on the drawing, update the element and call
 * drawCaves on the cave list controller, so setCaveListController must have been called before any
 * edit.
 */
package de.bratator.controller;

import de.bratator.BrataTor;
import de.bratator.draw.DrawTypes;
import de.bratator.draw.Element;
import de.bratator.draw.Zeichnung;

import java.text.DecimalFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Diese Klasse regelt die Anzeige und Veränderung von geometrische Elementenn.
 */
public class ElementController {

  // Referenzen auf die Hauptanwendung
  private BrataTor mainApp;
  private DrawingController drawingController;
  private CaveListController cavelistController;
  /**
   * While this is null, every focus listener returns without work, so nothing is written until
   * setElement passes an element.
   */
  Element element = null;
  /**
   * May stay null, in which case the listeners skip changeSelected but still update the element
   * and redraw.
   */
  Zeichnung zeichnung = null;

  // Anzeigeelemente der View
  @FXML
  private VBox elementView;
  @FXML
  private ScrollPane elementPane;
  @FXML
  private TextField x;
  @FXML
  private TextField y;
  @FXML
  private TextField dx;
  @FXML
  private TextField dy;
  @FXML
  private TextField radius;
  @FXML
  private Group groupKoordinaten;
  @FXML
  private Group groupDelta;
  @FXML
  private Group groupRadius;

  // Hilfsvariable
  private double oldX;
  /**
   * The old values hold the last value shown or written for each field. A listener acts only when
   * the parsed value differs from its old value rounded to two decimals, so leaving a field
   * unchanged causes no redraw.
   */
  private double oldY;
  private double oldDx;
  private double oldDy;
  private double oldRadius;
  /**
   * DecimalFormat uses the default locale's decimal separator and may print a comma, which is why
   * the listeners turn commas into dots before parsing.
   */
  DecimalFormat df = new DecimalFormat("0.00");

  /**
   * Legt die Fokus auf das erste Feld der Anzeige.
   */
  @FXML
  private void handleMouse_Pressed() {
    // Moving focus to x also makes whichever field had focus lose it, so its listener commits that
    // field's value.
    this.x.requestFocus();
  }

  /**
   * Wird automatisch durch die Java FX Laufzeitumgebung aufgerufen. Richtet die Reaktionen der Eingabefelder auf
   * Fokusverlust ein.
   */
  @FXML
  private void initialize() {
    // Reagieren auf fokus Verlust der x-Koordinate
    x.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue && element != null) {
          double number = 0;
          try {
            // Comma becomes dot, then the value is rounded to two decimals, e.g. "3,14159" gives
            // 314.159, Math.round gives 314, result 3.14.
            number = (Math.round(Double.parseDouble(x.getText().replace(",", ".")) * 100.)) / 100.;
          } catch (Exception e) {
            // Any text that does not parse, such as an empty field or letters, counts as 0 and is
            // written to the element if the old value was not 0.
            number = 0;
          }
          // The field is rewritten in the two-decimal format even when the value is unchanged.
          x.setText(df.format(number));
          // Rounding the old value the same way makes an old 5.004 and a typed 5 count as equal,
          // so nothing is written.
          if (number != (Math.round(100. * oldX)) / 100.) {
            if (zeichnung != null) {
              // Runs before the element is modified.
              zeichnung.changeSelected();
            }
            oldX = number;
            element.setX(number);
            cavelistController.drawCaves();
          }
        }
      }
    });

    // Reagieren auf fokus Verlust der y-Koordinate
    y.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue && element != null) {
          double number = 0;
          try {
            number = (Math.round(Double.parseDouble(y.getText().replace(",", ".")) * 100.)) / 100.;
          } catch (Exception e) {
            number = 0;
          }
          y.setText(df.format(number));
          if (number != (Math.round(100. * oldY)) / 100.) {
            if (zeichnung != null) {
              zeichnung.changeSelected();
            }
            oldY = number;
            element.setY(number);
            cavelistController.drawCaves();
          }
        }
      }
    });

    // Reagieren auf den Verlust des Fokus auf x-Relativkoordinaten bei diskreten Elementen z.B: Rechteck FRAME
    dx.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue && element != null) {
          double number = 0;
          try {
            number = (Math.round(Double.parseDouble(dx.getText().replace(",", ".")) * 100.)) / 100.;
          } catch (Exception e) {
            number = 0;
          }
          dx.setText(df.format(number));
          if (number != (Math.round(100. * oldDx)) / 100.) {
            if (zeichnung != null) {
              zeichnung.changeSelected();
            }
            oldDx = number;
            // Frames and bitmaps get a closed path of five corner points relative to the origin,
            // built from this field and the stored oldDy, e.g. dx 4 and dy 2 give
            // (0,0),(4,0),(4,2),(0,2),(0,0); setElement reads the size back from the point at
            // index 2.
            if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
                || element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT) {
              element.getPath().clear();
              element.getPath().add(new Point2D(0, 0));
              element.getPath().add(new Point2D(oldDx, 0));
              element.getPath().add(new Point2D(oldDx, oldDy));
              element.getPath().add(new Point2D(0, oldDy));
              element.getPath().add(new Point2D(0, 0));
            }
            // Straights and pointers keep two points, the origin and the end point (dx, dy);
            // setElement reads the end from index 1. For other types the path stays as it is, but
            // the old value is updated and the list redrawn.
            if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER) {
              element.getPath().clear();
              element.getPath().add(new Point2D(0, 0));
              element.getPath().add(new Point2D(oldDx, oldDy));
            }
            cavelistController.drawCaves();
          }
        }
      }
    });

    // Reagieren auf den Verlust des Fokus auf y-Relativkoordinaten bei diskreten Elementen z.B: Rechteck FRAME
    dy.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue && element != null) {
          double number = 0;
          try {
            number = (Math.round(Double.parseDouble(dy.getText().replace(",", ".")) * 100.)) / 100.;
          } catch (Exception e) {
            number = 0;
          }
          dy.setText(df.format(number));
          if (number != (Math.round(100. * oldDy)) / 100.) {
            if (zeichnung != null) {
              zeichnung.changeSelected();
            }
            oldDy = number;
            // Builds the same paths as the dx listener, using the stored oldDx, so both fields
            // always produce the same shape.
            if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
                || element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT) {
              element.getPath().clear();
              element.getPath().add(new Point2D(0, 0));
              element.getPath().add(new Point2D(oldDx, 0));
              element.getPath().add(new Point2D(oldDx, oldDy));
              element.getPath().add(new Point2D(0, oldDy));
              element.getPath().add(new Point2D(0, 0));
            }
            if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER) {
              element.getPath().clear();
              element.getPath().add(new Point2D(0, 0));
              element.getPath().add(new Point2D(oldDx, oldDy));
            }
            cavelistController.drawCaves();
          }
        }
      }
    });

    // Reagieren auf den Verlust des Fokus auf Radius bei Distreten Kreisen
    radius.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
        if (!newPropertyValue && element != null) {
          double number = 0;
          try {
            number = (Math.round(Double.parseDouble(radius.getText().replace(",", ".")) * 100.)) / 100.;
          } catch (Exception e) {
            number = 0;
          }
          radius.setText(df.format(number));
          if (number != (Math.round(100. * oldRadius)) / 100.) {
            if (zeichnung != null) {
              zeichnung.changeSelected();
            }
            oldRadius = number;
            // A circle path is its centre (0,0) and one point (r,0) on the edge; other types keep
            // their path.
            if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL) {
              element.getPath().clear();
              element.getPath().add(new Point2D(0, 0));
              element.getPath().add(new Point2D(oldRadius, 0));
            }
            cavelistController.drawCaves();
          }
        }
      }
    });

  }

  /**
   *
   * Setzt das anzuzeigende Element, wenn ein Element selektiert ist oder sich verändert hat
   *
   * @param zeichnung
   *          Hauptzeichnung oder Höhlenkörper
   * @param element
   *          Element auf das fokus liegt
   */
  public void setElement(Zeichnung zeichnung, Element element) {
    // A null element hides the whole view and every group; the fields keep their last text.
    if (element == null) {
      setVisible(false);
      groupKoordinaten.setVisible(false);
      groupDelta.setVisible(false);
      groupRadius.setVisible(false);
    } else {
      // Group visibility is only recomputed when a different element arrives; passing the same
      // element again just refreshes the values below.
      if (this.element != element) {
        setVisible(true);
        groupKoordinaten.setVisible(true);
        if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
            || element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT
            || element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER) {
          groupDelta.setVisible(true);
        } else {
          groupDelta.setVisible(false);
        }
        if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL) {
          groupRadius.setVisible(true);
        } else {
          groupRadius.setVisible(false);
        }
      }

      // Values are reloaded on every call, so changes made elsewhere, for example by dragging in
      // the drawing, show up when setElement is called again.
      oldX = element.getX();
      oldY = element.getY();
      x.setText(df.format(oldX));
      y.setText(df.format(oldY));
      if (element.getType() == DrawTypes.FRAME || element.getType() == DrawTypes.FRAME_FILL
          || element.getType() == DrawTypes.BITMAP || element.getType() == DrawTypes.BITMAP_FIT) {
        oldDx = 0;
        oldDy = 0;
        // A path with fewer than three points shows a size of 0 by 0.
        if (element.getPath().size() >= 3) {
          oldDx = element.getPath().get(2).getX();
          oldDy = element.getPath().get(2).getY();
        }
        dx.setText(df.format(oldDx));
        dy.setText(df.format(oldDy));
      }
      if (element.getType() == DrawTypes.STRAIGHT || element.getType() == DrawTypes.POINTER) {
        oldDx = 0;
        oldDy = 0;
        if (element.getPath().size() >= 2) {
          oldDx = element.getPath().get(1).getX();
          oldDy = element.getPath().get(1).getY();
        }
        dx.setText(df.format(oldDx));
        dy.setText(df.format(oldDy));
      }
      if (element.getType() == DrawTypes.CIRCLE || element.getType() == DrawTypes.CIRCLE_FILL) {
        oldRadius = 0;
        if (element.getPath().size() >= 2) {
          // The radius is the distance of the second path point from the origin, e.g. a point
          // (3,4) gives 5; an edit later writes it back as (5,0).
          oldRadius = Math.sqrt(element.getPath().get(1).getX() * element.getPath().get(1).getX()
              + element.getPath().get(1).getY() * element.getPath().get(1).getY());
        }
        radius.setText(df.format(oldRadius));
      }
    }
    // Both references are stored after the fields are filled; a null element is stored too, which
    // stops the listeners from writing.
    this.zeichnung = zeichnung;
    this.element = element;
  }

  /**
   * Setzt die Referenz auf die Hauptanwendung.
   *
   * @param mainApp
   *          Hauptanwendung
   */
  public void setMainApp(BrataTor mainApp) {
    this.mainApp = mainApp;
  }

  /**
   * Setzt die Referenz auf den Zeichnungscontroller.
   *
   * @param drawingController
   *          Zeichnungscontroller
   */
  public void setDrawingController(DrawingController drawingController) {
    this.drawingController = drawingController;
  }

  /**
   * Setzt die Referenz auf den Höhlenlisten controller.
   *
   * @param cavelistController
   *          Höhlenlisten controller
   */
  public void setCaveListController(CaveListController cavelistController) {
    this.cavelistController = cavelistController;
  }

  /**
   * Show or hide controller.
   *
   * @param visible
   *          true for show, false for hide
   */
  public void setVisible(boolean visible) {
    // Hides only the outer box; setElement switches the inner groups separately.
    elementView.setVisible(visible);
  }

  public void requestFocus() {
    // Lets callers start editing at the first field; this also commits any field that had focus
    // before.
    this.x.requestFocus();
  }
}
