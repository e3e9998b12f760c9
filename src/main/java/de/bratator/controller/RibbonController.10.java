package de.bratator.controller;

import static de.bratator.draw.DrawTypes.*;

import de.bratator.BrataTor;
import de.bratator.draw.Zeichnung;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

/**
 * Keeps the ribbon's drawing-tool toggles consistent and pushes the chosen draw type, symbol and
 * colors to the plan controller. Every tool button goes through handleDrawType. A null event means
 * the symbol currently in the symbol combobox should be drawn again.
 */
public class RibbonController {
	//--------------------------//
	// Referenzen und Variablen
	//--------------------------//
	
	private BrataTor mainApp;

	/**
	 * Receives every type, symbol, line option and color chosen here. It must be set before any
	 * tool button fires, because every path with a non-null event calls it.
	 */
	private Plan2DController plan2DController;

	/**
	 * May be null; the symbol path then treats it as having no selected element.
	 */
	private Zeichnung zeichnung;
	
	/**
	 * The pickers mirror the colors last sent to plan2DController and are rewritten only while
	 * toggleLock is off.
	 */
	@FXML
	private ColorPicker colorPicker, colorPickerFill;
	/**
	 * While this is selected, choosing a tool or symbol changes neither the pickers nor the plan
	 * controller colors.
	 */
	@FXML
	private ToggleButton toggleLock;
	/**
	 * The first ten toggles are line styles and are kept mutually exclusive. Line1/2/3 form their
	 * own exclusive group, and EntryLine, Small and WaterDash are independent modifiers. The
	 * remaining tools are cleared before the clicked one is selected.
	 */
	@FXML
	private ToggleButton toggleDrawLineCont, toggleDrawDash, toggleDrawLinePoint, toggleDrawDashPoint,
		toggleDrawPuit, toggleDrawPuitSmall, toggleDrawRessaut, toggleDrawUnder, toggleDrawCeiling, toggleDrawSinter,
		toggleDrawLine1, toggleDrawLine2, toggleDrawLine3, toggleDrawEntryLine, toggleDrawSmall,
		toggleDrawUmrandung, toggleDrawClose, toggleDrawLineIso,
		toggleDrawCrack, toggleDrawSource, toggleDrawFlow, toggleDrawPonor,
		toggleDrawWater00, toggleDrawWater0, toggleDrawWater1, toggleDrawWater2, toggleDrawWater3, toggleDrawWaterDash,
		toggleDrawFill, toggleDrawLake, toggleDrawSiphon,
		toggleDrawMinus, toggleDrawPlus, toggleDrawStar, toggleDrawPoint, 
		toggleDrawSand, toggleDrawArrow, toggleDrawWind, toggleDrawWindLight, toggleDrawWindStrong,
		toggleDrawTite, toggleDrawMite, toggleDrawNate, toggleDrawHelic, toggleDrawStraw,
		toggleDrawSurvey, toggleDrawSurveyDash, toggleDrawProfil,
		toggleDrawDebris, toggleDrawStone, toggleDrawRock, 
		toggleDrawLine, toggleDrawLineP,
		toggleDrawHeader, toggleDrawGrid, toggleDrawGridProfile, toggleDrawEntry, toggleDrawNorth, toggleDrawScaleH, toggleDrawScaleV,
		toggleDrawStraight, toggleDrawPointer, toggleDrawCurve,
		toggleDrawFrame, toggleDrawBitmap, toggleDrawBitmapFit,
		toggleDrawCircle, toggleDrawPoly,
		toggleDrawFrameFill, toggleDrawCircleFill, toggleDrawPolyFill,
		toggleDrawFloodFill,
		toggleDrawText1, toggleDrawText2;
	
	//---------
	// Methoden
	//---------

	@FXML
	private void handleDrawType(ActionEvent event) {
		// Alle Zeichentypen zurücksetzen, außer bei Linien-Unteroptionen ohne Symbol
		if (event!=null && 
			!(event.getSource().equals(toggleDrawLine1) || event.getSource().equals(toggleDrawLine2) || event.getSource().equals(toggleDrawLine3) || 
			event.getSource().equals(toggleDrawEntryLine) || event.getSource().equals(toggleDrawSmall) || event.getSource().equals(toggleDrawWaterDash)) || 
			comboboxSymbol.getValue()!=null) {
			// Runs for any button other than the modifiers Line1/2/3, EntryLine, Small and
			// WaterDash, and also whenever the symbol combobox holds a value, including the
			// null-event path. The && binds tighter than ||, so a chosen symbol forces this reset
			// even for a modifier click. A modifier click with no symbol keeps the current tool
			// selected, so its type can be recomputed below with the new modifier.
			toggleDrawLineIso.selectedProperty().set(false);
			toggleDrawClose.selectedProperty().set(false);
			toggleDrawCrack.selectedProperty().set(false);
			toggleDrawFill.selectedProperty().set(false);		
			toggleDrawSource.selectedProperty().set(false);
			toggleDrawFlow.selectedProperty().set(false);
			toggleDrawPonor.selectedProperty().set(false);		
			toggleDrawWater00.selectedProperty().set(false);
			toggleDrawWater0.selectedProperty().set(false);
			toggleDrawWater1.selectedProperty().set(false);
			toggleDrawWater2.selectedProperty().set(false);
			toggleDrawWater3.selectedProperty().set(false);
			toggleDrawLake.selectedProperty().set(false);
			toggleDrawSiphon.selectedProperty().set(false);
			toggleDrawMinus.selectedProperty().set(false);
			toggleDrawPlus.selectedProperty().set(false);
			toggleDrawStar.selectedProperty().set(false);
			toggleDrawPoint.selectedProperty().set(false);
			toggleDrawSand.selectedProperty().set(false);
			toggleDrawArrow.selectedProperty().set(false);
			toggleDrawWind.selectedProperty().set(false);
			toggleDrawWindLight.selectedProperty().set(false);
			toggleDrawWindStrong.selectedProperty().set(false);
			toggleDrawTite.selectedProperty().set(false);
			toggleDrawMite.selectedProperty().set(false);
			toggleDrawNate.selectedProperty().set(false);
			toggleDrawHelic.selectedProperty().set(false);
			toggleDrawStraw.selectedProperty().set(false);
			toggleDrawSurvey.selectedProperty().set(false);
			toggleDrawSurveyDash.selectedProperty().set(false);
			toggleDrawProfil.selectedProperty().set(false);
			toggleDrawDebris.selectedProperty().set(false);
			toggleDrawStone.selectedProperty().set(false);
			toggleDrawRock.selectedProperty().set(false);
			toggleDrawLine.selectedProperty().set(false);
			toggleDrawLineP.selectedProperty().set(false);
			toggleDrawHeader.selectedProperty().set(false);
			toggleDrawGrid.selectedProperty().set(false);
			toggleDrawGridProfile.selectedProperty().set(false);
			toggleDrawEntry.selectedProperty().set(false);
			toggleDrawNorth.selectedProperty().set(false);
			toggleDrawScaleH.selectedProperty().set(false);
			toggleDrawScaleV.selectedProperty().set(false);
			toggleDrawStraight.selectedProperty().set(false);
			toggleDrawPointer.selectedProperty().set(false);
			toggleDrawCurve.selectedProperty().set(false);
			toggleDrawFrame.selectedProperty().set(false);
			toggleDrawBitmap.selectedProperty().set(false);
			toggleDrawBitmapFit.selectedProperty().set(false);
			toggleDrawCircle.selectedProperty().set(false);
			toggleDrawPoly.selectedProperty().set(false);
			toggleDrawFrameFill.selectedProperty().set(false);
			toggleDrawCircleFill.selectedProperty().set(false);
			toggleDrawPolyFill.selectedProperty().set(false);
			toggleDrawFloodFill.selectedProperty().set(false);
			// Keep the outline toggle and filter for flood fill and close operations
			if (event==null || 
				!(event.getSource().equals(toggleDrawFloodFill) || event.getSource().equals(toggleDrawClose)) ) {
				// Flood fill and close keep the outline toggle and leave the filter as it was.
				// Every other tool, and the null-event symbol path, clears the toggle and switches
				// the filter off.
				toggleDrawUmrandung.selectedProperty().set(false);
				// All other operations use no filter
				plan2DController.setFilter(false);
			}
			toggleDrawText1.selectedProperty().set(false);
			toggleDrawText2.selectedProperty().set(false);
			toggleDrawText3.selectedProperty().set(false);
		}
		
		// Wiederholtes Zeichnen eines Symbols
		if (event==null ) {
			// Neues Symbol setzen
			if (comboboxSymbol.getValue()!=null) {
				plan2DController.setType(SYMBOL);
				plan2DController.setSymbol(comboboxSymbol.getValue());
				if (!toggleLock.selectedProperty().get()) {
					// Symbol colors replace the picker values only while toggleLock is off. A
					// symbol without fill gets a transparent fill instead of its stored fill
					// color.
					Color color = comboboxSymbol.getValue().getColor();
					colorPicker.setValue(color);
					plan2DController.setColor(color);
					Color colorFill = comboboxSymbol.getValue().getFillColor();
					if (!comboboxSymbol.getValue().isFill()) {
						colorFill = Color.TRANSPARENT;
					}
					colorPickerFill.setValue(colorFill);
					plan2DController.setColorFill(colorFill);
				}
				// Nur wenn kein Element selektiert ist
				if (zeichnung==null || !zeichnung.isElementSelected()) {
					// No new drawing action starts while an element is selected. A null zeichnung
					// counts as no selection.
					handleDrawElement();
				}
				
				// Unteroptionen zur Symbol nicht verfügbar?
				toggleDrawLineCont.selectedProperty().set(false);
				// A symbol uses no line style, so all line-style toggles are cleared.
				toggleDrawDash.selectedProperty().set(false);
				toggleDrawLinePoint.selectedProperty().set(false);
				toggleDrawDashPoint.selectedProperty().set(false);
				toggleDrawPuit.selectedProperty().set(false);
				toggleDrawPuitSmall.selectedProperty().set(false);
				toggleDrawRessaut.selectedProperty().set(false);
				toggleDrawUnder.selectedProperty().set(false);
				toggleDrawCeiling.selectedProperty().set(false);
				toggleDrawSinter.selectedProperty().set(false);
			}
			// The null-event path always ends here. With an empty combobox nothing was reset
			// above, so the call changes nothing at all.
			return;
		}
		// EntryLine, Small and WaterDash keep whatever state the click gave them, because that
		// state is read below. Every other button is forced selected, so clicking an already
		// active tool does not switch it off.
		if (!event.getSource().equals(toggleDrawSmall) 
				&& !event.getSource().equals(toggleDrawEntryLine)
				&& !event.getSource().equals(toggleDrawWaterDash)) {
			((ToggleButton) event.getSource()).selectedProperty().set(true);
		}
		// Defaults for tools that set no colors of their own: symbol color 0 for the stroke and a
		// transparent fill.
		Color color = mainApp.getDataModel().getFarben().getSymbolFarbe(0L);
		Color colorFill = Color.TRANSPARENT;
		// A pure modifier click clears this, so the colors stay untouched. A line-style or water
		// branch below sets it back to true when it re-derives the type, and then the colors are
		// applied.
		boolean setType = true;

		
		if (event.getSource().equals(toggleDrawLine1)) {
			// Linientyp 1
			toggleDrawLine1.selectedProperty().set(true);
			// Line1/2/3 behave as a radio group separate from the tool toggles.
			toggleDrawLine2.selectedProperty().set(false);
			toggleDrawLine3.selectedProperty().set(false);
			setType = false;
		} else if (event.getSource().equals(toggleDrawLine2)) {
			// Linientyp 2
			toggleDrawLine1.selectedProperty().set(false);
			toggleDrawLine2.selectedProperty().set(true);
			toggleDrawLine3.selectedProperty().set(false);
			setType = false;
		} else if (event.getSource().equals(toggleDrawLine3)) {
			// Linientyp 3
			toggleDrawLine1.selectedProperty().set(false);
			toggleDrawLine2.selectedProperty().set(false);
			toggleDrawLine3.selectedProperty().set(true);
			setType = false;
		} else if (event.getSource().equals(toggleDrawEntryLine)) {
			// Eingangslinie
			setType = false;
		} else if (event.getSource().equals(toggleDrawSmall)) {
			// Kleine Symbole
			setType = false;
		} else if (event.getSource().equals(toggleDrawWaterDash)) {
			// Gestrichelte Darstellung
			setType = false;
		} else {
			
			// Alle Linienarten zurücksetzen
			toggleDrawLineCont.selectedProperty().set(false);
			// Any tool click clears every line style first. So at most one line style is ever
			// selected, and the cascade below only sees one when a line style or a modifier was
			// clicked.
			toggleDrawDash.selectedProperty().set(false);
			toggleDrawLinePoint.selectedProperty().set(false);
			toggleDrawDashPoint.selectedProperty().set(false);
			toggleDrawPuit.selectedProperty().set(false);
			toggleDrawPuitSmall.selectedProperty().set(false);
			toggleDrawRessaut.selectedProperty().set(false);
			toggleDrawUnder.selectedProperty().set(false);
			toggleDrawCeiling.selectedProperty().set(false);
			toggleDrawSinter.selectedProperty().set(false);
			
			// Linienart
			if (event.getSource().equals(toggleDrawLineCont)) {
				// Only the clicked line style is selected again; any other tool leaves all line
				// styles off.
				toggleDrawLineCont.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawDash)) {
				toggleDrawDash.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawLinePoint)) {
				toggleDrawLinePoint.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawDashPoint)) {
				toggleDrawDashPoint.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawPuit)) {
				toggleDrawPuit.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawPuitSmall)) {
				toggleDrawPuitSmall.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawRessaut)) {
				toggleDrawRessaut.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawUnder)) {
				toggleDrawUnder.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawCeiling)) {
				toggleDrawCeiling.selectedProperty().set(true);
			} else if (event.getSource().equals(toggleDrawSinter)) {
				toggleDrawSinter.selectedProperty().set(true);
			}
			// Symbol-Comboboxes zurücksetzen
			comboboxSymbol.setValue(null);
			// Choosing a tool drops the combobox symbol both in the UI and in the plan controller.
			// Otherwise a later null event would switch the type back to SYMBOL.
			plan2DController.setSymbol(null);
		}
		
		// Zeichnen-Typ setzen
		if (toggleDrawLineCont.isSelected()) {
			// Durchgezogene Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawEntryLine.isSelected()) {
					// The type follows the selected states, not the clicked button, so a modifier
					// click recomputes the type of the active line style. If none of Line1/2/3 is
					// selected, no type is set here, yet setType still becomes true.
					plan2DController.setType(LINE_1);
				} else {
					plan2DController.setType(LINE_1_E);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawEntryLine.isSelected()) {
					plan2DController.setType(LINE_2);
				} else {
					plan2DController.setType(LINE_2_E);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawEntryLine.isSelected()) {
					plan2DController.setType(LINE_3);
				} else {
					plan2DController.setType(LINE_3_E);
				}
			}
			// Solid lines ignore Small and only honour EntryLine. All other line styles combine
			// both switches.
			setType = true;
		} else if (toggleDrawDash.isSelected()) {
			// Gestrichelte Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						// Three switches give four variants per line. For example, Line2 alone
						// gives DASH_2, and Line2 with Small and EntryLine gives DASH_2_2_E.
						plan2DController.setType(DASH_1);
					} else {
						plan2DController.setType(DASH_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_1_2);
					} else {
						plan2DController.setType(DASH_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_2);
					} else {
						plan2DController.setType(DASH_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_2_2);
					} else {
						plan2DController.setType(DASH_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_3);
					} else {
						plan2DController.setType(DASH_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_3_2);
					} else {
						plan2DController.setType(DASH_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawDashPoint.isSelected()) {
			// Gestrichpunktete Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_4);
					} else {
						plan2DController.setType(DASH_4_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_4_2);
					} else {
						plan2DController.setType(DASH_4_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_5);
					} else {
						plan2DController.setType(DASH_5_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_5_2);
					} else {
						plan2DController.setType(DASH_5_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_6);
					} else {
						plan2DController.setType(DASH_6_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DASH_6_2);
					} else {
						plan2DController.setType(DASH_6_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawLinePoint.isSelected()) {
			// Punktierte Linien
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_1);
					} else {
						plan2DController.setType(DOT_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_1_2);
					} else {
						plan2DController.setType(DOT_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_2);
					} else {
						plan2DController.setType(DOT_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_2_2);
					} else {
						plan2DController.setType(DOT_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_3);
					} else {
						plan2DController.setType(DOT_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(DOT_3_2);
					} else {
						plan2DController.setType(DOT_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawPuit.isSelected()) {
			// Schächte
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_1);
					} else {
						plan2DController.setType(PUIT_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_1_2);
					} else {
						plan2DController.setType(PUIT_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_2);
					} else {
						plan2DController.setType(PUIT_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_2_2);
					} else {
						plan2DController.setType(PUIT_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_3);
					} else {
						plan2DController.setType(PUIT_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_3_2);
					} else {
						plan2DController.setType(PUIT_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawPuitSmall.isSelected()) {
			// Kleine Schächte
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_4);
					} else {
						plan2DController.setType(PUIT_4_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_4_2);
					} else {
						plan2DController.setType(PUIT_4_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_5);
					} else {
						plan2DController.setType(PUIT_5_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_5_2);
					} else {
						plan2DController.setType(PUIT_5_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_6);
					} else {
						plan2DController.setType(PUIT_6_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(PUIT_6_2);
					} else {
						plan2DController.setType(PUIT_6_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawRessaut.isSelected()) {
			// Ressauts
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_1);
					} else {
						plan2DController.setType(RESS_1_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_1_2);
					} else {
						plan2DController.setType(RESS_1_2_E);
					}
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_2);
					} else {
						plan2DController.setType(RESS_2_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_2_2);
					} else {
						plan2DController.setType(RESS_2_2_E);
					}
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_3);
					} else {
						plan2DController.setType(RESS_3_E);
					}
				} else {
					if (!toggleDrawEntryLine.isSelected()) {
						plan2DController.setType(RESS_3_2);
					} else {
						plan2DController.setType(RESS_3_2_E);
					}
				}
			}
			setType = true;
		} else if (toggleDrawUnder.isSelected()) {
			// Überhänge
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					// Overhangs, ceilings and sinter ignore EntryLine; only Small picks the
					// variant.
					plan2DController.setType(UNDER_1);
				} else {
					plan2DController.setType(UNDER_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					// Line2 maps to UNDER and, with Small, to UNDER_2.
					plan2DController.setType(UNDER);
				} else {
					plan2DController.setType(UNDER_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(UNDER_3);
				} else {
					plan2DController.setType(UNDER_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawCeiling.isSelected()) {
			// Wölbungen
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_1);
				} else {
					plan2DController.setType(CEILING_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_2);
				} else {
					plan2DController.setType(CEILING_2_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(CEILING_3);
				} else {
					plan2DController.setType(CEILING_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawSinter.isSelected()) {
			// Sinter
			if (toggleDrawLine1.isSelected()) {
				// Linie 1
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_1);
				} else {
					plan2DController.setType(SINTER_1_2);
				}
			} else if (toggleDrawLine2.isSelected()) {
				// Linie 2
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_2);
				} else {
					plan2DController.setType(SINTER_2_2);
				}
			} else if (toggleDrawLine3.isSelected()) {
				// Linie 3
				if (!toggleDrawSmall.isSelected()) {
					plan2DController.setType(SINTER_3);
				} else {
					plan2DController.setType(SINTER_3_2);
				}
			}
			setType = true;
		} else if (toggleDrawWater00.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				// A water toggle stays selected either because it was clicked or because a
				// WaterDash click skipped the reset. Water lines read only WaterDash, not
				// Line1/2/3, Small or EntryLine.
				plan2DController.setType(WATER_00);
			} else {
				plan2DController.setType(WATER_00_D);
			}
			// All water-related tools use symbol color 1: the water lines, source, flow, ponor,
			// fill, lake and siphon.
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater0.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_0);
			} else {
				plan2DController.setType(WATER_0_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater1.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_1);
			} else {
				plan2DController.setType(WATER_1_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater2.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_2);
			} else {
				plan2DController.setType(WATER_2_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (toggleDrawWater3.isSelected()) {
			// Wasserlinie
			if (!toggleDrawWaterDash.isSelected()) {
				plan2DController.setType(WATER_3);
			} else {
				plan2DController.setType(WATER_3_D);
			}
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
			setType = true;
		} else if (event.getSource().equals(toggleDrawClose)) {
			// Umrandung
			plan2DController.setType(CLOSE);
		} else if (event.getSource().equals(toggleDrawLineIso)) {
			// Like CLOSE above, the branches from here on are chosen by the clicked button.
			// setType keeps its initial true, so each tool applies its colors. A tool with no
			// assignment gets symbol color 0 and a transparent fill.
			plan2DController.setType(LINE_ISO);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);
		} else if (event.getSource().equals(toggleDrawArrow)) {
			// Richtungspfeil
			plan2DController.setType(ARROW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(4L);
		} else if (event.getSource().equals(toggleDrawCrack)) {
			// Riss
			plan2DController.setType(CRACK);
		} else if (event.getSource().equals(toggleDrawSand)) {
			// Sand
			plan2DController.setType(SAND);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
		} else if (event.getSource().equals(toggleDrawMinus)) {
			// Farbe setzen: Minus
			plan2DController.setType(MINUS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(6L);
		} else if (event.getSource().equals(toggleDrawPlus)) {
			// Farbe setzen: Plus
			plan2DController.setType(PLUS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(5L);
		} else if (event.getSource().equals(toggleDrawStar)) {
			// Farbe setzen: * Stern
			plan2DController.setType(STAR);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawWind)) {
			// Windrichtung
			plan2DController.setType(WIND);
		} else if (event.getSource().equals(toggleDrawWindLight)) {
			// Windstärke
			plan2DController.setType(WIND_L);
		} else if (event.getSource().equals(toggleDrawWindStrong)) {
			// Windstärke
			plan2DController.setType(WIND_S);
		} else if (event.getSource().equals(toggleDrawTite)) {
			// Tite
			plan2DController.setType(TITE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawMite)) {
			// Mite
			plan2DController.setType(MITE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawNate)) {
			// Nate
			plan2DController.setType(NATE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawHelic)) {
			// Helix
			plan2DController.setType(HELIC);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawStraw)) {
			// Straw
			plan2DController.setType(STRAW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(7L);
		} else if (event.getSource().equals(toggleDrawPoint)) {
			// Meßpunkte
			plan2DController.setType(POINT);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSurvey)) {
			// Vermessungslinie
			plan2DController.setType(SURVEY);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSurveyDash)) {
			// Vermessungslinie gestrichelt
			plan2DController.setType(SURVEY_DASH);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawProfil)) {
			// Profillinie
			plan2DController.setType(PROFIL);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(2L);
		} else if (event.getSource().equals(toggleDrawSource)) {
			// Quelle
			plan2DController.setType(SOURCE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawFlow)) {
			// Fluß
			plan2DController.setType(FLOW);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawPonor)) {
			// Ponor
			plan2DController.setType(PONOR);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawFill)) {
			// Füllung
			plan2DController.setType(FILL);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawLake)) {
			// See
			plan2DController.setType(LAKE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawSiphon)) {
			// Siphon
			plan2DController.setType(SIPHON);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(1L);
		} else if (event.getSource().equals(toggleDrawDebris)) {
			// Blockhalden
			plan2DController.setType(DEBRIS);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			// Debris, stone, rock and both plain lines share stroke color 3 with fill color 9.
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawStone)) {
			// Steine
			plan2DController.setType(STONE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawRock)) {
			// Felsen
			plan2DController.setType(ROCK);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawLine)) {
			// Linie
			plan2DController.setType(LINE);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawLineP)) {
			// Linie für Profil
			plan2DController.setType(LINE_P);
			color = mainApp.getDataModel().getFarben().getSymbolFarbe(3L);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(9L);
		} else if (event.getSource().equals(toggleDrawHeader)) {
			// Kopfinformationen
			plan2DController.setType(HEADER);
		} else if (event.getSource().equals(toggleDrawGrid)) {
			// Gitter
			plan2DController.setType(GRID);
		} else if (event.getSource().equals(toggleDrawGridProfile)) {
			// Gitter Profil
			plan2DController.setType(GRID_P);
		} else if (event.getSource().equals(toggleDrawEntry)) {
			// Plan-Eingang
			plan2DController.setType(ENTRY);
		} else if (event.getSource().equals(toggleDrawNorth)) {
			// Plan Nordpfeil
			plan2DController.setType(NORTH);
		} else if (event.getSource().equals(toggleDrawScaleH)) {
			// Horizontale Skalierungsleiste
			plan2DController.setType(SCALE_H);
		} else if (event.getSource().equals(toggleDrawScaleV)) {
			// Vertikale Skalierungsleiste
			plan2DController.setType(SCALE_V);
		} else if (event.getSource().equals(toggleDrawStraight)) {
			// Gerade Linien
			plan2DController.setType(STRAIGHT);
		} else if (event.getSource().equals(toggleDrawPointer)) {
			// Pfeil
			plan2DController.setType(POINTER);
		} else if (event.getSource().equals(toggleDrawCurve)) {
			// Freihandlinien
			plan2DController.setType(CURVE);
		} else if (event.getSource().equals(toggleDrawFrame)) {
			// Rahmen
			plan2DController.setType(FRAME);
		} else if (event.getSource().equals(toggleDrawBitmap)) {
			// Bitmaps im Bild
			plan2DController.setType(BITMAP);
		} else if (event.getSource().equals(toggleDrawBitmapFit)) {
			// Bitmaps passend eingefügt
			plan2DController.setType(BITMAP_FIT);
		} else if (event.getSource().equals(toggleDrawCircle)) {
			// Kreise
			plan2DController.setType(CIRCLE);
		} else if (event.getSource().equals(toggleDrawPoly)) {
			// Polygon
			plan2DController.setType(POLY);
		} else if (event.getSource().equals(toggleDrawFrameFill)) {
			// Rahmen Fill
			plan2DController.setType(FRAME_FILL);
			// The filled shapes and flood fill keep the default stroke color 0 and take fill color
			// 8.
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawCircleFill)) {
			// Kreise Fill
			plan2DController.setType(CIRCLE_FILL);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawPolyFill)) {
			// Polygon Fill
			plan2DController.setType(POLY_FILL);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawFloodFill)) {
			// Flood fill
			plan2DController.setType(FLOOD);
			colorFill = mainApp.getDataModel().getFarben().getSymbolFarbe(8L);
		} else if (event.getSource().equals(toggleDrawText1)) {
			// Text
			plan2DController.setType(TEXT_A);
		} else if (event.getSource().equals(toggleDrawText2)) {
			// Text
			plan2DController.setType(TEXT_T);
		} else if (event.getSource().equals(toggleDrawText3)) {
			// Text
			plan2DController.setType(TEXT_C);
		} 
		
		// A clicked modifier passes its new state to the plan controller. Every other click calls
		// setLineType() instead.
		if (event.getSource().equals(toggleDrawSmall)) {
			plan2DController.setSmallLineType(toggleDrawSmall.isSelected());
		} else if(event.getSource().equals(toggleDrawEntryLine)) {
			plan2DController.setEntryLineType(toggleDrawEntryLine.isSelected());
		} else {
			plan2DController.setLineType();
		}
		
		// Farbe, wenn nicht gesperrt
		if (setType) {
			// Colors are applied only when setType is true and toggleLock is off. With the lock
			// on, neither the pickers nor plan2DController receive new colors, so the chosen
			// colors survive tool changes.
			if (!toggleLock.selectedProperty().get()) {
				colorPicker.setValue(color);
				plan2DController.setColor(color);
				colorPickerFill.setValue(colorFill);
				plan2DController.setColorFill(colorFill);
			}
		}
	}
}
