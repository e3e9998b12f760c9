package de.bratator.draw;

import javafx.scene.paint.Color;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Stores a colour as the text of Color.toString(), e.g. "0xff0000ff" for opaque red; null stays null.
 */
public class ColorTypeAdapter extends XmlAdapter<String, Color> {

	@Override
	public Color unmarshal(String value) {
		if (value == null)
			return null;
		return Color.web(value);
	}

	@Override
	public String marshal(Color value) {
		if (value == null)
			return null;
		return value.toString();
	}

}
