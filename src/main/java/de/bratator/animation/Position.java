/*
 * Holds a camera position as azimuth and tilt in degrees, a distance and a centre point. The
 * constructors, clone and the Set variants copy these values field by field.
 */
package de.bratator.animation;

import de.bratator.model.Punkt;

//***************************************************************************
//                         Position.java
//***************************************************************************

public class Position {

   public double Azimut;         // 0 - 360
   public double Neigung;        // -90 bis 90
   public double Abstand;
   public Punkt Zentrum;

   /**
    * Gives the copy its own Punkt object, so moving the clone's Zentrum leaves the original
    * unchanged.
    */
   @Override
   public Position clone() {
      Position pos = new Position();
      pos.Azimut = Azimut;
      pos.Neigung = Neigung;
      pos.Abstand = Abstand;
      pos.Zentrum = new Punkt(Zentrum);
      return pos;
   }

   public Position() {
      Abstand  = 0.0;
      Neigung  = 0.0;
      Azimut  = 0.0;
      Zentrum = new Punkt();
   }

   public Position(double az, double nei, double abst, Punkt pkt) {
      Azimut = az;
      Neigung = nei;
      Abstand = abst;
      Zentrum = new Punkt(pkt);
   }

   public Position(Position pos) {
      Azimut = pos.Azimut;
      Neigung = pos.Neigung;
      Abstand = pos.Abstand;
      Zentrum = new Punkt(pos.Zentrum);
   }

   /**
    * Every Set variant writes into the existing Zentrum object instead of replacing the reference,
    * so any code holding that Punkt sees the change; this overload touches only the centre.
    */
   public void Set(Punkt pkt) {
      Zentrum.x = pkt.x;
      Zentrum.y = pkt.y;
      Zentrum.z = pkt.z;
   }

   public void Set(double az, double nei, double abst, Punkt pkt) {
      Azimut = az;
      Neigung = nei;
      Abstand = abst;
      Zentrum.x = pkt.x;
      Zentrum.y = pkt.y;
      Zentrum.z = pkt.z;
   }

   public void Set(Position pos) {
      Azimut = pos.Azimut;
      Neigung = pos.Neigung;
      Abstand = pos.Abstand;
      Zentrum.x = pos.Zentrum.x;
      Zentrum.y = pos.Zentrum.y;
      Zentrum.z = pos.Zentrum.z;
   }
}
