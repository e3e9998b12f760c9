package de.bratator.draw;

/**
 * Text sizes in points; toString yields the label, such as "7,5 pt", instead of the constant name.
 */
public enum TextScale {
	S6("6 pt"), S7_5("7,5 pt"), S9("9 pt"), S12("12 pt"), S15("15 pt"), S18("18 pt"), S24("24 pt"), S30("30 pt"), S36("36 pt"), S48("48 pt"), S60(
			"60 pt"), S72("72 pt"), S96("96 pt"), S120("120 pt"), S144("144 pt");

	private String value;

	TextScale(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
