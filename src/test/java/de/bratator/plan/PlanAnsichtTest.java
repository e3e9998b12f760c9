/*
 * Checks the 2D plan views of the ring cave from PlanBasis: the display type that the view buttons
 * set, the computed plan and section positions, the reset done by the overview button, and zooming
 * and panning by keyboard.
 */
package de.bratator.plan;

import static de.bratator.Programm.feld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.bratator.Programm;
import de.bratator.animation.Animation;
import de.bratator.enums.DisplayTypes;
import de.bratator.model.Ansicht;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

class PlanAnsichtTest extends PlanBasis {

	@Test
	void grundrissLängsschnittUndProfilZeigenDieHöhle() throws Exception {
		öffne();
		assertEquals(DisplayTypes.GRUNDRISS, dm().getAnsicht().getDisplayType());
		// Leg 1.1-1.2 runs 10 m east at -10°, so x = 10·cos 10° ≈ 9.85.
		assertEquals(9.85, station(1, "2").getX(), 0.01);
		Programm.handler(ribbon, "handleView_Plan_Längschnitt");
		assertEquals(DisplayTypes.LÄNGSSCHNITT, dm().getRibbon().getDisplayType());
		// In the longitudinal section L adds up horizontal lengths: 10 m for 1.0-1.1 plus 9.85 m
		// gives 19.85.
		assertEquals(19.85, station(1, "2").getL(), 0.01);
		Programm.handler(ribbon, "handleView_Plan_Profil");
		assertEquals(DisplayTypes.PROFIL, dm().getAnsicht().getDisplayType());
		assertTrue(((Pane) feld(plan, "plan2D")).isVisible());
	}

	@Test
	void übersichtPasstPlanUndVolumenEin() throws Exception {
		öffne();
		Ansicht ansicht = dm().getAnsicht();
		// The zoom is moved away from 100 first, so the overview visibly resets it.
		Programm.fxRun(() -> ansicht.setZoom(350));
		Programm.handler(ribbon, "handlePlan_Übersicht");
		assertEquals(100, ansicht.getZoom());
		Programm.handler(ribbon, "handleView_Plan_Volumen");
		// In the volume view the overview resets the 3D camera distance to 0 instead of the 2D
		// zoom.
		Animation anim = feld(feld(ribbon, "plan3DController"), "anim");
		anim.viewpos.Abstand = 5;
		Programm.handler(ribbon, "handlePlan_Übersicht");
		assertEquals(0, anim.viewpos.Abstand);
	}

	@Test
	void strgPfeilZoomtUndShiftPfeilVerschiebt() throws Exception {
		öffne();
		Ansicht ansicht = dm().getAnsicht();
		Programm.handler(ribbon, "handlePlan_Übersicht");
		Pane plan2D = feld(plan, "plan2D");
		// KeyEvent takes shift, control, alt and meta in that order. Ctrl+Up raises the zoom from
		// 100 to 110.
		Programm.fxRun(() -> Event.fireEvent(plan2D,
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.UP, false, true, false, false)));
		assertEquals(110, ansicht.getZoom(), 1e-9);
		double x = ansicht.getPunktZoom().x;
		// Shift+Left pans, and the zoom point's x must grow.
		Programm.fxRun(() -> Event.fireEvent(plan2D,
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.LEFT, true, false, false, false)));
		assertTrue(ansicht.getPunktZoom().x > x);
	}
}
