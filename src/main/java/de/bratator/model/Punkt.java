/*
 * Mutable 3D point with public fields. Add returns a new point, while Set, Min and Max change this
 * one, so repeated Min and Max calls build a bounding box corner.
 */
package de.bratator.model;

public class Punkt {
	public double x,y,z;
	
	public Punkt(){
		x=0;y=0;z=0;
	}
	
	public Punkt(double x,double y){
		this.x=x;
		this.y=y;
		this.z=0;		
	}
	
	public Punkt(double x,double y,double z){
		this.x=x;
		this.y=y;
		this.z=z;		
	}
	
	public Punkt(Punkt p){
		this.x=p.x;
		this.y=p.y;
		this.z=p.z;		
	}
	
	public Punkt clone(){
		return new Punkt(this);
	}
	
	public void Set(double x,double y,double z){
		this.x=x;
		this.y=y;
		this.z=z;		
	}
	
	public void Set(Punkt p){
		this.x=p.x;
		this.y=p.y;
		this.z=p.z;		
	}
	
	public Punkt Add(Punkt p1){
		Punkt p = new Punkt();
		p.x=this.x + p1.x;
		p.y=this.y + p1.y;
		p.z=this.z + p1.z;
		return p;
	}
	
	public void Min(Punkt p){
		this.x = Math.min(this.x, p.x);
		this.y = Math.min(this.y, p.y);
		this.z = Math.min(this.z, p.z);
	}
	
	public void Max(Punkt p){
		this.x = Math.max(this.x, p.x);
		this.y = Math.max(this.y, p.y);
		this.z = Math.max(this.z, p.z);
	}
	
	public boolean compareTo(Punkt p){
		// Exact double equality on all three coordinates, returning a boolean rather than a
		// Comparable ordering.
		return this.x==p.x && this.y==p.y && this.z==p.z?true:false;
	}
	
	public void Print(){
		// The explicit "\n" plus println leaves a blank line after each point.
		System.out.println(x+" "+y+" "+z+"\n");
	}
}
