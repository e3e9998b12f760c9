package de.bratator.model;

import de.bratator.BrataTor;
import de.bratator.bundles.Messages;
import de.bratator.draw.Element;
import de.bratator.enums.DisplayTypes;
import de.bratator.enums.ErrorTypes;
import de.bratator.enums.HöhenBezug;
import de.bratator.enums.LinkTypes;
import de.bratator.enums.NordAusrichtung;
import de.bratator.enums.QuerschnittTypes;
import de.bratator.enums.Regel;
import de.bratator.enums.RingAusgleich;
import de.bratator.enums.Vertik;
import de.bratator.enums.Winkel;
import de.bratator.undo.UndoManager;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * Central model of the program. It holds the lists of caves, survey lines, sheets, devices,
 * surveyors, layers, symbols, statistics and colour templates, and the filtered views built on
 * them. It also runs the survey computation: coordinates, network, loop closure, adjustment and
 * cross-sections.
 */
public class DataModel {
	
	private String version;
	private String jahr;
	
	// CaveSheet
	private ObservableList<Sheet> caveSheet = FXCollections.observableArrayList(cavesheet -> new Observable[] {cavesheet.sheetProperty()});
	private SortedList<Sheet> sortedSheets;
	
	/**
	 * The extractor makes the list fire update events when one of these properties changes, so the
	 * sorted view re-sorts when cave_id is edited.
	 */
	private ObservableList<Höhle> caveList = FXCollections.observableArrayList(cavelist -> new Observable[] {cavelist.höhleProperty(), cavelist.nameProperty(), cavelist.verbindungProperty(), cavelist.zeichnungProperty(), cavelist.cave_idProperty()});
	// SortedCaves
	private SortedList<Höhle> sortedCaves;
	private ObservableList<String> höhlenNummernList = FXCollections.observableArrayList();

	/**
	 * Changes to höhle or id fire update events, so sortedCaveData and every FilteredList on top
	 * of it re-sort and re-filter.
	 */
	private ObservableList<Linie> caveData = FXCollections.observableArrayList(cavedata -> new Observable[] {cavedata.höhleProperty(), cavedata.idProperty()});
	private SortedList<Linie> sortedCaveData;
	/**
	 * All four line filters share sortedCaveData. Each one only changes which lines pass, never
	 * their order (cave_id, then id).
	 */
	private FilteredList<Linie> filteredDrawData;
	private FilteredList<Linie> filteredGrayData;
	private FilteredList<Linie> filteredCaveData;
	private FilteredList<Linie> filteredCalcData;


	// Clipboard
	private ObservableList<Linie> clipboardLines = FXCollections.observableArrayList();
	private ObservableList<Sheet> clipboardSheets = FXCollections.observableArrayList();
	private ObservableList<Element> clipboardElements = FXCollections.observableArrayList();
	
	// Koordinaten
	private Koordinaten koor = new Koordinaten();
	
	// Ribbon
	private Ribbon ribbon = new Ribbon();
	
	// Contour
	private Contour contour = new Contour();
	
	// Farben
	private Farben farben = new Farben();
	
	// Setup
	private Setup setup = new Setup();

	// Geräte
	private ObservableList<Gerät> geräte = FXCollections.observableArrayList(gerät -> new Observable[] {gerät.gerätProperty()});
	// SortedGeräte
	private SortedList<Gerät> sortedGeräte;
	
	// Vermesser
	private ObservableList<Vermesser> vermesser = FXCollections.observableArrayList(vermesser -> new Observable[] {vermesser.vermesserProperty()});
	private SortedList<Vermesser> sortedVermesser;
	

	// Ebenen
	private ObservableList<Ebene> ebenen = FXCollections.observableArrayList(ebene -> new Observable[] {ebene.ebeneProperty()});
	// SortedEbenen
	private SortedList<Ebene> sortedEbenen;

	// Symbole
	private ObservableList<Symbol> symbole = FXCollections.observableArrayList(symbol -> new Observable[] {symbol.symbolProperty()});
	// SortedSymbole
	private SortedList<Symbol> sortedSymbole;
	private FilteredList<Symbol> filteredSymbole;
	
	// Statistik
	private ObservableList<Statistik> statistik = FXCollections.observableArrayList(statistik -> new Observable[] {statistik.ringProperty()});
	// Sorted Statistik
	private SortedList<Statistik> sortedStatistik;

	// Colortemplates
	private ObservableList<ColorTemplate> colorTemplates = FXCollections.observableArrayList(colorTemplate -> new Observable[] {colorTemplate.colorTemplateProperty()});
	// SortedColorTemplates
	private SortedList<ColorTemplate> sortedColorTemplates;

	// Aktuelle Ansicht
	private Ansicht ansicht = null;
	// Ansicht Daten
	private Ansicht ansichtDaten;
	// Ansicht Grundriss
	private Ansicht ansichtGrundriss;
	// Ansicht Längsschnitt
	private Ansicht ansichtLängsschnitt;
	// Ansicht Profil
	private Ansicht ansichtProfil;
	// Ansicht Animation
	private Ansicht ansichtAnimation;
	// Ansicht Volumen
	private Ansicht ansichtVolumen;
	// Ansicht OpenTopo
	private Ansicht ansichtOpenTopo;
	// Ansicht Karten
	private Ansicht ansichtMaps;
	// Ansicht GoogleEarth
	private Ansicht ansichtEarth;
	
	// sonstige Variablen
	private boolean saved = true;
	private boolean opened = false;
	private boolean excel = true;
	private boolean calcTiefe = true;
	

	// Variablen für Ebene
	private long LastEbene = Long.MAX_VALUE;
	/**
	 * One-entry cache for ebeneOk, keyed only by the value and not by the selection string.
	 * ebeneInit must run whenever the rule or the selection text changes, or a stale answer is
	 * returned.
	 */
	private boolean LastOk = false;
	
	// Variablen für Statistik
	private double weg;
	private double aufstieg;
	private double abstieg;

	/**
	 * Per-user preferences; calcGewichte reads "maxAusgleich" from here.
	 */
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);

	// FileHandler
	private final FileHandler fileHandler = new FileHandler(this);

	// Importer
	private final Importer importer = new Importer(this);

	// Exporter
	private final Exporter exporter = new Exporter(this);

	// Bearbeitungsschritte Undo/Redo
	private final UndoManager undoManager = new UndoManager();

	// above this number of affected lines the list is rebuilt as a whole
	private static final int REBUILD_THRESHOLD = 1000;

	/**
	 * Order matters: the sorted lists must exist before the filtered lists that wrap them. The
	 * symbol import file is tried first, and the built-in symbols are only added when it does not
	 * load.
	 */
	public DataModel() {
		// CaveSheet
		sortedSheets = new SortedList<>(caveSheet);
		// All comparators here put null elements first and then order by the numeric key. Equal
		// keys compare as 0, so their relative order is not fixed.
		sortedSheets.setComparator(new Comparator<Sheet>() {
			public int compare(Sheet o1, Sheet o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getSheet()<o2.getSheet()) return -1;
				if(o1.getSheet()>o2.getSheet()) return 1;
				return 0;				
			}
		});

		// Höhlen
		sortedCaves = new SortedList<>(caveList);
		sortedCaves.setComparator(new Comparator<Höhle>() {
			public int compare(Höhle o1, Höhle o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getCave_id()<o2.getCave_id()) return -1;
				if(o1.getCave_id()>o2.getCave_id()) return 1;
				return 0;				
			}
		});

		// Höhlendaten
		sortedCaveData = new SortedList<>(caveData);
		// Lines are ordered by cave first and then by id. calcNetz and calcZusammenfassen rely on
		// this order within one cave.
		sortedCaveData.setComparator(new Comparator<Linie>() {
			public int compare(Linie o1, Linie o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getCave_id()<o2.getCave_id()) return -1;
				if(o1.getCave_id()>o2.getCave_id()) return 1;
				if(o1.getId()<o2.getId()) return -1;
				if(o1.getId()>o2.getId()) return 1;
				return 0;				
			}
		});

		// Sorted Geräte
		sortedGeräte = new SortedList<>(geräte);
		sortedGeräte.setComparator(new Comparator<Gerät>() {
			public int compare(Gerät o1, Gerät o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getGerät()<o2.getGerät()) return -1;
				if(o1.getGerät()>o2.getGerät()) return 1;
				return 0;				
			}
		});

		// Sorted Ebenen
		sortedEbenen = new SortedList<>(ebenen);
		sortedEbenen.setComparator(new Comparator<Ebene>() {
			public int compare(Ebene o1, Ebene o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getEbene()<o2.getEbene()) return -1;
				if(o1.getEbene()>o2.getEbene()) return 1;
				return 0;				
			}
		});
		
		// Sorted Vermesser
		sortedVermesser = new SortedList<>(vermesser);
		sortedVermesser.setComparator(new Comparator<Vermesser>() {
			public int compare(Vermesser o1, Vermesser o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getVermesser()<o2.getVermesser()) return -1;
				if(o1.getVermesser()>o2.getVermesser()) return 1;
				return 0;				
			}
		});

		// Sorted Symbole
		sortedSymbole = new SortedList<>(symbole);
		sortedSymbole.setComparator(new Comparator<Symbol>() {
			public int compare(Symbol o1, Symbol o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getSymbol()<o2.getSymbol()) return -1;
				if(o1.getSymbol()>o2.getSymbol()) return 1;
				return 0;				
			}
		});

		// Sorted Statistik
		sortedStatistik = new SortedList<>(statistik);
		sortedStatistik.setComparator(new Comparator<Statistik>() {
			public int compare(Statistik o1, Statistik o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getCave_id()<o2.getCave_id()) return -1;
				if(o1.getCave_id()>o2.getCave_id()) return 1;
				if(o1.getRing()<o2.getRing()) return -1;
				if(o1.getRing()>o2.getRing()) return 1;
				return 0;				
			}
		});
		
		// Sorted Colortemplates
		sortedColorTemplates = new SortedList<>(colorTemplates);
		sortedColorTemplates.setComparator(new Comparator<ColorTemplate>() {
			public int compare(ColorTemplate o1, ColorTemplate o2) {
				if(o1==null && o2==null) return 0;
				if(o1==null) return -1;
				if(o2==null) return 1;
				if(o1.getColorTemplate()<o2.getColorTemplate()) return -1;
				if(o1.getColorTemplate()>o2.getColorTemplate()) return 1;
				return 0;				
			}
		});
		
		// Initial predicates: nothing is drawn or calculated until a setFiltered* call, while the
		// gray list passes every line.
		filteredDrawData = new FilteredList<>(sortedCaveData, p -> false);
		filteredGrayData = new FilteredList<>(sortedCaveData, p -> true);
		filteredCaveData = new FilteredList<>(sortedCaveData, p -> false);
		filteredCalcData = new FilteredList<>(sortedCaveData, p -> false);
		filteredSymbole = new FilteredList<>(sortedSymbole, p -> false);
		
		// Geräte initialisieren
		initGeräte();
		// Vermesser initialisieren
		initVermesser();
		// Ebenen initialisieren
		initEbenen();
		// Ansichten initialisieren
		initAnsichten();
		// Symbole aus Symbolimportdatei laden oder Standard-Symbole laden
		if (!fileHandler.tryLoadSymbolImportFile()) {
			// Standard-Symbole initialisieren
			initSymbole();
		}
		// ColorTemplates
		initColorTemplates();
	}
	
	/**
	 * Ansichten bei Programmstart erzeugen
	 */
	public void initAnsichten() {
		// Each call creates fresh view objects for every display type. The Earth view is created
		// with DisplayTypes.EXPORT.
		ansichtDaten = new Ansicht(DisplayTypes.DATEN);

		ansichtGrundriss = new Ansicht(DisplayTypes.GRUNDRISS);

		ansichtLängsschnitt = new Ansicht(DisplayTypes.LÄNGSSCHNITT);

		ansichtProfil = new Ansicht(DisplayTypes.PROFIL);
		
		ansichtAnimation = new Ansicht(DisplayTypes.ANIMATION);
		
		ansichtVolumen = new Ansicht(DisplayTypes.VOLUMEN);

		ansichtOpenTopo = new Ansicht(DisplayTypes.OPENTOPO);

		ansichtMaps = new Ansicht(DisplayTypes.MAPS);
		
		ansichtEarth = new Ansicht(DisplayTypes.EXPORT);
		
		// The current view is only set when none exists yet, so a re-init does not change which
		// object is current.
		if (ansicht == null) {
			ansicht = ansichtGrundriss;
		}
	}
	
	// GETTER AND SETTER
	/**
	 * @return Versionsnummer des Programms
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Versionsnummer setzen
	 * @param version - die Versionsnummer als String
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return Jahr der Version
	 */
	public String getJahr() {
		return jahr;
	}
	
	/**
	 * Jahr der Version setzen
	 * @param jahr - das Jahr der Version als String
	 */
	public void setJahr(String jahr) {
		this.jahr = jahr;
	}

	/**
	 * @return Copyright-Text mit Versionsnummer des Programms
	 */
	public String getCopyright() {
		return "BrataTor " + version + ", © " + jahr + " Max Mustermann, www.autorenseite.example";
	}
	
	/**
	 * @return Copyright-Text mit Versionsnummer des Programms mit (c)
	 */
	public String getCopyright_c() {
		return "BrataTor " + version + ", (c) " + jahr + " Max Mustermann, www.autorenseite.example";
	}

	// CAVESHEET
	/**
	 * CaveSheet zurückgeben
	 * @return CaveSheet
	 */
	public ObservableList<Sheet> getCaveSheet() {
		return caveSheet;
	}
	
	/**
	 * sortierte CaveSheet zurückgeben
	 * @return SortedCaveSheet
	 */
	public ObservableList<Sheet> getSortedCaveSheet() {
		return sortedSheets;
	}

	// HÖHLENLISTE
	/**
	 * Höhlenliste zurückgeben
	 * @return Höhlenliste
	 */
	public ObservableList<Höhle> getCaveList() {
		return caveList;
}

	/**
	 * Sortierte Höhlenliste zurückgeben
	 * @return Sortierte Höhlenliste
	 */
	public ObservableList<Höhle> getSortedCaveList() {
		return sortedCaves;
}

	/**
	 * Liste aller Höhlennummern (ohne leere) zurückgeben
	 * @return Liste aller Höhlennummern
	 */
	public ObservableList<String> getHöhlenNummern() {
		// The same list instance is cleared and refilled on every call, so earlier callers holding
		// it see the new content. Caves are taken in cave_id order, and empty numbers are skipped.
		höhlenNummernList.clear();
		for (Höhle h : sortedCaves)
			if (!h.getHöhle().isEmpty())
				höhlenNummernList.add(h.getHöhle());
		
		return höhlenNummernList;
	}

	// HÖHLENDATEN
	/**
	 * Liste aller Höhlendaten zurückgeben
	 * @return Liste aller Höhlendaten
	 */
	public ObservableList<Linie> getCaveData() {
		return caveData;
	}
	
	/**
	 * berechneten Weg nach calcWeg zurückgeben
	 * @return berechneter Weg nach calcWeg
	 */
	public double getWeg() {
		return weg;
	}

	/**
	 * berechneten Aufstieg nach calcWeg zurückgeben
	 * @return berechneter Aufstieg nach calcWeg
	 */
	public double getAufstieg() {
		return aufstieg;
	}

	/**
	 * berechneten Abstieg nach calcWeg zurückgeben
	 * @return berechneter Abstieg nach calcWeg
	 */
	public double getAbstieg() {
		return abstieg;
	}

	/**
	 * Liste aller Höhlendaten zurückgeben
	 * @return Liste aller Höhlendaten sortiert
	 */
	public ObservableList<Linie> getSortedCaveData() {
		return sortedCaveData;
	}
	
	/**
	 * setzt den Zwischenspeicher von ebeneOk zurück
	 */
	public void ebeneInit() {
		LastEbene=Long.MAX_VALUE;
		LastOk=false;
	}

	/**
	 * prüft, ob die Linie der angegebenen Regel entspricht
	 * @param linie - eine Linie
	 * @param regel - die wählbaren Regeln
	 * @param auswahl - die ausgewählten Zeichnungsebenen
	 * @return true - wenn die Linie angezeigt werden soll
	 */
	public boolean regelOk(Linie linie, Regel regel, String auswahl) {
		// Each rule maps the line to a number, which is then tested against the selection text by
		// ebeneOk.
		switch (regel) {
			case EBENE: return ebeneOk(linie.getEbene(),auswahl);
			case GANG: return  ebeneOk(linie.getGang(),auswahl);
			case JAHR:
				if (linie.getDatum()!=null)
					return ebeneOk(linie.getDatum().getYear(), auswahl);
				else
					return ebeneOk(0, auswahl);
			// Lines without a date map to 0. MONAT uses year*100+month, a six-digit year-month
			// number. TAG uses year*10000+month*100+day, an eight-digit number.
			case MONAT: 
				if (linie.getDatum()!=null)
					return ebeneOk(linie.getDatum().getYear()*100+linie.getDatum().getMonthValue(), auswahl);
				else 
					return ebeneOk(0, auswahl);
			case TAG: 
				if (linie.getDatum()!=null) 
					return ebeneOk(linie.getDatum().getYear()*10000+linie.getDatum().getMonthValue()*100+linie.getDatum().getDayOfMonth(), auswahl);
				else 
					return ebeneOk(0, auswahl);
			// Truncates toward zero. A Z of -12.7 gives depth 12, and a Z of 3.9 under HÖHE gives
			// 3.
			case TIEFE: return ebeneOk((long)-linie.getZ(), auswahl);
			case HÖHE: return ebeneOk((long)linie.getZ(), auswahl);
			case SEEHÖHE: return ebeneOk((long)linie.getHöhe(), auswahl);
			case ID: return ebeneOk(linie.getId(), auswahl);
			case AUSWAHL: return linie.isSelected();
			default: return true;
		}
	}
	
	/**
	 * prüft, ob der Wert in der Auswahl der Ebenen enthalten ist
	 * @param Ebene - Wert der Linie
	 * @param Ebenen - String der Ebenen - Format 2,3-4,5
	 * @return true - wenn die Linie angezeigt werden soll
	 */
	public boolean ebeneOk(long Ebene, String Ebenen) {
		// A hit on the cached value skips parsing, which is why ebeneInit must clear the cache
		// before a new rule or selection is applied.
		if (Ebene==LastEbene) return LastOk;
		LastEbene=Ebene;
		
		// An empty selection accepts every value.
		if (Ebenen.isEmpty()) {
			LastOk=true;
			return true;
		}
		
		// Both strings are wrapped in commas so the exact search cannot match part of a number.
		// With value 4 and selection "2,3-5,-7" the search is ",4," in ",2,3-5,-7,", which fails,
		// so the range parsing below runs.
		String Such = String.format("%d",Ebene);
		Ebenen=Ebenen.replace(" ","");
		Ebenen = "," + Ebenen + ",";
		Such = "," + Such + ",";
		if (Ebenen.contains(Such)) {
			LastOk=true;
			return true;	
		}
		
		// A lone "-" token accepts every value.
		if (Ebenen.contains(",-,")) {
			LastOk=true;
			return true;
		}
		
		int npos2 = 0;
		int npos3 = 0;
		// Walks the comma-separated tokens. npos1 points at a comma and npos2 is the distance to
		// the next one. Empty tokens (",,") have npos2 == 0 and are skipped. A token without a
		// dash is only ever matched by the exact search above.
		for (int npos1 = 0; (npos2 = Ebenen.substring(npos1+1).indexOf(",")) >= 0; npos1+=npos2+1) {
			if (npos2>0) {
				String Range = Ebenen.substring(npos1+1,npos1+npos2+1);
				long Range1 = 0;
				long Range2 = Long.MAX_VALUE;
				npos3 = Range.indexOf("-");
				// "-N" accepts every value up to N with no lower bound, so negative values match
				// too. If N does not parse, the token accepts everything.
				if (npos3==0) {
					// von 0 bis
					try {
						String s = Range.substring(npos3+1);
						Range2 = Long.parseLong(s);
					} catch (Exception e) {
						Range2 = Long.MAX_VALUE;
					}
					
					if (Ebene<=Range2) {
						LastOk=true;
						return true;
					}
				} else if (npos3==Range.length()-1) {
					// bis unendlich
					try {
						// "N-" accepts every value from N upward. If N does not parse, the lower
						// bound falls back to 0.
						String s = Range.substring(0,npos3);
						Range1 = Long.parseLong(s);
					} catch (Exception e) {
						Range1 = 0;
					}
					
					if (Ebene >= Range1) {
						LastOk=true;
						return true;
					}
				} else if (npos3>=0) {
					// von bis bis
					try {
						// "A-B" is inclusive at both ends: "3-5" accepts 3, 4 and 5. A part that
						// does not parse becomes an open bound (0 or Long.MAX_VALUE).
						String s = Range.substring(0,npos3);
						Range1 = Long.parseLong(s);
					} catch (Exception e) {
						Range1 = 0;
					}

					try {
						String s = Range.substring(npos3+1);
						Range2 = Long.parseLong(s);
					} catch (Exception e) {
						Range2 = Long.MAX_VALUE;
					}
					
					if (Ebene >= Range1) {
						if (Ebene <= Range2) {
							LastOk=true;
							return true;
						}
					}
				}
			}
		}
		
		LastOk=false;
		return false;
	}

	/**
	 * setzt ein Filter für die ausgewählten Höhlen
	 * @param selectedcaves - Liste der ausgewählten Höhlen
	 */
	public void setFilteredCaveData(ObservableList<Höhle> selectedcaves) {
		// Caves are matched by identity, not by number. Setting the predicate re-filters the list
		// at once.
		filteredCaveData.setPredicate(linie -> {
			for (Höhle h : selectedcaves)
				if (h==linie.getCave()) return true;
			
			return false;
		});
	}
	
	/**
	 * @return Liste der Linien der ausgewählten Höhlen
	 */
	public ObservableList<Linie> getFilteredCaveData() {
		return filteredCaveData;
	}

	/**
	 * setzt ein Filter für die zu zeichnenden Linien einer Ansicht mit den entsprechenden Regeln
	 * @param selectedcaves - Liste der ausgewählten Höhlen
	 */
	public void setFilteredDrawData(ObservableList<Höhle> selectedcaves) {
		if (ansicht!=null) {
			ebeneInit();
			// Lines with status x are never drawn. Without a drawing layout the ribbon rule
			// applies. With a drawing layout, lines are only shown if the drawing draws
			// measurement lines, and they use the drawing's own rule unless that rule is KEINE, in
			// which case the ribbon rule is used.
			filteredDrawData.setPredicate(linie -> {
				for (Höhle h : selectedcaves)
					if (h==linie.getCave() && 
							!linie.getStatus().toLowerCase().equals("x") && 
							(!(ansicht.getZeichnung()!=null && ribbon.isLayoutZeichnung()) && regelOk(linie, ribbon.getRegel(), ribbon.getAuswahl()) || 
							 ansicht.getZeichnung()!=null && ribbon.isLayoutZeichnung() && ansicht.getZeichnung().isDrawMesslinien() && ansicht.getZeichnung().getRegel()==Regel.KEINE && regelOk(linie, ribbon.getRegel(), ribbon.getAuswahl()) ||
							 ansicht.getZeichnung()!=null && ribbon.isLayoutZeichnung() && ansicht.getZeichnung().isDrawMesslinien() && ansicht.getZeichnung().getRegel()!=Regel.KEINE && regelOk(linie, ansicht.getZeichnung().getRegel(), ansicht.getZeichnung().getAuswahl()))) return true;
				
				return false;
			});
		}
	}
	
	/**
	 * @return Liste der zu zeichnenden Linien einer Ansicht mit den entsprechenden Regeln
	 */
	public  ObservableList<Linie> getFilteredDrawData() {
		return filteredDrawData;
	}
	
	/**
	 * setzt ein Filter für die grau im Hintergrund gezeichneten Linien einer Ansicht mit den entsprechenden Regeln
	 * @param selectedcaves - Liste der ausgewählten Höhlen
	 */
	public void setFilteredGrayData(ObservableList<Höhle> selectedcaves) {
		if (ansicht!=null) {
			ebeneInit();
			// The gray background holds the lines that fail the ribbon rule. It is only filled
			// when "expand" is on and no drawing layout is active, so it complements
			// filteredDrawData.
			filteredGrayData.setPredicate(linie -> {
				for (Höhle h : selectedcaves)
					if (h==linie.getCave() && 
							!linie.getStatus().toLowerCase().equals("x") && 
							!ribbon.isLayoutZeichnung() && ribbon.isExpand() && 
							!regelOk(linie, ribbon.getRegel(), ribbon.getAuswahl())) return true;
					
				return false;
			});
		}
	}
	
	/**
	 * @return Liste der grau im Hintergrund gezeichneten Linien einer Ansicht mit den entsprechenden Regeln
	 */
	public  ObservableList<Linie> getFilteredGrayData() {
		return filteredGrayData;
	}

	/**
	 * setzt ein Filter für alle Linien der Höhle
	 * @param höhle - die aktuelle Höhle
	 */
	public void setFilteredCalcCaveData(Höhle höhle) {
		filteredCalcData.setPredicate(linie -> {
			if (höhle==linie.getCave()) return true;
			
			return false;
		});
	}

	/**
	 * setzt ein Filter für die aktuelle Höhle ohne die Status X Linien
	 * @param höhle - die aktuelle Höhle
	 */
	public void setFilteredCalcData(Höhle höhle) {
		// filteredCalcData is a single shared view. Each setFilteredCalc* replaces the predicate,
		// so every computation step must set it before iterating, and indices taken from it are
		// only valid until the next set.
		filteredCalcData.setPredicate(linie -> {
			if (höhle==linie.getCave() &&
				!linie.getStatus().toLowerCase().equals("x")) return true;
			
			return false;
		});
	}

	/**
	 * setzt ein Filter für die aktuelle Höhle ohne die Status X Linien und unter Beachtung der Regeln
	 * @param höhle - die aktuelle Höhle
	 */
	public void setFilteredCalcFilter(Höhle höhle) {
		ebeneInit();
		filteredCalcData.setPredicate(linie -> {
			if (höhle==linie.getCave() &&
				!linie.getStatus().toLowerCase().equals("x") &&
				(!ribbon.isFilter() || ribbon.isFilter() && regelOk(linie,ribbon.getRegel(),ribbon.getAuswahl()))) return true;
			
			return false;
		});
	}

	/**
	 * setzt ein Filter für die Hilfslinien am angegebenen Referenzpunkt
	 * @param gang - die Nummer des Ganges
	 * @param punkt - die Punktnummer
	 */
	public void setFilteredCalcLine(long gang, String punkt) {
		// Selects auxiliary lines (empty point number) that hang on the given reference station,
		// across all caves.
		filteredCalcData.setPredicate(linie -> {
			if (!linie.getStatus().toLowerCase().equals("x") &&
				gang==linie.getRefGang() &&
				punkt.equals(linie.getRefPunkt()) &&
				linie.getPunkt().isEmpty()) return true;
			
			return false;
		});
	}

	/**
	 * @return Liste der gefilterten Linien für die Berechnung
	 */
	public ObservableList<Linie> getFilteredCalcData() {
		return filteredCalcData;
	}
	
	/**
	 * true - filtern der ausgewählten Symbole
	 * false - filtern der nicht ausgewählten Symbole
	 * @param select - true oder false
	 */
	public void setFilteredSymbole(boolean select) {
		// With "Muster" active only pattern symbols pass. Otherwise only the selection state
		// decides.
		filteredSymbole.setPredicate(symbol -> {
			if (symbol.isSelect()==select && (!ribbon.isMuster() || ribbon.isMuster() && symbol.isPattern())) return true;
			
			return false;
		});
	}
	
	/**
	 * @return Liste der Symbole
	 */
	public ObservableList<Symbol> getFilteredSymbole() {
		return filteredSymbole;
	}
	
	// CLIPBOARD
	/**
	 * Liste der ausgeschnittenen oder kopierten Linien
	 * @return clipboardLines
	 */
	public ObservableList<Linie> getClipboardLines() {
		return clipboardLines;
	}

	/**
	 * Liste der ausgeschnittenen oder kopierten Sheets
	 * @return clipboardSheets
	 */
	public ObservableList<Sheet> getClipboardSheets() {
		return clipboardSheets;
	}

	/**
	 * Liste der ausgeschnittenen oder kopierten Infoelemente
	 * @return clipboardElements
	 */
	public ObservableList<Element> getClipboardElements() {
		return clipboardElements;
	}

	// KOORDINATEN
	/**
	 * @return Getter für Koordinatenklasse
	 */
	public Koordinaten getKoor() {
		return koor;
	}
	
	// RIBBON
	/**
	 * @return Ribbon für Anzeigeparameter der aktuellen Ansicht
	 */
	public Ribbon getRibbon() {
		return ribbon;
	}
	
	/**
	 * Setzt das Ribbon für Anzeigeparameter der aktuellen Ansicht
	 * @param ribbon die zu setzende Ribboneinstellungen
	 */
	public void setRibbon(Ribbon ribbon) {
		this.ribbon = ribbon;
	}

	// CONTOUR
	/**
	 * @return Contour-Einstellungen
	 */
	public Contour getContour() {
		return contour;
	}
	
	/**
	 * setzt die Contour-Einstellungen
	 * @param contour zu setzende Contour-Einstellungen
	 */
	public void setContour(Contour contour) {
		this.contour = contour;
	}
	
	// FARBEN
	/**
	 * @return Farben für ColorPicker
	 */
	public Farben getFarben() {
		return farben;
	}
	
	/**
	 * setzt die Farben
	 * @param farben zu setzende Farben
	 */
	public void setFarben(Farben farben) {
		this.farben = farben;
	}

	// SETUP
	/**
	 * @return Setup
	 */
	public Setup getSetup() {
		return setup;
	}
	
	/**
	 * setzt das Setup
	 * @param setup zu setzendes Setup
	 */
	public void setSetup(Setup setup) {
		this.setup = setup;
	}
	
	// GERÄTE
	/**
	 * @return Liste der Messgeräte
	 */
	public ObservableList<Gerät> getGeräte() {
		return geräte;
}

	/**
	 * Sortierte Messgeräteliste zurückgeben
	 * @return Sortierte Messgeräteliste
	 */
	public ObservableList<Gerät> getSortedGeräte() {
		return sortedGeräte;
}
	
	// EBENEN
	/**
	 * @return Liste der Ebenen mit Bezeichnungen
	 */
	public ObservableList<Ebene> getEbenen() {
		return ebenen;
	}
	
	/**
	 * Sortierte Ebenenliste zurückgeben
	 * @return Sortierte Ebenenliste
	 */
	public SortedList<Ebene> getSortedEbenen() {
		return sortedEbenen;
	}

	// VERMESSER
	/**
	 * @return Liste der Vermesser
	 */
	public ObservableList<Vermesser> getVermesser() {
		return vermesser;
	}
	
	/**
	 * Sortierte Vermesserliste zurückgeben
	 * @return SortierteVermesserliste
	 */
	public SortedList<Vermesser> getSortedVermesser() {
		return sortedVermesser;
	}

	// SYMBOLE
	/**
	 * @return Liste der Symbole
	 */
	public ObservableList<Symbol> getSymbole() {
		return symbole;
	}
	
	/**
	 * Sortierte Symbolliste zurückgeben
	 * @return Sortierte Symbolliste
	 */
	public ObservableList<Symbol> getSortedSymbole() {
		return sortedSymbole;
	}
	
	// STATISTIK

	/**
	 * @return Liste der Statistiken
	 */
	public ObservableList<Statistik> getStatistik() {
		return statistik;
}

	/**
	 * Sortierte Statistikliste zurückgeben
	 * @return Sortierte Statistikliste
	 */
	public ObservableList<Statistik> getSortedStatistik() {
		return sortedStatistik;
}
	
	// COLORTEMPLATE

	/**
	 * @return Liste der ColorTemplates
	 */
	public ObservableList<ColorTemplate> getColorTemplates() {
		return colorTemplates;
}

	/**
	 * Sortierte ColorTemplate-Liste zurückgeben
	 * @return Sortierte ColorTemplate-Liste
	 */
	public SortedList<ColorTemplate> getSortedColorTemplates() {
		return sortedColorTemplates;
}
	
	// ANSICHTEN
	/**
	 * @return die aktuelle Ansicht zurückgeben
	 */
	public Ansicht getAnsicht() {
		return ansicht;
	}
	
	/**
	 * Setzt Ansicht als aktuelle Ansicht
	 * @param ansicht die neue aktuelle Ansicht
	 */
	public void setAnsicht(Ansicht ansicht) {
		this.ansicht = ansicht;
	}
		
	/**
	 * @return Ansicht Daten
	 */
	public Ansicht getAnsichtDaten() {
		return ansichtDaten;
	}
	
	/**
	 * Änderung der Datenansicht
	 * @param ansichtDaten - die zu setzende Datenansicht
	 */
	public void setAnsichtDaten(Ansicht ansichtDaten) {
		this.ansichtDaten = ansichtDaten;
	}

	/**
	 * @return Ansicht Grundriss
	 */
	public Ansicht getAnsichtGrundriss() {
		return ansichtGrundriss;
	}
	
	/**
	 * Änderung der GrundrissAnsicht
	 * @param ansichtGrundriss - die zu setzende GrundrissAnsicht
	 */
	public void setAnsichtGrundriss(Ansicht ansichtGrundriss) {
		this.ansichtGrundriss = ansichtGrundriss;
	}


	/**
	 * @return Ansicht Längsschnitt
	 */
	public Ansicht getAnsichtLängsschnitt() {
		return ansichtLängsschnitt;
	}
	
	/**
	 * Änderung der LängsschnittAnsicht
	 * @param ansichtLängsschnitt - die zu setzende LängsschnittAnsicht
	 */
	public void setAnsichtLängsschnitt(Ansicht ansichtLängsschnitt) {
		this.ansichtLängsschnitt = ansichtLängsschnitt;
	}

	/**
	 * @return Ansicht Profil
	 */
	public Ansicht getAnsichtProfil() {
		return ansichtProfil;
	}
	
	/**
	 * Änderung der Profil-Ansicht
	 * @param ansichtProfil - die zu setzende Profil-Ansicht
	 */
	public void setAnsichtProfil(Ansicht ansichtProfil) {
		this.ansichtProfil = ansichtProfil;
	}

	/**
	 * @return Ansicht Animation
	 */
	public Ansicht getAnsichtAnimation() {
		return ansichtAnimation;
	}
	
	/**
	 * Änderung der Animations-Ansicht
	 * @param ansichtAnimation - die zu setzende Animations-Ansicht
	 */
	public void setAnsichtAnimation(Ansicht ansichtAnimation) {
		this.ansichtAnimation = ansichtAnimation;
	}

	/**
	 * @return Ansicht Volumen
	 */
	public Ansicht getAnsichtVolumen() {
		return ansichtVolumen;
	}
	
	/**
	 * Änderung der Volumen-Ansicht
	 * @param ansichtVolumen - die zu setzende Volumen-Ansicht
	 */
	public void setAnsichtVolumen(Ansicht ansichtVolumen) {
		this.ansichtVolumen = ansichtVolumen;
	}

	/**
	 * @return Ansicht OpenTopo
	 */
	public Ansicht getAnsichtOpenTopo() {
		return ansichtOpenTopo;
	}
	
	/**
	 * Änderung der OpenTopo
	 * @param ansichtOpenTopo - die zu setzende OpenTopo
	 */
	public void setAnsichtOpenTopo(Ansicht ansichtOpenTopo) {
		this.ansichtOpenTopo = ansichtOpenTopo;
	}

	/**
	 * @return Ansicht Maps
	 */
	public Ansicht getAnsichtMaps() {
		return ansichtMaps;
	}
	
	/**
	 * Änderung der Maps
	 * @param ansichtMaps - die zu setzende Karten-Ansicht
	 */
	public void setAnsichtMaps(Ansicht ansichtMaps) {
		this.ansichtMaps = ansichtMaps;
	}

	/**
	 * @return Ansicht GoogleEarth
	 */
	public Ansicht getAnsichtEarth() {
		return ansichtEarth;
	}

	/**
	 * true wenn Datei gespeichert ist
	 * @return true wenn Datei gespeichert ist
	 */
	public boolean isSaved() {
		return saved;
	}
	
	/**
	 * Setzt den Status der Speicherung auf gespeichert
	 * @param saved true wenn Daten gespeichert werden
	 */
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	// Undo/Redo

	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Copies of all lines of the given cave.
	 */
	public List<Linie> snapshotCave(String höhlenName) {
		// Matches by cave name, not by object. Each line is cloned, so later edits to caveData do
		// not change the snapshot.
		return caveData.stream()
				.filter(l -> l.getHöhle().equals(höhlenName))
				.map(Linie::clone)
				.collect(Collectors.toList());
	}

	/**
	 * Single point for mutating the global {@code caveData} list.
	 * <p>
	 * Removes {@code removeLines} and {@code reAddLines}, runs {@code mutate}
	 * and then appends {@code reAddLines} and {@code addLines}.
	 * Above {@link #REBUILD_THRESHOLD} affected lines the list is cleared and
	 * refilled with the remaining lines plus {@code addLines} instead.
	 */
	public void updateCaveData(List<Linie> removeLines, List<Linie> reAddLines,
			Runnable mutate, List<Linie> addLines) {
		// Example: 600 removed plus 500 added lines gives 1100, which is over 1000, so the list is
		// rebuilt in one clear and one addAll instead of many single-element changes.
		if (removeLines.size() + reAddLines.size() + addLines.size() > REBUILD_THRESHOLD) {
			Set<Linie> removeSet = new HashSet<>(removeLines);
			List<Linie> rest = new ArrayList<>(caveData.size() + addLines.size());
			for (Linie l : caveData) {
				if (!removeSet.contains(l)) {
					rest.add(l);
				}
			}
			// mutate runs while caveData is empty, so its changes cause no update events on the
			// sorted and filtered views. In this path reAddLines keep their place in rest and are
			// not moved to the end.
			caveData.clear();
			mutate.run();
			rest.addAll(addLines);
			caveData.addAll(rest);
			return;
		}
		// reAddLines are taken out before mutate and put back after it. Changes to their id or
		// cave then reach the sorted and filtered views as one removal and one insertion. Set
		// membership uses Linie.equals and hashCode.
		Set<Linie> out = new HashSet<>(removeLines);
		out.addAll(reAddLines);
		if (!out.isEmpty()) {
			caveData.removeAll(out);
		}
		mutate.run();
		List<Linie> in = new ArrayList<>(reAddLines);
		in.addAll(addLines);
		if (!in.isEmpty()) {
			caveData.addAll(in);
		}
	}

	/**
	 * True if the ids of the given cave are exactly 0..(count-1) without
	 * duplicates.
	 */
	public boolean isCaveContiguous(String höhlenName) {
		// Example: ids 0, 1, 2 give nextClearBit 3 == count 3, which is true. Ids 0 and 2 give
		// nextClearBit 1, which is not count 2, so false. A cave with no lines returns true.
		BitSet seen = new BitSet();
		int count = 0;
		for (Linie l : caveData) {
			if (!l.getHöhle().equals(höhlenName)) {
				continue;
			}
			long id = l.getId();
			// Rejects ids that cannot be used as a BitSet index after the cast to int.
			if (id < 0 || id >= Integer.MAX_VALUE) {
				return false;
			}
			if (seen.get((int) id)) {
				return false;
			}
			seen.set((int) id);
			count++;
		}
		return seen.nextClearBit(0) == count;
	}

	public List<Linie> snapshotLines(Iterable<Linie> lines) {
		List<Linie> result = new ArrayList<>();
		for (Linie l : lines) {
			result.add(l.clone());
		}
		return result;
	}

	public void undo() {
		undoManager.undo(caveData);
		// Undo and redo change caveData, so the document counts as unsaved afterwards.
		setSaved(false);
	}

	public void redo() {
		undoManager.redo(caveData);
		setSaved(false);
	}

	public boolean canUndo() {
		return undoManager.canUndo();
	}

	public boolean canRedo() {
		return undoManager.canRedo();
	}

	/** Clears the undo/redo history. */
	public void clearUndo() {
		undoManager.clear();
	}

	// DOKUMENT
	/**
	 * @return true wenn Dokument geöffnet ist
	 */
	public boolean isOpened() {
		return opened;
	}

	/**
	 * Setzt das Dokument als geöffnet
	 * @param opened true=geöffnet, false=neu
	 */
	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	/**
	 * @return true wenn Excel oder false bei normalem Import
	 */
	public boolean isExcel() {
		return excel;
	}

	/**
	 * Ändert den Import/Export-Modus für Excel
	 * @param excel true=Excel, false=normal
	 */
	public void setExcel(boolean excel) {
		this.excel = excel;
	}

	/**
	 * Zentriert die Höhlen in den Ansichten
	 */
	public void centerCaves() {
		getAnsichtGrundriss().setCenter(true);
		getAnsichtLängsschnitt().setCenter(true);
		getAnsichtProfil().setCenter(true);
		getAnsichtAnimation().setCenter(true);
		getAnsichtVolumen().setCenter(true);
		getAnsichtOpenTopo().setCenter(true);
		getAnsichtMaps().setCenter(true);
		getAnsichtEarth().setCenter(true);
	}
	
	/**
	 * Zentriert die Höhlen in der 2D-Ansicht
	 */
	public void centerCaves2D() {
		getAnsichtGrundriss().setCenter(true);
		getAnsichtLängsschnitt().setCenter(true);
		getAnsichtProfil().setCenter(true);
	}
	
	/**
	 * Standard-Geräte 1 und 2 initialisieren
	 */
	public void initGeräte() {
		// Defaults are only added to an empty list, so lists already filled from a file stay
		// untouched.
		if (geräte.size()==0) {
			geräte.addAll(new Gerät(1,"Standard 360",0,0,Winkel.GRAD,0,null,0,Winkel.GRAD,Vertik.HORIZONTAL));
			geräte.addAll(new Gerät(2,"Standard 400",0,0,Winkel.GON,0,null,0,Winkel.GON,Vertik.HORIZONTAL));
		}
	}

	/**
	 * Standard-Ebene initialisieren
	 */
	public void initEbenen() {
		if (ebenen.size()==0) {
			ebenen.addAll(new Ebene(1,"Standard"));
		}
	}

	/**
	 * Standard-Vermesser initialisieren
	 */
	public void initVermesser() {
		if (vermesser.size()==0) {
			vermesser.addAll(new Vermesser(0,Messages.getString("DataModel.Unbekannt"))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Standard-Farben initialisieren
	 */
	public void initFarben() {
		farben.initFarben();
	}
	
	/**
	 * Upgrade vorhandener Farben
	 */
	public void upgradeFarben() {
		farben.upgradeFarben();
	}
	
	/**
	 * Standard-Symbole initialisieren
	 * <p>
	 * Ein Upgrade der Symbole erfolgt in upgradeSymbole()
	 */
	public void initSymbole() {
		// Only an empty symbol list gets the three built-in symbols. Loaded symbol lists are left
		// as they are.
		if (symbole.size()==0) {
			symbole.addAll(
				new Symbol(1,
						"1", Messages.getString("DataModel.Symbol1"), //$NON-NLS-1$ //$NON-NLS-2$
						"M -150 -100 L -150 100 M -50 0 L 150 0", 0.03, //$NON-NLS-1$
						true, false, false,
						Color.web("0x8099ffFF"), //$NON-NLS-1$
						Color.web("0x8099ffFF"), //$NON-NLS-1$
						true, 300d, 200d, 400d, 200d, 0d, 0d, false));
			symbole.addAll(
					new Symbol(2,
							"2", Messages.getString("DataModel.Symbol2"), //$NON-NLS-1$ //$NON-NLS-2$
							"M -100 50 L 100 50\nM -50 50 L -50 0\na 16 16 0 0 0 0 -32 a 16 16 0 0 0 0 32\nM 0 50 L 0 0\na 16 16 0 0 0 0 -32 a 16 16 0 0 0 0 32\nM 50 50 L 50 0\na 16 16 0 0 0 0 -32 a 16 16 0 0 0 0 32", //$NON-NLS-1$
							0.06,
							true,
							false, true, 
							Color.web("0x4D804DFF"), //$NON-NLS-1$
							Color.web("0x4D804DFF"))); //$NON-NLS-1$
			symbole.addAll(
					new Symbol(3,
							"3", Messages.getString("DataModel.Symbol3"), //$NON-NLS-1$ //$NON-NLS-2$
							"M -75 15 L 75 15\nA 20 20 0 1 0 100 0 A 20 20 0 1 0 75 -15\nL -75 -15\nA 20 20 0 1 0 -100 0 A 20 20 0 1 0 -75 15\nZ", //$NON-NLS-1$
							0.06,
							true,
							true,
							true, 
							Color.web("0x808080FF"), //$NON-NLS-1$
							Color.WHITE));
		}
	}
	
	/**
	 * ColorTemplate initialisieren
	 */
	public void initColorTemplates() {
		if (colorTemplates.size() == 0) {
			colorTemplates.add(new ColorTemplate(0, "Default", Color.BLACK, Color.TRANSPARENT));
		}
	}
	
	/**
	 * Symbole aus der alten Symbol-Speicherung im Setup zu Symbolen upgraden <br/>
	 * bzw. leere Namen der drei Standard-Symbole setzen
	 */
	public void upgradeSymbole() {
		// Moves the three symbol paths kept in Setup into the symbol list, skipping empty paths.
		// It then clears the Setup fields so this step does not run again on the next load.
		if (symbole.size()==0) {
			if (!setup.getSvgPath1().isEmpty()) {
				symbole.addAll(new Symbol(1, "1", Messages.getString("DataModel.Symbol1"), setup.getSvgPath1(), setup.getSvgScale1(), true,
						setup.isSvgRotate1(), false, Color.web("0x8099ffFF"), Color.web("0x8099ffFF")));
			}
			if (!setup.getSvgPath2().isEmpty()) {
				symbole.addAll(new Symbol(2, "2", Messages.getString("DataModel.Symbol2"), setup.getSvgPath2(), setup.getSvgScale2(), true,
					setup.isSvgRotate2(), true, Color.web("0x4D804DFF"), Color.web("0x4D804DFF")));
			}
			if (!setup.getSvgPath3().isEmpty()) {
				symbole.addAll(new Symbol(3, "3", Messages.getString("DataModel.Symbol3"), setup.getSvgPath3(), setup.getSvgScale3(), true,
					setup.isSvgRotate3(), true, Color.web("0x808080FF"), Color.WHITE));
			}
			setup.setSvgPath1("");
			setup.setSvgPath2("");
			setup.setSvgPath3("");
			setup.setSvgScale1(0);
			setup.setSvgScale2(0);
			setup.setSvgScale3(0);
			setup.setSvgRotate1(false);
			setup.setSvgRotate2(false);
			setup.setSvgRotate3(false);
		}
		else if (symbole.size()==3) {
			// Namensgabe 1, 2 und 3
			if (symbole.get(0).getName().isEmpty()) {symbole.get(0).setName("1");symbole.get(0).setSelect(true);}
			// With exactly three symbols, empty names are filled with "1", "2" and "3" in list
			// order, and those symbols are selected.
			if (symbole.get(1).getName().isEmpty()) {symbole.get(1).setName("2");symbole.get(1).setSelect(true);}
			if (symbole.get(2).getName().isEmpty()) {symbole.get(2).setName("3");symbole.get(2).setSelect(true);}
		}
	}
	
	/**
	 * aktuelle Ansicht in die Ansicht des Anzeigetyps übernehmen
	 */
	public void loadAnsicht() {
		if (ansicht == null) return;

		// Stores the current view back into the slot of the ribbon's display type and stamps that
		// type on it. For DATEN nothing is stored.
		switch(ribbon.getDisplayType()) {
		case GRUNDRISS: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtGrundriss(ansicht);
			break;
		case LÄNGSSCHNITT: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtLängsschnitt(ansicht);
			break;
		case PROFIL: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtProfil(ansicht);
			break;
		case OPENTOPO: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtOpenTopo(ansicht);
			break;
		case MAPS: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtMaps(ansicht);
			break;
		case ANIMATION: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtAnimation(ansicht);
			break;
		case VOLUMEN: 
			ansicht.setDisplayType(ribbon.getDisplayType());
			setAnsichtVolumen(ansicht);
			break;
		case DATEN: break;
		default: break;
		}
	}
	
	/**
	 * Farben der Zeichnen- und Füllenpalette laden
	 * @param customColors - Farben der Zeichnenpalette
	 * @param customColorsFill - Farben der Füllenpalette
	 */
	public void loadFarben(ObservableList<Color> customColors, ObservableList<Color> customColorsFill) {
		customColors.clear();
		for (Color zeichenFarbe : farben.getZeichnen()) {
			customColors.addAll(zeichenFarbe);
		}
		customColorsFill.clear();
		for (Color füllenFarbe : farben.getFüllen()) {
			customColorsFill.addAll(füllenFarbe);
		}
	}
	
	/**
	 * Ansicht des Anzeigetyps als aktuelle Ansicht setzen
	 */
	public void saveAnsicht() {
		// The reverse of loadAnsicht: makes the stored view of the ribbon's display type current.
		// DATEN and EXPORT leave the current view unchanged.
		switch(ribbon.getDisplayType()) {
		case GRUNDRISS: 
			ansicht = getAnsichtGrundriss();
			break;
		case LÄNGSSCHNITT: 
			ansicht = getAnsichtLängsschnitt();
			break;
		case PROFIL: 
			ansicht = getAnsichtProfil();
			break;
		case OPENTOPO: 
			ansicht = getAnsichtOpenTopo();
			break;
		case MAPS: 
			ansicht = getAnsichtMaps();
			break;
		case ANIMATION: 
			ansicht = getAnsichtAnimation();
			break;
		case VOLUMEN: 
			ansicht = getAnsichtVolumen();
			break;
		case DATEN: break;
		default: break;
		}
	}

	/**
	 * Farben der Zeichnen- und Füllenpalette speichern
	 * @param customColors - Farben der Zeichnenpalette
	 * @param customColorsFill - Farben der Füllenpalette
	 */
	public void saveFarben(ObservableList<Color>customColors, ObservableList<Color> customColorsFill) {
		Color zeichenFarben[] = new Color[customColors.size()];
		for (int i = 0; i < customColors.size(); i++) {
			zeichenFarben[i]=customColors.get(i);
		}
		farben.setZeichnen(zeichenFarben);
		Color füllenFarben[] = new Color[customColorsFill.size()];
		for (int i = 0; i < customColorsFill.size(); i++) {
			füllenFarben[i]=customColorsFill.get(i);
		}
		farben.setFüllen(füllenFarben);
	}

	/**
	 * Setzt die ausgewählten Höhlen auf nicht berechnet
	 * @param selectedcaves  - alle ausgewählten Höhlen
	 */
	public void editSelectedCaves(ObservableList<Höhle> selectedcaves) {
		// Höhlenzustand zurücksetzen
		for (Höhle höhle : selectedcaves) {
			höhle.setBerechnet(false);
		}
	}

	/**
	 * Setzt alle Höhlen auf nicht berechnet
	 */
	public void editAllCaves() {
		// Höhlenzustand zurücksetzen
		for (Höhle höhle : caveList) {
			höhle.setBerechnet(false);
		}
	}

	/**
	 * Berechnet alle relevanten Daten (Koordinaten, Entfernungen, etc.) der
	 * angegebenen Höhle
	 * @param höhle die Höhle, deren Daten berechnet werden müssen
	 */
	public void calcCave(Höhle höhle) {
		// Höhlenzustand zurücksetzen
		höhle.setBerechnet(false);

		// Wraps the single cave in a list so it goes through the same pipeline as a multi-cave
		// calculation.
		ObservableList<Höhle> cave = FXCollections.observableArrayList();
		cave.add(höhle);

		// Berechnungen der Höhle
		calcCaves(cave);
	}

	/**
	 * Berechnet alle relevanten Daten (Koordinaten, Entfernungen, etc.) aller
	 * selektierten Höhlen
	 * @param selectedcaves - Die selektierten Höhlen
	 */
	public void calcSelectedCaves(ObservableList<Höhle> selectedcaves) {
		// Höhlenzustand zurücksetzen
		for (Höhle höhle : selectedcaves) {
			höhle.setBerechnet(false);
		}

		// Berechnungen der Höhle
		calcCaves(selectedcaves);
	}

	/**
	 * Setzt alle Höhlen auf nicht berechnet und berechnet die übergebenen Höhlen
	 * @param selectedcaves Die Höhlen, deren Daten berechnet werden sollen
	 */
	public void calcAllCaves(ObservableList<Höhle> selectedcaves) {
		// Höhlenzustand zurücksetzen
		for (Höhle höhle : caveList) {
			höhle.setBerechnet(false);
		}

		// Berechnungen der Höhlen
		calcCaves(selectedcaves);
	}

	/**
	 * Berechnet alle relevanten Daten (Koordinaten, Entfernungen, etc.) der
	 * übergebenen, noch nicht berechneten Höhlen
	 * @param selectedcaves Die selektierten bzw. alle Höhlen, deren Daten berechnet
	 * werden sollen
	 */
	public void calcCaves(ObservableList<Höhle> selectedcaves) {
		Long zeit = System.currentTimeMillis();

		ObservableList<Höhle> calccaves = FXCollections.observableArrayList();

		// Statistik löschen
		statistik.clear();
		
		// geänderte Durchhänge zurücksetzen
		for (Gerät g : geräte) {
			// Each run starts from the device's stored sag value as the length correction.
			g.setKorrektur(g.getDurchhang());
		}

		// bereits berechnete Höhlen nicht nochmal berechnen
		for (Höhle höhle : selectedcaves) {
			// A cave already flagged as computed is skipped. The flag is set before computing, so
			// a cave that appears twice in the list is computed once. Callers clear the flag to
			// force a new computation.
			if (!höhle.isBerechnet()) {
				calccaves.add(höhle);
				höhle.setBerechnet(true);
			}
		}

		// Koordinaten, etc. Berechnungen
		calcKoor(caveList, selectedcaves);
		// Order matters. calcKoor sets the cave origin and section angles that calcLinie reads.
		// calcLinien gives the per-line deltas that calcNetze chains into coordinates. calcHöhlen
		// and calcQuerschnitte then need the linked network.
		calcLinien(calccaves);
		calcNetze(calccaves);
		calcHöhlen(calccaves);
		calcQuerschnitte(calccaves);
	}

	/**
	 * Koordinateninformationen Berechnen
	 * @param caves Die Liste aller Höhlen
	 * @param selectedcaves die selektierten Höhlen, die erste ist der Bezugspunkt
	 */
	public void calcKoor(ObservableList<Höhle> caves, ObservableList<Höhle> selectedcaves) {
		for (Höhle höhle : caves) {
			// Precondition for the whole loop: selectedcaves must not be empty, because get(0) is
			// read for every cave. Every cave in caves is positioned relative to the first
			// selected cave, not only the selected ones.
			if (höhle.getLat()==0 && höhle.getLon()==0) {
				// Lon/Lat=0 Höhle auf UTM-Nullpunkt setzen
				höhle.setZoneLon(0);
				höhle.setZoneLat(' ');
				höhle.setUtmX(0);
				höhle.setUtmY(0);
				höhle.setMeridiankonvergenz(0);
			}
			else {
				// The WGS position is converted to UTM through the shared Koordinaten instance,
				// whose zone and meridian convergence are read back right away.
				getKoor().setWGS(höhle.getLat(), höhle.getLon());
				höhle.setZoneLon(getKoor().getZoneLon());
				höhle.setZoneLat(getKoor().getZoneLat());
				höhle.setUtmX(getKoor().getX());
				höhle.setUtmY(getKoor().getY());
				// The first cave with coordinates sets the setup zone if none is set. A cave at
				// lat = lon = 0 never sets it.
				if (setup.getZoneLat()=='\0' && setup.getZoneLon()==0) {
					// keine Zonenvorgabe, also Zone der Höhle verwenden
					setup.setZoneLon(koor.getZoneLon());
					setup.setZoneLat(koor.getZoneLat());
				}
				höhle.setMeridiankonvergenz(getKoor().getMeridiankonvergenz());
			}
			
			// With grid north on map views, positions stay absolute UTM but are turned by the
			// cave's meridian convergence about the first selected cave. A convergence of 0 leaves
			// x and y unchanged.
			if (getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER
					&& (ribbon.getDisplayType() == DisplayTypes.OPENTOPO || ribbon.getDisplayType() == DisplayTypes.MAPS)) {
				// Gitterbezug für Karten: UTM-Koordinaten um den Meridiankonvergenzwinkel
				// um die erste selektierte Höhle gedreht
				double meridiankonvergenz = höhle.getMeridiankonvergenz();
				double sinGitter = Math.sin(meridiankonvergenz * Math.PI / 180.0);
				double cosGitter = Math.cos(meridiankonvergenz * Math.PI / 180.0);
				double x = höhle.getUtmX()- selectedcaves.get(0).getUtmX();
				double y = höhle.getUtmY()- selectedcaves.get(0).getUtmY();
				höhle.setX(selectedcaves.get(0).getUtmX()+cosGitter * x + sinGitter * y);
				höhle.setY(selectedcaves.get(0).getUtmY()-sinGitter * x + cosGitter * y);
			}
			else if (getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER
						&& (ribbon.getDisplayType() == DisplayTypes.ANIMATION || ribbon.getDisplayType() == DisplayTypes.VOLUMEN)) {
				// Koordinaten für Animation und Volumen relativ zur ersten selektierten Höhle
				höhle.setX(höhle.getUtmX()- selectedcaves.get(0).getUtmX());
				höhle.setY(höhle.getUtmY()- selectedcaves.get(0).getUtmY());
			}
				
			else if (getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER) {
				// Gitterbezug: X/Y-Koordinaten im UTM-Northing/Easting-System
				höhle.setX(höhle.getUtmX());
				höhle.setY(höhle.getUtmY());
			}
			
			else {
				// Standardfall: UTM-Northing/Easting-System um Meridiankonvergenzwinkel verdreht
				// und um Startpunktkoordinaten verschoben

				double meridiankonvergenz = höhle.getMeridiankonvergenz();
				double sinGitter = Math.sin(meridiankonvergenz * Math.PI / 180.0);
				double cosGitter = Math.cos(meridiankonvergenz * Math.PI / 180.0);
				// Default: the offset from the first selected cave is turned by the meridian
				// convergence. The first selected cave itself lands on (0, 0).
				double x = höhle.getUtmX()- selectedcaves.get(0).getUtmX();
				double y = höhle.getUtmY()- selectedcaves.get(0).getUtmY();
				höhle.setX(cosGitter * x + sinGitter * y);
				höhle.setY(-sinGitter * x + cosGitter * y);
			}
				
			// Höhenkoordinaten berechnen
			if (getRibbon().getHöhenBezug() == HöhenBezug.SEEHÖHE) {
				// Höhenbezug ist Seehöhe
				höhle.setZ(höhle.getAlt());
			}
			else {
				// Standardfall: Höhenbezug ist Startpunkthöhe
				höhle.setZ(höhle.getAlt() - selectedcaves.get(0).getAlt());
			}

			// Berechnung der Koordinaten im Längsschnitt-Achsen-System:
			// Entfernung zum Startpunkt, Vorzeichen je nach Lage zur Schnittrichtung
			double azimut = selectedcaves.get(0).getSchnitt();
			// The longitudinal and profile axes always come from the first selected cave and are
			// stored on every cave as Schnittg and Profilg.
			double cosAzimut = Math.cos(azimut * Math.PI / 180.0);
			double sinAzimut = Math.sin(azimut * Math.PI / 180.0);
			höhle.setSchnittg(azimut);
			höhle.setLg(Math.sqrt((höhle.getUtmX()- selectedcaves.get(0).getUtmX())* (höhle.getUtmX()- selectedcaves.get(0).getUtmX())+ (höhle.getUtmY()- selectedcaves.get(0).getUtmY())* (höhle.getUtmY() - selectedcaves.get(0).getUtmY())));
			// Lg is the horizontal distance to the first selected cave, negative on one side of
			// the section direction, plus the cave's own L offset.
			if (cosAzimut * (höhle.getUtmX()- selectedcaves.get(0).getUtmX())	- sinAzimut * (höhle.getUtmY() - selectedcaves.get(0).getUtmY()) < 0) {
				höhle.setLg(-höhle.getLg() + höhle.getL());
			} else {
				höhle.setLg(höhle.getLg() + höhle.getL());
			}

			// Berechnung der Koordinaten im Profil-Achsen-System:
			azimut = selectedcaves.get(0).getProfil();
			cosAzimut = Math.cos(azimut * Math.PI / 180.0);
			sinAzimut = Math.sin(azimut * Math.PI / 180.0);
			höhle.setProfilg(azimut);
			// Pg is the signed projection of the offset onto the profile direction plus the cave's
			// own P offset.
			höhle.setPg(cosAzimut * (höhle.getUtmX()- selectedcaves.get(0).getUtmX())	- sinAzimut * (höhle.getUtmY()- selectedcaves.get(0).getUtmY())+ höhle.getP());
		}
	}
	

	/**
	 * Liniendaten Berechnen
	 * @param selectedcaves die Höhlen, deren Daten berechnet werden
	 */
	private void calcLinien(ObservableList<Höhle> selectedcaves) {
		Long zeit=System.currentTimeMillis();

		for (Höhle höhle : selectedcaves) {
			double meridiankonvergenz;
			double profil = höhle.getProfilg();
			// Grid mode on non-map views subtracts the meridian convergence from every azimuth.
			// Map views already got a rotated cave origin in calcKoor and use 0 here.
			if (getRibbon().getNordAusrichtung() == NordAusrichtung.GITTER
					&& ribbon.getDisplayType() != DisplayTypes.OPENTOPO && ribbon.getDisplayType() != DisplayTypes.MAPS) {
				// im Gittermodus wird der Meridiankonvergenzwinkel rausgerechnet
				meridiankonvergenz = höhle.getMeridiankonvergenz();
			}
			else {
				meridiankonvergenz = 0.0;
			}

			double cosAlpha = Math.cos(profil * Math.PI / 180.0);
			double sinAlpha = Math.sin(profil * Math.PI / 180.0);

			// Alle Linien der Höhle holen
			setFilteredCalcData(höhle);
			// Status x lines are excluded by setFilteredCalcData and keep their old values.
			for (Linie linie : filteredCalcData) {
				calcLinie(linie, sinAlpha, cosAlpha, meridiankonvergenz);
			}
		}
	}
	

	/**
	 * Linie berechnen
	 * @param linie die zu berechnende Linie
	 * @param sinAlpha Sinus des Profilwinkels
	 * @param cosAlpha Cosinus des Profilwinkels
	 * @param meridiankonvergenz Meridiankonvergenz in UTM-Zone
	 */
	private void calcLinie(Linie linie, double sinAlpha, double cosAlpha, double meridiankonvergenz) {
		// Turns one line's raw readings into deltas (Dx, Dy, Dz, Dl, Dp) in the cave's frame. It
		// also assigns an error type and resets the adjustment values. Reference and next-line
		// links are cleared here and rebuilt by calcNetz.
		Gerät gerät = null;

		linie.setError(null);
		linie.setRefLinie(null);
		linie.setNextLinie(null);
		
		// Messgerät der Linie ermitteln
		for (Gerät g : geräte) {
			if (g.getGerät() == linie.getGerät()) {
				gerät = g;
				break;
			}
		}

		if (gerät != null) {
			// Linienlänge berechnen
			if (gerät.getTeiler() != 0 && (linie.getEnde() != 0 || linie.getStart() != 0)) {
				// Tape readings: length = (Ende - Start) / Teiler. For example, Start 120, Ende
				// 450 and Teiler 100 give 3.3. Skipped when both readings are 0 or the divisor is
				// 0.
				linie.setLänge((linie.getEnde() - linie.getStart()) / gerät.getTeiler());
			}

			// Neigung aus den Tiefen berechnen
			if (linie.getRefTiefe() != 0 || linie.getTiefe() != 0) {
				// d = Tiefendifferenz
				double d = 0.0;
				// The sign of the depth difference follows the link direction. At this point
				// getLinked still holds the value from the previous network pass, because calcNetz
				// runs after calcLinien.
				if (linie.getLinked() == LinkTypes.VORWÄRTS) {
					d = linie.getTiefe() - linie.getRefTiefe();
				} else {
					d = linie.getRefTiefe() - linie.getTiefe();
				}
				// Using the larger of length and |d| keeps the asin argument within [-1, 1] even
				// when the depth difference exceeds the tape length.
				double länge = Math.max(linie.getLänge(), Math.abs(d));
				
				// Fehler, wenn Tiefendifferenz größer als Länge +0,005 Meter
				if ((Math.abs(d) - .005) > linie.getLänge()) {
					// Tolerance of 5 mm. With length 10, a depth difference of 10.004 passes and
					// 10.006 is flagged.
					linie.setError(ErrorTypes.TIEFE);
				}

				// Neigung berechnen
				if (länge > 0) {
					double grad;  // Faktor Grad/Gon nach rad
					double winkel;  // rechter Winkel in Grad/Gon
					if (gerät.getNeigung() == Winkel.GON) {
						// Gon
						grad = Math.PI/200;
						winkel = 100;
					}
					else {
						// Grad
						grad = Math.PI/180;
						winkel = 90;
					}
					
					// Example: length 10 and d = -5 give asin(-0.5) = -30°. Horizontal reference:
					// -30. Zenith reference: 90 - (-30) = 120. Nadir reference: 90 + (-30) = 60.
					// In gon the right angle is 100 instead of 90.
					if (gerät.getVertik() == Vertik.ZENITAL) {
						// Zenitalbezug
						linie.setNeigung(winkel - Math.asin(d/Math.abs(länge))/grad);
					}
					else if (gerät.getVertik() == Vertik.NADIRAL) {
						// Nadiralbezug
						linie.setNeigung(winkel + Math.asin(d/Math.abs(länge))/grad);
					}
					else {
						// Horizontalbezug
						linie.setNeigung(Math.asin(d/Math.abs(länge))/grad);
					}
				}
			}

			// A named reference cave turns this line into a zero-length tie line. Its coordinates
			// become the offset between the two cave origins. Both ends get the same point, so the
			// other cave's network hangs at that offset.
			if (!linie.getRefHöhle().isEmpty()) {
				// Referenzhöhle angegeben: Verschiebung der Höhlen zur eigenen Höhle berechnen
				boolean verbindung = false;
				for (Höhle höhle : caveList) {
					if (linie.getRefHöhle().equals(höhle.getHöhle()) && linie.getGang() == linie.getRefGang()
							&& linie.getPunkt().equals(linie.getRefPunkt())) {
						// Verbindung gefunden
						linie.setLänge(0.0);
						linie.setX(höhle.getX()- linie.getCave().getX());
						linie.setY(höhle.getY()- linie.getCave().getY());
						linie.setZ(höhle.getZ()- linie.getCave().getZ());
						linie.setL(höhle.getLg()- linie.getCave().getLg());
						linie.setP(höhle.getPg()- linie.getCave().getPg());
						linie.setRefX(linie.getX());
						linie.setRefY(linie.getY());
						linie.setRefZ(linie.getZ());
						linie.setRefL(linie.getL());
						linie.setRefP(linie.getP());
						linie.setHöhe(linie.getZ() + linie.getCave().getAlt());
						verbindung = true;
						break;
					}
				}
				// No cave carries the named number, or the line is not a station-to-same-station
				// tie, so HÖHLE is reported.
				if (!verbindung) {
					linie.setError(ErrorTypes.HÖHLE);
				}
			} else if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
				// Anschlußlinie
				linie.setLänge(0.0);
				// A connection line (station equals reference station) has zero length. Its start
				// is taken from its own entered X, Y and Z. RefL and RefP are derived from those
				// using the line's direction and the profile angle.
				linie.setRefX(linie.getX());
				linie.setRefY(linie.getY());
				linie.setRefZ(linie.getZ());
				linie.setRefL(linie.getRichtung() * Math.sqrt(Math.pow(linie.getX(), 2) + Math.pow(linie.getY(), 2)));
				linie.setRefP(cosAlpha * linie.getX() - sinAlpha * linie.getY());
			}

			// Deklination aus dem Datum berechnen
			double deklination = gerät.getDeklination();
			if (gerät.getDatum() != null && linie.getDatum() != null) {
				// The declination drifts linearly from the reference date. For example, 730.5 days
				// is 2 years, so declination + 2 × Änderung. Device values take precedence over
				// cave values.
				double jahre = ChronoUnit.DAYS.between(gerät.getDatum(), linie.getDatum()) / 365.25;
				deklination = gerät.getDeklination() + jahre * gerät.getÄnderung();
			} else if (gerät.getDatum() != null && linie.getDatum() == null) {
				// Standardfall
				deklination = gerät.getDeklination();
			} else if (linie.getCave().getDatum() != null && linie.getDatum() != null) {
				double jahre = ChronoUnit.DAYS.between(linie.getCave().getDatum(), linie.getDatum()) / 365.25;
				deklination = linie.getCave().getDeklination() + jahre * linie.getCave().getÄnderung();
				// Cave declination is kept in degrees and is scaled for gon devices: 9° becomes 10
				// gon. Device declination is used as stored, in the device's unit.
				if (gerät.getAzimut() == Winkel.GON) {
					// Deklination der Höhle von Grad in Gon umrechnen
					deklination = deklination * 400 / 360;
				}
			} else if (linie.getCave().getDatum() != null && linie.getDatum() == null) {
				// Standardfall
				deklination = linie.getCave().getDeklination();
				if (gerät.getAzimut() == Winkel.GON) {
					// Deklination der Höhle von Grad in Gon umrechnen
					deklination = deklination * 400 / 360;
				}
			}

			// Azimut, Neigung, Länge der Linie berechnen
			double radfaktor;  // Faktor grad/rad
			if (gerät.getAzimut() == Winkel.GON) {
				// Gon
				radfaktor = Math.PI / 200;
			}
			else {
				// Grad
				radfaktor = Math.PI / 180;
			}
			
			// Azimut und Deklination in Grad/Gon, Meridiankonvergenz in Grad wird abgezogen
			double sinAzim = Math.sin((linie.getAzimut() + deklination) * radfaktor - meridiankonvergenz * Math.PI / 180.0);
			// Azimut is counted clockwise from north, so east (Dx) takes the sine and north (Dy)
			// the cosine. The meridian convergence is in degrees and is converted separately.
			double cosAzim = Math.cos((linie.getAzimut() + deklination) * radfaktor - meridiankonvergenz * Math.PI / 180.0);
			// The stored original azimuth includes the declination but not the meridian
			// convergence.
			linie.setLinieAzimutOrig((linie.getAzimut() + deklination) * radfaktor);

			double sinNeig;
			double cosNeig;
			if (gerät.getNeigung() == Winkel.GON) {
				// Gon
				radfaktor = Math.PI / 200;
			}
			else {
				// Grad
				radfaktor = Math.PI / 180;
			}
			
			// Berechnung mit der Neigung vom Typ Winkel
			if (gerät.getVertik() == Vertik.ZENITAL) {
				// Zenitalbezug
				sinNeig = Math.sin(Math.PI / 2 - linie.getNeigung() * radfaktor);
				cosNeig = Math.cos(Math.PI / 2 - linie.getNeigung() * radfaktor);
				linie.setLinieNeigungOrig(Math.PI / 2 - linie.getNeigung() * radfaktor);
			}
			else if (gerät.getVertik() == Vertik.NADIRAL) {
				// Nadiralbezug
				sinNeig = Math.sin(-Math.PI / 2 + linie.getNeigung() * radfaktor);
				cosNeig = Math.cos(-Math.PI / 2 + linie.getNeigung() * radfaktor);
				linie.setLinieNeigungOrig(-Math.PI / 2 + linie.getNeigung() * radfaktor);
			}
			else {
				// Horizontalbezug
				sinNeig = Math.sin(linie.getNeigung() * radfaktor);
				cosNeig = Math.cos(linie.getNeigung() * radfaktor);
				linie.setLinieNeigungOrig(linie.getNeigung() * radfaktor);
			}
			
			// Durchhangkorrektur der Länge, skaliert mit cosNeig
			double korrLänge = linie.getLänge() * (1.0 + cosNeig * gerät.getKorrektur());
			// The sag correction scales with cosNeig. With length 10 and correction 0.01, a
			// horizontal line gets 10.1 and a vertical line keeps 10.
			linie.setLinieLänge(korrLänge);
			linie.setDx(korrLänge * sinAzim * cosNeig);
			linie.setDy(korrLänge * cosAzim * cosNeig);
			linie.setDz(korrLänge * sinNeig);
			linie.setDl(korrLänge * linie.getRichtung() * cosNeig);
			linie.setDp(cosAlpha * linie.getDx() - sinAlpha * linie.getDy());
		} else if (linie.getGerät() == 0) {
			// Linie aus Koordinaten berechnen
			linie.setLänge(.01*Math.round(100.*Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2) + Math.pow(linie.getY() - linie.getRefY(), 2) + Math.pow(linie.getZ() - linie.getRefZ(), 2))));
			// Device 0 with no device entry means the line was entered as coordinates. Length,
			// azimuth and inclination are derived from the end points and rounded to 0.01. The
			// deltas are the raw coordinate differences.
			linie.setAzimut(.01*Math.round(100.*Math.atan2(linie.getX() - linie.getRefX(), linie.getY() - linie.getRefY()) / Math.PI * 180.));
			linie.setNeigung(.01*Math.round(100.*Math.atan2(linie.getZ()-linie.getRefZ(), Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2) + Math.pow(linie.getY() - linie.getRefY(), 2))) / Math.PI * 180.));
			linie.setDx(linie.getX() - linie.getRefX());
			linie.setDy(linie.getY() - linie.getRefY());
			linie.setDz(linie.getZ() - linie.getRefZ());
			linie.setDl(Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2) + Math.pow(linie.getY() - linie.getRefY(), 2)) * linie.getRichtung());
			linie.setDp(cosAlpha * (linie.getX() - linie.getRefX()) - sinAlpha * (linie.getY() - linie.getRefY()));
		} else {
			// Messgerät nicht gefunden
			if (linie.getError() == null) {
				// An error set earlier, such as TIEFE or HÖHE, is kept. Only the first error of a
				// line is reported.
				linie.setError(ErrorTypes.GERÄT);
			}
		}

		// Layer and surveyor are only checked while the line is error-free, so device and
		// reference errors take precedence.
		if (linie.getError() == null) {
			// Ebene muss in der Ebenen-Liste vorhanden sein, sonst Error
			Ebene ebene = null;
			for (Ebene e : ebenen) {
				if (e.getEbene() == linie.getEbene()) {
					ebene = e;
					break;
				}
			}
			if (ebene == null) {
				linie.setError(ErrorTypes.EBENE);
			}
		}
		
		if (linie.getError() == null) {
			// Vermesser muss in der Vermesser-Liste vorhanden sein, sonst Error
			Vermesser verm = null;
			for (Vermesser v : vermesser) {
				if (v.getVermesser() == linie.getVermesser()) {
					verm = v;
					break;
				}
			}
			if (verm == null) {
				linie.setError(ErrorTypes.VERMESSER);
			}
		}
		
		// Adjustment offsets start at zero on every computation. Ring or weight adjustment fills
		// them again later.
		linie.setRx(0);
		linie.setRy(0);
		linie.setRz(0);
		linie.setRl(0);
		linie.setRp(0);

		// Ausgleich zurücksetzen
		linie.setAusgleich(0);
	}
	

	/**
	 * Netze Berechnen
	 * @param selectedcaves die Höhlen, deren Daten berechnet werden
	 */
	private void calcNetze(ObservableList<Höhle> selectedcaves) {
		Long zeit=System.currentTimeMillis();

		for (Höhle höhle : selectedcaves) {
			setFilteredCalcData(höhle);
			calcNetz(höhle);
			// The adjustment mode is chosen per cave. RING uses the numbered loops, AUTO adjusts
			// all detected cycles with weight 1, and GEWICHT uses the weights entered per line.
			if (höhle.getRingAusgleich() == RingAusgleich.RING) {
				calcRinge(höhle);
			}
			else if (höhle.getRingAusgleich() == RingAusgleich.AUTO) {
				calcGewichte(höhle, false);
			}
			else if (höhle.getRingAusgleich() == RingAusgleich.GEWICHT) {
				calcGewichte(höhle, true);
			}
		}
	}
	

	/**
	 * Netz Berechnen
	 * @param höhle Die aktuelle Höhle
	 * Alle Linien werden an eine Referenz-Linie angehängt, die an der gleichen Station beginnt oder endet.
	 * Linien ohne Verbindung erhalten den Fehler REFERENZ.
	 */
	private void calcNetz(Höhle höhle) {
		Long zeit=System.currentTimeMillis();

		// je Station die Indizes der Linien, die dort beginnen oder enden
		HashMap<String,ArrayList<Integer>> knoten = new HashMap<>();

		// Indices here are positions in filteredCalcData, so the predicate must not change until
		// the method returns. A connection line is registered only at its own station. A
		// measurement line is registered at both ends. Auxiliary lines are not registered but can
		// still hang on others.
		int lineIndex=0;
		for (Linie linie : filteredCalcData) {
			String stationRef = linie.getRefStation();
			String station = linie.getStation();

			if (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) {
				// Anschlusslinie
				ArrayList<Integer> indexList;
				// get-or-create for the station's index list; put is needed for a newly created
				// list.
				if ((indexList=knoten.get(station))==null) indexList = new ArrayList<>();
				indexList.add(lineIndex);
				knoten.put(station, indexList);
			}
			else if (!linie.getPunkt().isEmpty()) {
				// Messlinie
				ArrayList<Integer> indexList;
				if ((indexList=knoten.get(stationRef))==null) indexList = new ArrayList<>();
				indexList.add(lineIndex);
				knoten.put(stationRef, indexList);

				if ((indexList=knoten.get(station))==null) indexList = new ArrayList<>();
				indexList.add(lineIndex);
				knoten.put(station, indexList);
			}
			lineIndex++;
		}

		// nun Schleife über alle Linien, Verbindung zu vorhergehenden Linien suchen
		boolean start=true;
		// Pass 1 keeps file order. Every connection line, and the first measurement line, become
		// roots positioned from their own reference values. Every other line searches for a
		// reference among earlier lines.
		lineIndex=0;
		for (Linie linie : filteredCalcData) {
			if ((!start || linie.getPunkt().isEmpty()) && (linie.getGang() != linie.getRefGang() || !linie.getPunkt().equals(linie.getRefPunkt()))) {
				// nicht Höhleneingang
				linie.setLinked(null);
				
				String stationRef = linie.getRefStation();
				String station = linie.getStation();
				
				// Indices from both end stations are merged without duplicates. A measurement line
				// listed at both of its ends must only be tried once.
				ArrayList<Integer> sortList = new ArrayList<>();
				ArrayList<Integer> indexList;
				if ((indexList=knoten.get(station))!=null) sortList.addAll(indexList);
				if ((indexList=knoten.get(stationRef))!=null) {
					for (int i=0; i<=indexList.size()-1; i++) {
						if (!sortList.contains(indexList.get(i)))  sortList.add(indexList.get(i));
					}
				}
				Collections.sort(sortList);
				
				// Tries the nearest earlier line first, so a line hangs on the most recent shot at
				// the shared station.
				for (int i=sortList.size()-1; i>=0; i--) {
					if (sortList.get(i)<lineIndex) {
						Linie refLinie = filteredCalcData.get(sortList.get(i));
						if (calcLink(linie, refLinie)) {
							break;
						}
					}
				}
			}
			else {
				linie.setLinked(LinkTypes.VORWÄRTS);
				calcKoordinaten(linie);
				start=false;
			}
			lineIndex++;
		}

		// Schleife für Linien ohne Verbindung
		int unlinked=0;
		for (Linie linie : filteredCalcData) {
			if (linie.getLinked()==null) unlinked++;
		}

		// Lines that precede their reference in file order stay unlinked after pass 1. The loop
		// repeats while each round links more lines, and stops when all are linked or a round
		// makes no progress.
		int unlinkedAlt=unlinked+1;
		while (unlinked>0 && unlinked<unlinkedAlt) {
			unlinkedAlt=unlinked;
			int index;
			// Backward sweep: unlinked lines may now hang on later lines, trying the nearest later
			// index first.
			for (index=filteredCalcData.size()-1; index>=0; index--) {
				Linie indexLinie = filteredCalcData.get(index);
				if (indexLinie.getLinked()==null) {
					String stationRef = indexLinie.getRefStation();
					String station = indexLinie.getStation();
					
					ArrayList<Integer> sortList = new ArrayList<>();
					ArrayList<Integer> indexList;
					if ((indexList=knoten.get(station))!=null) sortList.addAll(indexList);
					if ((indexList=knoten.get(stationRef))!=null) {
						for (int i=0; i<=indexList.size()-1; i++) {
							if (!sortList.contains(indexList.get(i)))  sortList.add(indexList.get(i));
						}
					}
					Collections.sort(sortList);
					
					for (int i=0; i<=sortList.size()-1; i++) {
						if (sortList.get(i)>index) {
							Linie refLinie = filteredCalcData.get(sortList.get(i));
							if (calcLink(indexLinie, refLinie)) {
								break;
							}
						}
					}
				}
			}
			
			// Forward sweep over earlier lines, since lines linked in the backward sweep can now
			// serve as references.
			for (index=0; index<=filteredCalcData.size()-1; index++) {
				Linie indexLinie = filteredCalcData.get(index);
				if (indexLinie.getLinked()==null) {
					String stationRef = indexLinie.getRefStation();
					String station = indexLinie.getStation();
					
					ArrayList<Integer> sortList = new ArrayList<>();
					ArrayList<Integer> indexList;
					if ((indexList=knoten.get(station))!=null) sortList.addAll(indexList);
					if ((indexList=knoten.get(stationRef))!=null) {
						for (int i=0; i<=indexList.size()-1; i++) {
							if (!sortList.contains(indexList.get(i)))  sortList.add(indexList.get(i));
						}
					}
					Collections.sort(sortList);
					
					for (int i=sortList.size()-1; i>=0; i--) {
						if (sortList.get(i)<index) {
							Linie refLinie = filteredCalcData.get(sortList.get(i));
							if (calcLink(indexLinie, refLinie)) {
								break;
							}
						}
					}
				}
			}
						
			
			unlinked=0;
			for (Linie linie : filteredCalcData) {
				if (linie.getLinked()==null) unlinked++;
			}
		}

		// Setze Fehler wenn keine Verbindung gefunden wurde
		for (Linie linie : filteredCalcData) {
			// Lines that could not be connected get REFERENZ unless they already have an error.
			if (linie.getLinked()==null && linie.getError()==null) {
				linie.setError(ErrorTypes.REFERENZ);
			}
		}
	}

	/**
	 * Verbindung suchen
	 * @param linie die zu verbindende Linie
	 * @param refLinie mögliche Referenzlinie
	 * @return true, wenn die Linie an die Referenzlinie angehängt wurde
	 */
	private boolean calcLink(Linie linie, Linie refLinie) {
		// Four ways to hang linie on refLinie. A forward-linked reference offers its end station
		// (Gang/Punkt). A backward-linked reference offers its start station (RefGang/RefPunkt).
		// linie attaches forward by its RefPunkt or backward by its Punkt. Auxiliary references
		// (empty Punkt) only take part through their backward link.
		if (refLinie.getLinked() != null && linie != refLinie) {
			// Vorwärts, Vorwärts
			if (!refLinie.getPunkt().isEmpty() && refLinie.getLinked() == LinkTypes.VORWÄRTS
					&& refLinie.getGang() == linie.getRefGang()
					&& refLinie.getPunkt().equals(linie.getRefPunkt())) {
				linie.setLinked(LinkTypes.VORWÄRTS);
				linie.setRefLinie(refLinie);
				// Only the first successor is kept as nextLinie. calcQuerschnitte treats that one
				// as the straight continuation and every other line at the station as a branch.
				if (!linie.getPunkt().isEmpty() && refLinie.getNextLinie() == null) {
					refLinie.setNextLinie(linie);
				}
				calcKoordinaten(linie, refLinie);
				return true;
			}
		
			// Vorwärts, Rückwärts
			if (!refLinie.getPunkt().isEmpty() && refLinie.getLinked() == LinkTypes.VORWÄRTS && refLinie.getGang() == linie.getGang() && refLinie.getPunkt().equals(linie.getPunkt())) {
				linie.setLinked(LinkTypes.RÜCKWÄRTS);
				linie.setRefLinie(refLinie);
				// A backward line only counts as a successor when its far end (RefPunkt) is a real
				// station.
				if (!linie.getRefPunkt().isEmpty() && refLinie.getNextLinie() == null) {
					refLinie.setNextLinie(linie);
				}
				calcKoordinaten(linie, refLinie);
				return true;
			}

			// Rückwärts, Vorwärts
			if (!refLinie.getRefPunkt().isEmpty() && refLinie.getLinked() == LinkTypes.RÜCKWÄRTS && refLinie.getRefGang() == linie.getRefGang() && refLinie.getRefPunkt().equals(linie.getRefPunkt())) {
				// Backward reference: the shared station is the reference's RefPunkt.
				linie.setLinked(LinkTypes.VORWÄRTS);
				linie.setRefLinie(refLinie);
				if (!linie.getPunkt().isEmpty() && refLinie.getNextLinie() == null) {
					refLinie.setNextLinie(linie);
				}
				calcKoordinaten(linie, refLinie);
				return true;
			}

			// Rückwärts, Rückwärts
			if (!refLinie.getRefPunkt().isEmpty() && refLinie.getLinked() == LinkTypes.RÜCKWÄRTS && refLinie.getRefGang() == linie.getGang() && refLinie.getRefPunkt().equals(linie.getPunkt())) {
					// Backward reference and backward line: the reference's RefPunkt equals this
					// line's Punkt.
					linie.setLinked(LinkTypes.RÜCKWÄRTS);
					linie.setRefLinie(refLinie);
					if (!linie.getRefPunkt().isEmpty() && refLinie.getNextLinie() == null) {
						refLinie.setNextLinie(linie);
					}
					calcKoordinaten(linie, refLinie);
					return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Neuberechnung der Koordinaten aufgrund von geänderten Ausgleichswerten
	 * @param höhle Die aktuelle Höhle
	 */
	private void recalcNetz(Höhle höhle) {
		// Recalculation after the adjustment offsets have changed. The recalced flags make sure
		// each line is computed once.
		for (Linie linie : filteredCalcData) {
			linie.setRecalced(false);
		}
		
		// Outside RING mode the measured depth must not override Z again. Otherwise the Z
		// correction from the least-squares solution would be lost. The flag is restored after the
		// pass.
		if (höhle.getRingAusgleich() != RingAusgleich.RING) {
			calcTiefe=false;
		}
		
		// ab Startlinie, Anschlusslinien und Linienenden neu berechnen
		for (Linie linie : filteredCalcData) {
			// Starts from the first line, from connection lines and from dead ends. recalcLinie
			// walks back along the reference chain from each of them, so every linked line is
			// reached.
			if (linie==filteredCalcData.get(0) || (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt())) || (linie.getRefLinie() != null && linie.getNextLinie() == null)) {
				recalcLinie(linie);
			}
		}
		
		calcTiefe=true;
	}

	private void recalcLinie(Linie linie) {
		// Recursion depth grows with the length of the reference chain.
		if (linie.isRecalced()) {
			return;
		}
		
		Linie refLinie=linie.getRefLinie();
		if (refLinie!=null || linie.getLinked()!=null) {
			// Unlinked lines keep their coordinates. Roots recompute from their own
			// reference values; every other line only after its reference.
			if (refLinie==null || filteredCalcData.get(0)==linie || (linie.getGang() == linie.getRefGang() && linie.getPunkt().equals(linie.getRefPunkt()))) {
				// Startpunkt
				calcKoordinaten(linie);
			}
			else {
				// Referenzlinie zuerst berechnen
				recalcLinie(refLinie);
				calcKoordinaten(linie, refLinie);
			}
			linie.setRecalced(true);
		}
	}

	private void calcKoordinaten(Linie linie) {
		// Root line: end = own start + measured delta + adjustment offset.
		linie.setX(linie.getRefX()+ linie.getDx()+linie.getRx());
		linie.setY(linie.getRefY()+ linie.getDy()+linie.getRy());
		linie.setZ(linie.getRefZ()+ linie.getDz()+linie.getRz());
		linie.setL(linie.getRefL()+ linie.getDl()+linie.getRl());
		linie.setP(linie.getRefP()+ linie.getDp()+linie.getRp());

		// With a measured depth the end height comes from the depth and not from Dz.
		if (linie.getTiefe()!=0 && calcTiefe) {
			linie.setZ(linie.getRefZ()+linie.getTiefe()+linie.getRz());
		}
		
		// Ausgleich relativ zur Linienlänge
		if (linie.getLänge()==0.) {
			linie.setAusgleich(0.);
		}
		else {
			// Ausgleich is the adjustment per metre. For example, offsets (0.03, 0.04, 0) on a 10
			// m line give 0.05 / 10 = 0.005.
			linie.setAusgleich(Math.sqrt(Math.pow(linie.getRx(), 2) + Math.pow(linie.getRy(), 2) + Math.pow(linie.getRz(), 2)) / linie.getLänge());
		}

		linie.setHöhe(linie.getZ() + linie.getCave().getAlt());
	}
	
	private void calcKoordinaten(Linie linie, Linie refLinie) {
		// Forward after forward: this line starts at the reference's end.
		if (refLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS) {
			linie.setRefX(refLinie.getX());
			linie.setRefY(refLinie.getY());
			linie.setRefZ(refLinie.getZ());
			linie.setRefL(refLinie.getL());
			linie.setRefP(refLinie.getP());
			linie.setX(linie.getRefX() + linie.getDx()+linie.getRx());
			linie.setY(linie.getRefY() + linie.getDy()+linie.getRy());
			linie.setZ(linie.getRefZ() + linie.getDz()+linie.getRz());
			linie.setL(linie.getRefL() + linie.getDl()+linie.getRl());
			linie.setP(linie.getRefP() + linie.getDp()+linie.getRp());

			// The depth difference between the two stations replaces Dz. RefTiefe is kept for the
			// inclination computed in the next calcLinie.
			if ((refLinie.getTiefe()!=0 || linie.getTiefe()!=0 ) && calcTiefe) {
				linie.setRefTiefe(refLinie.getTiefe());
				linie.setZ(linie.getRefZ() + linie.getTiefe()-refLinie.getTiefe()+linie.getRz());
			}
		} else if (refLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
			// Forward reference and backward line: this line ends at the reference's end, and its
			// start is derived by subtracting its delta.
			linie.setX(refLinie.getX());
			linie.setY(refLinie.getY());
			linie.setZ(refLinie.getZ());
			linie.setL(refLinie.getL());
			linie.setP(refLinie.getP());
			linie.setRefX(linie.getX() - linie.getDx()-linie.getRx());
			linie.setRefY(linie.getY() - linie.getDy()-linie.getRy());
			linie.setRefZ(linie.getZ() - linie.getDz()-linie.getRz());
			linie.setRefL(linie.getL() - linie.getDl()-linie.getRl());
			linie.setRefP(linie.getP() - linie.getDp()-linie.getRp());

			if ((refLinie.getTiefe()!=0 || linie.getTiefe()!=0) && calcTiefe) {
				linie.setRefTiefe(refLinie.getTiefe());
				linie.setRefZ(linie.getZ()+linie.getTiefe()-refLinie.getTiefe()-linie.getRz());
			}
		} else if (refLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS) {
			// Backward reference and forward line: both lines share the reference's start point.
			linie.setRefX(refLinie.getRefX());
			linie.setRefY(refLinie.getRefY());
			linie.setRefZ(refLinie.getRefZ());
			linie.setRefL(refLinie.getRefL());
			linie.setRefP(refLinie.getRefP());
			linie.setX(linie.getRefX() + linie.getDx()+linie.getRx());
			linie.setY(linie.getRefY() + linie.getDy()+linie.getRy());
			linie.setZ(linie.getRefZ() + linie.getDz()+linie.getRz());
			linie.setL(linie.getRefL() + linie.getDl()+linie.getRl());
			linie.setP(linie.getRefP() + linie.getDp()+linie.getRp());

			if ((refLinie.getTiefe()!=0 || linie.getTiefe()!=0) && calcTiefe) {
				linie.setRefTiefe(refLinie.getTiefe());
				linie.setZ(linie.getRefZ()+linie.getTiefe()-refLinie.getTiefe()+linie.getRz());
			}
		} else if (refLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
			// Backward after backward: this line ends where the reference starts.
			linie.setX(refLinie.getRefX());
			linie.setY(refLinie.getRefY());
			linie.setZ(refLinie.getRefZ());
			linie.setL(refLinie.getRefL());
			linie.setP(refLinie.getRefP());
			linie.setRefX(linie.getX() - linie.getDx()-linie.getRx());
			linie.setRefY(linie.getY() - linie.getDy()-linie.getRy());
			linie.setRefZ(linie.getZ() - linie.getDz()-linie.getRz());
			linie.setRefL(linie.getL() - linie.getDl()-linie.getRl());
			linie.setRefP(linie.getP() - linie.getDp()-linie.getRp());

			if ((refLinie.getTiefe()!=0 || linie.getTiefe()!=0) && calcTiefe) {
				linie.setRefTiefe(refLinie.getTiefe());
				linie.setRefZ(linie.getZ()+linie.getTiefe()-refLinie.getTiefe()-linie.getRz());
			}
		}

		// Ausgleich relativ zur Linienlänge
		if (linie.getLänge()==0.) {
			linie.setAusgleich(0.);
		}
		else {
			linie.setAusgleich(Math.sqrt(Math.pow(linie.getRx(), 2) + Math.pow(linie.getRy(), 2) + Math.pow(linie.getRz(), 2)) / linie.getLänge());
		}

		linie.setHöhe(linie.getZ() + linie.getCave().getAlt());
	}
	

	/**
	 * Ringe Berechnen
	 * @param höhle Die aktuelle Höhle
	 */
	private void calcRinge(Höhle höhle) {
		Long zeit=System.currentTimeMillis();

		// Liste der Ringe löschen
		höhle.getRinge().clear();

		// Linien mit Ring != 0
		setFilteredCalcData(höhle);
		// Only real measured legs join a ring. Auxiliary lines, coordinate lines (device 0) and
		// connection lines are left out. The sign of the ring number gives the leg's direction
		// around the loop.
		for (Linie linie : filteredCalcData) {
			if (linie.getRing()!=0 && !linie.getPunkt().isEmpty() && linie.getGerät()!=0 && 
					(linie.getRefGang() != linie.getGang() || !linie.getRefPunkt().equals(linie.getPunkt()))) {
				addRingLinie(höhle, linie);
			}
		}

		// Ringe sortiert nach Ringnummer bearbeiten
		SortedList<Ring> sortedRinge = new SortedList<>(höhle.getRinge());
		// Rings are closed in ascending ring number. recalcNetz after each ring means later rings
		// measure their misclosure on already adjusted coordinates.
		sortedRinge.setComparator(new Comparator<Ring>() {
			public int compare(Ring o1, Ring o2) {
				if (o1 == null && o2 == null) return 0;
				if (o1 == null) return -1;
				if (o2 == null) return 1;
				if (o1.getRing() < o2.getRing()) return -1;
				if (o1.getRing() > o2.getRing()) return 1;
				return 0;
			}
		});
		
		// Open rings, and rings of total length 0, are not adjusted. Their lines get RING unless
		// they already have an error.
		for (Ring ring : sortedRinge) {
			// Ringschluss
			calcRing(ring);

			// Ringausgleich
			if (ring.isRingschluss() && ring.getGesamtlänge()!=0.0) {
				// Ausgleichskoordinaten auf Linien verteilen
				calcAusgleich(ring);
				// Netz neu berechnen
				recalcNetz(höhle);
				// Statistik für Ringschluss
				double delta= Math.sqrt(ring.getX()*ring.getX()+ring.getY()*ring.getY()+ring.getZ()*ring.getZ());
				String ringschluss="";
				if (ring.getRingLinien().size()>0) {
					Linie linie=ring.getRingLinien().get(ring.getRingLinien().size()-1);
					ringschluss=String.format("%d/%s - %d/%s", linie.getRefGang(), linie.getRefPunkt(),linie.getGang(),linie.getPunkt());
				}
				
				// The relative misclosure is delta over total length. For example, 0.5 m on 100 m
				// gives 0.005.
				statistik.add(new Statistik(höhle.getCave_id(), höhle.getHöhle(),ring.getRing(),ringschluss,ring.getMesszüge(),ring.getGesamtlänge(),
						delta/ring.getGesamtlänge(), delta, ring.getX(), ring.getY(), ring.getZ()));
			}
			else {
				// nicht geschlossene Ringe = Fehler
				for (Linie linie : ring.getRingLinien()) {
					if (linie.getError()== null) linie.setError(ErrorTypes.RING);
				}
			}
		}
	}

	/**
	 * Ringschluss berechnen
	 * @param ring der zu berechnende Ring
	 */
	private void calcRing(Ring ring) {
		// The misclosure is the gap between two computed positions of the same station. One comes
		// from a ring leg, the other from a line with the same or a lower ring number (0
		// included). The last matching pair found sets the ring values.
		for (Linie ringLinie : ring.getRingLinien()) {
			for (Linie linie : filteredCalcData) {
				if (!ringLinie.getPunkt().isEmpty()) {
					if (ringLinie.getGang() == linie.getRefGang() && ringLinie.getPunkt().equals(linie.getRefPunkt())
							&& !ringLinie.getPunkt3D().compareTo(linie.getPunktRef3D())
							&& ringLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS
							&& Math.abs(ringLinie.getRing()) >= Math.abs(linie.getRing())) {
						// The sign of the ring number orients the gap so that calcAusgleich can
						// apply it with the same sign.
						ring.setX(-Math.signum(ringLinie.getRing())*(ringLinie.getX() - linie.getRefX()));
						ring.setY(-Math.signum(ringLinie.getRing())*(ringLinie.getY() - linie.getRefY()));
						ring.setZ(-Math.signum(ringLinie.getRing())*(ringLinie.getZ() - linie.getRefZ()));
						ring.setL(-Math.signum(ringLinie.getRing())*(ringLinie.getL() - linie.getRefL()));
						ring.setP(-Math.signum(ringLinie.getRing())*(ringLinie.getP() - linie.getRefP()));
						ring.setRingschluss(true);
					} else if (ringLinie.getGang() == linie.getGang() && ringLinie.getPunkt().equals(linie.getPunkt())
							&& !ringLinie.getPunkt3D().compareTo(linie.getPunkt3D())
							&& ringLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS
							&& Math.abs(ringLinie.getRing()) >= Math.abs(linie.getRing())) {
						ring.setX(-Math.signum(ringLinie.getRing())*(ringLinie.getX() - linie.getX()));
						ring.setY(-Math.signum(ringLinie.getRing())*(ringLinie.getY() - linie.getY()));
						ring.setZ(-Math.signum(ringLinie.getRing())*(ringLinie.getZ() - linie.getZ()));
						ring.setL(-Math.signum(ringLinie.getRing())*(ringLinie.getL() - linie.getL()));
						ring.setP(-Math.signum(ringLinie.getRing())*(ringLinie.getP() - linie.getP()));
						ring.setRingschluss(true);
					} else if (ringLinie.getRefGang() == linie.getRefGang() && ringLinie.getRefPunkt().equals(linie.getRefPunkt())
							&& !ringLinie.getPunktRef3D().compareTo(linie.getPunktRef3D())
							&& ringLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS
							&& Math.abs(ringLinie.getRing()) >= Math.abs(linie.getRing())) {
						ring.setX(Math.signum(ringLinie.getRing())*(ringLinie.getRefX() - linie.getRefX()));
						ring.setY(Math.signum(ringLinie.getRing())*(ringLinie.getRefY() - linie.getRefY()));
						ring.setZ(Math.signum(ringLinie.getRing())*(ringLinie.getRefZ() - linie.getRefZ()));
						ring.setL(Math.signum(ringLinie.getRing())*(ringLinie.getRefL() - linie.getRefL()));
						ring.setP(Math.signum(ringLinie.getRing())*(ringLinie.getRefP() - linie.getRefP()));
						ring.setRingschluss(true);
					} else if (ringLinie.getRefGang() == linie.getGang() && ringLinie.getRefPunkt().equals(linie.getPunkt())
							&& !ringLinie.getPunktRef3D().compareTo(linie.getPunkt3D())
							&& ringLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS
							&& Math.abs(ringLinie.getRing()) >= Math.abs(linie.getRing())) {
						ring.setX(Math.signum(ringLinie.getRing())*(ringLinie.getRefX() - linie.getX()));
						ring.setY(Math.signum(ringLinie.getRing())*(ringLinie.getRefY() - linie.getY()));
						ring.setZ(Math.signum(ringLinie.getRing())*(ringLinie.getRefZ() - linie.getZ()));
						ring.setL(Math.signum(ringLinie.getRing())*(ringLinie.getRefL() - linie.getL()));
						ring.setP(Math.signum(ringLinie.getRing())*(ringLinie.getRefP() - linie.getP()));
						ring.setRingschluss(true);
					}
				}
			}
		}		
	}

	/**
	 * Ausgleich berechnen
	 * @param ring der auszugleichende Ring
	 */
	private void calcAusgleich(Ring ring) {
		// Spreads the misclosure over the ring legs in proportion to their length.
		double sumZ=0.;
		
		for (Linie linie : ring.getRingLinien()) {
			if (!linie.getPunkt().isEmpty()) {
				// Fall Senkrechte
				if (ring.isNurSenkrechte()) {
					// In a ring with only vertical legs, X and Y are spread over the total length.
					// For example, an X gap of 0.2 over 100 m gives a 10 m leg Rx = ±0.02.
					linie.setRx(Math.signum(linie.getRing())*ring.getX() * linie.getLänge() / ring.getGesamtlänge());
					linie.setRy(Math.signum(linie.getRing())*ring.getY() * linie.getLänge() / ring.getGesamtlänge());
					linie.setRl(Math.signum(linie.getRing())*ring.getL() * linie.getLänge() / ring.getGesamtlänge());
					linie.setRp(Math.signum(linie.getRing())*ring.getP() * linie.getLänge() / ring.getGesamtlänge());
				}
				else {
					// Otherwise only legs with at least 1 cm of horizontal extent take the X/Y
					// share, over the horizontal total. Vertical legs keep Rx = Ry = 0.
					if (Math.abs(linie.getDx()) >= .01 || Math.abs(linie.getDy()) >= .01) {
						// Horizontalstrecke berechnen
						linie.setRx(Math.signum(linie.getRing())*ring.getX() * linie.getLänge() / ring.getGesamtlängeXY());
						linie.setRy(Math.signum(linie.getRing())*ring.getY() * linie.getLänge() / ring.getGesamtlängeXY());
						linie.setRl(Math.signum(linie.getRing())*ring.getL() * linie.getLänge() / ring.getGesamtlängeXY());
						linie.setRp(Math.signum(linie.getRing())*ring.getP() * linie.getLänge() / ring.getGesamtlängeXY());
					}
				}
				
				// Vertikalstrecke berechnen
				sumZ+=Math.signum(linie.getRing())*ring.getZ() * linie.getLänge();
				
				// bei Tiefenmessung wird der aufsummierte Ausgleich verwendet
				if (linie.getTiefe()==0) {
					// Legs without depth get their own share of the Z gap.
					linie.setRz(Math.signum(linie.getRing())*ring.getZ() * linie.getLänge() / ring.getGesamtlänge());
				}
				else {
					// A depth leg gets the running sum up to and including itself, since its Z is
					// tied to the depth reading and not to the previous leg.
					linie.setRz(sumZ/ring.getGesamtlänge());
				}
					
			}
		}
	}
	

	/**
	 * Linie einem Ring zufügen
	 * @param höhle Die aktuelle Höhle
	 * @param linie Die zu addierende Linie
	 */
	private void addRingLinie(Höhle höhle, Linie linie) {
		Ring ring = null;
		
		// Liste nach Ringnummer durchsuchen
		boolean ringfind = false;
		// Rings are keyed by the absolute ring number, so +3 and -3 legs belong to the same ring.
		for (Ring loopRing : höhle.getRinge()) {
			if (loopRing.getRing()==Math.abs(linie.getRing())) {
				ringfind = true;
				ring = loopRing;
				break;
			}
		}

		// Wenn Ringnummer nicht gefunden wurde, Liste um Ringelement mit Ringnummer erweitern
		if (!ringfind) {
			// A new ring is created on the first leg that carries its number.
			ring = new Ring();
			ring.setRing(Math.abs(linie.getRing()));
			höhle.getRinge().add(ring);
		}
		
		if (ring!=null) {
			// Anzahl der Messzüge am Ring
			ring.setMesszüge(ring.getMesszüge()+1);

			// Gesamtlänge = Summe aller gemessenen Meter im Ring
			ring.setGesamtlänge(ring.getGesamtlänge()+linie.getLänge());

			// nur für Linien mit Horizontalstrecke
			if (Math.abs(linie.getDx()) >= .01 || Math.abs(linie.getDy()) >= .01) {
				// Horizontallänge = Summe der Längen mit Horizontalstrecke
				ring.setGesamtlängeXY(ring.getGesamtlängeXY()+linie.getLänge());
				
				// Ring mit Horizontalstrecken
				ring.setNurSenkrechte(false);
			}
			
			// Linie in Ring aufnehmen
			ring.getRingLinien().add(linie);
		}
	}

	

	/**
	 * Gewichtsausgleich Berechnen
	 * @param höhle Die Höhle
	 * @param gewichte true = Ausgleich mit angegebenen Gewichten, false = Ausgleich aller Zyklen
	 */
	private void calcGewichte(Höhle höhle, boolean gewichte) {
		Long zeit=System.currentTimeMillis();

		// Least-squares adjustment. Stations are the unknowns (columns), lines are the
		// observations (rows). The system is solved once for each of x, y, z, l and p.
		HashMap<String,Knoten> knoten = new HashMap<>();
		ObservableList<Kante> kanten = FXCollections.observableArrayList();

		Householder matrix = new Householder();

		long idMax=0;
		// A weight of 1e6 against the normal 1 effectively holds that component fixed.
		double gewichtFix = 1000000.;

		// Calc Zyklen
		if (!gewichte) {
			 calcZyklen(höhle);
		}

		// Anzahl der auszugleichenden Linien
		int count = 0;
		for (Linie linie : filteredCalcData) {
			if (!linie.getPunkt().isEmpty() && ((!gewichte && linie.isZyklus()) || (gewichte && linie.getGewicht() > 0))) {
				count++;
			}
		}

		// Nothing is adjusted when no line qualifies or when more lines qualify than the
		// "maxAusgleich" preference allows (default 500).
		if (count != 0 && count<=prefs.getInt("maxAusgleich", 500)) {
			// Alle Kanten aus den auszugleichenden Linien hinzufügen
			for (Linie linie : filteredCalcData) {
				if (!linie.getPunkt().isEmpty() && ((!gewichte && linie.isZyklus()) || (gewichte && linie.getGewicht() > 0))) {
					String stationRef = linie.getRefStation();
					String station = linie.getStation();

					if (linie.getRefGang() == linie.getGang() && linie.getRefPunkt().equals(linie.getPunkt())) {
						// Anschlusslinie mit festem Gewicht
						Knoten knot;
						long id;
						// Node ids are handed out densely from 0, so each id is a matrix column
						// and knoten.size() equals the number of columns.
						if ((knot = knoten.get(station)) != null) {
							id = knot.getId();
						}
						else {
							id = idMax++;
							knoten.put(station, new Knoten(id));
						}
						
						// A self-edge (id to id) with absolute coordinates pins the station. In
						// the matrix row both entries land in the same column, and the +weight
						// assignment overwrites the -weight one, leaving weight × x = weight × X.
						kanten.add(new Kante(id, id, linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP(),
								1E06, 1E06));
						continue;
					}

					// Liste um Kante erweitern wenn Referenzlinie nicht null ist
					if (linie.getRefLinie() != null) {
						// Only lines already linked into the network take part. Unlinked lines
						// would have no defined start.
						Knoten knot;
						long idRef;
						if ((knot = knoten.get(stationRef)) != null) {
							idRef = knot.getId();
						}
						else {
							idRef = idMax++;
							knoten.put(stationRef, new Knoten(idRef));
						}

						long id;
						if ((knot = knoten.get(station)) != null) {
							id = knot.getId();
						}
						else {
							id = idMax++;
							knoten.put(station, new Knoten(id));
						}

						double gewicht=1.0;
						if (gewichte) gewicht=linie.getGewicht();
						
						// Zero-length lines are held rigid in every component.
						if (linie.getLänge()==0) {
							kanten.add(new Kante(idRef, id, linie.getDx(), linie.getDy(), linie.getDz(),
									linie.getDl(), linie.getDp(),
									gewichtFix, gewichtFix));
						}
						else {
							if (linie.getRefTiefe()==0 && linie.getTiefe()==0 ) {
								// A vertical leg keeps its horizontal part fixed and only its
								// height adjusts.
								if (linie.getNeigung() != 90 && linie.getNeigung() != -90) {
									kanten.add(new Kante(idRef, id, linie.getDx(), linie.getDy(), linie.getDz(),
										linie.getDl(), linie.getDp(), gewicht, gewicht));
								}
								else {
									// senkrechte Linie: Horizontalanteil fest
									kanten.add(new Kante(idRef, id, linie.getDx(), linie.getDy(), linie.getDz(),
										linie.getDl(), linie.getDp(),
										gewichtFix, gewicht));
								}
							}
							else {
								// Tiefenmessung: Höhenanteil fest
								kanten.add(new Kante(idRef, id, linie.getDx(), linie.getDy(), linie.getDz(),
										linie.getDl(), linie.getDp(),
										gewicht, gewichtFix));
							}
						}
					}
				}
			}


			// Festpunkte aus den nicht ausgeglichenen Linien hinzufügen
			for (Linie linie : filteredCalcData) {
				// Lines that are not adjusted anchor their stations at the current coordinates. A
				// station is left free only where the line hangs directly on an adjusted line in
				// the matching direction. In GEWICHT mode a negative weight always anchors both
				// ends.
				if (!linie.getPunkt().isEmpty() && ((gewichte && linie.getGewicht() <= 0) || (!gewichte && !linie.isZyklus()))) {
					String stationRef = linie.getRefStation();
					String station = linie.getStation();

					Knoten knot;
					if ((knot = knoten.get(stationRef)) != null && (gewichte && linie.getGewicht() < 0 || (gewichte && (linie.getRefLinie() == null || !(linie.getRefLinie().getGewicht()>0) || linie.getLinked() != LinkTypes.VORWÄRTS))
							|| (!gewichte && (linie.getRefLinie() == null || !linie.getRefLinie().isZyklus() || linie.getLinked() != LinkTypes.VORWÄRTS)))) {
						long idRef = knot.getId();
						kanten.add(new Kante(idRef, idRef, linie.getRefX(), linie.getRefY(),
								linie.getRefZ(), linie.getRefL(), linie.getRefP(),
								1E06, 1E06));
					}

					if ((knot = knoten.get(station)) != null && (gewichte && linie.getGewicht() < 0 || (gewichte && (linie.getRefLinie() == null || !(linie.getRefLinie().getGewicht()>0) || linie.getLinked() != LinkTypes.RÜCKWÄRTS))
							|| (!gewichte && (linie.getRefLinie() == null || !linie.getRefLinie().isZyklus() || linie.getLinked() != LinkTypes.RÜCKWÄRTS)))) {
						long id = knot.getId();
						kanten.add(new Kante(id, id, linie.getX(), linie.getY(),
								linie.getZ(), linie.getL(), linie.getP(),
								1E06, 1E06));
					}
				}
			}

			// Ausgleich je Koordinate (x, y, z, l, p) berechnen
			int m = kanten.size();
			// Rows are all edges including the fixing self-edges. Columns are all stations.
			int n = knoten.size();
			for (int l=0; l<5; l++) {
				double[][] a = new double[m][n];
				double[] b = new double[m];
				int i = 0;

				for (Kante kante : kanten) {
					double gewicht;
					// Z uses its own weight so depth legs and vertical legs can fix height and
					// position separately.
					if (l==2) gewicht=kante.gewichtZ;
					else gewicht=kante.gewichtXY;
					a[i][(int) kante.idRef] = -1.0*gewicht;
					a[i][(int) kante.id] = +1.0*gewicht;
					if (l == 0) b[i] = kante.dx*gewicht;
					else if (l == 1) b[i] = kante.dy*gewicht;
					else if (l == 2) b[i] = kante.dz*gewicht;
					else if (l == 3) b[i] = kante.dl*gewicht;
					else if (l == 4) b[i] = kante.dp*gewicht;
					i++;
				}
				
				// A return of 0 means solved. The adjusted station values are then in the first n
				// entries of b, indexed by node id. A component that does not solve keeps its old
				// offsets.
				if (matrix.householder(m, n, a, b) == 0) {
					// Ausgleichswerte in den Knoten speichern
					for (String key : knoten.keySet()) {
						Knoten knot = knoten.get(key);
						long id=knot.getId();
						if (l == 0) knot.x = b[(int) id];
						else if (l==1) knot.y = b[(int) id];
						else if (l==2) knot.z = b[(int) id];
						else if (l==3) knot.l = b[(int) id];
						else if (l==4) knot.p = b[(int) id];
					}

					for (Linie linie : filteredCalcData) {
						if (!linie.getPunkt().isEmpty() && ((!gewichte && linie.isZyklus()) || (gewichte && linie.getGewicht() > 0))) {
							String stationRef = linie.getRefStation();
							String station = linie.getStation();

							Knoten knotRef = knoten.get(stationRef);
							Knoten knot = knoten.get(station);
							if (knot !=null && knotRef !=null) {
								// The offset is whatever the line must add to its measured delta
								// to span its two adjusted stations.
								if (l == 0) linie.setRx(knot.x-knotRef.x-linie.getDx());
								else if (l==1) linie.setRy(knot.y-knotRef.y-linie.getDy());
								else if (l==2) linie.setRz(knot.z-knotRef.z-linie.getDz());
								else if (l==3) linie.setRl(knot.l-knotRef.l-linie.getDl());
								else if (l==4) linie.setRp(knot.p-knotRef.p-linie.getDp());
							}
						}
					}
				}
			}
			
			// Netz neu berechnen
			recalcNetz(höhle);
		}
	}
	
	/**
	 * Zyklen
	 * markiert alle Linien der Höhle, die in einem Zyklus des Netzes liegen
	 * @param höhle Die aktuelle Höhle
	 */
	public boolean calcZyklen(Höhle höhle) {
		Long zeit=System.currentTimeMillis();

		// Marks every line whose two stations lie on a cycle of the station graph. DeepFirstSearch
		// holds its state statically, so init must come before addEdge, and calls must not
		// overlap.
		HashMap<String,Knoten> knoten = new HashMap<>();
		ObservableList<Kante> kanten = FXCollections.observableArrayList();

		String stationStart = null;
		boolean first=true;
		long idMax=0;

		setFilteredCalcData(höhle);
		// An empty cave returns without touching the Zyklus flags.
		if (filteredCalcData.size()<1) return true;
		
		// Zyklensuche läuft über Knoten des Netzes
		DeepFirstSearch.init();

		for (Linie linie : filteredCalcData) {
			if (!linie.getPunkt().isEmpty()) {
				String stationRef = linie.getRefStation();
				String station = linie.getStation();
				// The first measurement line's reference station becomes the common start station.
				if (first) stationStart = stationRef;

				if (linie.getRefGang() == linie.getGang() && linie.getRefPunkt().equals(linie.getPunkt())) {
					// Eingang mit dem Startpunkt verbinden
					if (!first) {
						// Each later entrance is joined to the start station, so a path between
						// two entrances closes a cycle through them.
						Knoten knot;
						long idRef;
						if ((knot = knoten.get(stationStart)) != null) {
							idRef = knot.getId();
						}
						else {
							idRef = idMax++;
							knoten.put(stationStart, new Knoten(idRef));
						}

						long id;
						if ((knot = knoten.get(station)) != null) {
							id = knot.getId();
						}
						else {
							id = idMax++;
							knoten.put(station, new Knoten(id));
						}
						
						// Liste um Kante erweitern
						DeepFirstSearch.addEdge((int) idRef, (int) id);				
					}
				}
				else {
					// Unlinked lines have no place in the network and are left out of the graph.
					if (linie.getRefLinie() != null) {
						Knoten knot;
						long idRef;
						if ((knot = knoten.get(stationRef)) != null) {
							idRef = knot.getId();
						}
						else {
							idRef = idMax++;
							knoten.put(stationRef, new Knoten(idRef));
						}

						long id;
						if ((knot = knoten.get(station)) != null) {
							id = knot.getId();
						}
						else {
							id = idMax++;
							knoten.put(station, new Knoten(id));
						}
						
						// Liste um Kante erweitern
						DeepFirstSearch.addEdge((int) idRef, (int) id);				
					}
				}
				first=false;
			}
		}

		// Finde alle Zyklen
		DeepFirstSearch.start();


		for (Linie linie : filteredCalcData) {
			// Every flag is cleared first, so lines left out of the graph end up false.
			linie.setZyklus(false);
			if (!linie.getPunkt().isEmpty()) {
				if (linie.getRefGang() != linie.getGang() || !linie.getRefPunkt().equals(linie.getPunkt())) {
					String stationRef = linie.getRefStation();
					String station = linie.getStation();
					
					Knoten knotRef = knoten.get(stationRef);
					Knoten knot = knoten.get(station);
					if (knotRef !=null && knot !=null) {
						long idRef = knotRef.getId();
						long id = knot.getId();
						if (DeepFirstSearch.isCycle((int) idRef, (int) id)) {
							linie.setZyklus(true);
						}
					}
				}
			}
		}
		
		return true;
	}
	

	/**
	 * Weg
	 * kürzesten Weg (Dijkstra) zwischen den Stationen zweier Linien derselben Höhle berechnen
	 * @param start Linie der Startstation
	 * @param ende Linie der Endstation
	 * @return true, wenn ein Weg gefunden wurde
	 */
	public boolean calcWeg(Linie start, Linie ende) {
		Long zeit=System.currentTimeMillis();

		HashMap<String,Knoten> knoten = new HashMap<>();
		ObservableList<Kante> kanten = FXCollections.observableArrayList();

		long idMax=0;

		// Aufstieg and Abstieg are reset here and not set again by this method.
		weg=0.;
		aufstieg=0.;
		abstieg=0.;
		
		// Only stations of the same cave can be connected. A null argument returns false with weg
		// = 0.
		if (start == null || ende == null || start.getCave_id()!=ende.getCave_id()) return false;
		
		setFilteredCalcData(start.getCave());
		for (Linie linie : filteredCalcData) {
			if (!linie.getPunkt().isEmpty()) {
				String stationRef = linie.getRefStation();
				String station = linie.getStation();


				// Eingang
				if (linie.getRefGang() == linie.getGang() && linie.getRefPunkt().equals(linie.getPunkt())) {
					// Connection lines carry no edge, so routes never jump between entrances.
					continue;
				}

				if (linie.getRefLinie() != null) {
					Knoten knot;
					long idRef;
					if ((knot = knoten.get(stationRef)) != null) {
						idRef = knot.getId();
					}
					else {
						idRef = idMax++;
						knoten.put(stationRef, new Knoten(idRef));
					}

					long id;
					if ((knot = knoten.get(station)) != null) {
						id = knot.getId();
					}
					else {
						id = idMax++;
						knoten.put(station, new Knoten(id));
					}

					// Kanten in beide Richtungen mit der Länge der Linie
					kanten.add(new Kante(idRef, id, stationRef, station, Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2)+Math.pow(linie.getY() - linie.getRefY(), 2) + Math.pow(linie.getZ() - linie.getRefZ(), 2))));
					// Edges run both ways and have the straight 3D length between the computed end
					// points, including any adjustment.
					kanten.add(new Kante(id, idRef, station, stationRef, Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2)+Math.pow(linie.getY() - linie.getRefY(), 2) + Math.pow(linie.getZ() - linie.getRefZ(), 2))));
				}
			}
		}
		
		// Only the end station (Punkt) of each given line is used.
		String stationStart = start.getStation();
		String stationEnde = ende.getStation();

		Knoten knotStart = knoten.get(stationStart);
		Knoten knotEnde = knoten.get(stationEnde);
		if (knotStart !=null && knotEnde !=null) {
			Graph g = new Graph();
			for (String key : knoten.keySet()) {
				Knoten knot = knoten.get(key);
				g.addKnoten(knot);
			}

			for (Kante kante : kanten) {
				String stationRef = kante.stationRef;
				Knoten knotRef = knoten.get(stationRef);
				knotRef.addKante(kante);

				String station = kante.station;

				Knoten knot = knoten.get(station);

				kante.nachfolger = knot;
			}

			// Kürzester Weg nach Dijkstra
			Dijkstra d = new Dijkstra();
			d.dijkstra(g, knotStart);
			
			// An unreachable target keeps weg = 0 and returns false.
			if (knotEnde.weg==Double.MAX_VALUE) return false;
			
			weg=knotEnde.weg;
			return true;
		}

		return false;
	}
	
	/**
	 * Höhle Berechnen
	 * @param selectedcaves die zu berechnenden Höhlen
	 */
	private void calcHöhlen(ObservableList<Höhle> selectedcaves) {
		Long zeit=System.currentTimeMillis();

		// Alle Höhlen bearbeiten
		for (Höhle höhle : selectedcaves) {
			// The bounds start at ±MAX_VALUE so that the first point sets them. The dates start at
			// MAX and MIN for the same reason and stay there if no line has a date.
			höhle.setLineFound(false);
			
			// ConvexHull initialisieren
			höhle.getHülle().clear();
			
			// Grenzen und Zähler initialisieren
			höhle.setMinx(Double.MAX_VALUE);
			höhle.setMiny(Double.MAX_VALUE);
			höhle.setMinz(Double.MAX_VALUE);
			höhle.setMinl(Double.MAX_VALUE);
			höhle.setMinp(Double.MAX_VALUE);
			höhle.setMaxx(-Double.MAX_VALUE);
			höhle.setMaxy(-Double.MAX_VALUE);
			höhle.setMaxz(-Double.MAX_VALUE);
			höhle.setMaxl(-Double.MAX_VALUE);
			höhle.setMaxp(-Double.MAX_VALUE);
			höhle.setMinDatum(LocalDate.MAX);
			höhle.setMaxDatum(LocalDate.MIN);
			höhle.setMaxAusgleich(0.0);
			höhle.setGesamtlänge(0.0);
			höhle.setMesslinien(0);
			höhle.setHilfslinien(0);
			höhle.setAusgleichlinien(0);
			
			// Grenzen aller Linien unter Beachtung der Regeln berechnen
			setFilteredCalcFilter(höhle);
			// The bounds use the ribbon's filter rule when the filter is on, so the extent follows
			// what is shown.
			for (Linie linie : filteredCalcData) {
				if (!linie.getPunkt().isEmpty()) {
					höhle.setLineFound(true);
					
					// Anfangspunkt Berechnen
					höhle.setMinx(Math.min(höhle.getMinx(), linie.getRefX()));
					höhle.setMiny(Math.min(höhle.getMiny(), linie.getRefY()));
					höhle.setMinz(Math.min(höhle.getMinz(), linie.getRefZ()));
					höhle.setMinl(Math.min(höhle.getMinl(), linie.getRefL()));
					höhle.setMinp(Math.min(höhle.getMinp(), linie.getRefP()));
					höhle.setMaxx(Math.max(höhle.getMaxx(), linie.getRefX()));
					höhle.setMaxy(Math.max(höhle.getMaxy(), linie.getRefY()));
					höhle.setMaxz(Math.max(höhle.getMaxz(), linie.getRefZ()));
					höhle.setMaxl(Math.max(höhle.getMaxl(), linie.getRefL()));
					höhle.setMaxp(Math.max(höhle.getMaxp(), linie.getRefP()));
					
					// Endpunkt Berechnen
					höhle.setMinx(Math.min(höhle.getMinx(), linie.getX()));
					höhle.setMiny(Math.min(höhle.getMiny(), linie.getY()));
					höhle.setMinz(Math.min(höhle.getMinz(), linie.getZ()));
					höhle.setMinl(Math.min(höhle.getMinl(), linie.getL()));
					höhle.setMinp(Math.min(höhle.getMinp(), linie.getP()));
					höhle.setMaxx(Math.max(höhle.getMaxx(), linie.getX()));
					höhle.setMaxy(Math.max(höhle.getMaxy(), linie.getY()));
					höhle.setMaxz(Math.max(höhle.getMaxz(), linie.getZ()));
					höhle.setMaxl(Math.max(höhle.getMaxl(), linie.getL()));
					höhle.setMaxp(Math.max(höhle.getMaxp(), linie.getP()));

					// Datumsgrenzen Bestimmen
					if (linie.getDatum()!=null && höhle.getMaxDatum().compareTo(linie.getDatum())<0) {
						höhle.setMaxDatum(linie.getDatum());
					}
					if (linie.getDatum()!=null && höhle.getMinDatum().compareTo(linie.getDatum())>0) {
						höhle.setMinDatum(linie.getDatum());
					}

					// Max Ausgleich ermitteln
					höhle.setMaxAusgleich(Math.max(höhle.getMaxAusgleich(), linie.getAusgleich()));
					
					// Länge
					linie.setLinieLänge(Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2) + Math.pow(linie.getY() - linie.getRefY(), 2) + Math.pow(linie.getZ() - linie.getRefZ(), 2)));

					// Azimutberechnung nur wenn Linie nicht senkrecht ist
					if (Math.abs(linie.getY() - linie.getRefY()) >= 0.01 || Math.abs(linie.getX() - linie.getRefX()) >= 0.01) {
						// Lines with less than 1 cm horizontal extent keep the angles from
						// calcLinie, because atan2 of near-zero values is unstable.
						linie.setLinieAzimutOrig(Math.atan2(linie.getX() - linie.getRefX(), linie.getY() - linie.getRefY()));
						linie.setLinieNeigungOrig(Math.atan2(linie.getZ() - linie.getRefZ(), Math.sqrt(Math.pow(linie.getX() - linie.getRefX(), 2) + Math.pow(linie.getY() - linie.getRefY(), 2))));
					}

					// Anzahl der Linien bestimmen
					höhle.setMesslinien(höhle.getMesslinien()+1);
					if (linie.getAusgleich()>0) höhle.setAusgleichlinien(höhle.getAusgleichlinien()+1);
					
					// Linien mit Status Y zählen nicht zur Gesamtlänge
					if (!linie.getStatus().toLowerCase().equals("y")) {
						// Status y lines still count toward bounds, hull and line counts, but not
						// toward the total length.
						höhle.setGesamtlänge(höhle.getGesamtlänge() + linie.getLinieLänge());
					}
					
					// ConvexHull hinzufügen
					höhle.getHülle().add(linie.getX(), linie.getY());
					// Both end points enter the plan hull.
					höhle.getHülle().add(linie.getRefX(), linie.getRefY());
				}
				else {
					höhle.setHilfslinien(höhle.getHilfslinien()+1);
				}
			}
			
			// ConvexHull Berechnung
			höhle.getHülle().calcConvexHull();

			// Wenn keine Linien gefunden wurden, alles auf 0
			if (!höhle.isLineFound()) {
				// With no measurement line the bounds are reset to 0 and do not stay at
				// ±MAX_VALUE.
				höhle.setMinx(0.0);
				höhle.setMiny(0.0);
				höhle.setMinz(0.0);
				höhle.setMinl(0.0);
				höhle.setMinp(0.0);
				höhle.setMaxx(0.0);
				höhle.setMaxy(0.0);
				höhle.setMaxz(0.0);
				höhle.setMaxl(0.0);
				höhle.setMaxp(0.0);
				höhle.setMinDatum(LocalDate.MAX);
				höhle.setMaxDatum(LocalDate.MIN);
				höhle.setGesamtlänge(0.0);
				höhle.setMesslinien(0);
				höhle.setHilfslinien(0);
				höhle.setAusgleichlinien(0);
			}

			
			// Restores the unfiltered calculation predicate, which the later steps expect.
			setFilteredCalcData(höhle);
		}	
	}
	
	/**
	 * Querschnitte berechnen
	 * @param selectedcaves die zu berechnenden Höhlen
	 */
	public void calcQuerschnitte(ObservableList<Höhle> selectedcaves) {
		Long zeit=System.currentTimeMillis();
		
		for (Höhle höhle : selectedcaves) {
			
			// Cross-sections need the linked network (refLinie and nextLinie), so they run after
			// calcNetze. The passes run in a fixed order: defaults, straight continuations,
			// branches, then the wall segments.
			double profil = höhle.getProfilg();
			double sinAlpha = Math.sin(profil * Math.PI / 180.0);
			double cosAlpha = Math.cos(profil * Math.PI / 180.0);

			// Richtungsvektor der Querschnittsseiten
			double pQuer1x = 0.;
			double pQuer1y = 0.;
			
			// Stationen setzen
			setFilteredCalcData(höhle);
			for (Linie linie : filteredCalcData) {
				linie.setQuerRefAzimut(linie.getLinieAzimut());
				linie.setQuerRefNeigung(linie.getLinieNeigung());
				linie.setQuerAzimut(linie.getLinieAzimut());
				linie.setQuerNeigung(linie.getLinieNeigung());
				linie.setRefLinks(linie.getLinks());
				linie.setRefRechts(linie.getRechts());
				linie.setRefOben(linie.getOben());
				linie.setRefUnten(linie.getUnten());
				linie.setSenkrecht(false);
				
				if (!linie.getPunkt().isEmpty()) {
					// nicht Eingangslinie
					if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
						// Rückwärts
						linie.setLinieAzimut(linie.getLinieAzimut() + Math.PI);
						// Backward legs are turned to point along the survey direction by adding π
						// and negating the inclination. The azimuth is kept in [0, 2π).
						if (linie.getLinieAzimut() >= 2 * Math.PI) {
							linie.setLinieAzimut(linie.getLinieAzimut() - 2 * Math.PI);
						}
						linie.setLinieNeigung(-linie.getLinieNeigung());

						linie.setQuerAzimut(linie.getLinieAzimut());
						linie.setQuerNeigung(linie.getLinieNeigung());
						
						linie.setQuerRefAzimut(linie.getLinieAzimut());
						linie.setQuerRefNeigung(linie.getLinieNeigung());
					}					
					
					// Richtung des Querschnitts berechnen, sonst als senkrechte Linie darstellen
					if (linie.getQuerschnitt() >= 0
							&& (linie.getQuerschnitt() != 0
								|| !(linie.getLinieNeigung() < setup.getGrenzwinkelSenkrecht() * Math.PI / 180.0)
								|| !(linie.getLinieNeigung() > -setup.getGrenzwinkelSenkrecht() * Math.PI / 180.0))) {

						// A negative Querschnitt, or Querschnitt 0 with an inclination strictly
						// inside ±Grenzwinkel, marks the line senkrecht. With a limit of 60°, a
						// 30° leg is senkrecht and a 75° leg is not.
						double linieRichtung=linie.getRichtung();
						if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
							linieRichtung=-linieRichtung;
						}
						
						if (linieRichtung > 0) {
							linie.setQuerRichtung(linie.getQuerNeigung());
						}
						else if (linieRichtung < 0) {
							linie.setQuerRichtung(-linie.getQuerNeigung());
						}
						else {
							linie.setQuerRichtung(0);
						}

						linie.setQuerRefRichtung(linie.getQuerRichtung());
					}

					else {
						// senkrechte Linie in der Darstellung
						linie.setSenkrecht(true);
						// Senkrecht lines get zero cross-section inclination and direction.
						linie.setQuerNeigung(0);
						linie.setQuerRefNeigung(0);
						linie.setQuerRichtung(0);
						linie.setQuerRefRichtung(0);
					}

				}
			}

			// Querschnitte zwischen aufeinanderfolgenden Linien
			for (Linie linie : filteredCalcData) {
				if (!linie.getPunkt().isEmpty()) {
					// Only the pair where each line names the other is treated as a straight
					// continuation. Other lines at the same station are handled as branches below.
					if (linie.getLinked() == LinkTypes.VORWÄRTS && linie.getNextLinie()!=null && linie.getNextLinie().getRefLinie() == linie) {
						// Vorwärts: nur Linien, die Referenz der Folgelinie sind
						calcQuerschnitt(linie, linie.getNextLinie());
					}
					else if (linie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getRefLinie()!=null && linie.getRefLinie().getNextLinie() == linie) {
						// Rückwärts
						calcQuerschnitt(linie, linie.getRefLinie());
					}
				}
			}
			
			// Abzweigungen
			for (Linie linie : filteredCalcData) {
				if (!linie.getPunkt().isEmpty()) {
					// A forward line that is not its reference's first successor is a branch.
					// calcAbzweig copies or mirrors the reference's cross-section onto it.
					if (linie.getLinked() == LinkTypes.VORWÄRTS && linie.getRefLinie()!= null && linie.getRefLinie().getNextLinie() != linie) {
						calcAbzweig(linie, linie.getRefLinie());
					}
					else if (linie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getNextLinie()!= null && linie.getNextLinie().getRefLinie() != linie) {
						calcAbzweig(linie, linie.getNextLinie());
					}
				}
			}

			// Anzeigeabschnitte berechnen
			for (Linie linie : filteredCalcData) {
				if (!linie.getPunkt().isEmpty()) {
					linie.setQuerLinks(null);
					linie.setQuerRechts(null);
					linie.setQuerOben(null);
					linie.setQuerUnten(null);
					
					double querLinks;
					double querRechts;
					// Left and right are swapped for backward legs, whose shots point against the
					// survey direction.
					if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
						querLinks=linie.getRechts();
						querRechts=linie.getLinks();
					}
					else {
						querLinks=linie.getLinks();
						querRechts=linie.getRechts();
					}
					
					// Links
					if (querLinks != 0) {
						// (-cos a, sin a) is the survey direction (sin a, cos a) turned 90° to the
						// left in the plan. The P offset projects that wall vector onto the
						// profile axis.
						pQuer1x = -Math.cos(linie.getQuerAzimut());
						pQuer1y = Math.sin(linie.getQuerAzimut());
						linie.setQuerLinks(new Linie(linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP(),
								linie.getX() + querLinks * pQuer1x, linie.getY() + querLinks * pQuer1y, linie.getZ(), linie.getL(),
								linie.getP() + querLinks * (pQuer1x * cosAlpha - pQuer1y * sinAlpha)));
					}

					// Rechts
					if (querRechts != 0) {
						pQuer1x = Math.cos(linie.getQuerAzimut());
						pQuer1y = -Math.sin(linie.getQuerAzimut());
						linie.setQuerRechts(new Linie(linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP(),
								linie.getX() + querRechts * pQuer1x, linie.getY() + querRechts * pQuer1y, linie.getZ(), linie.getL(),
								linie.getP() + querRechts * (pQuer1x * cosAlpha - pQuer1y * sinAlpha)));
					}

					// Oben
					if (linie.getOben() != 0) {
						// Ceiling and floor vectors tilt with the cross-section inclination, so a
						// cross-section with inclination 0 gives a purely vertical up or down
						// segment.
						pQuer1x = -Math.sin(linie.getQuerNeigung()) * Math.sin(linie.getQuerAzimut());
						pQuer1y = -Math.sin(linie.getQuerNeigung()) * Math.cos(linie.getQuerAzimut());
						linie.setQuerOben(new Linie(linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP(),
								linie.getX() + linie.getOben() * pQuer1x, linie.getY() + linie.getOben() * pQuer1y,
								linie.getZ() + linie.getOben() * Math.cos(linie.getQuerNeigung()), linie.getL() - linie.getOben() * Math.sin(linie.getQuerRichtung()),
								linie.getP() + linie.getOben() * (pQuer1x * cosAlpha - pQuer1y * sinAlpha)));
					}

					// Unten
					if (linie.getUnten() != 0) {
						pQuer1x = Math.sin(linie.getQuerNeigung()) * Math.sin(linie.getQuerAzimut());
						pQuer1y = Math.sin(linie.getQuerNeigung()) * Math.cos(linie.getQuerAzimut());
						linie.setQuerUnten(new Linie(linie.getX(), linie.getY(), linie.getZ(), linie.getL(), linie.getP(),
								linie.getX() + linie.getUnten() * pQuer1x, linie.getY() + linie.getUnten() * pQuer1y,
								linie.getZ() - linie.getUnten() * Math.cos(linie.getQuerNeigung()), linie.getL() + linie.getUnten() * Math.sin(linie.getQuerRichtung()),
								linie.getP() + linie.getUnten() * (pQuer1x * cosAlpha - pQuer1y * sinAlpha)));
					}
				}
			}
		}		
	}
	
	private void calcQuerschnitt(Linie linie, Linie linkLinie) {
		double querAzimut = 0;
		double querNeigung = 0;
		
		// Unit vectors of both lines. Point3D.angle gives degrees, so diffWinkel is compared with
		// degree limits below.
		Point3D pQuer1 = new Point3D(Math.cos(linie.getQuerNeigung()) * Math.sin(linie.getQuerAzimut()),
				Math.cos(linie.getQuerNeigung()) * Math.cos(linie.getQuerAzimut()), Math.sin(linie.getQuerNeigung()));

		Point3D pQuer2 = new Point3D(Math.cos(linkLinie.getQuerNeigung()) * Math.sin(linkLinie.getQuerAzimut()), Math.cos(linkLinie.getQuerNeigung()) * Math.cos(linkLinie.getQuerAzimut()), Math.sin(linkLinie.getQuerNeigung()));

		double diffWinkel=pQuer1.angle(pQuer2);
		
		// Azimut des Querschnitts ermitteln
		if (Math.abs(linkLinie.getLänge())<.01) {
			// Linie ohne Länge: Richtung der verbundenen Linie übernehmen
			linie.setQuerAzimut(linkLinie.getLinieAzimut());
			// A zero-length neighbour has no direction of its own, so its line direction is taken
			// over.
			querAzimut=linkLinie.getQuerAzimut();
		}
		else if (Math.abs(linie.getQuerschnitt()) == 3 || linie.getQuerschnitt() == 0 && setup.isQuerschnitteSenkrecht()) {
			// Rechter Winkel im Grundriss
			linie.setQuerschnittType(QuerschnittTypes.RECHTER_WINKEL);
			linie.setQuerAzimut(linie.getLinieAzimut());
			querAzimut = linie.getQuerAzimut();
		}
		else if (Math.abs(linie.getQuerschnitt()) == 2 || linie.getQuerschnitt() == 0 && (diffWinkel >= 180-setup.getGrenzwinkelSpitzerWinkel() && diffWinkel<=180+setup.getGrenzwinkelSpitzerWinkel())) {
			// Spitzer Winkel: Querschnitt um 180° gedreht
			linie.setQuerschnittType(QuerschnittTypes.SPITZER_WINKEL);
			// Acute angle: the two directions are nearly opposite. The average is shifted by π so
			// the section lies across the fold, and the value passed on is turned by a further π.
			if (linkLinie.getLinieAzimut() <= linie.getLinieAzimut()) {
				linie.setQuerAzimut((linie.getLinieAzimut() + linkLinie.getLinieAzimut() + Math.PI)/2);
			}
			else {
				linie.setQuerAzimut((linie.getLinieAzimut() + linkLinie.getLinieAzimut() - Math.PI)/2);
			}
			if (linie.getQuerAzimut()<0.0) {
				linie.setQuerAzimut(linie.getQuerAzimut()+2 * Math.PI);
			}
			if (linie.getQuerAzimut()>=2 * Math.PI) {
				linie.setQuerAzimut(linie.getQuerAzimut()-2 * Math.PI);
			}
			querAzimut=linie.getQuerAzimut()+Math.PI;
			if (querAzimut>=2 * Math.PI) {
				querAzimut-=2 * Math.PI;
			}
		}
		else {
			// Querschnitt Winkelhalbierend im Grundriss
			linie.setQuerschnittType(QuerschnittTypes.WINKELHALBIEREND);
			// Bisector in the plan. When the two azimuths differ by more than π, 2π is added
			// before halving. For example, 350° and 10° give (350 + 10 + 360) / 2 = 360°, which
			// wraps to 0°.
			if (linkLinie.getLinieAzimut() <= linie.getLinieAzimut()+Math.PI && linkLinie.getLinieAzimut() >= linie.getLinieAzimut()-Math.PI) {
				linie.setQuerAzimut((linie.getLinieAzimut() + linkLinie.getLinieAzimut())/2);
			}
			else {
				linie.setQuerAzimut((linie.getLinieAzimut() + linkLinie.getLinieAzimut() + 2 * Math.PI)/2);
			}
			if (linie.getQuerAzimut()<0.0) {
				linie.setQuerAzimut(linie.getQuerAzimut()+2 * Math.PI);
			}
			if (linie.getQuerAzimut()>=2 * Math.PI) {
				linie.setQuerAzimut(linie.getQuerAzimut()-2 * Math.PI);
			}
			querAzimut=linie.getQuerAzimut();
		}

		// Neigung
		if (Math.abs(linkLinie.getLänge())<.01) {
			// Linie ohne Länge: Neigung der verbundenen Linie übernehmen
			linie.setQuerNeigung(linkLinie.getLinieNeigung());
			querNeigung = linkLinie.getQuerNeigung();
		}
		else if (linie.isSenkrecht()) {
			// senkrechte Linie
			linie.setQuerNeigung(0);
			querNeigung = 0;
		}
		else if (linie.getQuerschnittType()==QuerschnittTypes.RECHTER_WINKEL) {
			// Rechter Winkel im Grundriss
			linie.setQuerNeigung(linie.getLinieNeigung());
			querNeigung=linie.getQuerNeigung();
		}
		else if (linie.getQuerschnittType()==QuerschnittTypes.SPITZER_WINKEL) {
			// Spitzer Winkel
			linie.setQuerNeigung((linie.getLinieNeigung() - linkLinie.getLinieNeigung())/2);
			// At an acute angle the neighbour sees the section from the other side, so it receives
			// the negated inclination.
			querNeigung=-linie.getQuerNeigung();
		}
		else {
			// Querschnitt Winkelhalbierend im Grundriss
			linie.setQuerNeigung((linie.getLinieNeigung() + linkLinie.getLinieNeigung())/2);
			querNeigung=linie.getQuerNeigung();
		}
		
		// Richtung
		if (Math.abs(linkLinie.getLänge())<.01) {
			linie.setQuerRichtung(linkLinie.getLinieNeigung());
		}
		else if (linie.isSenkrecht()) {
			// senkrechte Linie in der Darstellung
			linie.setQuerRichtung(0);
		}
		else if (linie.getQuerschnittType()==QuerschnittTypes.RECHTER_WINKEL) {
			// Rechter Winkel
			linie.setQuerRichtung(linie.getLinieNeigung());
		}
		else {
			// alles andere
			double linieRichtung=linie.getRichtung();
			double refLinieRichtung=linkLinie.getRichtung();
			if (linie.getLinked() == LinkTypes.RÜCKWÄRTS) {
				linieRichtung=-linieRichtung;
			}
			if (linkLinie.getLinked() == LinkTypes.RÜCKWÄRTS) {
				refLinieRichtung=-refLinieRichtung;
			}
			
			// The cross-section direction depends on whether each line runs forward or backward
			// along the section axis.
			if (refLinieRichtung > 0 && linieRichtung > 0) {
				linie.setQuerRichtung((linkLinie.getLinieNeigung() + linie.getLinieNeigung())/2);
			}
			else if (refLinieRichtung > 0 && linieRichtung < 0) {
				linie.setQuerRichtung((linkLinie.getLinieNeigung() - linie.getLinieNeigung())/2);
			}
			else if (refLinieRichtung < 0 && linieRichtung > 0) {
				linie.setQuerRichtung((-linkLinie.getLinieNeigung() + linie.getLinieNeigung())/2);
			}
			else if (refLinieRichtung < 0 && linieRichtung < 0) {
				linie.setQuerRichtung((-linkLinie.getLinieNeigung() - linie.getLinieNeigung())/2);
			}
			else {
				linie.setQuerRichtung(0);
			}
		}		

		// Whatever this line computed is passed to the neighbour as its reference cross-section,
		// so both sides of the shared station agree.
		if (Math.abs(linie.getLänge())<.01) {
			// Linie ohne Länge: Werte der Linie an die verbundene Linie übergeben
			linkLinie.setQuerRefAzimut(linie.getLinieAzimut());
			linkLinie.setQuerRefNeigung(linie.getLinieNeigung());

			linkLinie.setQuerRefRichtung(linie.getRichtung());
			linkLinie.setRefLinks(linie.getLinks());
			linkLinie.setRefRechts(linie.getRechts());
			linkLinie.setRefOben(linie.getOben());
			linkLinie.setRefUnten(linie.getUnten());
		}
		else if ((linie.getQuerschnittType() == QuerschnittTypes.RECHTER_WINKEL || setup.isQuerschnitteSenkrecht()) && Math.abs(linkLinie.getLinieAzimut()-linie.getLinieAzimut())>Math.PI/4) {
			// Rechter Winkel: für Folgelinie Querschnitt umdrehen, Rechts <-> Links tauschen
			linkLinie.setQuerRefAzimut(querAzimut+Math.PI);
			
			// Under a right-angle section with a turn of more than 45°, the neighbour sees the
			// section turned around. The azimuth is turned by π and left and right are swapped.
			if (linkLinie.getQuerRefAzimut() >= 2 * Math.PI) {
				linkLinie.setQuerRefAzimut(linkLinie.getQuerRefAzimut()-2 * Math.PI);
			}
			linkLinie.setQuerRefNeigung(-querNeigung);
			linkLinie.setQuerRefRichtung(linie.getQuerRichtung());
			linkLinie.setRefLinks(linie.getRechts());
			linkLinie.setRefRechts(linie.getLinks());
			linkLinie.setRefOben(linie.getOben());
			linkLinie.setRefUnten(linie.getUnten());
		}
		else if (linie.getQuerschnittType() == QuerschnittTypes.SPITZER_WINKEL && (linkLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS || linkLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS)) {
			// spitzer Winkel bei gleicher Richtung: Rechts <-> Links tauschen
			linkLinie.setQuerRefAzimut(querAzimut);
			linkLinie.setQuerRefNeigung(querNeigung);
			linkLinie.setQuerRefRichtung(linie.getQuerRichtung());
			linkLinie.setRefLinks(linie.getRechts());
			linkLinie.setRefRechts(linie.getLinks());
			linkLinie.setRefOben(linie.getOben());
			linkLinie.setRefUnten(linie.getUnten());
		}
		else if (linkLinie.getLinked() == LinkTypes.VORWÄRTS && linie.getLinked() == LinkTypes.RÜCKWÄRTS || linkLinie.getLinked() == LinkTypes.RÜCKWÄRTS && linie.getLinked() == LinkTypes.VORWÄRTS) {
			// entgegengesetzte Richtung
			linkLinie.setQuerAzimut(querAzimut);
			linkLinie.setQuerNeigung(querNeigung);
			linkLinie.setQuerRichtung(linie.getQuerRefRichtung());
		} else {
			// für Folgelinie
			linkLinie.setQuerRefAzimut(querAzimut);
			linkLinie.setQuerRefNeigung(querNeigung);

			linkLinie.setQuerRefRichtung(linie.getQuerRichtung());
			linkLinie.setRefLinks(linie.getLinks());
			linkLinie.setRefRechts(linie.getRechts());
			linkLinie.setRefOben(linie.getOben());
			linkLinie.setRefUnten(linie.getUnten());
		}
	}


	private void calcAbzweig(Linie linie, Linie refLinie) {
		Point3D pQuer1 = new Point3D(Math.cos(linie.getQuerNeigung()) * Math.sin(linie.getQuerAzimut()),
				Math.cos(linie.getQuerNeigung()) * Math.cos(linie.getQuerAzimut()), Math.sin(linie.getQuerNeigung()));

		Point3D pQuer2 = new Point3D(Math.cos(refLinie.getQuerNeigung()) * Math.sin(refLinie.getQuerAzimut()),
				Math.cos(refLinie.getQuerNeigung()) * Math.cos(refLinie.getQuerAzimut()), Math.sin(refLinie.getQuerNeigung()));

		// diffWinkel is in degrees and is never negative.
		double diffWinkel=pQuer1.angle(pQuer2);

		// Up to the limit the branch takes the reference's section as is. Near 180° it is
		// mirrored. Otherwise only the wall distances are copied, and swapped left/right beyond
		// 90°.
		if (Math.abs(diffWinkel)<=setup.getGrenzwinkelAbzweig()) {
			// Winkelbereich, Querschnittansicht wird übernommen
			if (Math.abs(refLinie.getLänge())<.01) {
				// Linie ohne Länge
				linie.setQuerRefAzimut(refLinie.getLinieAzimut());
				linie.setQuerRefNeigung(refLinie.getLinieNeigung());
	
				linie.setQuerRefRichtung(refLinie.getRichtung());
				linie.setRefLinks(refLinie.getLinks());
				linie.setRefRechts(refLinie.getRechts());
				linie.setRefOben(refLinie.getOben());
				linie.setRefUnten(refLinie.getUnten());
			}
			else if (refLinie.getLinked()== LinkTypes.RÜCKWÄRTS) {
				linie.setQuerRefAzimut(refLinie.getQuerRefAzimut() + Math.PI);
				if (linie.getQuerRefAzimut()>=2 * Math.PI) {
					linie.setQuerRefAzimut(linie.getQuerRefAzimut()-2 * Math.PI);
				}
				linie.setQuerRefNeigung(-refLinie.getQuerRefNeigung());
				linie.setQuerRefRichtung(refLinie.getQuerRefRichtung());
				linie.setRefLinks(refLinie.getRefLinks());
				linie.setRefRechts(refLinie.getRefRechts());
				linie.setRefOben(refLinie.getRefOben());
				linie.setRefUnten(refLinie.getRefUnten());
			}
			else {
				linie.setQuerRefAzimut(refLinie.getQuerAzimut());
				linie.setQuerRefNeigung(refLinie.getQuerNeigung());
				linie.setQuerRefRichtung(refLinie.getQuerRichtung());
				linie.setRefLinks(refLinie.getLinks());
				linie.setRefRechts(refLinie.getRechts());
				linie.setRefOben(refLinie.getOben());
				linie.setRefUnten(refLinie.getUnten());
			}
		}
		else if (Math.abs(diffWinkel)>=180-setup.getGrenzwinkelAbzweig()) {
			// Winkelbereich, Querschnittansicht der RefLinie wird gespiegelt
			if (refLinie.getLinked()== LinkTypes.RÜCKWÄRTS) {
				linie.setQuerRefAzimut(refLinie.getQuerRefAzimut());
				linie.setQuerRefNeigung(refLinie.getQuerRefNeigung());
				linie.setQuerRefRichtung(refLinie.getQuerRefRichtung());
				linie.setRefLinks(refLinie.getRefRechts());
				linie.setRefRechts(refLinie.getRefLinks());
				linie.setRefOben(refLinie.getRefOben());
				linie.setRefUnten(refLinie.getRefUnten());
			}
			else {
				linie.setQuerRefAzimut(refLinie.getQuerAzimut() + Math.PI);
				if (linie.getQuerRefAzimut()>=2 * Math.PI) {
					linie.setQuerRefAzimut(linie.getQuerRefAzimut()-2 * Math.PI);
				}
				linie.setQuerRefNeigung(-refLinie.getQuerNeigung());
				linie.setQuerRefRichtung(refLinie.getQuerRichtung());
				linie.setRefLinks(refLinie.getRechts());
				linie.setRefRechts(refLinie.getLinks());
				linie.setRefOben(refLinie.getOben());
				linie.setRefUnten(refLinie.getUnten());
			}
		}
		else if (Math.abs(diffWinkel)<=90) {
			// Winkelbereich bis 90°, Querschnittmaße der RefLinie werden übernommen
			if (refLinie.getLinked()== LinkTypes.RÜCKWÄRTS) {
				linie.setRefLinks(refLinie.getRefLinks());
				linie.setRefRechts(refLinie.getRefRechts());
				linie.setRefOben(refLinie.getRefOben());
				linie.setRefUnten(refLinie.getRefUnten());
			}
			else {
				linie.setRefLinks(refLinie.getLinks());
				linie.setRefRechts(refLinie.getRechts());
				linie.setRefOben(refLinie.getOben());
				linie.setRefUnten(refLinie.getUnten());
			}
		}
		else if (Math.abs(diffWinkel)>90) {
			// Winkelbereich über 90°, Querschnittmaße der RefLinie werden Links/Rechts gespiegelt
			if (refLinie.getLinked()== LinkTypes.RÜCKWÄRTS) {
				linie.setRefLinks(refLinie.getRefRechts());
				linie.setRefRechts(refLinie.getRefLinks());
				linie.setRefOben(refLinie.getRefOben());
				linie.setRefUnten(refLinie.getRefUnten());
			}
			else {
				linie.setRefLinks(refLinie.getRechts());
				linie.setRefRechts(refLinie.getLinks());
				linie.setRefOben(refLinie.getOben());
				linie.setRefUnten(refLinie.getUnten());
			}
		}
	}

	/**
	 * Querschnitte aus Hilfslinien auslesen
	 * @param linien Liste der Messlinien
	 */
	public void calcQuerschnittAusHilfslinien(ObservableList<Linie> linien) {
		Long zeit=System.currentTimeMillis();

		// Grenzwinkel der Hilfslinien in rad
		double hilfen = setup.getWinkelHilfslinien()/180.0*Math.PI;
		
		// For each measurement line, compares every auxiliary shot at its station with the four
		// wall directions. Lines without auxiliary shots keep their wall values. The cost grows
		// with the square of the list size.
		for (Linie linie : linien) {
			if (!linie.getStatus().toLowerCase().equals("x") && !linie.getPunkt().isEmpty()) {
				
				// The first matching auxiliary shot resets all four distances, so the walls are
				// rebuilt from shots only.
				boolean first=true;
				for (Linie hilfslinie : linien) {
					if (hilfslinie.getStatus().toLowerCase().equals("x")) continue;

					if (hilfslinie.getPunkt().isEmpty() && linie.getHöhle().equals(hilfslinie.getHöhle()) && linie.getGang()==hilfslinie.getRefGang() &&
						linie.getPunkt().equals(hilfslinie.getRefPunkt())) {
						// Hilfslinie der Messlinie gefunden
						if (first) {
							linie.setLinks(0.0);
							linie.setRechts(0.0);
							linie.setOben(0.0);
							linie.setUnten(0.0);
							first=false;
						}
						
						// Linke Wand
						double winkel=getWinkel(linie.getQuerAzimut()-Math.PI/2, 0,
								hilfslinie.getLinieAzimutOrig(), hilfslinie.getLinieNeigungOrig());
						if (winkel <= hilfen) {
							// Only shots within the limit angle count, projected onto the wall
							// direction and keeping the largest. For example, a 2 m shot 20° off
							// gives 2 × cos 20° ≈ 1.88.
							linie.setLinks(Math.max(linie.getLinks(), hilfslinie.getLänge() * Math.cos(winkel)));
						}

						// Rechte Wand
						winkel=getWinkel(linie.getQuerAzimut()+Math.PI/2, 0, hilfslinie.getLinieAzimutOrig(), hilfslinie.getLinieNeigungOrig());
						if (winkel <= hilfen) {
							linie.setRechts(Math.max(linie.getRechts(), hilfslinie.getLänge() * Math.cos(winkel)));
						}

						// Decke
						winkel=getWinkel(linie.getQuerAzimut(), linie.getQuerNeigung()+Math.PI/2,
								hilfslinie.getLinieAzimutOrig(), hilfslinie.getLinieNeigungOrig());
						if (winkel <= hilfen) {
							linie.setOben(Math.max(linie.getOben(), hilfslinie.getLänge() * Math.cos(winkel)));
						}
						
						// Boden
						winkel=getWinkel(linie.getQuerAzimut(), linie.getQuerNeigung()-Math.PI/2, 
								hilfslinie.getLinieAzimutOrig(), hilfslinie.getLinieNeigungOrig());
						if (winkel <= hilfen) {
							linie.setUnten(Math.max(linie.getUnten(), hilfslinie.getLänge() * Math.cos(winkel)));
						}
					}
				}
			}
		}
	}

	/**
	 * Richtung der Hilfslinien aus dem Azimut berechnen
	 * @param linien Liste der Messlinien
	 */
	public void calcRichtungHilfslinien(ObservableList<Linie> linien) {
		Long zeit=System.currentTimeMillis();

		for (Linie linie : linien) {
			if (!linie.getStatus().toLowerCase().equals("x") && !linie.getPunkt().isEmpty()) {
				for (Linie hilfslinie : linien) {
					if (hilfslinie.getStatus().toLowerCase().equals("x")) continue;

					if (hilfslinie.getPunkt().isEmpty() && linie.getHöhle().equals(hilfslinie.getHöhle()) && linie.getGang()==hilfslinie.getRefGang() &&
						linie.getPunkt().equals(hilfslinie.getRefPunkt())) {
						// Hilfslinie der Messlinie gefunden
						
						// Winkeleinheit des Geräts
						boolean gon=false;
						for (Gerät g : geräte) {
							if (g.getGerät()==hilfslinie.getGerät()) {
								if (g.getAzimut()==Winkel.GON) gon=true;
								break;
							}
						}
						// The shot's direction along the section is the cosine of its angle to the
						// cross-section azimuth. A shot at 90° gives 0.
						hilfslinie.setRichtung(linie.getRichtung() * Math.cos(linie.getQuerAzimut() - hilfslinie.getAzimut() / (gon ? 200 : 180) * Math.PI));
					}
				}
			}
		}
	}
	
	/**
	 * Averages repeated shots between the same two stations into new lines and marks the originals
	 * with status x. The new lines are returned and not inserted into caveData.
	 */
	public ObservableList<Linie> calcZusammenfassen(ObservableList<Linie> linien) {
		Linie altLinie = null;
		Linie newLinie = null;
		Linie avgLinie = null;
		double avgLänge = 0.0;
		double avgAzimut = 0.0;
		double avgNeigung = 0.0;
		double linieLänge = 0.0;
		double linieAzimut = 0.0;
		double linieNeigung = 0.0;
		int avgCount = 0;
		boolean gon;
		long id=0;
		
		ObservableList<Linie> newLines = FXCollections.observableArrayList();

		for (Linie linie : linien) {
			// Only the first line's cave is processed. The loop stops at the first line of another
			// cave, which assumes the input is grouped by cave.
			if (linien.get(0).getCave()!=linie.getCave()) break;
			if (linie.getStatus().toLowerCase().equals("x")) continue;
			
			// Angle unit of the line's device. A device not found counts as degrees.
			gon=false;
			for (Gerät g : geräte) {
				if (g.getGerät()==linie.getGerät()) {
					if (g.getAzimut()==Winkel.GON) gon=true;
					break;
				}
			}
			
			linieLänge=linie.getLänge();
			linieAzimut=linie.getAzimut();
			linieNeigung=linie.getNeigung();
			
			if (altLinie!=null && linie.getPunkt().isEmpty() && (altLinie.getGang() != altLinie.getRefGang() || !altLinie.getPunkt().equals(altLinie.getRefPunkt())) &&
					((altLinie.getRefGang()==linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())) ||
					(altLinie.getGang()==linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
				// Richtung der Hilfslinie aus dem Azimut der vorhergehenden Messlinie
				linie.setRichtung(Math.cos((altLinie.getAzimut()-linie.getAzimut())/(gon ? 200 : 180)*Math.PI));
			}

			// A repeat shot connects the same two stations as the current base shot, in either
			// direction.
			if (altLinie!=null && !linie.getPunkt().isEmpty() && ((altLinie.getRefGang()==linie.getRefGang() && altLinie.getRefPunkt().equals(linie.getRefPunkt())
					&& altLinie.getGang()==linie.getGang() && altLinie.getPunkt().equals(linie.getPunkt())) ||
					(altLinie.getRefGang()==linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt())
					&& altLinie.getGang()==linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())))) {
				// Messlinie zwischen den gleichen Punkten wie die vorhergehende Messlinie
				
				// in Gegenrichtung gemessen: Azimut und Neigung umkehren
				if (altLinie.getRefGang()==linie.getGang() && altLinie.getRefPunkt().equals(linie.getPunkt())
					&& altLinie.getGang()==linie.getRefGang() && altLinie.getPunkt().equals(linie.getRefPunkt())) {
					// A reverse shot is turned around: the azimuth by half a circle and the
					// inclination negated.
					if (linieAzimut < (gon ? 200 : 180)) linieAzimut+=(gon ? 200 : 180); else linieAzimut-=(gon ? 200 : 180);
					linieNeigung=-linieNeigung;
				}

				avgLänge+=linieLänge;
				avgNeigung+=linieNeigung;
				
				// Winkelmittelung über den Nullpunkt
				if (avgAzimut / avgCount > (gon ? 400 : 360) - 10 && linieAzimut < 10) {
					// Averaging across north. With a running mean of 359 and a new reading of 1,
					// the sum becomes 359 + 361 = 720. The mean is 360, which wraps to 0.
					avgAzimut += linieAzimut + (gon ? 400 : 360);
				}
				else if (avgAzimut / avgCount < 10 && linieAzimut > (gon ? 400 : 360) - 10) {
					avgAzimut += linieAzimut - (gon ? 400 : 360);
				}
				else {
					avgAzimut += linieAzimut;
				}
				
				// The base shot is only marked once, on the first repeat.
				if (avgCount==1) altLinie.setStatus("x");
				linie.setStatus("x");
				avgCount++;
				
				newLinie.setLänge(avgLänge/avgCount);
				newLinie.setNeigung(avgNeigung/avgCount);
				newLinie.setAzimut(avgAzimut/avgCount);
				if (newLinie.getAzimut()<0) newLinie.setAzimut(newLinie.getAzimut()+(gon ? 400 : 360));
				if (newLinie.getAzimut()>=(gon ? 400 : 360)) newLinie.setAzimut(newLinie.getAzimut()-(gon ? 400 : 360));
				// The averaged line takes the id after the last shot averaged into it.
				newLinie.setId(linie.getId()+1);

			}
			else {
				// neue Messlinie als Basis der Mittelung
				if (!linie.getPunkt().isEmpty()) {
					// A new base closes the previous group. Only groups with at least two shots
					// produce a new line.
					if (newLinie!=null && avgCount>1) {
						newLines.add(newLinie);
					}
					altLinie=linie;
					newLinie=linie.clone();
					avgLänge=linie.getLänge();
					avgAzimut=linie.getAzimut();
					avgNeigung=linie.getNeigung();
					avgCount=1;
				}
			}
		}

		if (newLinie!=null && avgCount>1) {
			newLines.add(newLinie);
		}
		
		return newLines;
	}
	
	/**
	 * Returns the angle between two directions in radians. Point3D.angle gives degrees, so the
	 * result is converted.
	 */
	public double getWinkel(double azim1, double neig1, double azim2, double neig2) {
		Point3D p1 = new Point3D(Math.sin(azim1) * Math.cos(neig1), Math.cos(azim1) * Math.cos(neig1), Math.sin(neig1));
		Point3D p2 = new Point3D(Math.sin(azim2) * Math.cos(neig2), Math.cos(azim2) * Math.cos(neig2), Math.sin(neig2));
		double winkel=p1.angle(p2);
		
		return winkel / 180. * Math.PI;
	}
	
	/**
	 * Neue Höhle in die Höhlenliste einfügen
	 * @param selectedcaves - selektierte Höhlen
	 */
	public Höhle newCave(ObservableList<Höhle> selectedcaves) {
		Höhle newHöhle = new Höhle();
		
		// New caves start on January 1 of the current year.
		newHöhle.setDatum(LocalDate.of(LocalDate.now().getYear(), 1, 1));
		
		// Inserting before a selected cave renumbers every cave. For example, ids 0, 1, 2 with
		// cave 1 selected become 0, new = 1, 2, 3.
		if (selectedcaves.size()>0 && caveList.size()>0) {
			Höhle selectedCave = selectedcaves.get(0);
			if (selectedCave == caveList.get(caveList.size()-1)) {
				// nur an das Ende anhängen
				newHöhle.setCave_id(caveList.size());
				caveList.add(newHöhle);
			}
			else {
				// vor der selektierten Höhle einfügen und neu nummerieren
				ObservableList<Höhle> cavesToUpdate = FXCollections.observableArrayList(sortedCaves);
				// The caves are re-added in sorted order with new ids, so the sorted view ends up
				// dense from 0.
				caveList.removeAll(cavesToUpdate);
				
				int i=0;
				for (Höhle höhle : cavesToUpdate) {
					if (selectedCave == höhle) {
						newHöhle.setCave_id(i);
						caveList.add(newHöhle);
						i++;
					}
					höhle.setCave_id(i);
					caveList.add(höhle);
					i++;
				}
			}
		}
		else {
			// an das Ende anhängen
			newHöhle.setCave_id(caveList.size());
			caveList.add(newHöhle);
		}

		return newHöhle;
	}
	
	/**
	 * Löscht die ausgewählten Höhlen mit ihren Linien
	 * @param selectedcaves - Liste der Höhlen
	 */
	public void deleteCaves(ObservableList<Höhle> selectedcaves) {
		Long zeit=System.currentTimeMillis();
		
		// caveData is rebuilt from the remaining caves in cave_id order. Lines whose cave is not
		// in the cave list are dropped too. The remaining caves keep their cave_id values.
		ObservableList<Linie> newLines = FXCollections.observableArrayList();
		for (Höhle höhle : getSortedCaveList()) {
			setFilteredCalcCaveData(höhle);
			if (!selectedcaves.contains(höhle)) {
				ObservableList<Linie> linesToUpdate = FXCollections.observableArrayList(getFilteredCalcData());
				newLines.addAll(linesToUpdate);
			}
		}
		caveData.clear();
		caveData.addAll(newLines);

		for (Höhle höhle : selectedcaves) {
			setFilteredCalcCaveData(höhle);
			getCaveList().remove(höhle);
		}
	}
	
	/**
	 * Neuen Sheet in die Liste einfügen
	 * @param selectedSheets - selektierte Sheets
	 */
	public Sheet newSheet(ObservableList<Sheet> selectedSheets) {
		int i=0;
		Sheet newSheet = null;
		
		// Same renumbering scheme as newCave: the new sheet takes the selected sheet's number and
		// the following sheets move up by one.
		if (selectedSheets.size()>0 && caveSheet.size()>0) {
			Sheet selectedSheet = selectedSheets.get(0);
			if (selectedSheet == caveSheet.get(caveSheet.size()-1)) {
				// nur an das Ende anhängen
				newSheet = new Sheet(caveSheet.size(),"");
				caveSheet.add(newSheet);
			}
			else {
				// vor dem selektierten Sheet einfügen und neu nummerieren
				ObservableList<Sheet> sheetsToUpdate = FXCollections.observableArrayList(sortedSheets);
				caveSheet.removeAll(sheetsToUpdate);
				
				for (Sheet sheet : sheetsToUpdate) {
					if (selectedSheet == sheet) {
						newSheet = new Sheet(i, "");
						caveSheet.add(newSheet);
						i++;
					}
					sheet.setSheet(i);
					caveSheet.addAll(sheet);
					i++;
				}
			}
		}
		else {
			// neuer Sheet mit Nummer 0
			newSheet = new Sheet(0,"");
			// Without a selection, or with no sheets at all, the new sheet gets number 0
			// regardless of existing sheets.
			caveSheet.add(newSheet);
		}

		return newSheet;
	}

	/**
	 * Löscht alle selektierten Sheets
	 * @param selectedSheets - Liste der selektierten Sheets
	 */
	public void deleteSheets(ObservableList<Sheet> selectedSheets) {
		if (selectedSheets.size()>0 && caveSheet.size()>0) {
			caveSheet.removeAll(selectedSheets);
			ObservableList<Sheet> sheetsToUpdate = FXCollections.observableArrayList(sortedSheets);
			// The remaining sheets are renumbered densely from 0 in their previous order.
			caveSheet.removeAll(sheetsToUpdate);

			int i=0;
			for (Sheet sheet : sheetsToUpdate) {
				sheet.setSheet(i);
				caveSheet.add(sheet);
				i++;
			}
		}
	}

	/**
	 * Neue Linien nach dem Muster der selektierten Linie erzeugen
	 * @param template - die selektierte Linie
	 * @param id - ID der ersten neuen Linie
	 * @param count - Anzahl der Linien die erzeugt werden
	 * @param first - Erste Linie am Anfang einer Station
	 */
	public ObservableList<Linie> newLines(Linie template, long id, int count, boolean first) {
		ObservableList<Linie> newLines = FXCollections.observableArrayList();
		
		for (int i=0; i<count; i++) {
			Linie linie = new Linie();
			linie.setCave(template.getCave());
			linie.setCave_id(template.getCave_id());
			linie.setHöhle(template.getCave().getHöhle());
			linie.setId(id+i);

			// A single new line continues from the template's end station. For example, Punkt "7"
			// gives RefPunkt 7 and Punkt 8. A non-numeric Punkt such as "7a" is copied unchanged.
			if (!first && count <=1 && !template.getPunkt().isEmpty()) {
				// an den Endpunkt der Vorlage anhängen, Punktnummer hochzählen
				linie.setRefGang(template.getGang());
				linie.setRefPunkt(template.getPunkt());
				
				linie.setGang(template.getGang());
				linie.setPunkt(template.getPunkt());
				try {linie.setPunkt(String.format("%d", Long.parseLong(template.getPunkt())+1));} catch (Exception e) {}
			}
			else {
				// Several lines, or a line at the start of a station, copy the template's stations
				// unchanged.
				linie.setRefGang(template.getRefGang());
				linie.setRefPunkt(template.getRefPunkt());
				
				linie.setGang(template.getGang());
				linie.setPunkt(template.getPunkt());
			}

			linie.setRichtung(template.getRichtung());
			
			linie.setGerät(template.getGerät());
			linie.setFarbe(template.getFarbe());
			linie.setEbene(template.getEbene());
			linie.setVermesser(template.getVermesser());
			linie.setDatum(template.getDatum());
			newLines.add(linie);
		}
		
		return newLines;
	}

	// FILEHANDLER

	public void newFile() { fileHandler.newFile(); }
	public boolean openFile(File file) { return fileHandler.openFile(file); }
	public void saveFile(File file) { fileHandler.saveFile(file); }

	// IMPORTER
	public boolean importFile(File file) { return fileHandler.importFile(file); }
	public void importTabelle(File file, boolean delete) { importer.importTabelle(file, delete); }
	public void importSurvey(File file, Setup setup) { importer.importSurvey(file,setup); }

	// EXPORTER
	public void exportFile(File file, ObservableList<Höhle> selectedcaves) { fileHandler.exportFile(file, selectedcaves); }
	// setup
	public boolean loadSettings(File file) { return fileHandler.loadSettings(file); }

	// Höhlen
	public boolean exportHöhlen(File file, ObservableList<Höhle> caveList) { return exporter.exportHöhlen(file, caveList); }
	public boolean exportVermesser(File file, ObservableList<Vermesser> vermesserList) { return exporter.exportVermesser(file, vermesserList); }
	// Tabelle
	public boolean exportTabelle(File file, ObservableList<Linie> caveData) { return exporter.exportTabelle(file, caveData); }
	// DXF
	public void exportDXF(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) { exporter.exportDXF(file, caveList, caveData, setup, ribbon, farben); }
	// QRCode
	public void exportQRCode(Höhle höhle, File file) { exporter.exportQRCode(höhle, file); } 
	// Google Earth
	public boolean exportGoogleEarth(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) { return exporter.exportGoogleEarth(file, caveList, caveData, grayData, setup, ribbon, farben); }
	// GeoJSON
	public boolean exportGeoJSON(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) { return exporter.exportGeoJSON(file, caveList, caveData, grayData, setup, ribbon, farben); }
	// Overlay
	public boolean exportOverlay(File file, File pngFile, ObservableList<Höhle> caveList, Point2D pmin, Point2D pmax) { return exporter.exportOverlay(file, pngFile, caveList, pmin, pmax); }
	// GPX
	public void exportGPX(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) { exporter.exportGPX(file, caveList, caveData, setup, ribbon, farben); }
	// JavaCaveRender
	public void exportJavaCaveRender(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, ObservableList<Linie> grayData, Setup setup, Ribbon ribbon, Farben farben) { exporter.exportJavaCaveRender(file, caveList, caveData, grayData, setup, ribbon, farben); }
	// PocketTopo
	public void exportPocketTopo(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Setup setup, Ribbon ribbon, Farben farben) { exporter.exportPocketTopo(file, caveList, caveData, setup, ribbon, farben); }

	/**
	 * Export der Höhle als GLTF 3D-Modell
	 * @param file	  - zu speichernde GLTF-Datei
	 * @param caveList	  - exportierte Höhlen
	 * @param caveData	  - exportierte Linien
	 * @param ansichtVolumen	  - Ansicht für die GLTF-Datei
	 * @param ribbon	  - Daten des Ribbons für Settings
	 * @param farben	  - Daten der Farben
	 * @param textureData	  - Texturdaten
	 */
	public void exportGLTF(File file, ObservableList<Höhle> caveList, ObservableList<Linie> caveData, Ansicht ansichtVolumen, Ribbon ribbon, Farben farben, byte[] textureData) { exporter.exportGLTF(file, caveList, caveData, ansichtVolumen, ribbon, farben, textureData); }
}
