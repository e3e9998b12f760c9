/*
 * Moves a camera along a list of stored view positions and turns each step into a 4×4 view matrix.
 * Positions are collected with Add, Insert, Update and Remove. Berechnen turns them into six
 * spline tracks keyed by frame number, and each NaechstesBild call samples those tracks at the
 * current frame, advances the frame and passes the values to MatrixAnimation. The modus field
 * chooses between a single static frame, continuous azimuth rotation, spline playback or no
 * output, while viewpos and animpos carry the camera state from one call to the next. Init must
 * run before NaechstesBild, because the constructor leaves viewpos, animpos and modus null.
 */
package de.bratator.animation;

import de.bratator.enums.AnimationModus;
import de.bratator.model.Punkt;

import java.util.Vector;

//***************************************************************************
//                           Animation.java
//***************************************************************************

public class Animation {

   public Vector<Position> positionen;      // Speicher fÃ¼r die Animations-Positionen
   public int n_Frames;                     // Anzahl der Frames in dieser Animation
   public int n_Pos;                        // Anzahl der Positionen in dieser Animation
   public int n_Animation;                  // aktueller Frame dieser Animation
   /**
    * Playback flag read by NaechstesBild; volatile so that a Start or Stop from another thread is
    * seen by the next call.
    */
   volatile boolean animation;
   /**
    * One spline per camera component; Berechnen rebuilds all six over the same keyframe times, and
    * NaechstesBild samples them at the same frame index.
    */
   Spline splAzimut = new Spline();
   Spline splNeigung = new Spline();
   Spline splAbstand = new Spline();
   Spline splX = new Spline();
   Spline splY = new Spline();
   Spline splZ = new Spline();
	
   public int time;                    // Zeitdauer der Animation in Sek.
   public int frames;                  // Anzahl der Bilder pro Sek. bei der letzten Animation
   public double zoom;
   public boolean repeat;
   public int startpos;                // Startposition in einem Vektor fÃ¼r eine Animation
   public Position viewpos;            // Genaue Ansichts-Position
   public Position animpos;            // Animations-Position
   public AnimationModus modus;
   /**
    * Degrees added to the azimuth on every NaechstesBild call while modus is PITCH; may be
    * negative.
    */
   public int pitch = 0;

   public Animation() {
      positionen = new Vector<Position>(10, 10);
      animation = false;
   }

   /**
    * Resets the position list, counters and settings to defaults and creates fresh viewpos and
    * animpos objects; it must be called before the first NaechstesBild.
    */
   public void Init() {
      positionen.removeAllElements();
      n_Frames = 0;                   // Anzahl der Frames in dieser Animation
      n_Pos = 0;                      // Anzahl der Positionen in dieser Animation
      n_Animation = 0;                // aktueller Frame dieser Animation
      time = 40;                    // Zeitdauer der Animation in Sek.
      frames = 50;                  // Anzahl der Bilder pro Sek. bei der letzten Animation
      zoom = 100;
      repeat = true;
      viewpos = new Position();      // Genaue Ansichts-Position
      animpos = new Position();      // Animations-Position
      modus = AnimationModus.MOVE;
      pitch = 0;
   }

   public void Add(Position pos) {
      positionen.addElement(pos);
   }

   public void Insert(Position pos, int index) {
      positionen.insertElementAt(pos, index);
   }

   public void Update(Position pos, int index) {
      positionen.setElementAt(pos, index);
   }
   
   public void Remove(int index) {
      positionen.remove(index);
   }

   public void RemoveAll() {
      positionen.removeAllElements();
   }

   /**
    * Replaces viewpos with a new Position built from currentpos, so later Set calls on viewpos do
    * not write into the caller's object.
    */
   public void Viewpos(Position currentpos) {
       viewpos = new Position(currentpos);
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

   /**
    * Rebuilds the spline tracks from the stored positions, with keyframe i at frame i*zeit. It
    * returns false, leaving the splines as they were, when there are too few positions: at least
    * three are needed for an open path and two for a loop. Example: three positions, zeit 50, no
    * loop gives keyframes 0, 50, 100 and n_Frames 100; with loop the first position is appended at
    * frame 150 and n_Frames is 150.
    */
   public boolean Berechnen(int zeit, boolean loop) {

      double alt_azimut = 0;
      double azimut_korrektur = 0.0;

      // 257 slots, because at most 256 stored positions are read and a loop adds one closing
      // entry.
      double keyframes[] = new double[257];
      double azimuten[] = new double[257];
      double neigungen[] = new double[257];
      double entfernungen[] = new double[257];
      double x[] = new double[257];
      double y[] = new double[257];
      double z[] = new double[257];

      n_Frames = 0;                   // Anzahl der Frames in dieser Animation
      n_Pos = 0;                      // Anzahl der Positionen in dieser Animation
      n_Animation = 0;                // aktueller Frame dieser Animation

      if (!loop && positionen.size() <= 2) return false;
      if (loop && positionen.size() <= 1) return false;

      // Positionen einlesen
      for (int i = 0; i < positionen.size() && i <= 255; i++) {
         Position pos = (Position) positionen.elementAt(i);

         // Azimut-Drehungen erkennen
         if (i >= 1) {
            // Unwraps the azimuth so the spline takes the short way across 0/360: going from 350
            // to 10 adds 360 and stores 370, and going from 10 to 350 subtracts 360 and stores
            // -10. The correction accumulates, so several full turns stay continuous.
            if (alt_azimut >= 180 && alt_azimut - pos.Azimut >= 180)
               azimut_korrektur += 360.0;

            if (alt_azimut < 180 && pos.Azimut - alt_azimut >= 180)
               azimut_korrektur -= 360.0;
         }

         keyframes[n_Pos] = n_Frames;
         n_Frames += zeit;

         azimuten[n_Pos] = (double)pos.Azimut + azimut_korrektur;
         neigungen[n_Pos] = pos.Neigung;
         entfernungen[n_Pos] = pos.Abstand;
         x[n_Pos] = pos.Zentrum.x;
         y[n_Pos] = pos.Zentrum.y;
         z[n_Pos] = pos.Zentrum.z;

         alt_azimut = pos.Azimut;
         n_Pos++;
      }
      // Closes the loop by repeating the first position one step after the last, using the same
      // unwrap test against the first azimuth so the end joins the start without a jump.
      if (loop) {
         if (alt_azimut >= 180 && alt_azimut - azimuten[0] >= 180)
            azimut_korrektur += 360.0;

         if (alt_azimut < 180 && azimuten[0] - alt_azimut >= 180)
            azimut_korrektur -= 360.0;
         keyframes[n_Pos] = n_Frames;
         azimuten[n_Pos] = (double)azimuten[0] + azimut_korrektur;
         neigungen[n_Pos] = neigungen[0];
         entfernungen[n_Pos] = entfernungen[0];
         x[n_Pos] = x[0];
         y[n_Pos] = y[0];
         z[n_Pos] = z[0];
         n_Pos++;
      }
      else
         n_Frames -= zeit;

      // All six splines get the same point count, loop flag and keyframes array, so their values
      // stay in step frame by frame.
      splAzimut.Create(n_Pos, loop);
      splNeigung.Create(n_Pos, loop);
      splAbstand.Create(n_Pos, loop);
      splX.Create(n_Pos, loop);
      splY.Create(n_Pos, loop);
      splZ.Create(n_Pos, loop);

      splAzimut.SetBases(keyframes, azimuten);
      splNeigung.SetBases(keyframes, neigungen);
      splAbstand.SetBases(keyframes, entfernungen);
      splX.SetBases(keyframes, x);
      splY.SetBases(keyframes, y);
      splZ.SetBases(keyframes, z);

      return true;   // wenn alles in Ordnung ist!
   }

   /**
    * Returns the view matrix for the next frame, or null when nothing new is to be drawn. animpos
    * starts as a copy of viewpos and is copied back by MausPositionSetzen at the end, so the
    * playback path only moves viewpos when a spline sample was taken. The loop flag should match
    * the one given to Berechnen, because n_Frames marks a different end frame in each case.
    */
   public Matrix NaechstesBild(boolean loop, double abstand, double brennweite, boolean stereo) {

   Matrix matrix = null;
   double azimut, neigung, entfernung;
   Punkt center = new Punkt();

      animpos.Set(viewpos);

      if (modus == AnimationModus.MAUS)
         return null;

      // Rotates the stored view by pitch degrees per call and wraps the azimuth into [0, 360); for
      // example 355 + 10 becomes 5.
      if (modus == AnimationModus.PITCH) {
         viewpos.Azimut = viewpos.Azimut + pitch;
         while (viewpos.Azimut < 0) viewpos.Azimut = viewpos.Azimut + 360.0;
         while (viewpos.Azimut >= 360.0) viewpos.Azimut = viewpos.Azimut - 360.0;
         return MatrixAnimation(viewpos.Azimut, viewpos.Neigung, viewpos.Abstand,
                  abstand, viewpos.Zentrum, brennweite, stereo);
      }

      // Produces exactly one frame for the current viewpos and then falls back to MAUS, so later
      // calls return null until modus is changed again.
      if (modus == AnimationModus.MOVE) {
         matrix = MatrixAnimation(viewpos.Azimut, viewpos.Neigung, viewpos.Abstand,
                  abstand, viewpos.Zentrum, brennweite, stereo);
         modus = AnimationModus.MAUS;
         return matrix;
      }

      if (!animation)
         return null;

      // A loop plays frames 0 to n_Frames-1 and then wraps, since frame n_Frames repeats frame 0;
      // an open path also plays frame n_Frames so that the last keyframe is shown.
      if (n_Animation < n_Frames || (!loop && n_Animation <= n_Frames)) {

         // Spline values can leave [0, 360) because of the unwrap in Berechnen, so the azimuth is
         // folded back here.
         azimut = splAzimut.GetValue(n_Animation);
         while (azimut >= 360) azimut -= 360;
         while (azimut < 0) azimut += 360;

         neigung = splNeigung.GetValue(n_Animation);
         entfernung = splAbstand.GetValue(n_Animation);
         center.x = splX.GetValue(n_Animation);
         center.y = splY.GetValue(n_Animation);
         center.z = splZ.GetValue(n_Animation);

         n_Animation++;

         matrix = MatrixAnimation(azimut, neigung, entfernung,
               abstand, center, brennweite, stereo);

         // letzte Position der Animation merken

         animpos.Set(azimut, neigung, entfernung, center);
      }

      if (loop && n_Animation == n_Frames)
         n_Animation = 0;

      // One past the final frame of an open path: AUTO keeps this last matrix and switches to
      // MAUS, while any other mode returns null.
      if (!loop && n_Animation == n_Frames + 1) {
         if (modus == AnimationModus.AUTO)
            modus = AnimationModus.MAUS;
         else
            matrix = null;
      }
      // SPRINGE plays a single spline frame and then stops in MAUS.
      if (modus == AnimationModus.SPRINGE)   // Ohne Mittel-Interpolation springen
         modus = AnimationModus.MAUS;

      MausPositionSetzen();
      return matrix;
   }

   /**
    * Copies the last animated position into viewpos so that a following MOVE or PITCH starts from
    * where playback stopped.
    */
   public void MausPositionSetzen() {

      // Letzte Position der Animation bzw. Template Viewpunkt Ansicht zuweisen!

      viewpos.Set(animpos); 
   }

   /**
    * Builds the view matrix. Because Mult pre-multiplies, a row-vector point passes the steps in
    * reverse order: shift by -zentrum, scale by d, swap y and z, rotate by azimut in the x–z
    * plane, tilt by neigung in the y–z plane, push back by dz, apply perspective (mono only), then
    * scale by s.
    */
   public Matrix MatrixAnimation(double azimut, double neigung,
   double entfernung, double augenabstand, Punkt zentrum, double brennweite,
   boolean stereo) {

   Matrix m = new Matrix();
   Matrix tmp = new Matrix();
   double s, d, dx, dy, dz;

      m.Clear();
      if(!stereo)
         s = brennweite / 100.0;
      else {
         // The stereo scale shrinks with distance: brennweite 100, augenabstand 1000 and
         // entfernung 1000 give 0.5 * 0.5 = 0.25. A negative result is replaced by 1000.
         s = ((brennweite / 100.0) / 2.0) * (double)(augenabstand / (augenabstand + entfernung));
         if(s < 0)
            s = 1000.0;
      }
      tmp.Clear();
      tmp.Set(0,0,s);
      tmp.Set(1,1,s);
      tmp.Set(2,2,s);
      m.Mult(tmp);

      if(!stereo) {
         tmp.Clear();
         // Perspective term: the homogeneous w becomes 1 + 0.002·z, so a point at z 500 has x and
         // y divided by 2 in MultPunkt.
         tmp.Set(2,3,0.002);
         m.Mult(tmp);
      }

      tmp.Clear();
      // d scales scene units relative to augenabstand; with augenabstand 1000 and entfernung 200,
      // d is 1 and the scene is pushed back to z 700.
      d = 1000.0 / (double)augenabstand;
      dx = 0;
      dy = 0;
      dz = d * entfernung + 500.0;
      tmp.Set(3,0,dx);
      tmp.Set(3,1,dy);
      tmp.Set(3,2,dz);
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(1,1,Math.cos(neigung * (Math.PI / 180.0)));
      tmp.Set(1,2,Math.sin(neigung * (Math.PI / 180.0)));
      tmp.Set(2,1,-Math.sin(neigung * (Math.PI / 180.0)));
      tmp.Set(2,2,Math.cos(neigung * (Math.PI / 180.0)));
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(2,2,Math.cos(azimut * (Math.PI / 180.0)));
      tmp.Set(2,0,-Math.sin(azimut * (Math.PI / 180.0)));
      tmp.Set(0,2,Math.sin(azimut * (Math.PI / 180.0)));
      tmp.Set(0,0,Math.cos(azimut * (Math.PI / 180.0)));
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(1,1,0);
      tmp.Set(2,2,0);
      tmp.Set(1,2,1);
      tmp.Set(2,1,1);
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(0,0,d);
      tmp.Set(1,1,d);
      tmp.Set(2,2,d);
      m.Mult(tmp);

      tmp.Clear();
      tmp.Set(3,0,-zentrum.x);
      tmp.Set(3,1,-zentrum.y);
      tmp.Set(3,2,-zentrum.z);
      m.Mult(tmp);

   return m;
   }
}
