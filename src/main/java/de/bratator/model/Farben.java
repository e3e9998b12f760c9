/*
 * Holds the drawing colours: a 16-entry palette, a 10-entry symbol palette, several fixed-role
 * colours and a selected gradient whose hex stops are kept in colorScale. setFarbverlauf is the
 * path that keeps colorScale in step with farbverlauf. The export methods map one numeric id space
 * onto all of these. Ids 0 to 15 read the palette, 16 to 31 sample the gradient, and 32 to 40
 * return the role colours or black and white. getScaleColor blends between neighbouring stops, and
 * the image methods render the stops as a one-pixel-wide column.
 */
package de.bratator.model;

import de.bratator.draw.ColorTypeAdapter;
import de.bratator.enums.ColorScales;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * XML elements are written in this order; colorScale has no getter and rahmenFarbe is transient,
 * so neither is stored, and the scale is rebuilt whenever setFarbverlauf runs.
 */
@XmlType(propOrder = {
		"farben",
		"symbole",
		"zeichnen",
		"füllen",
		"linienFarbe",
		"querschnittFarbe",
		"hilfslinienFarbe",
		"schattenFarbe",
		"linksFarbe",
		"rechtsFarbe",
		"farbverlauf",
})
public class Farben {

	// Field initializers run before this body, so colorScale is already filled from RAINBOW before
	// any scale method can be called.
	public Farben() {
		setFarbverlauf( ColorScales.RAINBOW );
	}

	// The index helpers reduce numbers modulo 16, so they assume this array keeps exactly 16
	// entries.
	Color[] farben = {
			Color.web( "0x000000ff" ),
			Color.web( "0xff0000ff" ),
			Color.web( "0x00ff00ff" ),
			Color.web( "0x0000ffff" ),
			Color.web( "0x00ffffff" ),
			Color.web( "0xff00ffff" ),
			Color.web( "0xffff00ff" ),
			Color.web( "0xff8000ff" ),
			Color.web( "0x808080ff" ),
			Color.web( "0x990000ff" ),
			Color.web( "0x008000ff" ),
			Color.web( "0x6680e6ff" ),
			Color.web( "0xe699b3ff" ),
			Color.web( "0xb300b3ff" ),
			Color.web( "0x999900ff" ),
			Color.web( "0x994d00ff" ),
	};

	// Empty by default; they are only stored and serialized here, and no method in this class
	// indexes into them.
	Color[] zeichnen = new Color[0];
	Color[] füllen = new Color[0];

	// upgradeFarben pads a shorter array back to these ten slots.
	Color[] symbole = {
			Color.web( "0x000000ff" ),
			Color.web( "0x334db3ff" ),
			Color.web( "0xcc3333ff" ),
			Color.web( "0x666666ff" ),
			Color.web( "0xcc8033ff" ),
			Color.web( "0x8099ffff" ),
			Color.web( "0x993300ff" ),
			Color.web( "0x4d804dff" ),
			Color.web( "0xffe6b3ff" ),
			Color.web( "0xffffffff" ),
	};

	// Gradient stops with the lowest value first; setColorScale replaces the whole array and never
	// edits it in place.
	String[] colorScale;



	ColorScales farbverlauf;

	Color linienFarbe = Color.RED;
	Color querschnittFarbe = Color.BLUE;
	Color hilfslinienFarbe = Color.CORNFLOWERBLUE;

	Color schattenFarbe = Color.MAGENTA;

	Color linksFarbe = Color.RED;
	Color rechtsFarbe = Color.LIME;

	Color rahmenFarbe = Color.GRAY;



	// Writes into the existing arrays instead of allocating, so farben needs at least 16 and
	// symbole at least 10 entries, and anyone holding those arrays from the getters sees the
	// reset.
	void initFarben() {
		farben[0] = Color.web( "0x000000ff" );
		farben[1] = Color.web( "0xff0000ff" );
		farben[2] = Color.web( "0x00ff00ff" );
		farben[3] = Color.web( "0x0000ffff" );
		farben[4] = Color.web( "0x00ffffff" );
		farben[5] = Color.web( "0xff00ffff" );
		farben[6] = Color.web( "0xffff00ff" );
		farben[7] = Color.web( "0xff8000ff" );
		farben[8] = Color.web( "0x808080ff" );
		farben[9] = Color.web( "0x990000ff" );
		farben[10] = Color.web( "0x008000ff" );
		farben[11] = Color.web( "0x6680e6ff" );
		farben[12] = Color.web( "0xe699b3ff" );
		farben[13] = Color.web( "0xb300b3ff" );
		farben[14] = Color.web( "0x999900ff" );
		farben[15] = Color.web( "0x994d00ff" );

		symbole[0] = Color.web( "0x000000ff" );
		symbole[1] = Color.web( "0x334db3ff" );
		symbole[2] = Color.web( "0xcc3333ff" );
		symbole[3] = Color.web( "0x666666ff" );
		symbole[4] = Color.web( "0xcc8033ff" );
		symbole[5] = Color.web( "0x8099ffff" );
		symbole[6] = Color.web( "0x993300ff" );
		symbole[7] = Color.web( "0x4d804dff" );
		symbole[8] = Color.web( "0xffe6b3ff" );
		symbole[9] = Color.web( "0xffffffff" );

		linienFarbe = Color.RED;
		querschnittFarbe = Color.BLUE;
		hilfslinienFarbe = Color.CORNFLOWERBLUE;

		schattenFarbe = Color.MAGENTA;

		linksFarbe = Color.RED;
		rechtsFarbe = Color.LIME;

		rahmenFarbe = Color.GRAY;

		setFarbverlauf( ColorScales.RAINBOW );
	}



	// Pads symbole to ten entries, keeping existing colours and filling only missing slots; an
	// array of length 10 is left as the same instance.
	void upgradeFarben() {
		Color[] newFarben;

		newFarben = new Color[10];

		if( symbole.length == 10 ) {
			return;
		}

		for( int i = 0; i < symbole.length; i++ ) {
			newFarben[i] = symbole[i];
		}

		// Each default applies only to slots past the old length, so length 3 keeps slots 0 to 2
		// and fills 3 to 9.
		if( symbole.length <= 0 ) newFarben[0] = Color.web( "0x000000ff" );
		if( symbole.length <= 1 ) newFarben[1] = Color.web( "0x334db3ff" );
		if( symbole.length <= 2 ) newFarben[2] = Color.web( "0xcc3333ff" );
		if( symbole.length <= 3 ) newFarben[3] = Color.web( "0x808080ff" );
		if( symbole.length <= 4 ) newFarben[4] = Color.web( "0xcc8033ff" );
		if( symbole.length <= 5 ) newFarben[5] = Color.web( "0x8099ffff" );
		if( symbole.length <= 6 ) newFarben[6] = Color.web( "0x993300ff" );
		if( symbole.length <= 7 ) newFarben[7] = Color.web( "0x4d804dff" );
		if( symbole.length <= 8 ) newFarben[8] = Color.web( "0xffe6b3ff" );
		if( symbole.length <= 9 ) newFarben[9] = Color.web( "0xffffffff" );

		symbole = newFarben;
	}



	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color[] getFarben() {
		return farben;
	}

	public void setFarben( final Color[] farben ) {
		this.farben = farben;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color[] getZeichnen() {
		return zeichnen;
	}

	public void setZeichnen( final Color[] zeichnen ) {
		this.zeichnen = zeichnen;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color[] getFüllen() {
		return füllen;
	}

	public void setFüllen( final Color[] füllen ) {
		this.füllen = füllen;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color[] getSymbole() {
		return symbole;
	}

	public void setSymbole( final Color[] symbole ) {
		this.symbole = symbole;
	}

	// The long is only cast, not wrapped, so nr must lie from 0 to symbole.length - 1.
	public void setSymbolFarbe( final long nr, final Color color ) {
		symbole[(int) nr] = color;
	}

	public Color getSymbolFarbe( final long nr ) {
		return symbole[(int) nr];
	}

	// Palette lookup that is 1-based with wrap: 5 gives farben[4], 17 gives farben[0], -3 gives
	// farben[2], and 0 is special-cased to farben[0].
	public Color getFarbe( final long nr ) {
		if( nr == 0 ) {
			return farben[0];
		}

		return farben[(int) ((Math.abs( nr ) % 16) - 1)];
	}

	// Returns the slot getFarbe would read for the same nr, for example 5 gives 4.
	public long getFarbIndex( final long nr ) {
		if( nr == 0 ) {
			return 0;
		}

		return (int) ((Math.abs( nr ) % 16) - 1);
	}

	// Palette lookup that is 0-based with wrap: 21 gives farben[5] and -2 gives farben[2].
	public Color getFarbe_1( final long nr ) {
		return farben[(int) (Math.abs( nr ) % 16)];
	}

	public void setFarbe_1( final long nr, final Color color ) {
		farben[(int) (Math.abs( nr ) % 16)] = color;
	}

	public long getFarbIndex_1( final long nr ) {
		return (int) (Math.abs( nr ) % 16);
	}

	// Linear blend between two adjacent stops: with six stops and v = 0.5, x = 2.5, so stops 2 and
	// 3 are mixed half and half.
	public Color getScaleColor( final double v ) {
		final double x = (colorScale.length - 1) * v;
		final int n = (int) x;
		final double d = x % 1;
		double r, g, b;

		int i = n;
		// Clamping keeps both i and i + 1 inside the array, so the scale needs at least two stops.
		if( i < 0 ) i = 0;
		if( i >= colorScale.length - 1 ) i = colorScale.length - 2;

		final Color c0 = Color.web( colorScale[i + 0] );
		final Color c1 = Color.web( colorScale[i + 1] );

		r = (1 - d) * c0.getRed() + d * c1.getRed();
		g = (1 - d) * c0.getGreen() + d * c1.getGreen();
		b = (1 - d) * c0.getBlue() + d * c1.getBlue();

		// The result is always opaque, whatever alpha the stops carry.
		return new Color( r, g, b, 1.0 );
	}

	// Samples the start of one of 16 equal bands, so 8 maps to v = 0.5 and 0 maps to v = 0.0.
	public Color getScaleColor( final long nr ) {
		int colorIndex = (int) (Math.abs( nr ) % 16);
		return getScaleColor( colorIndex / 16.0 );
	}

	// Maps small numbers into the scale export range 16..31, so 5 becomes 21. Values from 32 up pass
	// through unchanged.
	public long getScaleColorIndex( final long nr ) {
		if( nr >= 32 ) {
			return (int) nr;
		}

		int colorIndex = (int) (Math.abs( nr ) % 16);
		return colorIndex + 16;
	}



	// Row 0 gets the last stop, so the highest value is drawn at the top; an empty scale yields
	// null.
	public Image createScaleColorImage() {
		if( colorScale.length <= 0 ) {
			return null;
		}

		final int width = 1;
		final int height = colorScale.length;
		Color color;

		WritableImage colorImage = new WritableImage( width, height );

		for( int i = 0; i < height; i++ ) {
			color = Color.web( colorScale[height - 1 - i] );
			colorImage.getPixelWriter().setColor( 0, i, color );
		}

		return colorImage;
	}



	// Same column as createScaleColorImage, but encoded as PNG bytes; it returns null for a null
	// or empty scale or a failed write.
	public byte[] createScaleColorPng() {
		if( colorScale == null ) {
			return null;
		}

		if( colorScale.length <= 0 ) {
			return null;
		}

		final int width = 1;
		final int height = colorScale.length;
		BufferedImage bufferedImage;

		Color colorFx;
		byte[] pngImage;

		bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );


		for( int i = 0; i < height; i++ ) {
			colorFx = Color.web( colorScale[height - 1 - i] );
			// Each channel is scaled to 0 to 255 and truncated, so 1.0 becomes 255 and 0.5 becomes
			// 127; alpha is dropped by TYPE_INT_RGB.
			bufferedImage.setRGB( 0, i,
					(int) (255.0 * colorFx.getRed()) << 16
							| (int) (255.0 * colorFx.getGreen()) << 8
							| (int) (255.0 * colorFx.getBlue()) );
		}


		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageIO.write( bufferedImage, "PNG", byteArrayOutputStream );
			pngImage = byteArrayOutputStream.toByteArray();
		} catch( IOException e ) {
			return null;
		}

		return pngImage;
	}



	public ColorScales getFarbverlauf() {
		return farbverlauf;
	}

	public void setFarbverlauf( final ColorScales value ) {
		farbverlauf = value;
		setColorScale( farbverlauf );
	}

	// A null value throws NullPointerException from the switch, and an unlisted constant keeps the
	// previous stops.
	public void setColorScale( final ColorScales v ) {
		switch( v ) {
			case RAINBOW:
				colorScale = new String[] { "#ff00ff", "#0000ff", "#00ffff", "#00ff00", "#ffff00", "#ff0000", };
				break;
			case COOLWARM:
				colorScale = new String[] { "#0000ff", "#ff00ff", "#ff0000", };
				break;
			case TURBO:
				colorScale = new String[] { "#30123b", "#3e9bfe", "#46f783", "#e1dc37", "#ef5a11", "#7a0402", };
				break;
			case INFERNO:
				colorScale = new String[] { "#551067", "#932567", "#c94544", "#eb7a21", "#fbba31", "#fcfea4", };
				break;
			case VIRIDIS:
				colorScale = new String[] { "#440154", "#404387", "#29788e", "#22a784", "#79d151", "#fde725", };
				break;
			default:
				break;
		}
	}



	// Ids below 16 (negatives too, through abs) read the palette. Ids 16 to 31 sample band
	// centres, so 20 gives (4 + 0.5) / 16 = 0.28125. Ids 32 to 40 return fixed roles, and anything
	// above 40 falls back to farben[0].
	public Color getExportFarbe( final long nr ) {
		if( nr < 16 ) {
			return getFarbe_1( nr );
		}

		if( nr < 32 ) {
			return getScaleColor( (Math.abs( nr ) % 16 + 0.5) / 16.0 );
		}

		if( nr == 32 ) {
			return linienFarbe;
		}

		if( nr == 33 ) {
			return querschnittFarbe;
		}

		if( nr == 34 ) {
			return rahmenFarbe;
		}

		if( nr == 35 ) {
			return Color.BLACK;
		}

		if( nr == 36 ) {
			return Color.WHITE;
		}

		if( nr == 37 ) {
			return linksFarbe;
		}

		if( nr == 38 ) {
			return rechtsFarbe;
		}

		if( nr == 39 ) {
			return hilfslinienFarbe;
		}

		if( nr == 40 ) {
			return schattenFarbe;
		}

		return farben[0];
	}



	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getLinienFarbe() {
		return linienFarbe;
	}

	public void setLinienFarbe( final Color value ) {
		linienFarbe = value;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getQuerschnittFarbe() {
		return querschnittFarbe;
	}

	public void setQuerschnittFarbe( final Color value ) {
		querschnittFarbe = value;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getHilfslinienFarbe() {
		return hilfslinienFarbe;
	}

	public void setHilfslinienFarbe( final Color value ) {
		hilfslinienFarbe = value;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getSchattenFarbe() {
		return schattenFarbe;
	}

	public void setSchattenFarbe( final Color value ) {
		schattenFarbe = value;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getLinksFarbe() {
		return linksFarbe;
	}

	public void setLinksFarbe( final Color value ) {
		linksFarbe = value;
	}

	@XmlJavaTypeAdapter( value = ColorTypeAdapter.class )
	public Color getRechtsFarbe() {
		return rechtsFarbe;
	}

	public void setRechtsFarbe( final Color value ) {
		rechtsFarbe = value;
	}



	// Transient, so an unmarshalled object keeps the GRAY field initializer.
	@XmlTransient
	public Color getRahmenfarbe() {
		return rahmenFarbe;
	}

	public void setRahmenfarbe( final Color value ) {
		rahmenFarbe = value;
	}


	// These constant ids must match the branches in getExportFarbe; change both together.
	public long getLinienFarbIndex() {
		return 32;
	}

	public long getQuerschnittFarbIndex() {
		return 33;
	}

	public long getHilfslinienFarbIndex() {
		return 39;
	}

	public long getSchattenFarbIndex() {
		return 40;
	}

	public long getLinksFarbIndex() {
		return 37;
	}

	public long getRechtsFarbIndex() {
		return 38;
	}

	public long getRahmenFarbIndex() {
		return 34;
	}

	public long getFarbIndexSchwarz() {
		return 35;
	}

	public long getFarbIndexWeiss() {
		return 36;
	}
}
