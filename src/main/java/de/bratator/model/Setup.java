/*
 * Keeps settings in two stores. Plain fields carry their defaults and are written by JAXB in the
 * order of the XmlType propOrder. Getter and setter pairs marked XmlTransient read and write keys
 * of a per-user Preferences node, and each read supplies a default when its key is absent. Every
 * Preferences setter writes through at once, so any Setup instance reading that node sees the
 * change, while field values live only in their own instance. The constructor reads the two
 * licence keys and passes them to setDemo, which sets the demo flag.
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.enums.DruckAuflösung;
import de.bratator.enums.Formate;
import de.bratator.enums.Sprache;

import java.util.prefs.Preferences;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Modellklasse der allgemeinen Einstellungen. Die Werte der Datei stehen in den Feldern; die
 * Einstellungen des Rechners (Darstellung, Sprache, Proxy, Lizenz ...) stehen in den Preferences,
 * die der Rest des Programms liest, und werden nicht in die Datei geschrieben.
 */
@XmlType( propOrder = {"zoneLon", "zoneLat", "grenzwinkelSenkrecht", "grenzwinkelSpitzerWinkel", "grenzwinkelAbzweig",
        "winkelHilfslinien", "querschnitteSenkrecht", "frameTime", "frameTimeVolumen", "animationTime", "volumenFaces",
        "volumenDefault", "volumenGlanz", "volumenAmbient", "pocketTopoGerät360", "pocketTopoGerät400", "pocketTopoFarbe",
        "thunderforest", "font1", "font2", "font3", "svgPath1", "svgPath2", "svgPath3", "svgScale1", "svgScale2",
        "svgScale3", "svgRotate1", "svgRotate2", "svgRotate3"} )
public class Setup {

    // userNodeForPackage chooses the node by the package of BrataTor, so other code using that
    // package's node shares these keys; a new key name must not clash with theirs.
    private Preferences prefs = Preferences.userNodeForPackage( BrataTor.class );

    // UTM-Zone; 0 und '\0' = noch keine
    private int zoneLon = 0;
    private char zoneLat = '\0';
    // Grenzwinkel in Grad
    private double grenzwinkelSenkrecht = 30.0;
    private double grenzwinkelSpitzerWinkel = 60.0;
    private double grenzwinkelAbzweig = 30.0;
    private double winkelHilfslinien = 45.0;
    private boolean querschnitteSenkrecht = false;
    // Zeit je Bild in ms (nie 0) und Dauer der Animation in s
    private int frameTime = 40;
    private int frameTimeVolumen = 40;
    private int animationTime = 4;
    // Volumen
    private int volumenFaces = 16;
    private double volumenDefault = 1.0;
    private boolean volumenGlanz = false;
    private boolean volumenAmbient = false;
    // PocketTopo
    private long pocketTopoGerät360 = 1;
    private long pocketTopoGerät400 = 2;
    private long pocketTopoFarbe = 0;
    // API-Key der Karte
    private String thunderforest = "";
    // Schriftarten für TEXT_A, TEXT_T und TEXT_C
    private String font1 = "Arial";
    private String font2 = "Times New Roman";
    private String font3 = "Courier New";
    // Symbole alter Dateien
    private String svgPath1 = "";
    private String svgPath2 = "";
    private String svgPath3 = "";
    private double svgScale1 = 1.0;
    private double svgScale2 = 1.0;
    private double svgScale3 = 1.0;
    private boolean svgRotate1 = false;
    private boolean svgRotate2 = false;
    private boolean svgRotate3 = false;

    // Demoversion
    private boolean demo = true;

    /**
     * Initialisierung mit Standardwerten; der Lizenzstand kommt aus den Preferences
     */
    public Setup() {
        // The licence values are read only here; changing them through setBenutzername or
        // setFreischaltcode later does not update demo unless setDemo is called again.
        setDemo( getBenutzername(), getFreischaltcode() );
    }

    // JAXB pairs each getter and setter by property name, and each name must appear in propOrder,
    // so renaming an accessor here also means renaming its entry in the XmlType list.
    public int getZoneLon() { return zoneLon; }
    public void setZoneLon( int zoneLon ) { this.zoneLon = zoneLon; }
    public char getZoneLat() { return zoneLat; }
    public void setZoneLat( char zoneLat ) { this.zoneLat = zoneLat; }
    public double getGrenzwinkelSenkrecht() { return grenzwinkelSenkrecht; }
    public void setGrenzwinkelSenkrecht( double a ) { this.grenzwinkelSenkrecht = a; }
    public double getGrenzwinkelSpitzerWinkel() { return grenzwinkelSpitzerWinkel; }
    public void setGrenzwinkelSpitzerWinkel( double a ) { this.grenzwinkelSpitzerWinkel = a; }
    public double getGrenzwinkelAbzweig() { return grenzwinkelAbzweig; }
    public void setGrenzwinkelAbzweig( double a ) { this.grenzwinkelAbzweig = a; }
    public double getWinkelHilfslinien() { return winkelHilfslinien; }
    public void setWinkelHilfslinien( double a ) { this.winkelHilfslinien = a; }
    public boolean isQuerschnitteSenkrecht() { return querschnitteSenkrecht; }
    public void setQuerschnitteSenkrecht( boolean a ) { this.querschnitteSenkrecht = a; }
    public int getFrameTime() { return frameTime; }
    // No check is made here, so the never-zero rule stated for frame times is kept only by
    // callers; a 0 is stored as given, and the same holds for setFrameTimeVolumen.
    public void setFrameTime( int a ) { this.frameTime = a; }
    public int getFrameTimeVolumen() { return frameTimeVolumen; }
    public void setFrameTimeVolumen( int a ) { this.frameTimeVolumen = a; }
    public int getAnimationTime() { return animationTime; }
    public void setAnimationTime( int a ) { this.animationTime = a; }
    public int getVolumenFaces() { return volumenFaces; }
    public void setVolumenFaces( int a ) { this.volumenFaces = a; }
    public double getVolumenDefault() { return volumenDefault; }
    public void setVolumenDefault( double a ) { this.volumenDefault = a; }
    public boolean isVolumenGlanz() { return volumenGlanz; }
    public void setVolumenGlanz( boolean a ) { this.volumenGlanz = a; }
    public boolean isVolumenAmbient() { return volumenAmbient; }
    public void setVolumenAmbient( boolean a ) { this.volumenAmbient = a; }
    public long getPocketTopoGerät360() { return pocketTopoGerät360; }
    public void setPocketTopoGerät360( long a ) { this.pocketTopoGerät360 = a; }
    public long getPocketTopoGerät400() { return pocketTopoGerät400; }
    public void setPocketTopoGerät400( long a ) { this.pocketTopoGerät400 = a; }
    public long getPocketTopoFarbe() { return pocketTopoFarbe; }
    public void setPocketTopoFarbe( long a ) { this.pocketTopoFarbe = a; }
    public String getThunderforest() { return thunderforest; }
    public void setThunderforest( String a ) { this.thunderforest = a; }
    public String getFont1() { return font1; }
    public void setFont1( String a ) { this.font1 = a; }
    public String getFont2() { return font2; }
    public void setFont2( String a ) { this.font2 = a; }
    public String getFont3() { return font3; }
    public void setFont3( String a ) { this.font3 = a; }
    public String getSvgPath1() { return svgPath1; }
    public void setSvgPath1( String a ) { this.svgPath1 = a; }
    public String getSvgPath2() { return svgPath2; }
    public void setSvgPath2( String a ) { this.svgPath2 = a; }
    public String getSvgPath3() { return svgPath3; }
    public void setSvgPath3( String a ) { this.svgPath3 = a; }
    public double getSvgScale1() { return svgScale1; }
    public void setSvgScale1( double a ) { this.svgScale1 = a; }
    public double getSvgScale2() { return svgScale2; }
    public void setSvgScale2( double a ) { this.svgScale2 = a; }
    public double getSvgScale3() { return svgScale3; }
    public void setSvgScale3( double a ) { this.svgScale3 = a; }
    public boolean isSvgRotate1() { return svgRotate1; }
    public void setSvgRotate1( boolean a ) { this.svgRotate1 = a; }
    public boolean isSvgRotate2() { return svgRotate2; }
    public void setSvgRotate2( boolean a ) { this.svgRotate2 = a; }
    public boolean isSvgRotate3() { return svgRotate3; }
    public void setSvgRotate3( boolean a ) { this.svgRotate3 = a; }

    // Einstellungen des Rechners (Preferences)

    @XmlTransient
    public int getMaxAusgleich() { return prefs.getInt( "maxAusgleich", 500 ); }
    // Falls back to 500 while the key is absent; the value never goes into the file because the
    // getter is XmlTransient.
    public void setMaxAusgleich( int a ) { prefs.putInt( "maxAusgleich", a ); }

    /**
     * Die Druckauflösung steht als dpi-Zahl in "printdpi", z. B. R300 als 300.
     */
    @XmlTransient
    public DruckAuflösung getDruckAuflösung() {
        // Builds "R" plus the stored dpi and compares it with each constant name: a stored 600
        // gives "R600" and returns R600, while a stored 250 matches nothing and falls through to
        // R300.
        for (DruckAuflösung d : DruckAuflösung.values()) {
            if (d.name().equals( "R" + prefs.getInt( "printdpi", 300 ) )) return d;
        }
        return DruckAuflösung.R300;
    }
    // Drops the leading "R" and parses the rest, so R150 is stored as 150; this works only while
    // every constant name is "R" followed by digits.
    public void setDruckAuflösung( DruckAuflösung a ) { prefs.putInt( "printdpi", Integer.parseInt( a.name().substring( 1 ) ) ); }

    // Boolean settings read false when the key is missing, except omegaSymbol and exportOpen,
    // which read true.
    @XmlTransient
    public boolean isOmegaSymbol() { return prefs.getBoolean( "omegaSymbol", true ); }
    public void setOmegaSymbol( boolean a ) { prefs.putBoolean( "omegaSymbol", a ); }
    @XmlTransient
    public boolean isDarkMode() { return prefs.getBoolean( "darkMode", false ); }
    public void setDarkMode( boolean a ) { prefs.putBoolean( "darkMode", a ); }
    @XmlTransient
    public boolean isProxy() { return prefs.getBoolean( "proxy", false ); }
    public void setProxy( boolean a ) { prefs.putBoolean( "proxy", a ); }
    // Host and port are kept as text and both read "" when unset; the port is not parsed or
    // range-checked here, so any string is accepted.
    @XmlTransient
    public String getProxyHost() { return prefs.get( "httpProxyHost", "" ); }
    public void setProxyHost( String a ) { prefs.put( "httpProxyHost", a ); }
    @XmlTransient
    public String getProxyPort() { return prefs.get( "httpProxyPort", "" ); }
    public void setProxyPort( String a ) { prefs.put( "httpProxyPort", a ); }
    @XmlTransient
    public boolean isVersionsUpdate() { return prefs.getBoolean( "versionsUpdate", false ); }
    public void setVersionsUpdate( boolean a ) { prefs.putBoolean( "versionsUpdate", a ); }
    @XmlTransient
    public boolean isUpdateZip() { return prefs.getBoolean( "updateZip", false ); }
    public void setUpdateZip( boolean a ) { prefs.putBoolean( "updateZip", a ); }
    @XmlTransient
    public boolean isExportOpen() { return prefs.getBoolean( "exportOpen", true ); }
    public void setExportOpen( boolean a ) { prefs.putBoolean( "exportOpen", a ); }
    // valueOf needs the exact constant name, which setLanguage writes through name(), so values
    // round-trip; text that names no constant throws IllegalArgumentException.
    @XmlTransient
    public Sprache getLanguage() { return Sprache.valueOf( prefs.get( "language", "DE" ) ); }
    public void setLanguage( Sprache a ) { prefs.put( "language", a.name() ); }
    // The key is "format" rather than the method name, and the stored text is handled by valueOf
    // as in getLanguage.
    @XmlTransient
    public Formate getNumberFormat() { return Formate.valueOf( prefs.get( "format", "DE" ) ); }
    public void setNumberFormat( Formate a ) { prefs.put( "format", a.name() ); }
    // Both licence keys read "" when nothing has been stored yet.
    @XmlTransient
    public String getBenutzername() { return prefs.get( "licenseUser", "" ); }
    public void setBenutzername( String a ) { prefs.put( "licenseUser", a ); }
    @XmlTransient
    public String getFreischaltcode() { return prefs.get( "licenseCode", "" ); }
    public void setFreischaltcode( String a ) { prefs.put( "licenseCode", a ); }

    // XmlTransient keeps the flag out of the file, so it is rebuilt by the constructor on every
    // new Setup rather than loaded.
    @XmlTransient
    public boolean isDemo() {
        return demo;
    }

    /**
     * Prüft Benutzername und Freischaltcode. Die Prüfregel für Freischaltcodes ist nicht Teil dieses
     * Projekts, daher wird kein Code angenommen und das Programm bleibt eine Demoversion.
     */
    public void setDemo( String benutzername, String freischaltcode ) {
        this.demo = true;
    }
}
