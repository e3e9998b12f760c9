/*
 * Scale choices in centimetres; toString returns the label, such as "35 cm", rather than the
 * constant name.
 */
package de.bratator.draw;

public enum RockScale {
	S10("10 cm"), S15("15 cm"), S20("20 cm"), S35("35 cm"), S50("50 cm"), S70("70 cm"), S100("100 cm"), S150("150 cm"), S200("200 cm"), S350(
			"350 cm"), S500("500 cm");

	private String value;

	RockScale(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
