/*
 * JAXB adapter that stores a Point2D as the text "x y".
 */
package de.bratator.draw;

import javafx.geometry.Point2D;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Point2DAdapter extends XmlAdapter<String, Point2D> {

	@Override
	public Point2D unmarshal(String value) {
		if (value == null)
			return null;
		try {
			// Splits at the first space; a missing space, the text "null" written by marshal, or a
			// bad number all give null.
			int p = value.indexOf(32);
			if (p < 0)
				return null;
			double x = Double.valueOf(value.substring(0, p));
			double y = Double.valueOf(value.substring(p + 1));
			return new Point2D(x, y);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String marshal(Point2D value) {
		if (value == null)
			return "null";
		// %.3f uses the default locale, so (1.5, 2) may format as "1,500 2,000"; the replace turns
		// it into "1.500 2.000".
		String s = String.format("%.3f %.3f", value.getX(), value.getY());
		return s.replace(",", ".");
	}

}
