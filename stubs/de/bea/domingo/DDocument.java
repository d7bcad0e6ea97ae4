/*
 * STAND-IN: not the domingo library. A document of the local Domino stand-in (see DDatabase):
 * a working copy of a stored document, written back by save().
 */
package de.bea.domingo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DDocument {
	private final DDatabase db;
	private String noteId;
	private final String unid;
	private final TreeMap<String, List<Object>> items;
	private boolean recycled = false;

	DDocument(DDatabase db, String noteId, String unid, TreeMap<String, List<Object>> items) {
		this.db = db;
		this.noteId = noteId;
		this.unid = unid;
		this.items = items;
	}

	/** The first value of a text item; "" when the item is missing, empty or not text. */
	public String getItemValueString(String name) {
		List<Object> v = values(name);
		return !v.isEmpty() && v.get(0) instanceof String ? (String)v.get(0) : "";
	}

	/** The first value of a date-time item; null when the item is missing, empty or not a date-time. */
	public Calendar getItemValueDate(String name) {
		List<Object> v = values(name);
		return !v.isEmpty() && v.get(0) instanceof Calendar ? (Calendar)((Calendar)v.get(0)).clone() : null;
	}

	/** All values of the item (String or Calendar); an empty list when the item is missing. */
	public List<Object> getItemValue(String name) {
		return new ArrayList<Object>(values(name));
	}

	/** Replaces the item (or creates it) with the single text value. */
	public void replaceItemValue(String name, String value) {
		checkRecycled();
		List<Object> v = new ArrayList<Object>();
		v.add(value);
		items.put(name, v);
	}

	/** Adds the text value to the item's values, creating the item when it is missing. */
	public void appendItemValue(String name, String value) {
		checkRecycled();
		List<Object> v = items.get(name);
		if( v == null ) {
			v = new ArrayList<Object>();
			items.put(name, v);
		}
		v.add(value);
	}

	/**
	 * Applies the form named by the Form item, as the database file declares it: defaults fill
	 * missing or empty items, datetime fields turn their text values into date-time values, then
	 * required fields must not be empty. Returns false when a value does not convert or a required
	 * field is empty. A form the database does not declare is an error, as in Domino.
	 */
	public boolean computeWithForm() {
		checkRecycled();
		String formName = getItemValueString("Form");
		Element form = db.store().declared("form", formName);
		if( form == null ) {
			throw new IllegalStateException("Cannot locate form: " + formName);
		}
		boolean ok = true;
		NodeList fields = form.getElementsByTagName("field");
		for(int i=0; i<fields.getLength(); i++) {
			Element f = (Element)fields.item(i);
			String name = f.getAttribute("name");
			if( f.hasAttribute("default") && isEmpty(values(name)) )  replaceItemValue(name, f.getAttribute("default"));
			if( f.getAttribute("type").equals("datetime") ) {
				List<Object> converted = new ArrayList<Object>();
				for(Object v : values(name)) {
					Object c = v instanceof String ? (((String)v).trim().equals("") ? null : DDatabase.Store.parseDate(((String)v).trim())) : v;
					if( c != null )  converted.add(c);
					else if( !((String)v).trim().equals("") )  ok = false;
				}
				if( items.containsKey(name) )  items.put(name, converted);
			}
			if( f.getAttribute("required").equals("true") && isEmpty(values(name)) )  ok = false;
		}
		return ok;
	}

	public boolean save() {
		return save(false);
	}

	/**
	 * Writes the document to the database; false when it has been removed from it meanwhile.
	 * force changes nothing here: the stand-in keeps no edit history, so saves never conflict.
	 */
	public boolean save(boolean force) {
		checkRecycled();
		return db.store().save(this);
	}

	/** Deletes the document from the database; false when it was never saved or is gone already. */
	public boolean remove() {
		checkRecycled();
		return !noteId.equals("") && db.store().remove(noteId);
	}

	/** The NoteID in hex; "" until the document is first saved. */
	public String getNoteID() {
		return noteId;
	}

	public String getUniversalID() {
		return unid;
	}

	/** Releases the document; any later use of it fails. */
	public void recycle() {
		recycled = true;
	}

	List<Object> values(String name) {
		checkRecycled();
		List<Object> v = items.get(name);
		return v == null ? new ArrayList<Object>() : v;
	}

	TreeMap<String, List<Object>> items() {
		return items;
	}

	String noteId() {
		return noteId;
	}

	void saved(String id) {
		noteId = id;
	}

	private static boolean isEmpty(List<Object> values) {
		for(Object v : values) {
			if( !(v instanceof String) || !((String)v).equals("") )  return false;
		}
		return true;
	}

	private void checkRecycled() {
		if( recycled )  throw new IllegalStateException("Object has been removed or recycled");
	}
}
