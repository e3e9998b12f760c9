package de.bratator.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import javafx.scene.control.ButtonBar.ButtonData;

class ZeichnungenVerwaltenTest extends ZeichnenBasis {

	@Test
	void neuLöschenExportImport() throws Exception {
		öffne();
		assertEquals(1, drawings.getDrawings().size());
		assertNotNull(zeichnung());
		Programm.handler(ribbon, "handleDrawing_New");
		assertEquals(2, drawings.getDrawings().size());
		Programm.fxRun(() -> drawings.getSelectedDrawings().get(0).setBezeichnung("Zweite"));

		File file = dir.resolve("z.xml").toFile();
		Programm.fxRun(() -> drawings.exportDrawing(file));
		assertTrue(file.length() > 0);

		Programm.Antwort a = Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleDrawing_Delete");
		assertNotNull(a.text);
		assertEquals(1, drawings.getDrawings().size());

		Programm.fxRun(() -> drawings.importDrawing(file));
		assertEquals(2, drawings.getDrawings().size());
		assertEquals("Zweite", drawings.getSelectedDrawings().get(0).getBezeichnung());

		// Im Längsschnitt wird die Grundriss-Zeichnung abgewiesen
		Programm.fxRun(() -> ribbon.handleView_Plan_Längschnitt());
		int vorher = drawings.getDrawings().size();
		Programm.Antwort fehler = Programm.antworte(ButtonData.OK_DONE);
		Programm.fxRun(() -> drawings.importDrawing(file));
		assertEquals(de.bratator.bundles.Messages.getString("DrawingController.DisplayType"), fehler.text);
		assertEquals(vorher, drawings.getDrawings().size());
	}
}
