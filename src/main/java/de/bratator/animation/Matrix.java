/*
 * A 4×4 homogeneous matrix for row vectors: a point is multiplied from the left, so row 3 holds
 * the translation and column 3 yields the perspective divisor w. Callers build a transform by
 * starting from Clear (the identity) and calling Mult with simple step matrices. MultPunkt and
 * MultLinie then project points and line segments, dividing x and y by w and treating points with
 * w <= 0 separately.
 */
package de.bratator.animation;

import de.bratator.model.Punkt;

//***************************************************************************
//                             Matrix.java
//***************************************************************************

public class Matrix {

   /**
    * Indexed as m[row][column].
    */
   public double m[][] = new double[4][4];

   public Matrix() {
       Clear();
   }

   /**
    * Resets the matrix to the identity; each diagonal entry is set after its row has been zeroed.
    */
   public void Clear() {
      for (int y=0; y < 4; y++) {
         for (int x=0; x < 4; x++) {
            m[y][x] = 0.0;
         }
         m[y][y] = 1.0;
      }
   }

   /**
    * x is the row and y the column; indices outside 0..3 are ignored without error.
    */
   public void Set(int x, int y, double v) {
      if (x < 0 || x > 3) return;
      if (y < 0 || y > 3) return;
      m[x][y] = v;
   }

   /**
    * Copies every element of m_org into this matrix's own array.
    */
   public void Set(Matrix m_org) {
      for (int y=0; y < 4; y++) {
         for (int x=0; x < 4; x++) {
            m[y][x] = m_org.m[y][x];
         }
      }
   }

   public void Print() {
      for (int y=0; y < 4; y++) {
         for (int x=0; x < 4; x++) {
            System.out.print(m[y][x] + " ");
         }
         System.out.println("");
      }
      System.out.println("");
   }

   /**
    * Replaces this matrix with m_org × this, so a transform built by repeated Mult applies its
    * most recently added step to a point first. The product is collected in a temporary matrix,
    * because overwriting m while it is still being read would corrupt the remaining sums.
    */
   public void Mult(Matrix m_org) {

      Matrix erg = new Matrix();
      Matrix m1 = this;
      Matrix m2 = m_org;

      for (int y=0; y < 4; y++) {
         for (int x=0; x < 4; x++) {
            erg.m[y][x] = m2.m[y][0] * m1.m[0][x] +
                          m2.m[y][1] * m1.m[1][x] +
                          m2.m[y][2] * m1.m[2][x] +
                          m2.m[y][3] * m1.m[3][x];
         }
      }
      for (int y=0; y < 4; y++) {
         for (int x=0; x < 4; x++) {
            m1.m[y][x] = erg.m[y][x];
         }
      }
   }

   /**
    * Projects P into a new point: x and y are divided by w, and z keeps its undivided value. A
    * point with w <= 0 lies behind the projection plane and comes back as (0, 0, 0).
    */
   public Punkt MultPunkt(Punkt P) {

      Punkt P2 = new Punkt();
      double z;

      P2.x = P.x * m[0][0] + P.y * m[1][0] + P.z * m[2][0] + m[3][0];
      P2.y = P.x * m[0][1] + P.y * m[1][1] + P.z * m[2][1] + m[3][1];
      P2.z = P.x * m[0][2] + P.y * m[1][2] + P.z * m[2][2] + m[3][2];

      z = P.x * m[0][3] + P.y * m[1][3] + P.z * m[2][3] + m[3][3];
      if (z > 0) {
         P2.x /= z;
         P2.y /= z;
      }
      else {
         P2.x = 0;
         P2.y = 0;
         P2.z = 0;
      }
      return P2;
   }

   /**
    * Projects the segment P1–P2 into NeuP1 and NeuP2. If both ends have w > 0 they are projected
    * as in MultPunkt. If both have w <= 0, both outputs are set to (0, 0, -1). If only one end is
    * behind the plane, that end is replaced by the point where the segment crosses to just above w
    * = 0.
    */
   public void MultLinie(Punkt P1, Punkt P2, Punkt NeuP1, Punkt NeuP2) {

      Punkt Dvk = new Punkt();
      Punkt Pk = new Punkt();
      double ep1, ep2;

      ep1 = P1.x * m[0][3] + P1.y * m[1][3] + P1.z * m[2][3] + m[3][3];
      ep2 = P2.x * m[0][3] + P2.y * m[1][3] + P2.z * m[2][3] + m[3][3];

      if (ep1 > 0 && ep2 > 0) {
         NeuP1.x = P1.x * m[0][0] + P1.y * m[1][0] + P1.z * m[2][0] + m[3][0];
         NeuP1.y = P1.x * m[0][1] + P1.y * m[1][1] + P1.z * m[2][1] + m[3][1];
         NeuP1.z = P1.x * m[0][2] + P1.y * m[1][2] + P1.z * m[2][2] + m[3][2];
         NeuP1.x /= ep1;
         NeuP1.y /= ep1;

         NeuP2.x = P2.x * m[0][0] + P2.y * m[1][0] + P2.z * m[2][0] + m[3][0];
         NeuP2.y = P2.x * m[0][1] + P2.y * m[1][1] + P2.z * m[2][1] + m[3][1];
         NeuP2.z = P2.x * m[0][2] + P2.y * m[1][2] + P2.z * m[2][2] + m[3][2];
         NeuP2.x /= ep2;
         NeuP2.y /= ep2;
         return;
      }
      else {
         if (ep1 <= 0 && ep2 <= 0) {
         NeuP1.x = 0;
         NeuP1.y = 0;
         NeuP1.z = -1;

         NeuP2.x = 0;
         NeuP2.y = 0;
         NeuP2.z = -1;
         return;
         }
         else {
            // Bisection: the step starts at half the segment and halves every round. It moves
            // toward P2 while w <= 0 and back while w >= 0.001, until 0 < w < 0.001. After k
            // rounds the step is the segment length divided by 2^k.
            if (ep1 <= 0) {
               // Schnittpunkt mit der Projektionsebene per Bisektion von P1 aus suchen
               Dvk.x=P2.x - P1.x;
               Dvk.y=P2.y - P1.y;
               Dvk.z=P2.z - P1.z;
               Pk.x=P1.x;
               Pk.y=P1.y;
               Pk.z=P1.z;

               do {
                  Dvk.x=Dvk.x / 2;
                  Dvk.y=Dvk.y / 2;
                  Dvk.z=Dvk.z / 2;
                  if (ep1 <= 0) {
                     Pk.x=Pk.x + Dvk.x;
                     Pk.y=Pk.y + Dvk.y;
                     Pk.z=Pk.z + Dvk.z;
                  }
                  else {
                     Pk.x=Pk.x - Dvk.x;
                     Pk.y=Pk.y - Dvk.y;
                     Pk.z=Pk.z - Dvk.z;
                  }
                  ep1=Pk.x * m[0][3] + Pk.y * m[1][3] + Pk.z * m[2][3] + m[3][3];
               } while (ep1 <= 0 || ep1 >= 0.001);
               // The clipped end is divided by a w below 0.001, so its projected x and y become
               // large and lie far out along the line's screen direction.
               NeuP1.x = Pk.x * m[0][0] + Pk.y * m[1][0] + Pk.z * m[2][0] + m[3][0];
               NeuP1.y = Pk.x * m[0][1] + Pk.y * m[1][1] + Pk.z * m[2][1] + m[3][1];
               NeuP1.z = Pk.x * m[0][2] + Pk.y * m[1][2] + Pk.z * m[2][2] + m[3][2];
               NeuP1.x = NeuP1.x / ep1;
               NeuP1.y = NeuP1.y / ep1;

               NeuP2.x = P2.x * m[0][0] + P2.y * m[1][0] + P2.z * m[2][0] + m[3][0];
               NeuP2.y = P2.x * m[0][1] + P2.y * m[1][1] + P2.z * m[2][1] + m[3][1];
               NeuP2.z = P2.x * m[0][2] + P2.y * m[1][2] + P2.z * m[2][2] + m[3][2];
               NeuP2.x = NeuP2.x / ep2;
               NeuP2.y = NeuP2.y / ep2;
               return;
            }
            else {
               // Mirror case: P2 is behind the plane, so the search starts at P2 and moves toward
               // P1.
               if (ep2 <= 0) {
                  // Schnittpunkt mit der Projektionsebene per Bisektion von P2 aus suchen
                  Dvk.x=P1.x - P2.x;
                  Dvk.y=P1.y - P2.y;
                  Dvk.z=P1.z - P2.z;
                  Pk.x=P2.x;
                  Pk.y=P2.y;
                  Pk.z=P2.z;
                  do {
                     Dvk.x=Dvk.x / 2;
                     Dvk.y=Dvk.y / 2;
                     Dvk.z=Dvk.z / 2;
                     if (ep2 <= 0) {
                        Pk.x=Pk.x + Dvk.x;
                        Pk.y=Pk.y + Dvk.y;
                        Pk.z=Pk.z + Dvk.z;
                     }
                     else {
                        Pk.x=Pk.x - Dvk.x;
                        Pk.y=Pk.y - Dvk.y;
                        Pk.z=Pk.z - Dvk.z;
                     }
                     ep2=Pk.x * m[0][3] + Pk.y * m[1][3] + Pk.z * m[2][3] + m[3][3];
                  } while (ep2 <= 0 || ep2 >= 0.001);
                  NeuP1.x = P1.x * m[0][0] + P1.y * m[1][0] + P1.z * m[2][0] + m[3][0];
                  NeuP1.y = P1.x * m[0][1] + P1.y * m[1][1] + P1.z * m[2][1] + m[3][1];
                  NeuP1.z = P1.x * m[0][2] + P1.y * m[1][2] + P1.z * m[2][2] + m[3][2];
                  NeuP1.x = NeuP1.x / ep1;
                  NeuP1.y = NeuP1.y / ep1;

                  NeuP2.x = Pk.x * m[0][0] + Pk.y * m[1][0] + Pk.z * m[2][0] + m[3][0];
                  NeuP2.y = Pk.x * m[0][1] + Pk.y * m[1][1] + Pk.z * m[2][1] + m[3][1];
                  NeuP2.z = Pk.x * m[0][2] + Pk.y * m[1][2] + Pk.z * m[2][2] + m[3][2];
                  NeuP2.x=NeuP2.x / ep2;
                  NeuP2.y = NeuP2.y / ep2;
               }
            }
         }
      }
   }
}
