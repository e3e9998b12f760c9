package de.bratator.model;

import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Stores a date as ISO text, e.g. "2024-05-31"; null stays null.
 */
public class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

	@Override
	public LocalDate unmarshal(String value) {
		if (value == null)
			return null;
		return LocalDate.parse(value);
	}

	@Override
	public String marshal(LocalDate value) {
		if (value == null)
			return null;
		return value.toString();
	}

}
