/*
 * Keeps one position in two forms: a UTM zone number, band letter, easting x and northing y in
 * metres, and WGS84 latitude and longitude in degrees, plus an altitude. setUTM stores x and y and
 * calls calcWGS to fill lat and lon from them and the current zone. setWGS stores lat and lon and
 * calls calcUTM, which also overwrites the zone. The zone must therefore be set before setUTM,
 * while setWGS chooses it itself.
 */
package de.bratator.model;

public class Koordinaten {
	private int zoneLon;
	private char zoneLat;
	private double x, y, lat, lon, alt;
	
	public Koordinaten(){
		// A space band is not in A–M, so calcWGS treats this default as northern.
		setZone(0,' ');
	}
	
	public Koordinaten(int zoneLon,char zoneLat){
		setZone(zoneLon,zoneLat);
	}
	
	public void setZone(int zoneLon,char zoneLat){
		this.zoneLon=zoneLon;
		this.zoneLat=zoneLat;		
	}
	public void setZoneLon(int zoneLon){this.zoneLon=zoneLon;};
	public void setZoneLat(char zoneLat){this.zoneLat=zoneLat;};
	
	public int getZoneLon(){return zoneLon;};
	public char getZoneLat(){return zoneLat;};

	public double getAlt(){return alt;};
	public void setAlt(double alt){this.alt=alt;};
	
	public String getUTMZone(){
		// Zone 32 with band 'U' gives "32 U".
		return String.format("%d %s",zoneLon,zoneLat);
	}
	
	/**
	 * Sets lat/lon to a base point shifted by east/north metres. When the flag is set, the offset
	 * is first rotated by the meridian convergence angle mk, in degrees. x and y are not
	 * recalculated.
	 */
	public void setGEO(double lat,double lon, double east,double north,boolean cMeridiankonvergenz){
		double n,mk;
		if(cMeridiankonvergenz)
			mk = ((lon+180) % 6 -3)*Math.sin(lat*Math.PI/180);
		else
			mk = 0;
		// With the flag off, mk is 0, so n is 0 and e is 1 and the offsets are not rotated. Metres
		// become degrees by dividing by 40075000 or 40008000 and multiplying by 360, so north=1000
		// adds about 0.009°.
		n = Math.sin(mk*Math.PI/180);
		double e = Math.cos(mk*Math.PI/180);
		this.lat = lat+(  -n*east/40075000*360+e*north/40008000*360  );
		// Dividing by cos(lat) widens the east step where meridians converge; at lat 60 it
		// doubles.
		this.lon = lon+(  e*east/40075000*360+n*north/40008000*360  )/Math.cos(lat*Math.PI/180);
	}
	
	public void setUTM(double x,double y){
		this.x = x;
		this.y = y;	
		calcWGS();
	}
	public void setWGS(double lat,double lon){
		this.lat = lat;
		this.lon = lon;
		calcUTM();
	}
	
	public double getX(){return x;};
	public double getY(){return y;};
	public double getLat(){return lat;};
	public double getLon(){return lon;};
	public double getMeridiankonvergenz(){
		// The term (lon+180)%6-3 is the distance in degrees from the zone's central meridian; lon
		// 10 gives 190%6-3 = 1, then it is scaled by sin(lat).
		return ((lon+180) % 6 -3)*Math.sin(lat*Math.PI/180);	
	}
	
	/**
	 * Reads x, y, zoneLon and zoneLat and writes only lat and lon, so a stale zone gives wrong
	 * results.
	 */
	public void calcWGS(){
		boolean north;
		double a = 6378137;//Äquatorradius WGS84
		double b = 6356752.314;//Polradius WGS84
		double e2 = ((a*a)-(b*b))/(a*a);
		double e = Math.sqrt(e2);

		double x0 = 500000;
		double y0 = 10000000;//Nordwert-Offset der Südhalbkugel

		// Ost und Nord-Koordinaten in den UTM-Zonen !!!
		double x = this.x;
		double y = this.y;
		double n;
		double pi = Math.acos(-1);
		// Central meridian in radians; zone 32 gives pi/30*31.5 - pi = 9°.
		double lon0 = pi / 30 * (zoneLon - 0.5) - pi;
		double h = 0.9996 * a;
		double beta2, beta4, beta6, beta8, d1, d2, d3, d4, q, t, sigma, l, phi;
		double e4 = e2 * e2;
		double e6 = e4 * e2;
		double e8 = e4 * e4;

		
		sigma = 1 - e2/4 - 3.0/64*e4 - 5.0/256*e6 - 175.0/16384*e8;
		beta2 = 1.0/8*e2 + 1.0/48*e4 + 7.0/2048*e6 + 1.0/61440*e8;
		beta4 = 1.0/768*e4 + 3.0/1280*e6 + 559.0/368640*e8;
		beta6 = 17.0/30720*e6 + 283.0/430080*e8;
		beta8 = 4397.0/41287680*e8;
		// coef keeps the series values before beta2 and beta4 are reused below as scratch
		// variables.
		double[] coef = {sigma, beta2, beta4, beta6, beta8};
		
		//Bänder A bis M liegen auf der Südhalbkugel
		if(zoneLat>='A' && zoneLat<='M' || zoneLat>='a' && zoneLat<='m')
			north = false;
		else 
			north = true;
		if(this.y<0)//negative Nordwerte werden wie auf der Nordhalbkugel behandelt
			north = true;	
		
		// n first holds the false northing to remove; the loop further down reuses it for
		// sin(phi).
		n = north?0:y0;
		y = y - n;
		x = x - x0;
		q = y/(h*sigma);
		t = x/(h*sigma);

		d1 = q;
		d2 = t;
		// Subtracts four harmonic terms, sin·cosh and cos·sinh of 2i·q and 2i·t, to undo the
		// series that calcUTM adds.
		for(int i=1;i<=4;i++){
			d3 = 2*i*q;
			d4 = 2*i*t;
			
			beta2 = Math.sin(d3)/2 * ( Math.exp( d4 ) + Math.exp( -d4 ) );
			beta4 = Math.cos(d3)/2 * ( Math.exp( d4 ) - Math.exp( -d4 ) );

			d1 -= coef[i] * beta2;
			d2 -= coef[i] * beta4;
		}
		q = d1;
		t = d2;
		
		// Longitude is atan2(sinh t, cos q) added to the central meridian; t is turned into sinh t
		// afterwards.
		l = lon0 + Math.atan2( (Math.exp( t ) - Math.exp( -t ))/2 , Math.cos(q));
		t = ( Math.exp( t ) - Math.exp( -t ))/2;
		q = Math.sin(q)/Math.sqrt(1 + t*t);
		q = Math.atan(q/Math.sqrt(1 - q*q));
		q = Math.log(Math.tan(pi/4+q/2));
		// phi starts as the spherical latitude from the isometric value q; the loop then corrects
		// it for ellipsoid eccentricity, using the previous phi's sine each time.
		phi = 2*Math.atan(Math.exp(q))-pi/2;
		do{//Genauigkeit 10^-11, reicht völig !
			t = phi;
			n = Math.sin(phi);
			phi = 2*Math.atan(Math.pow((1+n*e)/(1-n*e),e/2)*Math.exp(q)) - (pi/2);
			
		}while(Math.abs(phi-t)>=0.00000000001);
		
		// Rounds to seven decimals, so 48.123456789 becomes 48.1234568.
		lat = 0.0000001*Math.round(10000000.0*phi*180/pi);//längen < 0,1" vernachlässigbar
		lon = 0.0000001*Math.round(10000000.0*l*180/pi);//längen < 0,1" vernachlässigbar		
	}
	
	/**
	 * Reads lat and lon and writes zoneLon, zoneLat, x and y.
	 */
	public void calcUTM(){
		String band="ABCDEFGHJKLMNPQRSTUVWXYZ";
		double a = 6378137;//Äquatorradius WGS84
		double b = 6356752.314;//Polradius WGS84
		double e = Math.sqrt(((a*a)-(b*b))/(a*a));
		double x0 = 500000;
		double y0 = 0;
		double pi = Math.acos(-1);
		double r,tau,sigma2,sigma3,sigma4,s1,l0,h,n,y,xi;
		double sigma,beta2,beta4,beta6,beta8;

		double phi = lat * pi / 180;
		double l1 = lon * pi / 180;
		h = 0.9996 * a;
		n = y0;
		if(phi<0)n=10000000;

		// lon 10 gives floor(190/6)+1 = 32.
		zoneLon = (int)Math.floor((l1+pi)/(pi/30))+1;
		// lat 48 gives index 144/8 = 18, which is 'U'; latitudes outside -96 to 96 index past the
		// string and throw.
		zoneLat = band.charAt(  (int)((lat+96)/8)  );
		// These lines apply the standard UTM zone exceptions for band V (lon 3–12 goes to 32) and
		// band X (zones 31, 33, 35, 37).
		if(zoneLat=='V' && lon>=3 && lon<12)zoneLon = 32;
		if(zoneLat=='X' && lon>=0 && lon<9 )zoneLon = 31; 
		if(zoneLat=='X' && lon>=9 && lon<21)zoneLon = 33; 
		if(zoneLat=='X' && lon>=21 && lon<33)zoneLon = 35; 
		if(zoneLat=='X' && lon>=33 && lon<42)zoneLon = 37;
		l0 = pi/30 * (zoneLon-0.5) - pi;
		
		sigma = 1 - e*e/4 - 3*e*e*e*e/64 - 5*e*e*e*e*e*e/256 - 175*e*e*e*e*e*e*e*e/16384;
		beta2 = e*e/8 - e*e*e*e/96 - 9*e*e*e*e*e*e/1024 - 901*e*e*e*e*e*e*e*e/184320;
		beta4 = 13*e*e*e*e/768 + 17*e*e*e*e*e*e/5120 - 311*e*e*e*e*e*e*e*e/737280;
		beta6 = 61*e*e*e*e*e*e/15360 + 899*e*e*e*e*e*e*e*e/430080;
		beta8 = 49561*e*e*e*e*e*e*e*e/41287680;
		double[] coef = {sigma, beta2, beta4, beta6, beta8};
		
		r=e*Math.sin(phi);
		// y is the isometric latitude; s1 and xi below are the spherical transverse coordinates
		// built from it and the offset l1 - l0.
		y = Math.log( Math.tan(pi/4+phi/2)*Math.pow((1-r)/(1+r),e/2) );
		r=Math.asin( Math.sin(l1 - l0)/( (Math.exp(y) + Math.exp(-y))/2  ) );
		r=Math.tan(pi/4+r/2);
		s1 = Math.log(r);
		
		r=( Math.exp(y) - Math.exp(-y)  )/2;
		r=r/Math.cos(l1 - l0);
		xi = Math.atan(r);
		
		y = sigma * xi;
		r = sigma * s1;
		// Adds four harmonic terms weighted by coef[1..4] to the sigma-scaled base values.
		for(int i=1; i<5; i++){
			sigma2 = 2*i*xi;
			sigma3 = 2*i*s1;
			sigma4 = Math.sin(sigma2)/2 * ( Math.exp(sigma3) + Math.exp(-sigma3) );
			tau = Math.cos(sigma2)/2 * ( Math.exp(sigma3) - Math.exp(-sigma3) );
			y += coef[i] * sigma4;
			r += coef[i] * tau;
		}
		// Scales by 0.9996·a and adds 500000 easting and the false northing n.
		r = x0 + r*h;
		y = n + y*h;
		this.x = 0.01*Math.round(100*r);//cm-genaue Koordinaten
		this.y = 0.01*Math.round(100*y);//cm-genaue Koordinaten		
	}
	
}
