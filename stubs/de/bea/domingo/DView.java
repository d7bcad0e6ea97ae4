/*
 * STAND-IN: not the domingo library. A view of the local Domino stand-in (see DDatabase): it lists
 * the documents its declared selection formula picks (all documents without one), in NoteID order.
 */
package de.bea.domingo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DView {
	private final DDatabase db;
	private final String selection;
	private final String[] keyItems;

	DView(DDatabase db, String selection, String keys) {
		this.db = db;
		this.selection = selection;
		this.keyItems = keys.trim().equals("") ? new String[0] : keys.split("\\s*,\\s*");
	}

	public Iterator<DDocument> getAllDocuments() {
		return documents().iterator();
	}

	/**
	 * Documents of the view whose key items (the view's "keys" attribute, in order) match the given
	 * keys: text keys match ignoring case, whole values when exact, else as a prefix; Calendar keys
	 * match equal date-time values.
	 */
	public Iterator<DDocument> getAllDocumentsByKey(List keys, boolean exact) {
		if( keys.size() > keyItems.length ) {
			throw new IllegalArgumentException("The view has " + keyItems.length + " key columns, " + keys.size() + " keys given");
		}
		List<DDocument> hits = new ArrayList<DDocument>();
		for(DDocument doc : documents()) {
			boolean all = true;
			for(int i=0; i<keys.size(); i++) {
				Object key = keys.get(i);
				boolean any = false;
				for(Object v : doc.values(keyItems[i])) {
					if( key instanceof Calendar && v instanceof Calendar ) {
						any = any || ((Calendar)key).getTimeInMillis() == ((Calendar)v).getTimeInMillis();
					}
					else if( v instanceof String ) {
						String s = (String)v, k = String.valueOf(key);
						any = any || (exact ? s.equalsIgnoreCase(k) : s.regionMatches(true, 0, k, 0, k.length()));
					}
				}
				all = all && any;
			}
			if( all )  hits.add(doc);
		}
		return hits.iterator();
	}

	private List<DDocument> documents() {
		return db.select(selection.trim().equals("") ? new ArrayList<String[]>() : DDatabase.parseFormula(selection));
	}
}
