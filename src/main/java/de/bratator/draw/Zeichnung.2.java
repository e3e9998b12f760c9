package de.bratator.draw;

import java.util.ArrayList;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB writes these properties in exactly this order, with elements last. Every name must match a
 * bound property of the class, or building the JAXB context fails.
 */
@XmlType(
      propOrder =
            {
                  "drawing_id",
                  "bezeichnung",
                  "displayType",
                  "maßstab",
                  "drawGrid",
                  "drawMesslinien",
                  "regel",
                  "auswahl",
                  "selected",
                  "draftFile",
                  "draftX",
                  "draftY",
                  "draftZoom",
                  "draftAngle",
                  "draftMirror",
                  "draftDisplay",
                  "elements"
            }
)

public class Zeichnung {

      // -----------------------------------------------------------------------------------------------------------------
      // Klasse Zeichnung
      // -----------------------------------------------------------------------------------------------------------------

      private ObservableList<Element> elements = FXCollections.observableArrayList(me -> new Observable[]{me.orderProperty(), me.selectedProperty()});

      // -----------------------------------------------------------------------------------------------------------------
      // Undo / Redo
      // -----------------------------------------------------------------------------------------------------------------

      private ObservableList<Element> undoList = FXCollections.observableArrayList();

      private ObservableList<Element> redoList = FXCollections.observableArrayList();

      // One Bezier instance serves every path reinterpolation in this class.
      private Bezier b = new Bezier();


      // -----------------------------------------------------------------------------------------------------------------
      // Methoden für den Cursor oder die Maus
      // -----------------------------------------------------------------------------------------------------------------

      public void mirrorSelectedCursor(Point2D mp)
      {
            // für Undo-Redo
            ObservableList<Element> dList = FXCollections.observableArrayList();
            // This works on clones of the selected elements and swaps them in afterwards, so the
            // originals stay untouched until the second loop.
            Element tmp = null;

            int ug = 0;

            // The group id is the last entry's group plus one, or 0 when undoList is empty. If the
            // last group is 4, this call uses 5. All entries written by one call share that id.
            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // Spiegelung der markierten Elemente um die Maus Position
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        // Undo muss zweimal gesetzt werden, weil die Elemente nacher getauscht werden
                        tmp = e.clone();

                        tmp.setUndoGroup(ug);
                        // The reference lets the second loop remove exactly the original object
                        // this clone was made from.
                        tmp.setUndoRef(e);

                        // This mirrors about the vertical line through the mouse x. With mp.x = 10
                        // and x = 4 the new x is 16. y is not changed.
                        tmp.setX(2 * mp.getX() - e.getX());

                        DrawGroup dg = getDrawGroup(e.getType());

                        // Text and legend angles are negated, so 30 becomes -30.
                        if (dg == DrawGroup.TEXT || dg == DrawGroup.SYMBOL_LEGENDE) tmp.setAngle(-e.getAngle());

                        // Free and random symbols take 180 - angle, so 30 becomes 150. Custom
                        // symbols and other groups keep their angle.
                        if (dg == DrawGroup.SYMBOL_FREE || dg == DrawGroup.SYMBOL_RANDOM)
                              tmp.setAngle(180 - e.getAngle());

                        // Lines flip the sign of their scale instead of an angle.
                        if (dg == DrawGroup.LINE)
                              tmp.setScale(-e.getScale());

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              // Path points are relative to the element origin, so only the sign
                              // of x flips: (3,2) becomes (-3,2).
                              lp.add(new Point2D(-e.getPath().get(i).getX(), e.getPath().get(i).getY()));
                        }

                        tmp.setPath(lp);

                        // Without this the clone would keep the bezier of the unmirrored path.
                        tmp.setBezier(b.interpolate(tmp.getPath(), tmp.getCurve()));

                        // The copy is marked selected so the mirrored elements remain the
                        // selection once they replace the originals.
                        tmp.setSelected(true);

                        dList.add(tmp);
                  }
            }

            for (Element e : dList)
            {
                  // The originals are replaced in a second pass so that elements is not changed
                  // while the loop above iterates over it. Passing the same ug to both calls ties
                  // the removal and the addition of every mirrored element to one group.
                  remove(e.getUndoRef(), ug);
                  add(e, ug);
            }
            // Every edit that writes undo entries clears the redo history.
            redoList.clear();
      }

      // This changes the selected elements in place. Nothing is written to undoList or redoList
      // here.
      public void scaleSelectedCursor(Point2D mp, double s)
      {
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        double x0 = e.getX() - mp.getX();
                        double y0 = e.getY() - mp.getY();

                        // The scale factor is 1 + s. With mp = (10,10), an element at (14,10) and
                        // s = 0.5, the new position is (16,10). s = 0 changes nothing, s = -1
                        // moves everything onto mp, and s < -1 flips through it.
                        double x1 = (1 + s) * x0;
                        double y1 = (1 + s) * y0;

                        double xp = x1 + mp.getX();
                        double yp = y1 + mp.getY();

                        e.setX(xp);
                        e.setY(yp);

                        // Only random symbols also grow their own scale. Other elements change
                        // size through their path alone.
                        if (getDrawGroup(e.getType()) == DrawGroup.SYMBOL_RANDOM)
                              e.setScale(e.getScale() * (1 + s));

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              double x = e.getPath().get(i).getX();
                              double y = e.getPath().get(i).getY();

                              // Path points scale about the element origin, not about the mouse
                              // position.
                              lp.add(new Point2D((1 + s) * x, (1 + s) * y));
                        }

                        e.setPath(lp);

                        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
                  }
            }
      }

      public void rotateSelectedCursor(Point2D mp, double deg)
      {
            // TEXT-ELEMENTE gedreht?
            boolean text_r = true;

            for (Element e : elements)
            {
                  // text_r stays true only when every selected element is in DrawGroup.TEXT, which
                  // includes an empty selection. One other selected element, even a bitmap that is
                  // skipped below, keeps all text angles unchanged.
                  if (e.isSelected() && getDrawGroup(e.getType()) != DrawGroup.TEXT)
                        text_r = false;
            }

            // Drehung der markierten Elemente um die Maus Position
            for (Element e : elements)
            {
                  // Bitmaps are left out entirely: their position, path and angle stay as they
                  // are.
                  if (e.isSelected() && e.getType() != DrawTypes.BITMAP && e.getType() != DrawTypes.BITMAP_FIT)
                  {
                        double x0 = e.getX() - mp.getX();
                        double y0 = e.getY() - mp.getY();

                        // This rotates the offset from the mouse position, with deg converted to
                        // radians. For deg = 90, offset (1,0) becomes (0,-1) and (0,1) becomes
                        // (1,0).
                        double x1 = x0 * Math.cos(deg / 180 * Math.PI) + y0 * Math.sin(deg / 180 * Math.PI);
                        double y1 = -x0 * Math.sin(deg / 180 * Math.PI) + y0 * Math.cos(deg / 180 * Math.PI);

                        double xp = x1 + mp.getX();
                        double yp = y1 + mp.getY();

                        e.setX(xp);
                        e.setY(yp);

                        DrawGroup dg = getDrawGroup(e.getType());

                        // Because && binds tighter than ||, text_r only limits TEXT elements. Free
                        // and random symbols always turn, and custom symbols turn only when their
                        // symbol exists and allows rotation.
                        if (dg == DrawGroup.TEXT && text_r || dg == DrawGroup.SYMBOL_FREE || dg == DrawGroup.SYMBOL_RANDOM || (dg == DrawGroup.SYMBOL_CUSTOM && e.getSymbol() != null && e.getSymbol().isRotate()))
                              e.setAngle(e.getAngle() + deg);

                        ArrayList<Point2D> lp = new ArrayList<>();

                        for (int i = 0; i < e.getPath().size(); i++)
                        {
                              double x = e.getPath().get(i).getX();
                              double y = e.getPath().get(i).getY();

                              // Path points are relative to the element origin and turn about that
                              // origin by the same angle, so the shape turns along with its
                              // position.
                              double x2 = x * Math.cos(deg / 180 * Math.PI) + y * Math.sin(deg / 180 * Math.PI);
                              double y2 = -x * Math.sin(deg / 180 * Math.PI) + y * Math.cos(deg / 180 * Math.PI);

                              lp.add(new Point2D(x2, y2));
                        }

                        e.setPath(lp);

                        // The bezier is derived from path and curve, so it must be rebuilt after
                        // the path changes or it keeps the old shape.
                        e.setBezier(b.interpolate(e.getPath(), e.getCurve()));
                  }
            }
      }

      // Only the origin moves. Path points are relative to it, so path and bezier need no rebuild.
      // No undo entry is written here.
      public void moveSelected(Point2D vp)
      {
            // Translation der markierten Elemente
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        e.setX(e.getX() + vp.getX());
                        e.setY(e.getY() + vp.getY());
                  }
            }
      }

      public void changeSelected()
      {
            // für UNDO
            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // markierte Elemente im Undo-Stack sichern
            for (Element e : elements)
            {
                  if (e.isSelected())
                  {
                        // The attributes are set on the live element before cloning so the stored
                        // clone carries the command, the group and the reference back. The clone
                        // holds the state at call time, so this must run before the selection is
                        // changed.
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        undoList.add(e.clone());
                  }
            }

            redoList.clear();
      }

      // This works like changeSelected for a single element, opening a new group on every call.
      public void change(Element e)
      {
            // für UNDO
            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // Element im Undo-Stack sichern
            e.setUndoCommand(UndoCommand.CHANGE);
            e.setUndoGroup(ug);
            e.setUndoRef(e);
            // A null e fails at the first setter, before anything is stored.
            undoList.add(e.clone());

            redoList.clear();
      }

      public void changeTypeSelected(DrawTypes dt)
      {
            // für UNDO, nur für Linien und Text
            int ug = 0;

            DrawGroup dg = getDrawGroup(dt);

            // Only line and text types are accepted. Other types return before undo or redo are
            // touched.
            if (dg != DrawGroup.LINE && dg != DrawGroup.TEXT)
                  return;

            if (undoList.size() > 0)
                  ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            // markierte Elemente im Undo-Stack sichern
            for (Element e : elements)
            {
                  // Only selected elements of the same group as dt change, so a text type never
                  // lands on a line. The snapshot comes before setType, so the clone keeps the old
                  // type.
                  if (e.isSelected() && getDrawGroup(e.getType()) == dg)
                  {
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        undoList.add(e.clone());

                        e.setType(dt);
                  }
            }

            // The redo history is cleared even when no element matched.
            redoList.clear();
      }

      public void changeSmallLineSelected(boolean small)
      {
            // für Undo-Redo
            // markierte Elemente im Undo-Stack sichern

            int ug = 0;

            if (undoList.size() > 0) ug = undoList.get(undoList.size() - 1).getUndoGroup() + 1;

            for (Element e : elements)
            {
                  // Every selected line gets an undo snapshot, even when its type has no small or
                  // large counterpart and stays unchanged.
                  if (e.isSelected() && getDrawGroup(e.getType()) == DrawGroup.LINE)
                  {
                        e.setUndoCommand(UndoCommand.CHANGE);
                        e.setUndoGroup(ug);
                        e.setUndoRef(e);
                        undoList.add(e.clone());

                        // This mapping is not one-to-one. DASH_2 and OVER both become DASH_2_2,
                        // but the way back yields DASH_2, so an OVER line does not return to OVER.
                        // UNDER pairs with UNDER_2, not UNDER_2_2.
                        if (small)
                        {
                              if (e.getType() == DrawTypes.PUIT_1)
                                    e.setType(DrawTypes.PUIT_1_2);
                              else if (e.getType() == DrawTypes.PUIT_2)
                                    e.setType(DrawTypes.PUIT_2_2);
                              else if (e.getType() == DrawTypes.PUIT_3)
                                    e.setType(DrawTypes.PUIT_3_2);
                              else if (e.getType() == DrawTypes.PUIT_4)
                                    e.setType(DrawTypes.PUIT_4_2);
                              else if (e.getType() == DrawTypes.PUIT_5)
                                    e.setType(DrawTypes.PUIT_5_2);
                              else if (e.getType() == DrawTypes.PUIT_6)
                                    e.setType(DrawTypes.PUIT_6_2);
                              else if (e.getType() == DrawTypes.RESS_1)
                                    e.setType(DrawTypes.RESS_1_2);
                              else if (e.getType() == DrawTypes.RESS_2)
                                    e.setType(DrawTypes.RESS_2_2);
                              else if (e.getType() == DrawTypes.RESS_3)
                                    e.setType(DrawTypes.RESS_3_2);
                              else if (e.getType() == DrawTypes.DASH_1)
                                    e.setType(DrawTypes.DASH_1_2);
                              else if (e.getType() == DrawTypes.DASH_2 || e.getType() == DrawTypes.OVER)
                                    e.setType(DrawTypes.DASH_2_2);
                              else if (e.getType() == DrawTypes.DASH_3)
                                    e.setType(DrawTypes.DASH_3_2);
                              else if (e.getType() == DrawTypes.DASH_4)
                                    e.setType(DrawTypes.DASH_4_2);
                              else if (e.getType() == DrawTypes.DASH_5)
                                    e.setType(DrawTypes.DASH_5_2);
                              else if (e.getType() == DrawTypes.DASH_6)
                                    e.setType(DrawTypes.DASH_6_2);

                                  // FARBIG A
                              else if (e.getType() == DrawTypes.PUIT_1_E)
                                    e.setType(DrawTypes.PUIT_1_2_E);
                              else if (e.getType() == DrawTypes.PUIT_4_E)
                                    e.setType(DrawTypes.PUIT_4_2_E);
                              else if (e.getType() == DrawTypes.RESS_1_E)
                                    e.setType(DrawTypes.RESS_1_2_E);
                              else if (e.getType() == DrawTypes.DASH_1_E)
                                    e.setType(DrawTypes.DASH_1_2_E);
                              else if (e.getType() == DrawTypes.DASH_4_E)
                                    e.setType(DrawTypes.DASH_4_2_E);


                                  // FARBIG B
                              else if (e.getType() == DrawTypes.PUIT_2_E)
                                    e.setType(DrawTypes.PUIT_2_2_E);
                              else if (e.getType() == DrawTypes.PUIT_5_E)
                                    e.setType(DrawTypes.PUIT_5_2_E);
                              else if (e.getType() == DrawTypes.RESS_2_E)
                                    e.setType(DrawTypes.RESS_2_2_E);
                              else if (e.getType() == DrawTypes.DASH_2_E)
                                    e.setType(DrawTypes.DASH_2_2_E);
                              else if (e.getType() == DrawTypes.DASH_5_E)
                                    e.setType(DrawTypes.DASH_5_2_E);

                                  // FARBIG C
                              else if (e.getType() == DrawTypes.PUIT_3_E)
                                    e.setType(DrawTypes.PUIT_3_2_E);
                              else if (e.getType() == DrawTypes.PUIT_6_E)
                                    e.setType(DrawTypes.PUIT_6_2_E);
                              else if (e.getType() == DrawTypes.RESS_3_E)
                                    e.setType(DrawTypes.RESS_3_2_E);
                              else if (e.getType() == DrawTypes.DASH_3_E)
                                    e.setType(DrawTypes.DASH_3_2_E);
                              else if (e.getType() == DrawTypes.DASH_6_E)
                                    e.setType(DrawTypes.DASH_6_2_E);
                              else if (e.getType() == DrawTypes.UNDER_1)
                                    e.setType(DrawTypes.UNDER_1_2);
                              else if (e.getType() == DrawTypes.UNDER)
                                    e.setType(DrawTypes.UNDER_2);
                              else if (e.getType() == DrawTypes.UNDER_3)
                                    e.setType(DrawTypes.UNDER_3_2);
                              else if (e.getType() == DrawTypes.CEILING_1)
                                    e.setType(DrawTypes.CEILING_1_2);
                              else if (e.getType() == DrawTypes.CEILING_2)
                                    e.setType(DrawTypes.CEILING_2_2);
                              else if (e.getType() == DrawTypes.CEILING_3)
                                    e.setType(DrawTypes.CEILING_3_2);
                              else if (e.getType() == DrawTypes.SINTER_1)
                                    e.setType(DrawTypes.SINTER_1_2);
                              else if (e.getType() == DrawTypes.SINTER_2)
                                    e.setType(DrawTypes.SINTER_2_2);
                              else if (e.getType() == DrawTypes.SINTER_3)
                                    e.setType(DrawTypes.SINTER_3_2);
                              else if (e.getType() == DrawTypes.DOT_1)
                                    e.setType(DrawTypes.DOT_1_2);
                              else if (e.getType() == DrawTypes.DOT_2)
                                    e.setType(DrawTypes.DOT_2_2);
                              else if (e.getType() == DrawTypes.DOT_3)
                                    e.setType(DrawTypes.DOT_3_2);
                              else if (e.getType() == DrawTypes.DOT_1_E)
                                    e.setType(DrawTypes.DOT_1_2_E);
                              else if (e.getType() == DrawTypes.DOT_2_E)
                                    e.setType(DrawTypes.DOT_2_2_E);
                              else if (e.getType() == DrawTypes.DOT_3_E)
                                    e.setType(DrawTypes.DOT_3_2_E);
                        }
                        else
                        {
                              // This is the reverse mapping. Types that are already large, or have
                              // no counterpart, stay as they are.
                              if (e.getType() == DrawTypes.PUIT_1_2)
                                    e.setType(DrawTypes.PUIT_1);
                              else if (e.getType() == DrawTypes.PUIT_2_2)
                                    e.setType(DrawTypes.PUIT_2);
                              else if (e.getType() == DrawTypes.PUIT_3_2)
                                    e.setType(DrawTypes.PUIT_3);
                              else if (e.getType() == DrawTypes.PUIT_4_2)
                                    e.setType(DrawTypes.PUIT_4);
                              else if (e.getType() == DrawTypes.PUIT_5_2)
                                    e.setType(DrawTypes.PUIT_5);
                              else if (e.getType() == DrawTypes.PUIT_6_2)
                                    e.setType(DrawTypes.PUIT_6);
                              else if (e.getType() == DrawTypes.RESS_1_2)
                                    e.setType(DrawTypes.RESS_1);
                              else if (e.getType() == DrawTypes.RESS_2_2)
                                    e.setType(DrawTypes.RESS_2);
                              else if (e.getType() == DrawTypes.RESS_3_2)
                                    e.setType(DrawTypes.RESS_3);
                              else if (e.getType() == DrawTypes.DASH_1_2)
                                    e.setType(DrawTypes.DASH_1);
                              else if (e.getType() == DrawTypes.DASH_2_2)
                                    e.setType(DrawTypes.DASH_2);
                              else if (e.getType() == DrawTypes.DASH_3_2)
                                    e.setType(DrawTypes.DASH_3);
                              else if (e.getType() == DrawTypes.DASH_4_2)
                                    e.setType(DrawTypes.DASH_4);
                              else if (e.getType() == DrawTypes.DASH_5_2)
                                    e.setType(DrawTypes.DASH_5);
                              else if (e.getType() == DrawTypes.DASH_6_2)
                                    e.setType(DrawTypes.DASH_6);

                                  // FARBIG A
                              else if (e.getType() == DrawTypes.PUIT_1_2_E)
                                    e.setType(DrawTypes.PUIT_1_E);
                              else if (e.getType() == DrawTypes.PUIT_4_2_E)
                                    e.setType(DrawTypes.PUIT_4_E);
                              else if (e.getType() == DrawTypes.RESS_1_2_E)
                                    e.setType(DrawTypes.RESS_1_E);
                              else if (e.getType() == DrawTypes.DASH_1_2_E)
                                    e.setType(DrawTypes.DASH_1_E);
                              else if (e.getType() == DrawTypes.DASH_4_2_E)
                                    e.setType(DrawTypes.DASH_4_E);

                                  // FARBIG B
                              else if (e.getType() == DrawTypes.PUIT_2_2_E)
                                    e.setType(DrawTypes.PUIT_2_E);
                              else if (e.getType() == DrawTypes.PUIT_5_2_E)
                                    e.setType(DrawTypes.PUIT_5_E);
                              else if (e.getType() == DrawTypes.RESS_2_2_E)
                                    e.setType(DrawTypes.RESS_2_E);
                              else if (e.getType() == DrawTypes.DASH_2_2_E)
                                    e.setType(DrawTypes.DASH_2_E);
                              else if (e.getType() == DrawTypes.DASH_5_2_E)
                                    e.setType(DrawTypes.DASH_5_E);

                                  // FARBIG C
                              else if (e.getType() == DrawTypes.PUIT_3_2_E)
                                    e.setType(DrawTypes.PUIT_3_E);
                              else if (e.getType() == DrawTypes.PUIT_6_2_E)
                                    e.setType(DrawTypes.PUIT_6_E);
                              else if (e.getType() == DrawTypes.RESS_3_2_E)
                                    e.setType(DrawTypes.RESS_3_E);
                              else if (e.getType() == DrawTypes.DASH_3_2_E)
                                    e.setType(DrawTypes.DASH_3_E);
                              else if (e.getType() == DrawTypes.DASH_6_2_E)
                                    e.setType(DrawTypes.DASH_6_E);
                              else if (e.getType() == DrawTypes.UNDER_1_2)
                                    e.setType(DrawTypes.UNDER_1);
                              else if (e.getType() == DrawTypes.UNDER_2)
                                    e.setType(DrawTypes.UNDER);
                              else if (e.getType() == DrawTypes.UNDER_3_2)
                                    e.setType(DrawTypes.UNDER_3);
                              else if (e.getType() == DrawTypes.CEILING_1_2)
                                    e.setType(DrawTypes.CEILING_1);
                              else if (e.getType() == DrawTypes.CEILING_2_2)
                                    e.setType(DrawTypes.CEILING_2);
                              else if (e.getType() == DrawTypes.CEILING_3_2)
                                    e.setType(DrawTypes.CEILING_3);
                              else if (e.getType() == DrawTypes.SINTER_1_2)
                                    e.setType(DrawTypes.SINTER_1);
                              else if (e.getType() == DrawTypes.SINTER_2_2)
                                    e.setType(DrawTypes.SINTER_2);
                              else if (e.getType() == DrawTypes.SINTER_3_2)
                                    e.setType(DrawTypes.SINTER_3);
                              else if (e.getType() == DrawTypes.DOT_1_2)
                                    e.setType(DrawTypes.DOT_1);
                              else if (e.getType() == DrawTypes.DOT_2_2)
                                    e.setType(DrawTypes.DOT_2);
                              else if (e.getType() == DrawTypes.DOT_3_2)
                                    e.setType(DrawTypes.DOT_3);
                              else if (e.getType() == DrawTypes.DOT_1_2_E)
                                    e.setType(DrawTypes.DOT_1_E);
                              else if (e.getType() == DrawTypes.DOT_2_2_E)
                                    e.setType(DrawTypes.DOT_2_E);
                              else if (e.getType() == DrawTypes.DOT_3_2_E)
                                    e.setType(DrawTypes.DOT_3_E);
                        }
                  }
            }

            redoList.clear();
      }

}
