/*
 * Reads and writes the whole data model as XML through JAXB, with DataModelWrapper as the root for
 * open, save, import, export and settings loading, and SymbolWrapper for an optional per-language
 * symbol file used by a new document. Loading copies the wrapper's lists into the DataModel's own
 * lists and then rebuilds object references from the numeric cave and drawing ids the XML carries.
 * Saving runs the other way: caves are renumbered and the ids are written back from the live
 * references. Older file content, such as a single layout-text choice or a separate cadastre
 * number, is converted on load. The public loaders report failures in an error AlertDialog and
 * return false rather than throwing.
 */
package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Zeichnung;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.LayoutText;
import de.bratator.view.AlertDialog;

import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Holds no document state of its own. Every method clears, fills or renumbers the shared
 * DataModel's collections in place, so one instance must be built around the model it edits.
 */
public class FileHandler {
	
	private final DataModel dataModel;
    /**
     * User preference node for the BrataTor class's package. Only loadSettings reads it, and each
     * key it asks for defaults to true when unset, so by default every settings section is
     * replaced.
     */
    Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

    public FileHandler(DataModel dataModel) {
    	this.dataModel = dataModel;
    }

	/**
	 * Resets the model to an empty document. All eight collections are cleared first, so the init
	 * calls below run against empty lists.
	 */
	public void newFile() {
    	dataModel.getCaveSheet().clear();
		dataModel.getCaveList().clear();
		dataModel.getCaveData().clear();
		dataModel.getGeräte().clear();
		dataModel.getVermesser().clear();
		dataModel.getEbenen().clear();
    	dataModel.getSymbole().clear();
    	dataModel.getColorTemplates().clear();
    	dataModel.initGeräte();
    	dataModel.initVermesser();
    	dataModel.initEbenen();
    	dataModel.initFarben();
    	dataModel.initAnsichten();
		// Symbols come from the import file only when it yields at least one symbol; otherwise
		// initSymbole supplies them.
		if (!tryLoadSymbolImportFile()) {
			dataModel.initSymbole();
		}
		dataModel.initColorTemplates();		
	}

	/**
	 * Looks in the working directory for "Symbol Import XX.xml", where XX is the upper-cased
	 * language of the default locale; a German locale, for example, gives "Symbol Import DE.xml".
	 * It returns false when the file is absent, holds no symbols or fails to parse.
	 */
	boolean tryLoadSymbolImportFile() {
		String langCode = Locale.getDefault().getLanguage().toUpperCase();
		File file = new File("Symbol Import " + langCode + ".xml");
		if (!file.exists()) return false;

		try {
	        JAXBContext context = JAXBContext.newInstance(SymbolWrapper.class);
	        Unmarshaller um = context.createUnmarshaller();

	        // Lese XML aus dem File und stelle es wieder her:
	        final SymbolWrapper wrapper = (SymbolWrapper) um.unmarshal(file);
	        // An empty symbol list counts as a failed import, so newFile falls back to
	        // initSymbole.
	        if (wrapper.getSymbole().isEmpty()) return false;
	        // Symbol ids are reassigned in file order starting at 0, replacing whatever the XML
	        // held; three imported symbols get 0, 1 and 2.
	        long id =0;
	        for (Symbol s : wrapper.getSymbole()) {
	            s.setSymbol(id++);
	            dataModel.getSymbole().add(s);
	        }
        } catch (Exception e) { // Fang alle Ausnahmen
        	// Only printed, with no dialog, so a broken import file quietly falls back to the
        	// default symbols.
        	System.out.println("Symbol Import: " + e.toString());
            return false;
        }
		return true;
	}

	/**
     * Lädt den Inhalt einer bestimmten Datei.
     * 
     * @param file
     * @return
     */
    public boolean openFile(File file) {
    	Long starttime = Long.valueOf(System.currentTimeMillis());
    	// Replaces the whole model with the file's contents in a fixed order. Lists are swapped in
    	// and absent sections are defaulted, then the init and upgrade calls run. After that,
    	// references are rebuilt from ids, legacy fields are converted and drawings are refreshed.
    	// An exception at any step shows the dialog and returns false. Lists already cleared and
    	// refilled by then keep the new content.
    	try {
	        JAXBContext context = JAXBContext.newInstance(DataModelWrapper.class);
	        Unmarshaller um = context.createUnmarshaller();

	        // Lese XML aus dem File und stelle es wieder her:
	        final DataModelWrapper wrapper = (DataModelWrapper) um.unmarshal(file);
	
	        // Sicherstellung, dass die Daten und die Höhlennummern korrekt verlinkt sind.
	        dataModel.getCaveSheet().clear();
	        dataModel.getCaveSheet().addAll(wrapper.getCaveSheet());
	        dataModel.getCaveList().clear();
	        dataModel.getCaveList().addAll(wrapper.getCaveList());
	        dataModel.getCaveData().clear();
	        dataModel.getCaveData().addAll(wrapper.getCaveData());
	        dataModel.setSetup(wrapper.getSetup());
			// Files without a Setup, Ribbon, Farben or Contour element unmarshal these as null;
			// each one gets a fresh default object so later code can call methods on it.
			if (dataModel.getSetup() == null) { // Für altes Format ohne Setup
				dataModel.setSetup(new Setup());
				}
	        dataModel.setRibbon(wrapper.getRibbon());
			if (dataModel.getRibbon() == null) { // Für altes Format ohne Ribbon
				dataModel.setRibbon(new Ribbon());
				}
	        dataModel.setFarben(wrapper.getColors());
			if (dataModel.getFarben() == null) { // Für altes Format ohne Farbeinstellungen
				dataModel.setFarben(new Farben());
				}
	        dataModel.setAnsicht(wrapper.getAnsicht());
	        dataModel.setContour(wrapper.getContour());
			if (dataModel.getContour() == null) { // Für altes Format ohne Contour
				dataModel.setContour(new Contour());
				}
	        dataModel.getGeräte().clear();
	        dataModel.getGeräte().addAll(wrapper.getGeräte());
	        dataModel.getVermesser().clear();
	        dataModel.getVermesser().addAll(wrapper.getVermesser());
	        dataModel.getEbenen().clear();
	        dataModel.getEbenen().addAll(wrapper.getEbenen());
	        dataModel.getSymbole().clear();
	        dataModel.getSymbole().addAll(wrapper.getSymbols());
	        dataModel.getColorTemplates().clear();
	        dataModel.getColorTemplates().addAll(wrapper.getColorTemplates());
	        // The init and upgrade calls run after the file's lists are in place, so they act on
	        // the loaded content. Both upgrade calls come before initSymbole and
	        // initColorTemplates.
	        dataModel.initGeräte();
	        dataModel.initVermesser();
	        dataModel.initEbenen();
	        dataModel.initAnsichten();
	        dataModel.upgradeFarben();
	        dataModel.upgradeSymbole();
            dataModel.initSymbole();
	        dataModel.initColorTemplates();

	        // Links each line to the cave whose cave_id matches and adds one to that cave's size.
	        // oldID and oldCave cache the last match, so a run of lines from the same cave scans
	        // the cave list only once. Lines with ids 3, 3, 3, 5 scan twice: once for the first 3
	        // and once for 5. A line whose id matches no cave gets no cave and leaves the cache as
	        // it was.
	        long oldID = -1L;
	        Höhle oldCave = null;
            Sheet oldSheet;
            Select oldSelect;
	        for (Linie linie : dataModel.getCaveData()) {
	        	if (oldCave != null && oldID == linie.getCave_id()) {
	                linie.setCave(oldCave);
	                oldCave.setSize(oldCave.getSize() + 1);
	        		continue;
	        	}
	            for (Höhle höhle : dataModel.getCaveList()) {
	                if (höhle.getCave_id() == linie.getCave_id()) {
		                linie.setCave(höhle);
		                höhle.setSize(höhle.getSize() + 1);
	                    oldID = höhle.getCave_id();
	                    oldCave = höhle;
	                    break;
	                }
	            }
	        }
	        // For each selection on each sheet, the first cave with an equal cave_id becomes its
	        // cave reference. The sheet's SelectDrawing entries are then looked up by drawing_id
	        // in that cave's drawings. An entry whose id is not found there keeps its current
	        // drawing.
	        for (long iSheet = 0; iSheet < dataModel.getCaveSheet().size(); iSheet++) {
	            oldSheet = dataModel.getCaveSheet().get((int)iSheet);
	            for (long iCave = 0; iCave < oldSheet.getSelect().size(); iCave ++) {
	                oldSelect = oldSheet.getSelect().get((int)iCave);
	                boolean firstCave = true;
	                for (Höhle höhle : dataModel.getCaveList()) {
	                    if (oldSelect.getCave_id() == höhle.getCave_id()) {
		                    oldSelect.setCave(höhle);
	                        if (firstCave) { // auch die Zeichnung zuweisen
		                        // The display type picks the drawing list: GRUNDRISS uses
		                        // getDrawing_plan, LÄNGSSCHNITT uses getDrawing_section and PROFIL
		                        // uses getDrawing_profile. Any other type links no drawings.
		                        if (oldSheet.getView().getDisplayType() == DisplayTypes.GRUNDRISS) {
		                             for (SelectDrawing drawing : oldSheet.getSelectDrawing()) {
		                                for (Zeichnung zeichnung : höhle.getDrawing_plan()) {
		                                    if (drawing.getDrawing_id() == zeichnung.getDrawing_id()) {
		                                        drawing.setDrawing(zeichnung);
		                                        break;
		                                    }
		                                }
		
		                            }
		                        } else if (oldSheet.getView().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
		                             for (SelectDrawing drawing : oldSheet.getSelectDrawing()) {
		                                for (Zeichnung zeichnung : höhle.getDrawing_section()) {
		                                    if (drawing.getDrawing_id() == zeichnung.getDrawing_id()) {
		                                        drawing.setDrawing(zeichnung);
		                                        break;
		                                    }
		                                }
		
		                            }
		                        } else if (oldSheet.getView().getDisplayType() == DisplayTypes.PROFIL) {
		                             for (SelectDrawing drawing : oldSheet.getSelectDrawing()) {
		                                for (Zeichnung zeichnung : höhle.getDrawing_profile()) {
		                                    if (drawing.getDrawing_id() == zeichnung.getDrawing_id()) {
		                                        drawing.setDrawing(zeichnung);
		                                        break;
		                                    }
		                                }
		
		                            }
		                        }
		                        firstCave = false;
	                        }
	                        // Stops at the first matching cave. Ids are unique after saveFile,
	                        // which numbers caves 0 to n-1.
	                        break;
	                    }
	                }
	            }
	        }

			// Converts the stored single LayoutText choice into the matching boolean flag and then
			// resets the choice to KEINE, so afterwards only the flags carry the setting. For
			// example, MATERIAL sets layoutTextMaterial to true. A null LayoutText makes the
			// switch throw NullPointerException, which the catch below turns into the error
			// dialog.
			Ribbon ribbon = dataModel.getRibbon();
			
			switch (ribbon.getLayoutText()) {
    			case MASSNAHME -> ribbon.setLayoutTextMaßnahme(true);
    			case MATERIAL -> ribbon.setLayoutTextMaterial(true);
    			case INFO -> ribbon.setLayoutTextInfo(true);
    			case BEZEICHNUNG -> ribbon.setLayoutTextBezeichnung(true);
    			case LINIE -> ribbon.setLayoutTextLinie(true);
    			case HÖHLE -> ribbon.setLayoutTextHöhle(true);
    			default -> {}
			}
			ribbon.setLayoutText(LayoutText.KEINE);
			
	        // Applies the same choice-to-flag conversion to the controls of every sheet.
	        for (Sheet sheet : dataModel.getCaveSheet()) {
				switch (sheet.getControls().getLayoutText()) {
	    			case MASSNAHME -> sheet.getControls().setLayoutTextMaßnahme(true);
	    			case MATERIAL -> sheet.getControls().setLayoutTextMaterial(true);
	    			case INFO -> sheet.getControls().setLayoutTextInfo(true);
	    			case BEZEICHNUNG -> sheet.getControls().setLayoutTextBezeichnung(true);
	    			case LINIE -> sheet.getControls().setLayoutTextLinie(true);
	    			case HÖHLE -> sheet.getControls().setLayoutTextHöhle(true);
	    			default -> {}
				}
	        	sheet.getControls().setLayoutText(LayoutText.KEINE);
			}
	        
	        // Kataster Nummer in Höhlenbezeichnung einfügen, wenn Kataster ungleich 0:
	        if (dataModel.getCaveData().size() >= 1) {
		        if (dataModel.getCaveData().stream().anyMatch(l -> l.getKataster() != 0)) {
		        	// The lines are edited as the same objects through a copy. Clearing caveData
		        	// and adding them back then replaces the observable list's content with the
		        	// edited lines.
		        	ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(dataModel.getCaveData());
		        	for (Linie linie : linesToUpdate) {
		        		if (linie.getRefHöhle().equals("0")) linie.setRefHöhle("");
		        		if (linie.getKataster() != 0) {
		        			String höhle = linie.getHöhle();
		        			höhle = String.format("%d/%s", linie.getKataster(), höhle);
		        			linie.setHöhle(höhle);
		        			if (!linie.getRefHöhle().isEmpty()) {
		        				String referenceCave = linie.getRefHöhle();
		        				referenceCave = String.format("%d/%s", linie.getKataster(), referenceCave);
		        				linie.setRefHöhle(referenceCave);
		        			}
		        			linie.setKataster(0);
		        		}
		        	}
		        	dataModel.getCaveData().clear();
		        	dataModel.getCaveData().addAll(linesToUpdate);
		        }
	        }
	        // Caves are prefixed on their own check, whether or not any line had a cadastre
	        // number.
	        for (Höhle höhle : dataModel.getCaveList()) {
		        if (höhle.getKataster() != 0) {
	    			String name = höhle.getHöhle();
	    			name = String.format("%d/%s", höhle.getKataster(), name);
	    			höhle.setHöhle(name);
			        höhle.setKataster(0);
	        	}
	        }

	        // neue Zeichnungen wg. geänderter Datei speichern:
	        for (Höhle höhle : dataModel.getCaveList()) {
	        	// Runs last, once ids, references and names are final.
	        	höhle.setZeichnung();
	        }

        	return true;

    	} catch (Exception e) { // Fang alle Ausnahmen
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Öffnen"));
            // The file name is formatted into the DataModel.DateiLaden message template. create()
            // is called before showAndWait(), which blocks until the dialog is closed.
            alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
            alert.create();
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Saves the current file data in the specified file.
     *
     * @param file
     */
    public void saveFile(File file) {
    	Long starttime = Long.valueOf(System.currentTimeMillis());
    	
    	// Sicherstellung, dass die Höhlennnummern korrekt verlinkt sind.
        ObservableList<Linie> newLines = FXCollections.observableArrayList();
        int i = 0;
        for (Höhle höhle : dataModel.getSortedCaveList()) {
        	höhle.setCave_id(i);
        	dataModel.setFilteredCalcCaveData(höhle);
            ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(dataModel.getFilteredCalcData());
            for (Linie linie : linesToUpdate) {
                linie.setCave_id(i);
            }
        	newLines.addAll(linesToUpdate);
            i++;
        }
        dataModel.getCaveData().clear();
        dataModel.getCaveData().addAll(newLines);
        // Writes ids back from object references. Each selection is first set to -1 and then takes
        // the new id of the cave that is the same object, compared with ==, not equals. A
        // selection whose cave is not in the list stays -1.
        for (Sheet sheet : dataModel.getCaveSheet()) {
            for (Select select : sheet.getSelect()) { // Für alle Sheet-Linien
            	select.setCave_id(-1);
                boolean firstCave = true; // Erste Linie, um die Zeichnung zu bestimmen
            	for (Höhle höhle : dataModel.getCaveList()) {
            		if (select.getCave() == höhle) {
                    	select.setCave_id(höhle.getCave_id());
                    	if (firstCave) {
                            if (sheet.getView().getDisplayType() == DisplayTypes.GRUNDRISS) {
                                for (SelectDrawing drawing : sheet.getSelectDrawing()) {
                            		// Each drawing id is reset to -1 and then set from the
                            		// identical Zeichnung in the matched cave's list for the
                            		// sheet's display type, so a drawing not found there is saved
                            		// as -1.
                            		drawing.setDrawing_id(-1);
		                            for (Zeichnung zeichnung : höhle.getDrawing_plan()) {
		                            	if (drawing.getDrawing() == zeichnung) {
		                        			drawing.setDrawing_id(zeichnung.getDrawing_id());
		                        			break;
		                            	}
		                            }
                                }
                            } else if (sheet.getView().getDisplayType() == DisplayTypes.LÄNGSSCHNITT) {
                                for (SelectDrawing drawing : sheet.getSelectDrawing()) {
                            		drawing.setDrawing_id(-1);
		                            for (Zeichnung zeichnung : höhle.getDrawing_section()) {
		                            	if (drawing.getDrawing() == zeichnung) {
		                        			drawing.setDrawing_id(zeichnung.getDrawing_id());
		                        			break;
		                            	}
		                            }
                                }
                            } else if (sheet.getView().getDisplayType() == DisplayTypes.PROFIL) {
                                for (SelectDrawing drawing : sheet.getSelectDrawing()) {
                            		drawing.setDrawing_id(-1);
		                            for (Zeichnung zeichnung : höhle.getDrawing_profile()) {
		                            	if (drawing.getDrawing() == zeichnung) {
		                        			drawing.setDrawing_id(zeichnung.getDrawing_id());
		                        			break;
		                            	}
		                            }
                                }
                            }
                    		firstCave = false;
                    	}
                		break;
            		}
            	}
            }
        }

        // The backup path replaces ".xml" with ".bak", so "cave.xml" is backed up as "cave.bak".
        // The copy runs only when the file already exists, overwrites an older backup and keeps
        // the file attributes.
        File back = new File(file.getPath().replace(".xml", ".bak"));
        try { // Backup-Version speichern
        	if (file.exists()) {
                Path pfad_original = Paths.get(file.toURI());
                Path pfad_backup = Paths.get(back.toURI());
                CopyOption[] options = new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };
            	Files.copy(pfad_original, pfad_backup, options);
        	}
        } catch (Exception e) { // Fang alle Ausnahmen
        	// A failed backup shows an error naming the backup file, but saving still continues in
        	// the next block.
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Speichern"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiSpeichern"), back.getName()));
            alert.create();
            alert.showAndWait();
        }
        try {
	        // Formatted output gives indented XML. The wrapper receives the sorted views, so the
	        // element order in the file follows the model's sort, while colour templates are
	        // written in list order. The version field is filled from getCopyright.
	        JAXBContext context = JAXBContext.newInstance(DataModelWrapper.class);
	        Marshaller m = context.createMarshaller();
	        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	
	        // Hülle mit Daten füllen:
	        final DataModelWrapper wrapper = new DataModelWrapper();
	        wrapper.setVersion(dataModel.getCopyright());
	        wrapper.setCaveSheet(dataModel.getSortedCaveSheet());
	        wrapper.setCaveList(dataModel.getSortedCaveList());
	        wrapper.setCaveData(dataModel.getSortedCaveData());
	        wrapper.setSetup(dataModel.getSetup());
	        wrapper.setAnsicht(dataModel.getAnsicht());
	        wrapper.setContour(dataModel.getContour());
	        wrapper.setRibbon(dataModel.getRibbon());
	        wrapper.setColors(dataModel.getFarben());
	        wrapper.setGeräte(dataModel.getSortedGeräte());
	        wrapper.setVermesser(dataModel.getSortedVermesser());
	        wrapper.setEbenen(dataModel.getSortedEbenen());
	        wrapper.setSymbols(dataModel.getSortedSymbole());
	        wrapper.setColorTemplates(dataModel.getColorTemplates());
	
	        // Hülle in Datei speichern:
	        m.marshal(wrapper, file);
	        
        } catch (Exception e) { // Fang alle Ausnahmen
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Speichern"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiSpeichern"), file.getName()));
            alert.create();
            alert.showAndWait();
        }
    }

    /**
     * Importiere den Inhalt einer bestimmten Datei.
     * 
     * @param file
     * @return
     */
    public boolean importFile(File file) {
    	Long starttime = Long.valueOf(System.currentTimeMillis());
    	// Merges another file's caves and lines into the current model and leaves settings, sheets
    	// and symbols as they are. Imported caves are renumbered into the existing numbering and
    	// marked as selected.
    	try {
	        JAXBContext context = JAXBContext.newInstance(DataModelWrapper.class);
	        Unmarshaller um = context.createUnmarshaller();

	        final DataModelWrapper wrapper = (DataModelWrapper) um.unmarshal(file);
	
	        // Links the imported lines to the imported caves using the file's own ids, before
	        // those caves are renumbered. The lines keep their file cave_id and rely on the object
	        // reference until saveFile rewrites ids.
	        long oldID = -1L;
	        Höhle oldCave = null;
	        for (Linie linie : wrapper.getCaveData()) {
	        	if (oldCave != null && oldID == linie.getCave_id()) {
	                linie.setCave(oldCave);
	                oldCave.setSize(oldCave.getSize() + 1);
	        		continue;
	        	}
	            for (Höhle höhle : wrapper.getCaveList()) {
	                if (höhle.getCave_id() == linie.getCave_id()) {
		                linie.setCave(höhle);
		                höhle.setSize(höhle.getSize() + 1);
	                    oldID = höhle.getCave_id();
	                    oldCave = höhle;
	                    break;
	                }
	            }
	        }

	        // Kataster Nummer in Höhlenbezeichnung einfügen, wenn Kataster ungleich 0:
	    	ObservableList<Linie> linesToInsert = FXCollections.observableArrayList(wrapper.getCaveData());
	        if (wrapper.getCaveData().size() >= 1) {
		        if (wrapper.getCaveData().stream().anyMatch(l -> l.getKataster() != 0)) {
		        	for (Linie linie : linesToInsert) {
		        		if (linie.getRefHöhle().equals("0")) linie.setRefHöhle("");
		        		if (linie.getKataster() != 0) {
		        			String höhle = linie.getHöhle();
		        			höhle = String.format("%d/%s", linie.getKataster(), höhle);
		        			linie.setHöhle(höhle);
			        		if (!linie.getRefHöhle().isEmpty()) {
			        			String referenceCave = linie.getRefHöhle();
			        			referenceCave = String.format("%d/%s", linie.getKataster(), referenceCave);
			        			linie.setRefHöhle(referenceCave);
			        			}
		        			linie.setKataster(0);
		        		}
		        	}
		        }
	        }
		    dataModel.getCaveData().addAll(linesToInsert);
		    for (Höhle höhle : wrapper.getCaveList()) {
		        if (höhle.getKataster() != 0) {
	    			String name = höhle.getHöhle();
	    			name = String.format("%d/%s", höhle.getKataster(), name);
	    			höhle.setHöhle(name);
			        höhle.setKataster(0);
	        	}
	        }

		    // Vorhandene Höhlen aus der Liste nehmen und mit neuen Nummern wieder einfügen:
		    ObservableList<Höhle> cavesToInsert = FXCollections.observableArrayList(dataModel.getSortedCaveList());
		    dataModel.getCaveList().removeAll(cavesToInsert);

		    // Existing caves are numbered from 0. At the first selected cave that is not the last,
		    // a gap the size of the import is left, and idInsert marks its start. With existing
		    // caves A, B, C, B selected and two imported caves: A gets 0, B gets 3 and C gets 4,
		    // while the imported caves get 1 and 2. With no usable selection, idInsert is size+1:
		    // A, B and C get 0, 1 and 2, and the imported caves start at 4.
		    boolean insert = false;
		    long id = 0;
		    long idInsert = cavesToInsert.size() + 1;
		    for(Höhle höhle : cavesToInsert) {
		    	if (!insert && höhle.isSelected() && cavesToInsert.indexOf(höhle) < cavesToInsert.size()-1) {
		    		idInsert = id;
		    		id += wrapper.getCaveList().size();
		    		insert = true;
		    	}
		    	// All existing caves are deselected, so after import only the imported caves stay
		    	// selected.
		    	höhle.setSelected(false);
		    	höhle.setCave_id(id++);
		    }
    		id = idInsert;
		    for(Höhle höhle : wrapper.getCaveList()) {
		    	höhle.setSelected(true); // Markiere Höhle als importiert
		    	höhle.setCave_id(id++);
	            höhle.setZeichnung(); // neue Zeichnungen wg. geänderter Datei speichern:
		    	cavesToInsert.add(höhle);
		    }
		    // List order is existing caves then imported ones, which need not match the id order.
		    dataModel.getCaveList().addAll(cavesToInsert);

        	return true;

    	} catch (Exception e) { // Fang alle Ausnahmen
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Laden"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
            alert.create();
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Speicher den Inhalt einer bestimmten Datei.
     * 
     * @param file
     * @param selectedCaves
     */
    public void exportFile(File file, ObservableList<Höhle> selectedCaves) {
    	// A null file, a null selection or an empty selection writes nothing and shows no dialog.
    	if (file == null || selectedCaves == null || selectedCaves.size() == 0) return;

    	// Holds the selected caves' current ids. Lines and selections are kept only when their
    	// cave id is in this set.
    	Set<Long> selectedCaveIds = new HashSet<>();
		for (Höhle höhle : selectedCaves) {
			selectedCaveIds.add(höhle.getCave_id());
    	}

    	// Filled below with clones, so the live caves and their ids stay unchanged.
    	ObservableList<Höhle> exportCaves = FXCollections.observableArrayList(selectedCaves);
    	Map<Long, Long> oldToNewCaveId = new HashMap<>();

    	// 1) id der Höhlen neu vergeben:
    	exportCaves.clear();
    	long newCaveId = 0;
    	// Clones get new ids in selection order, and the map records old to new. Selected ids 7
    	// and 2 become 0 and 1, with 7→0 and 2→1.
    	for (Höhle höhle : selectedCaves) {
    		long oldCaveId = höhle.getCave_id();
    		oldToNewCaveId.put(oldCaveId, newCaveId);

    		Höhle exportHöhle = höhle.clone();
    		exportHöhle.setCave_id(newCaveId);
    		exportCaves.add(exportHöhle);
    		newCaveId++;
    	}

    	// 2) Referenzen in caveData umbauen:
    	ObservableList<Linie> exportLines = FXCollections.observableArrayList();
    	// A line's cave id is read from its cave reference when one is set, otherwise from its
    	// stored cave_id. Only lines of selected caves are cloned, with the id remapped.
    	for (Linie linie : dataModel.getSortedCaveData()) {
    		long oldCaveId = linie.getCave_id();
    		if (linie.getCave() != null) {
    			oldCaveId = linie.getCave().getCave_id();
    		}
    		if (!selectedCaveIds.contains(oldCaveId)) continue; // selektierte Elemente übernehmen
    		Linie exportLinie = linie.clone();
    		exportLinie.setCave_id(oldToNewCaveId.get(oldCaveId));
    		exportLines.add(exportLinie);
    	}

    	// 3) Referenzen in caveSheet umbauen:
    	ObservableList<Sheet> exportSheets = FXCollections.observableArrayList();
    	// Every sheet is exported as a clone, including those with no selected cave, which end up
    	// with an empty selection list. Each kept selection is a new Select that carries only the
    	// remapped cave id.
    	for (Sheet sheet : dataModel.getSortedCaveSheet()) {
    		Sheet exportSheet = sheet.clone();
    		ObservableList<Select> exportSelects = FXCollections.observableArrayList();
    		long firstOldCaveId = Long.MIN_VALUE;
    		long firstExportedOldCaveId = Long.MIN_VALUE;
    		for (Select select : sheet.getSelect()) {
    			long oldSelectCaveId = select.getCave_id();
    			if (select.getCave() != null) {
    				oldSelectCaveId = select.getCave().getCave_id();
    			}
    			if (firstOldCaveId == Long.MIN_VALUE) {
    				firstOldCaveId = oldSelectCaveId;
    			}
    			if (!selectedCaveIds.contains(oldSelectCaveId)) continue; // selektierte Elemente übernehmen
    			Select exportSelect = new Select();
    			exportSelect.setCave_id(oldToNewCaveId.get(oldSelectCaveId));
    			exportSelects.add(exportSelect);
    			if (firstExportedOldCaveId == Long.MIN_VALUE) {
    				firstExportedOldCaveId = oldSelectCaveId;
    			}
    		}
    		exportSheet.setSelect(exportSelects);
    		
    		// Zeichnungen nur übernehmen, wenn die erste Höhle des Sheets mit exportiert wird
    		ObservableList<SelectDrawing> exportSelectDrawings = FXCollections.observableArrayList();
    		// Drawings are kept, as bare drawing ids, only when the sheet's first selection
    		// belongs to an exported cave. A sheet selecting caves 7 then 9 with only 9 exported
    		// gives firstOldCaveId 7 and firstExportedOldCaveId 9, so it gets no drawings.
    		if (firstExportedOldCaveId != Long.MIN_VALUE && firstOldCaveId == firstExportedOldCaveId) {
    			for (SelectDrawing selectDrawing : sheet.getSelectDrawing()) {
    				SelectDrawing exportSelectDrawing = new SelectDrawing();
    				exportSelectDrawing.setDrawing_id(selectDrawing.getDrawing_id());
    				exportSelectDrawings.add(exportSelectDrawing);
    			}
    		}
    		exportSheet.setSelectDrawing(exportSelectDrawings);

    		exportSheets.add(exportSheet);
    	}

        try {
	        JAXBContext context = JAXBContext.newInstance(DataModelWrapper.class);
	        Marshaller m = context.createMarshaller();
	        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

	        /////////////////////////////////////////////////////////
	        // alles weitere wird 1:1 direkt aus dem DataModel übernommen
	
	        // Hülle mit Daten füllen:
	        final DataModelWrapper wrapper = new DataModelWrapper();
	        // Apart from the three rebuilt lists, every section is taken straight from the current
	        // model, as in saveFile.
	        wrapper.setVersion(dataModel.getCopyright());
	        wrapper.setCaveSheet(exportSheets);
	        wrapper.setCaveList(exportCaves);
	        wrapper.setCaveData(exportLines);
	        wrapper.setSetup(dataModel.getSetup());
	        wrapper.setAnsicht(dataModel.getAnsicht());
	        wrapper.setContour(dataModel.getContour());
	        wrapper.setRibbon(dataModel.getRibbon());
	        wrapper.setColors(dataModel.getFarben());
	        wrapper.setGeräte(dataModel.getSortedGeräte());
	        wrapper.setVermesser(dataModel.getSortedVermesser());
	        wrapper.setEbenen(dataModel.getSortedEbenen());
	        wrapper.setSymbols(dataModel.getSortedSymbole());
	        wrapper.setColorTemplates(dataModel.getColorTemplates());
	
	        // Hülle in Datei speichern:
	        m.marshal(wrapper, file);
	        
        } catch (Exception e) { // Fang alle Ausnahmen
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Speichern"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiSpeichern"), file.getName()));
            alert.create();
            alert.showAndWait();
        }
    }

    /**
     * Lädt den Inhalt einer bestimmten Datei.
     * 
     * @param file
     * @return
     */
    public boolean loadSettings(File file) {
    	// Replaces only settings sections from another file and leaves caves, lines and sheets
    	// untouched. Each section is gated by its own preference key, which defaults to true.
    	// Sections switched off keep the current model values.
    	try {
	        JAXBContext context = JAXBContext.newInstance(DataModelWrapper.class);
	        Unmarshaller um = context.createUnmarshaller();

	        // Lese XML aus dem File und stelle es wieder her:
	        final DataModelWrapper wrapper = (DataModelWrapper) um.unmarshal(file);	

        	if (prefs.getBoolean("SetupAllgemein", true)) {
		        dataModel.setSetup(wrapper.getSetup());
				if (dataModel.getSetup() == null) { // Für altes Format ohne Setup
					dataModel.setSetup(new Setup());
					}
        	}
        	if (prefs.getBoolean("SetupGeräte", true)) {
		        dataModel.getGeräte().clear();
		        dataModel.getGeräte().addAll(wrapper.getGeräte());
		        dataModel.initGeräte();
        	}
			if (prefs.getBoolean("SetupEbenen", true)) {
		        dataModel.getEbenen().clear();
		        dataModel.getEbenen().addAll(wrapper.getEbenen());
		        dataModel.initEbenen();
			}
			if (prefs.getBoolean("SetupVermesser", true)) {
		        dataModel.getVermesser().clear();
		        dataModel.getVermesser().addAll(wrapper.getVermesser());
		        dataModel.initVermesser();
			}
			// Colours and colour templates share the SetupFarben key, so they are always replaced
			// together. A file without colour settings gets a default Farben object before
			// upgradeFarben runs.
			if (prefs.getBoolean("SetupFarben", true)) {
		        dataModel.setFarben(wrapper.getColors());
				if (dataModel.getFarben() == null) { // Für altes Format ohne Farbeinstellungen
					dataModel.setFarben(new Farben());
					}
		        dataModel.upgradeFarben();
		        dataModel.getColorTemplates().clear();
		        dataModel.getColorTemplates().addAll(wrapper.getColorTemplates());
		        dataModel.initColorTemplates();
			}
			// Symbols are replaced with the file's list as stored, then upgradeSymbole runs,
			// followed by initSymbole.
			if (prefs.getBoolean("SetupSymbole", true)) {
		        dataModel.getSymbole().clear();
		        dataModel.getSymbole().addAll(wrapper.getSymbols());
		        dataModel.upgradeSymbole();
        		dataModel.initSymbole();
			}

        	return true;

    	} catch (Exception e) { // Fang alle Ausnahmen
        	System.out.println(e.toString());
            AlertDialog alert = new AlertDialog(Alert.AlertType.ERROR);
            alert.setTitle(Messages.getString("DataModel.Öffnen"));
            alert.setContentText(String.format(Messages.getString("DataModel.DateiLaden"), file.getName()));
            alert.create();
            alert.showAndWait();
            return false;
        }
    }
}
