/*
 * Point holding x, y, z, l and p; each constructor sets every field it is not given to 0, and the
 * Punkt copy takes only x, y, z.
 */
package de.bratator.model;

public class PunktCave {
	public double x,y,z,l,p;

	public PunktCave(){
		x=0;y=0;z=0;l=0;p=0;
	}

	public PunktCave(double x,double y){
		this.x=x;
		this.y=y;
		this.z=0;
		l=0;p=0;
	}

	public PunktCave(double x,double y,double z){
		this.x=x;
		this.y=y;
		this.z=z;
		l=0;p=0;
	}

	public PunktCave(double x,double y,double z,double l,double p){
		this.x=x;
		this.y=y;
		this.z=z;
		this.l=l;
		this.p=p;
	}
	
	public PunktCave(Punkt p){
		this.x=p.x;
		this.y=p.y;
		this.z=p.z;
		l=0;
		this.p=0;
	}

}
