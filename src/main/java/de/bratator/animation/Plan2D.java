/*
 * Builds matrices for a flat view without perspective. NaechstesBild returns one matrix from
 * MatrixPlan2D per MOVE request and then switches modus to MAUS, so repeated calls return null
 * until modus is set back to MOVE. MatrixTeilblatt builds a separate matrix that centres and
 * scales a rectangular region.
 */
package de.bratator.animation;

import de.bratator.enums.DisplayTypes;
import de.bratator.enums.PlanModus;
import de.bratator.model.Punkt;

//***************************************************************************

//                            Plan2D.java

//***************************************************************************

public class Plan2D {

   private DisplayTypes displayType;
   public PlanModus modus;
   volatile boolean animation;

   public Plan2D() {
      animation = false;
   }

   public void Init(DisplayTypes displayType) {
      this.displayType = displayType;
      modus = PlanModus.MOVE;
   }

   public Matrix NaechstesBild(Punkt position, double brennweite) {

    Matrix matrix = null;

      if (modus == PlanModus.MAUS)
         return null;

      matrix = MatrixPlan2D(position, brennweite);
      modus = PlanModus.MAUS;
      return matrix;
   }

   /**
    * Shifts zentrum to the origin, then scales by brennweite/100 with z mirrored: brennweite 200
    * doubles x and y and maps z to -2z. w stays 1, so MultPunkt applies no perspective division.
    */
   public Matrix MatrixPlan2D(Punkt zentrum, double brennweite) {

   Matrix m = new Matrix();
   Matrix tmp = new Matrix();

      m.Clear();
      tmp.Clear();
      tmp.Set(0,0,(brennweite / 100.0));
      tmp.Set(1,1,(brennweite  / 100.0));
      tmp.Set(2,2,-(brennweite  / 100.0));
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(3,0,-zentrum.x);
      tmp.Set(3,1,-zentrum.y);
      tmp.Set(3,2,-zentrum.z);
      m.Mult(tmp);

   return m;
   }

   /**
    * Centres the rectangle spanned by OP and UP, for example shifting by (-5, -10) for corners (0,
    * 0) and (10, 20), and then scales all axes by z_vor; z is not shifted.
    */
   public Matrix MatrixTeilblatt(Punkt OP, Punkt UP, double z_vor) {

   Matrix m = new Matrix();
   Matrix tmp = new Matrix();
   double x, y;

      m.Clear();
      tmp.Clear();
      tmp.Set(0,0,z_vor);
      tmp.Set(1,1,z_vor);
      tmp.Set(2,2,z_vor);
      m.Mult(tmp);
      
      tmp.Clear();
      x = (double)(OP.x + UP.x) / 2.0;
      y = (double)(OP.y + UP.y) / 2.0;
      tmp.Set(3,0,-x);
      tmp.Set(3,1,-y);
      tmp.Set(3,2,0.0);
      m.Mult(tmp);

   return m;
   }

   public void Start() {
      animation = true;
   }


   public void Stop() {
      animation = false;
   }


   public boolean isAnimation() {
      return animation;
   }
}
