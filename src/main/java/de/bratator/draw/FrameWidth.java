/*
 * Frame line widths in points; toString gives the display label, such as "1,5 pt".
 */
package de.bratator.draw;

public enum FrameWidth {
	S0_75("0,75 pt"), S1("1 pt"), S1_5("1,5 pt"), S2("2 pt"), S2_5("2,5 pt"), S3("3 pt"), S4("4 pt"), S6("6 pt"), S8("8 pt"), S10("10 pt");

	private String value;

	FrameWidth(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
