package de.bratator.draw;

import de.bratator.BrataTor;
import de.bratator.enums.KeyModusTypes;
import de.bratator.model.Setup;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javax.xml.bind.annotation.XmlType;

/**
 * Zeichnung mit der kompletten Liste für die Elemente
 *
 */
@XmlType(propOrder = { "drawing_id", "bezeichnung","displayType","maßstab","drawGrid","drawMesslinien","regel","auswahl", "selected", "draftFile", "draftX", "draftY", "draftZoom", "draftAngle", "draftMirror", "draftDisplay", "elements" })
public class Zeichnung {
	
	private double xZeichnung;										// Parameter für das Speichern als Draft-Datei
	private double yZeichnung;										// Verschiebung der Zeichnung
	
	// The extractor makes the list report an update whenever an element's order or selected
	// property changes, not only when elements are added or removed.
	private ObservableList<Element> elements = FXCollections.observableArrayList( 
			element -> new Observable[] { element.orderProperty(), element.selectedProperty() } );  	// Element-Liste
	
    private ObservableList<Element> undoList = FXCollections.observableArrayList();					// Undo-Liste pro Zeichnung
    private ObservableList<Element> redoList = FXCollections.observableArrayList();					// Redo-Liste pro Zeichnung
	
	private Bezier b = new Bezier();          														// Klasse für Bezier-Kurven
	
	// The three lists are parallel: one index links the requested name, the resolved path and the
	// image.
	private ArrayList<String> cacheImagePath = new ArrayList<>();									// Cache für einzulesende Hintergund-Bilder
	private ArrayList<String> cacheImageFile = new ArrayList<>();	                                //  (Dateiname aus der Draft-Datei) 
	private ArrayList<Image> cacheImage = new ArrayList<>();	                          			//  echte Dateinamen und Bild-Elemente 
	
	// Referenz auf die Hauptklasse / wird gesetzt durch den Aufruf von setMainApp
	BrataTor mainApp;
	
	/**
	 * Hilfsroutinen Split
	 */
	
	public void clipSelected( Point2D mouse, KeyModusTypes mode ) {
		
		Element toClip = null;
		Element element1 = null;
		Element element2 = null;
		Point2D bestpoint = null;
		int bestindex = 0;
		double length1 = 0, length2 = 0;
		double bestdist = Double.MAX_VALUE;
		
		for ( Element element : elements ) {
			if ( element.isSelected() &&
					  (  ( getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() >= 2 )
					  || ( getDrawGroup(element.getType()) == DrawGroup.STRAIGHT && element.getPath().size() == 2 )
					  ) 
				) {
				
				toClip = element;
				element1 = element.clone();
				element2 = element.clone();
				double precision = 0.001;
				
				bestpoint = element.getPoint().add( element.getPath().get(0) ) ;
				for (int i=0; i < element.getPath().size() - 1; i++ )
					for (double j=0; j < 1.0; j+=precision ) {
						Point2D currentpoint;
						if ( getDrawGroup(element.getType()) == DrawGroup.LINE )
							currentpoint = element.getPoint().add(b.bezierInterpolation(j,   // Bezier-Kurve berechnen
											element.getBezier().get(3 * i),
											element.getBezier().get(3 * i + 1),
											element.getBezier().get(3 * i + 2),
											element.getBezier().get(3 * i + 3)));
						else
							currentpoint = new Point2D( element.getPath().get(i).getX() + j*element.getPath().get(i+1).getX(),
									element.getPath().get(i).getY() + j*element.getPath().get(i+1).getY() ).add(element.getPoint()) ;
						
						if (currentpoint.distance(mouse) < bestdist) {
							bestpoint = currentpoint;
							bestindex = i;
							bestdist = currentpoint.distance(mouse);
						}
					}
				
				// The first piece keeps the original origin: points 0 to bestindex, then the split
				// point relative to that origin.
				ArrayList<Point2D> path1 = new ArrayList<>();
				for (int i=0; i <= bestindex; i++ )
					path1.add(element.getPath().get(i));

				path1.add(bestpoint.subtract(element.getPoint()));
				element1.setPath(path1);
				if ( getDrawGroup(element.getType()) == DrawGroup.LINE ) element1.setBezier( b.interpolate( element1.getPath(), element1.getCurve() ) );	
				element1.setSelected(false);
				
				// The second piece gets the split point as its origin. Its remaining points are
				// re-based, e.g. origin (10,10) and point (5,0) give absolute (15,10); with a
				// split at (12,10) this becomes (3,0).
				element2.setX( bestpoint.getX());
				element2.setY( bestpoint.getY());
				ArrayList<Point2D> path2 = new ArrayList<>();
				path2.add(new Point2D(0,0));
				for (int i=bestindex + 1; i < element.getPath().size(); i++ )
					path2.add(element.getPoint().add(element.getPath().get(i)).subtract(bestpoint));  // Relativkoordinaten zum neuen Ausgangspunkt
				
				element2.setPath(path2);
				// The second piece always uses curve 0.25, while the first keeps the original
				// element's curve.
				if ( getDrawGroup(element.getType()) == DrawGroup.LINE ) element2.setBezier( b.interpolate( element2.getPath(), 0.25 ) );	
				element2.setSelected(false);
				
				break;   // nur für den ersten Kandidaten
				
			} // if ( element.isSelected()... 
		} // for ( Element element : elements )
		
		if ( toClip != null ) {

	       	// Lengths are summed over straight path segments, not along the Bezier curve.
	       	for (int i=0; i < element1.getPath().size() - 1; i++ ) length1+= element1.getPath().get(i).distance( element1.getPath().get(i+1)); 
        	for (int i=0; i < element2.getPath().size() - 1; i++ ) length2+= element2.getPath().get(i).distance( element2.getPath().get(i+1)); 
				
			// All removes and adds of one command share this group, one above the newest group in
			// undoList (0 when it is empty), so undoLast reverts them as a single step.
			int undo = 0;
			if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
			
			remove(toClip, undo);		//  alter Pfad wird gelöscht
			
	        // CTRL keeps both pieces and selects the longer one. NONE keeps the longer piece, and
	        // any other mode keeps the shorter one. With equal lengths element2 is kept in every
	        // mode except CTRL.
	        if (mode == KeyModusTypes.CTRL) {	//  beide Elemente hinzufügen, das längere anwählen
	        		if ( length1 > length2 ) element1.setSelected(true);
	        			else element2.setSelected(true);
	        		add(element1, undo);	
	        		add(element2, undo);	// Anfügen an UndoGroup = alte
	        }
	        else if ( ( length1 > length2 && mode==KeyModusTypes.NONE) || ( length1 < length2 && mode!=KeyModusTypes.NONE) )
		           	add(element1, undo);	// längeres Element auswählen, wenn kein Modus
			else add(element2, undo);	// höchste Priorität hat natürlich der Modus!

		}
		
		// The redo list is cleared even when no element was clipped.
		redoList.clear(); // Redo-Liste löschen, zur Vorsicht
	}

	
	/*
	 * Punkt auf Linie in der Nähe löschen
	 */
	public void deletePoint(  Point2D mouse ) {
		
		Element toDelete = null;
		Element result = null;
		Point2D bestpoint = null;
		int bestindex = 0;

		double bestdist = Double.MAX_VALUE;
		
		for ( Element element : elements ) {
			if ( element.isSelected() &&
					  ( getDrawGroup(element.getType()) == DrawGroup.LINE && element.getPath().size() > 2 )
				)
			{
				toDelete = element;
				result = element.clone();
				
				// The last path point is never a candidate. Together with size > 2, at least two
				// points always remain.
				for (int i=0; i < element.getPath().size() - 1; i++ )

					if ( element.getPath().get(i).add(element.getPoint()).distance(mouse) < bestdist) {
						bestpoint =  element.getPath().get(i);
						bestindex = i;
						bestdist = bestpoint.add(element.getPoint()).distance(mouse);
					}
							   
				Point2D zero;
				// Points are re-based by zero and the origin shifts by zero, so absolute positions
				// stay unchanged. E.g. origin (10,10) and path (0,0),(4,0),(8,0): deleting index 0
				// gives origin (14,10) and path (0,0),(4,0).
				if (bestindex == 0)	zero = result.getPath().get(1);		// am Anfang wird der zweite Punkt zum ersten
					else zero = result.getPath().get(0);				// sonst Ursprung ändern

				
				// The loop below reads the original element's path after this clear, so result
				// must hold its own path list.
				result.getPath().clear();
				result.setPoint( result.getPoint().add( zero ) );   // Neuer Punkt addiert
				
				for (int i=0; i < element.getPath().size(); i++ )
					if ( i != bestindex )  		// alle Punkte außer dem löschen
						result.getPath().add(element.getPath().get(i).subtract( zero ));   // plus jeweilige Verschiebung
				
				break;   // nur für den ersten Kandidaten
				
			} // if ( element.isSelected()... 
		} // for ( Element element : elements )
		
		if ( toDelete != null ) {
			int undo = 0;
			if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
			
			remove(toDelete, undo);		//  alter Path wird gelöscht
			result.setBezier( b.interpolate(result.getPath(), result.getCurve() ) );	
			result.setSelected(true);
			add(result, undo);		// Anfügen an UndoGroup = alte
			redoList.clear(); // Redo-Liste löschen, zur Vorsicht
		}
		
	}	// deletePoint
	

	/**
	 * zwei Linien verbinden
	 */
	public void connectLines() {
		
		Element toConnect1 = null;
		Element toConnect2 = null;
		Element result = null;
		
		for ( Element element : elements ) {
			
			if ( element.isSelected() && getDrawGroup(element.getType()) == DrawGroup.LINE && 
					element.getPath().size() >= 2 ) {
				
				if ( toConnect1 == null )  toConnect1 = element;
				else {
					toConnect2 = element;
					break;
				}
			}
			// Every element visited is deselected, including the first candidate. The loop breaks
			// before the second one, and elements after it keep their selection.
			element.setSelected(false);
		}
	
		if ( toConnect1 == null || toConnect2 == null ) return;   // Nix zum Verbinden da
		
		// Endpunkt-Kombinationen durchspielen und Minimum berechnen :)
		int undo = 0;
		if ( undoList.size() > 0 ) undo = undoList.get(undoList.size()-1).getUndoGroup() + 1;
		
		Point2D start1 = toConnect1.getPoint();
		Point2D end1 = toConnect1.getPoint().add( toConnect1.getPath().get( toConnect1.getPath().size()-1 ));
		Point2D start2 = toConnect2.getPoint();
		Point2D end2 = toConnect2.getPoint().add( toConnect2.getPath().get( toConnect2.getPath().size()-1 ));
		
		double ss = start1.distance(start2);
		double se = start1.distance(end2);
		double es = end1.distance(start2);
		double ee = end1.distance(end2);
		
		double min = Math.min(ss, Math.min(se, Math.min(es, ee)));
		
		// Ties are resolved in the order ss, se, es, ee. In each case the joining point of the
		// appended line is skipped, since it meets the other line's end.
		if ( ss == min ) {
			result = toConnect1.clone();
			result.getPath().clear();
			result.setPoint(end1);
			
			// Line 1 is reversed, so its former end becomes the new origin, and all points are
			// taken relative to end1.
			for (int i=toConnect1.getPath().size() - 1; i>=0; i-- )
				result.getPath().add( start1.add(toConnect1.getPath().get(i)).subtract( end1 ));
				
			for (int i=1; i< toConnect2.getPath().size(); i++ )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( end1 ));
		}
		else if ( se == min ) {
			// Line 2 comes first here, so line 1's points are re-based onto line 2's origin.
			result = toConnect2.clone();
			for (int i=1; i< toConnect1.getPath().size(); i++ )
				result.getPath().add( start1.add(toConnect1.getPath().get(i)).subtract( start2 ));
			
		} 
		else if ( es == min ) {
			result = toConnect1.clone();
			for (int i=1; i< toConnect2.getPath().size(); i++ )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( start1 ));
			
		}
		else if ( ee == min ) {
			result = toConnect1.clone();
			
			// Line 2 is appended reversed, starting at its second-to-last point.
			for (int i=toConnect2.getPath().size() - 2; i>=0; i-- )
				result.getPath().add( start2.add(toConnect2.getPath().get(i)).subtract( start1 ));
			
		}
		
		if ( result != null ) {
			remove(toConnect1, undo);		//  alter Path wird gelöscht
			remove(toConnect2, undo);
			
			result.setBezier( b.interpolate(result.getPath(), result.getCurve() ) );
			result.setSelected(true);
			add(result, undo);		// Anfügen an UndoGroup = alte
			redoList.clear(); // Redo-Liste löschen, zur Vorsicht
		}
		
	}
	
	/**
	 * rückgängig machen
	 */
	public void undoLast() {	// undoGroup ist für jeden Befehl eindeutig
		
		if ( undoList.size() == 0 ) return;  // nix zu undo
		
		int group = undoList.get(undoList.size()-1).getUndoGroup();
		int next = 0;
        if ( redoList.size() > 0 ) next = redoList.get(redoList.size()-1).getUndoGroup() + 1;
		
		// Every entry carrying the top group is processed together. Each is renumbered to one
		// above the newest redo group, so redoLast replays them again as one step.
		while ( undoList.size() > 0 && group == undoList.get(undoList.size()-1).getUndoGroup() )
		{
			Element element = undoList.get(undoList.size()-1);
			element.setUndoGroup(next);
			element.setSelected(false);
			
			if ( element.getUndoCommand() == UndoCommand.ADD ) {	// Add wird zu Remove
				// ADD is reversed by taking the referenced element out of the drawing. REMOVE puts
				// it back at the end of the list, not at its old position.
				if ( element.getUndoRef() != null ) elements.remove(element.getUndoRef());  // Sicherheitsnetz
				redoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.REMOVE ) {   // Remove wird zu Add
				if ( element.getUndoRef() != null ) elements.add(element.getUndoRef());   // Sicherheitsnetz
				redoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.CHANGE ) {   // Änderung
				// A CHANGE entry is not moved to redoList itself. A clone of the referenced
				// element, carrying the new group, is pushed there instead.
				if ( element.getUndoRef() != null ) {
					element.getUndoRef().setSelected(false);
					redoList.add(element.getUndoRef().clone()); // alten Zustand merken
					redoList.get( redoList.size() - 1 ).setUndoGroup( next );
					element.copy(element.getUndoRef());  // alten Zustand wieder zurückspielen
				}
			}
			
			undoList.remove(undoList.size()-1); // und hier von hinten
		}
		
	}
	
	
	/**
	 * redo
	 */
	public void redoLast() {	// undoGroup ist für jeden Befehl eindeutig
		
		if ( redoList.size() == 0 ) return;  // nix zu redo
		
		int group = redoList.get(redoList.size()-1).getUndoGroup();
		int next = 0;
        if ( undoList.size() > 0 ) next = undoList.get(undoList.size()-1).getUndoGroup() + 1;
		
		// This mirrors undoLast: entries move back to undoList under one group above the newest
		// undo group.
		while ( redoList.size() > 0 && group == redoList.get(redoList.size()-1).getUndoGroup() )
		{
			Element element = redoList.get(redoList.size()-1);
			element.setUndoGroup(next);
			element.setSelected(false);
			
			if ( element.getUndoCommand() == UndoCommand.ADD ) {	// Add erneut ausführen
				if ( element.getUndoRef() != null ) elements.add(element.getUndoRef());  // Sicherheitsnetz
				undoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.REMOVE ) {   // Remove erneut ausführen
				if ( element.getUndoRef() != null ) elements.remove(element.getUndoRef());   // Sicherheitsnetz
				undoList.add(element);
			}
			else if ( element.getUndoCommand() == UndoCommand.CHANGE ) {   // Änderung
				if ( element.getUndoRef() != null ) {
					element.getUndoRef().setSelected(false);
					undoList.add(element.getUndoRef().clone()); // alten Zustand merken
					undoList.get( undoList.size() - 1 ).setUndoGroup( next );
					element.copy(element.getUndoRef());  // alten Zustand wieder zurückspielen
				}

			}
			
			redoList.remove(redoList.size()-1);
		}
        deselectAll();
	}
	
	
	/**
	 * Zeichnungsdaten ermitteln
	 */
	public void calcZeichnung( Setup setup, double scale ) {

		// The bounds start at the extremes so the first value always wins. Without elements they
		// stay there, leaving min greater than max. -Double.MAX_VALUE is used because
		// Double.MIN_VALUE is the smallest positive value.
		setMinx( Double.MAX_VALUE );
		setMiny( Double.MAX_VALUE );
		setMaxx( -Double.MAX_VALUE );
		setMaxy( -Double.MAX_VALUE );
			
		for ( Element element : elements ) {

			// Every coordinate is shifted by the drawing offset xZeichnung/yZeichnung.
			setMinx( Math.min( getMinx(), xZeichnung + element.getX() ) );
			setMiny( Math.min( getMiny(), yZeichnung + element.getY() ) );
			setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() ) );
			setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() ) );
			
			for (int i=0; i < element.getPath().size(); i++ ) {
				setMinx( Math.min( getMinx(), xZeichnung + element.getX() + element.getPath().get(i).getX() ) );
				setMiny( Math.min( getMiny(), yZeichnung + element.getY() + element.getPath().get(i).getY() ) );
				setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + element.getPath().get(i).getX() ) );
				setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + element.getPath().get(i).getY() ) );
			}
			
			String font = "";
			switch( element.getType() ) {
			
				case TEXT_A :
					font = setup.getFont1();
					break;
				case TEXT_T :
					font = setup.getFont2();
					break;
				case TEXT_C:
					font = setup.getFont3();
					break;
				case TEXT_N:
					font = "Arial";
					break;
					
				case CIRCLE: case CIRCLE_FILL:
					double radius = 0;
					// The radius is the length of the second path point. Without one it is 0, and
					// only the centre is counted.
					if ( element.getPath().size() >= 2 ) radius = Math.abs(element.getPath().get(1).magnitude());
					
					setMinx( Math.min( getMinx(), xZeichnung + element.getX() - radius ) );
					setMiny( Math.min( getMiny(), yZeichnung + element.getY() - radius ) );
					setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + radius ) );
					setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + radius ) );
					break;
					
			}
			
			// Tricky - Höhe und Breite des Textes ermitteln
			
			if (!font.isEmpty() && element.getText() != null) {
				
				// E.g. element scale 12 with scale 100 gives 12/72*2.54 = 0.4233.
				double fontsizeInMM = element.getScale() / 72.0 * 2.54 * scale / 100.0;
				
				Text text = new Text(element.getText());
				text.setFont( new Font(font, element.getScale() ) );
				// The text width is measured with the element scale as font size, plus a quarter
				// of the font size as margin.
				double textLength = text.getLayoutBounds().getWidth() / 72.0 * 2.54 * scale / 100.0 + fontsizeInMM / 4; // 1/4 Zeichen als Rand
				double left = 0;
				double right = 0;
				if (element.getAlign() == FontAlign.LEFT ) {
					left = 0;
					right = textLength;
				}
				else if (element.getAlign() == FontAlign.RIGHT ) {
					left = -textLength;
					right = 0;
				}
				else {
					left = -textLength/2;
					right = textLength/2;					
				}

				int anzahlZeilen = 1;   // Newline's im Text finden, um die Höhe mehrzeiliger Texte zu schätzen
				for ( int i=0; i < element.getText().length(); i++  )
					if ( element.getText().charAt(i) == '\n' ) anzahlZeilen++;
				
				setMinx( Math.min( getMinx(), xZeichnung + element.getX() + left ) );
				// Half the height is estimated as size * lines / 1.75. E.g. 0.4233 and 2 lines
				// give 0.484 above and below the anchor.
				setMiny( Math.min( getMiny(), yZeichnung + element.getY() - fontsizeInMM * anzahlZeilen / 1.75) );
				setMaxx( Math.max( getMaxx(), xZeichnung + element.getX() + right ) );
				setMaxy( Math.max( getMaxy(), yZeichnung + element.getY() + fontsizeInMM * anzahlZeilen / 1.75) );
				
			}
			
		}
		
	}
	
	
	/**
	 * Bezier-Kurven neu berechnen bei change pro Element
	 */
	public void calcBezier() {
		
		double curve = 0;
		
		for ( Element element : elements ) {
			
			// Polylines get curve 0 regardless of their type, because this test comes first.
			if ( element.isPolyline() ) curve = 0;
			else if ( element.getType() == DrawTypes.LINE_P ) curve = 0.1;
			else if ( element.getType() == DrawTypes.DEBRIS ) curve = 0.15;
			else if ( element.getType() == DrawTypes.STONE ) curve = 0.2;
			else curve = 0.25;
			
			element.setCurve( curve );
			element.setBezier( b.interpolate(element.getPath(), element.getCurve()) );	
		}
  	
	}
	
	
	/*
	 *   Punkt finden, der in der Nähe liegt
	 *   
	 *   maxdist = Max. Distanz
	 */
	public Point2D findClosest( Point2D mouse, double maxdist, DrawTypes type ) {
		
		double dist = Double.MAX_VALUE;
		double bestdist = Double.MAX_VALUE;
		Point2D bestpoint = null;

		// Steine, Schutt u.ä. ignorieren
		if ( type == DrawTypes.DEBRIS || type == DrawTypes.STONE || type == DrawTypes.ROCK  ) return null;
		
		for ( Element element : elements ) {
			
			// Steine, Schutt u.ä. erstmal ignorieren
			// Alle Linien (die will ich ziehen).
			// Umgekehrt Punkte ignorieren, die kommen aus der Linie
			// alles andere erstmal trotzdem ignorieren (Ich will Linien an Linien an Linien ziehen?)
			if ( element.getType() == DrawTypes.DEBRIS || element.getType() == DrawTypes.STONE || element.getType() == DrawTypes.ROCK  ) continue;
			// Only the absolute start and end points are candidates, never interior points. Line
			// types snap to line types, PROFIL to PROFIL, SURVEY and SURVEY_DASH to each other,
			// and POINT to survey ends.
			if ( element.getPath().size() >= 2 && 
				 ( ( getDrawGroup( type ) == DrawGroup.LINE && getDrawGroup( element.getType() ) == DrawGroup.LINE )
					|| (type == DrawTypes.PROFIL && element.getType() == DrawTypes.PROFIL)
					|| (type == DrawTypes.SURVEY && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.SURVEY_DASH && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.SURVEY && element.getType() == DrawTypes.SURVEY_DASH)
					|| (type == DrawTypes.SURVEY_DASH && element.getType() == DrawTypes.SURVEY_DASH)
					|| (type == DrawTypes.POINT && element.getType() == DrawTypes.SURVEY)
					|| (type == DrawTypes.POINT && element.getType() == DrawTypes.SURVEY_DASH)
					)
				) {
				
					// Jetzt alle Start- und Endpunkte :=)
				
					dist = mouse.distance(element.getPoint());
					if (dist < bestdist) {
						bestdist = dist;
						bestpoint = element.getPoint();
					}
					
					dist = mouse.distance(element.getPoint().add( element.getPath().get(element.getPath().size()-1) ) );
					if (dist < bestdist) {
						bestdist = dist;
						bestpoint = element.getPoint().add( element.getPath().get(element.getPath().size()-1 ));
					}
			}
			
			else if ( ( type == DrawTypes.SURVEY || type == DrawTypes.SURVEY_DASH ) && element.getType() == DrawTypes.POINT ) {
				dist = mouse.distance(element.getPoint());
				if (dist < bestdist) {
					bestdist = dist;
					bestpoint = element.getPoint();
				}
			}
			
			
		}
		
		// maxdist is inclusive.
		if (bestdist <= maxdist) return bestpoint;
		return null;
	}	
	
	
	// Referenz auf die Hauptklasse setzen
	public void setMainApp(BrataTor mainApp) {
		this.mainApp = mainApp;
	}
	
	// Bild -einmalig- in den Cache laden 
	public Image getCacheImage( String filename_old ) {
		
		for (int i=0; i < cacheImagePath.size(); i++) {
			if ( cacheImagePath.get(i).equals(filename_old) )
				return cacheImage.get(i);
		}
		
		// Neu in den Cache laden
		if ( !filename_old.isEmpty() ) {
			File f = new File(filename_old);
			if ( f != null ) {
				// When the file is missing, the same file name is looked up in the folder of the
				// open file. This needs mainApp to be set.
				if ( !f.exists() && mainApp.getFile() != null ) {
					f = new File ( mainApp.getFile().getParent(), f.getName() );
				}
				if ( f != null && f.exists() ) {
					Image img = new Image("file:///" + f.getPath() ); 
					// Only successful loads are cached, so a missing file is searched again on
					// every call.
					cacheImagePath.add(filename_old);
					cacheImageFile.add(f.getPath());
					cacheImage.add(img);
					return img;
				}
			}
		}
		
		return null;
	}
	
	// This returns the resolved path only for names already loaded through getCacheImage,
	// otherwise null.
	public String getCacheImageFile( String filename_old ) {
		
		for (int i=0; i < cacheImagePath.size(); i++) {
			if ( cacheImagePath.get(i).equals(filename_old) )
				return cacheImageFile.get(i);
		}
		return null;
	}
		

}
