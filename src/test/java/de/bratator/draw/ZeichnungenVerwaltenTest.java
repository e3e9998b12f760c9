/*
 * Walks one drawing through create, rename, export, delete and import. It then checks that a plan
 * drawing is refused while the longitudinal section is shown. Dialogs are answered in advance
 * through Programm.antworte. The rename types into the list cell's editor and confirms with Enter.
 */
package de.bratator.draw;

import static de.bratator.Programm.feld;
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
		tab("tabZeichnung");
		Programm.handler(ribbon, "handleDrawing_New");
		assertEquals(2, drawings.getDrawings().size());
		// Umbenennen im Feld, das die neue Zeichnung zur Bearbeitung öffnet
		javafx.scene.control.ListView<?> liste = feld(drawings, "drawing");
		// Waits up to 2 s until the list has a cell in edit mode.
		for (int i = 0; i < 40 && Programm.fx(() -> liste.getEditingIndex()) < 0; i++)
			Thread.sleep(50);
		Programm.fxRun(() -> {
			// The conditions pick only a text field that is visible and placed on screen while a
			// cell is being edited.
			for (javafx.scene.Node n : liste.lookupAll(".text-field"))
				if (n.isVisible() && n.getScene() != null && ((javafx.scene.control.TextField) n).getParent().isVisible()
						&& n.localToScreen(0, 0) != null && liste.getEditingIndex() >= 0) {
					javafx.scene.control.TextField t = (javafx.scene.control.TextField) n;
					t.setText("Zweite");
					javafx.event.Event.fireEvent(t, new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
							javafx.scene.input.KeyCode.ENTER, false, false, false, false));
				}
		});
		assertEquals("Zweite", drawings.getSelectedDrawings().get(0).getBezeichnung());

		File file = dir.resolve("z.xml").toFile();
		Programm.fxRun(() -> drawings.exportDrawing(file));
		assertTrue(file.length() > 0);

		Programm.Antwort a = Programm.antworte(ButtonData.YES);
		Programm.handler(ribbon, "handleDrawing_Delete");
		// A non-null text shows that the confirmation dialog appeared and was answered with Yes.
		assertNotNull(a.text);
		assertEquals(1, drawings.getDrawings().size());

		Programm.fxRun(() -> drawings.importDrawing(file));
		assertEquals(2, drawings.getDrawings().size());
		// The imported drawing keeps its name and becomes the selected one.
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
