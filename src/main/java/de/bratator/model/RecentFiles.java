/*
 * Keeps up to ten file names, newest first, stored under the user preference keys recentFile0 to
 * recentFile9; each add or remove writes all ten keys back at once.
 */
package de.bratator.model;

import de.bratator.BrataTor;

import java.util.Vector;
import java.util.prefs.Preferences;

public class RecentFiles {
	Preferences prefs = Preferences.userNodeForPackage(BrataTor.class);
	private Vector<String> recentFiles;
	
	public RecentFiles(){
		recentFiles = new Vector<String>();
		load();
	}

	public String get(int i){
		if(i>=0 && i<recentFiles.size())
			return recentFiles.get(i);
		else
			return "";
	}
	
	public void add(String filename){
		// Removing first moves a repeated name to the front instead of listing it twice.
		recentFiles.remove(filename);
		recentFiles.add(0,filename);
		while(recentFiles.size()>10)
			recentFiles.removeElementAt(recentFiles.size()-1);
		save();
	}

	public void remove(String filename){
		recentFiles.remove(filename);
		save();
	}

	public void load(){
		recentFiles.removeAllElements();
		for(int i=0;i<10;i++){
			// Unset keys load as empty strings, so the list always holds ten entries after load.
			String s=prefs.get(String.format("recentFile%d", i),"");
			recentFiles.add(i, s);
		}
	}
	
	public void save(){
		for(int i=0;i<recentFiles.size();i++)
			prefs.put(String.format("recentFile%d", i),recentFiles.get(i));
		// Blanks trailing keys so that slots left by remove are cleared.
		for(int i=recentFiles.size();i<10;i++)
			prefs.put(String.format("recentFile%d", i),"");		
	}
		
}
