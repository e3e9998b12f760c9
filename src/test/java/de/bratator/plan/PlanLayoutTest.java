/*
 * Checks that the ribbon's layout handlers write the chosen line colour, text labels, line kinds,
 * marker, frame, background, title and view flags into the Ribbon model, and that they keep the
 * matching toggle buttons in step. Most steps set a toggle first and then run its handler through
 * schalte, because the handlers are checked against that toggle state. Both tests first call
 * öffne() and read the Ribbon from dm().
 */
package de.bratator.plan;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.enums.LayoutBackground;
import de.bratator.enums.LayoutFrame;
import de.bratator.enums.LayoutLineColors;
import de.bratator.enums.LayoutLinien;
import de.bratator.enums.LayoutMarkierung;
import de.bratator.model.Ribbon;
import javafx.scene.control.ToggleButton;

class PlanLayoutTest extends PlanBasis {

	/**
	 * Sets the toggle through Programm.fxRun before the handler runs. The handler then sees the
	 * new selection, and reversing the two steps would test the old state.
	 */
	static void schalte(String toggle, boolean an, String handler) throws Exception {
		Programm.fxRun(() -> ((ToggleButton) feld(ribbon, toggle)).setSelected(an));
		Programm.handler(ribbon, handler);
	}

	@Test
	void linienfarbenUndBeschriftungen() throws Exception {
		öffne();
		Ribbon r = dm().getRibbon();
		// Parallel to farben: the name at index i is both the handler suffix and the toggle suffix
		// for colour i. "Ausgleich" pairs with RING.
		String[] knöpfe = { "Default", "Linien", "Tiefe", "Datum", "Vermesser", "Ausgleich", "Ebene", "Höhle",
				"Richtung", "Texture1", "Texture2", "Texture3" };
		LayoutLineColors[] farben = { LayoutLineColors.DEFAULT, LayoutLineColors.LINIEN, LayoutLineColors.TIEFE,
				LayoutLineColors.DATUM, LayoutLineColors.VERMESSER, LayoutLineColors.RING, LayoutLineColors.EBENE,
				LayoutLineColors.HÖHLE, LayoutLineColors.RICHTUNG, LayoutLineColors.TEXTURE_1,
				LayoutLineColors.TEXTURE_2, LayoutLineColors.TEXTURE_3 };
		for (int i = 0; i < knöpfe.length; i++) {
			Programm.handler(ribbon, "handleLayout_" + knöpfe[i]);
			assertEquals(farben[i], r.getLayoutLineColors());
			// After each handler, the toggle named "toggleColor" plus the same suffix must be
			// selected.
			assertTrue(((ToggleButton) feld(ribbon, "toggleColor" + knöpfe[i])).isSelected());
		}
		for (String text : new String[] { "Höhle", "Linie", "Bezeichnung", "Tiefe", "Info", "Material", "Maßnahme" })
			schalte("toggleText" + text, true, "handleText_" + text);
		assertTrue(r.isLayoutTextLinie() && r.isLayoutTextBezeichnung() && r.isLayoutTextTiefe() && r.isLayoutTextInfo()
				&& r.isLayoutTextMaterial() && r.isLayoutTextMaßnahme() && r.isLayoutTextHöhle());
		// Switching one label off again shows that the handler follows the toggle both ways and
		// does not just flip the flag on.
		schalte("toggleTextHöhle", false, "handleText_Höhle");
		assertFalse(r.isLayoutTextHöhle());
	}

	@Test
	void ebenenMarkierungRahmenHintergrundTitelLegende() throws Exception {
		öffne();
		Ribbon r = dm().getRibbon();
		// Starts from MESSLINIEN, so the two handlers after it must lead to ALLE.
		r.setLayoutLinien(LayoutLinien.MESSLINIEN);
		Programm.handler(ribbon, "handleLinien_Querschnitte");
		Programm.handler(ribbon, "handleLinien_Hilfslinien");
		assertEquals(LayoutLinien.ALLE, r.getLayoutLinien());
		schalte("toggleMarkerLinie", true, "handleMarkierung_Linie");
		assertEquals(LayoutMarkierung.LINIEN, r.getLayoutMarkierung());
		// Choosing the line marker also narrows the layout lines from ALLE to HILFSLINIEN.
		assertEquals(LayoutLinien.HILFSLINIEN, r.getLayoutLinien());
		schalte("toggleMarkerKreis", true, "handleMarkierung_Kreis");
		assertEquals(LayoutMarkierung.KREISE, r.getLayoutMarkierung());
		// The marker toggles exclude each other: choosing the circle marker deselects the line
		// marker.
		assertFalse(((ToggleButton) feld(ribbon, "toggleMarkerLinie")).isSelected());
		for (String linie : new String[] { "Profile", "Quader", "Schatten", "Scanner" })
			schalte("toggleLine" + linie, true, "handleLinien_" + linie);
		assertTrue(r.isLayoutProfile() && r.isLayoutQuader() && r.isLayoutSchatten() && r.isLayoutScanner());
		Programm.handler(ribbon, "handleLayout_Grau");
		assertEquals(LayoutBackground.GRAU, r.getLayoutBackground());
		schalte("toggleFrame", false, "handleLayout_Frame");
		assertEquals(LayoutFrame.KEIN, r.getLayoutFrame());
		schalte("toggleFrameGrid", true, "handleLayout_FrameGrid");
		assertEquals(LayoutFrame.RASTER, r.getLayoutFrame());
		// Turning the grid on selects toggleFrame again, even though the frame was switched off
		// just before.
		assertTrue(((ToggleButton) feld(ribbon, "toggleFrame")).isSelected());
		schalte("toggleNordpfeil", false, "handleLayout_Nordpfeil");
		schalte("toggleTitel", true, "handleLayout_Titel");
		schalte("toggleTitelFile", true, "handleLayout_TitelFile");
		schalte("toggleTitelSheet", true, "handleLayout_TitelSheet");
		schalte("toggleViewLegende", true, "handleView_Legende");
		schalte("toggleViewUTM", true, "handleView_UTM");
		schalte("toggleViewParallel", true, "handleView_Plan_Parallel");
		// The north arrow was switched off above, so its flag is negated while all the others must
		// be on.
		assertTrue(!r.isLayoutNordpfeil() && r.isLayoutTitel() && r.isLayoutTitelFile() && r.isLayoutTitelSheet()
				&& r.isLegende() && r.isUtm() && r.isParallel());
	}
}
