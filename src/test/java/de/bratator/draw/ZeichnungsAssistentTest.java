package de.bratator.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import javafx.scene.control.ButtonBar.ButtonData;

class ZeichnungsAssistentTest extends ZeichnenBasis {

	long anzahl(Zeichnung z, DrawTypes typ) {
		return z.getElements().stream().filter(e -> e.getType() == typ).count();
	}

	@Test
	void assistentRasterMesslinien() throws Exception {
		öffne();
		Zeichnung z = zeichnung();
		int linien = app.getDataModel().getFilteredDrawData().size();
		assertTrue(linien >= 4);

		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));
		assertEquals(linien, anzahl(z, DrawTypes.POINT));
		Element erste = z.getElements().stream().filter(e -> e.getType() == DrawTypes.SURVEY).skip(1).findFirst().get();
		assertTrue(erste.getPath().get(1).magnitude() > 1);
		assertTrue(!z.isDrawMesslinien());

		// Zweiter Lauf ersetzt die Linien (Voreinstellung), Abbrechen ändert nichts
		Programm.antworte(ButtonData.OK_DONE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));
		Programm.antworte(ButtonData.CANCEL_CLOSE);
		Programm.handler(ribbon, "handleDraw_Wizard");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));

		// Ein Rückgängig nimmt den ganzen Lauf zurück: die Linien des ersten Laufs sind wieder da
		Programm.handler(ribbon, "handleUndo");
		assertEquals(linien, anzahl(z, DrawTypes.SURVEY));

		Programm.fxRun(() -> ribbon.gridAnzeigen());
		assertTrue(z.isDrawGrid());
		Programm.fxRun(() -> ribbon.messlinienAnzeigen());
		assertTrue(z.isDrawMesslinien());
	}
}
