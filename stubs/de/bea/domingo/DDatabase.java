/*
 * STAND-IN: not the domingo library. A database of the local Domino stand-in.
 *
 * A database is one XML file in the folder named by the system property "domingo.standin.dir"
 * (the database name is its path in that folder). Layout:
 *
 *   <database title="Orders" categories="Sales" delayupdates="false">
 *     <form name="Order">                        fields computeWithForm() works on
 *       <field name="Status" default="New"/>     default: set when the item is missing or empty
 *       <field name="Due" type="datetime"/>      datetime: text is converted to a date-time value
 *       <field name="OrderNo" required="true"/>  required: an empty item fails validation
 *     </form>
 *     <view name="vOrders" selection='Form="Order"' keys="OrderNo"/>
 *     <agent name="CloseAll" selection='Form="Order"'><set item="Status" value="Closed"/></agent>
 *     <document noteid="8F6" unid="32 hex digits">
 *       <item name="Form"><text>Order</text></item>
 *       <item name="Due"><datetime>2024-03-01T14:30:00</datetime></item>
 *     </document>
 *   </database>
 *
 * Documents have items (text or date-time values, each item a list), a NoteID (hex, given on the
 * first save, in steps of 4 as Domino does) and a UNID (32 hex digits, given on creation).
 * A view lists the documents its selection formula picks (all documents without one), in NoteID
 * order; a name that no <view> declares gives null. Formulas (view and agent selections and
 * search) are terms item="text" joined by "&", optionally after SELECT: a term holds when any
 * value of the item equals the text exactly (case-sensitive; a missing item counts as ""; a
 * date-time value never equals text); backslash escapes \" and \\ inside the text. Anything else
 * is refused as a formula error.
 * Every change is written to the file at once; databases opened in one JVM share one copy, which
 * is reloaded when the file changes on disk.
 */
package de.bea.domingo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DDatabase {
	private final Store store;
	private final String serverName;
	private final String dbName;

	DDatabase(Store store, String serverName, String dbName) {
		this.store = store;
		this.serverName = serverName;
		this.dbName = dbName;
	}

	public String getCategories() {
		return store.root().getAttribute("categories");
	}

	public String getTitle() {
		return store.root().getAttribute("title");
	}

	public boolean isDelayUpdates() {
		return "true".equals(store.root().getAttribute("delayupdates"));
	}

	/** The view the database file declares under this name (case-insensitive), or null. */
	public DView getView(String name) {
		Element e = store.declared("view", name);
		return e == null ? null : new DView(this, e.getAttribute("selection"), e.getAttribute("keys"));
	}

	/** The agent the database file declares under this name (case-insensitive), or null. */
	public DAgent getAgent(String name) {
		Element e = store.declared("agent", name);
		return e == null ? null : new DAgent(this, e);
	}

	/** A new, unsaved document with a fresh UNID and no items. */
	public DDocument createDocument() {
		return new DDocument(this, "", UUID.randomUUID().toString().replace("-", "").toUpperCase(), new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER));
	}

	/** Documents the selection formula picks, in NoteID order. */
	public Iterator<DDocument> search(String formula) {
		return select(parseFormula(formula)).iterator();
	}

	/**
	 * Full-text query of terms [item] = "text" joined by AND ([_Form] is the Form item); a term
	 * holds when a value of the item equals the text ignoring case. maxDocs 0 returns all hits.
	 */
	public Iterator<DDocument> fullTextSearch(String query, int maxDocs) {
		Matcher m = Pattern.compile("\\s*\\[([^\\]]+)\\]\\s*=\\s*\"([^\"]*)\"\\s*(AND\\b|$)", Pattern.CASE_INSENSITIVE).matcher(query);
		List<String[]> terms = new ArrayList<String[]>();
		int pos = 0;
		while( pos < query.length() && m.find(pos) && m.start() == pos ) {
			String item = m.group(1).trim();
			terms.add(new String[] { item.equalsIgnoreCase("_Form") ? "Form" : item, m.group(2) });
			pos = m.end();
		}
		if( terms.isEmpty() || pos < query.length() ) {
			throw new IllegalArgumentException("Query is not understandable: " + query);
		}
		List<DDocument> hits = new ArrayList<DDocument>();
		for(DDocument doc : select(new ArrayList<String[]>())) {
			boolean all = true;
			for(String[] t : terms) {
				boolean any = false;
				for(Object v : doc.values(t[0])) {
					if( v instanceof String && ((String)v).equalsIgnoreCase(t[1]) )  any = true;
				}
				all = all && any;
			}
			if( all && (maxDocs == 0 || hits.size() < maxDocs) )  hits.add(doc);
		}
		return hits.iterator();
	}

	@Override
	public String toString() {
		return serverName + "!!" + dbName;
	}

	Store store() {
		return store;
	}

	/** Snapshots of the stored documents every term matches (all documents for no terms). */
	List<DDocument> select(List<String[]> terms) {
		List<DDocument> docs = new ArrayList<DDocument>();
		synchronized( store ) {
			store.refresh();
			for(Map.Entry<String, Note> e : store.notes.entrySet()) {
				DDocument doc = new DDocument(this, e.getKey(), e.getValue().unid, copy(e.getValue().items));
				if( matches(doc, terms) )  docs.add(doc);
			}
		}
		return docs;
	}

	static boolean matches(DDocument doc, List<String[]> terms) {
		for(String[] t : terms) {
			List<Object> values = doc.values(t[0]);
			boolean any = values.isEmpty() && t[1].equals("");
			for(Object v : values) {
				if( t[1].equals(v) )  any = true;
			}
			if( !any )  return false;
		}
		return true;
	}

	/** Parses item="text" terms joined by &, optionally after SELECT; any other formula, an empty one too, is refused. */
	static List<String[]> parseFormula(String formula) {
		List<String[]> terms = new ArrayList<String[]>();
		String f = formula == null ? "" : formula.trim();
		if( f.regionMatches(true, 0, "SELECT ", 0, 7) )  f = f.substring(7);
		int i = 0, n = f.length();
		while( true ) {
			while( i < n && Character.isWhitespace(f.charAt(i)) )  i++;
			int start = i;
			while( i < n && (Character.isLetterOrDigit(f.charAt(i)) || f.charAt(i) == '_' || f.charAt(i) == '$') )  i++;
			String item = f.substring(start, i);
			while( i < n && Character.isWhitespace(f.charAt(i)) )  i++;
			if( item.equals("") || i >= n || f.charAt(i) != '=' )  break;
			i++;
			while( i < n && Character.isWhitespace(f.charAt(i)) )  i++;
			if( i >= n || f.charAt(i) != '"' )  break;
			StringBuilder text = new StringBuilder();
			for(i++; i < n && f.charAt(i) != '"'; i++) {
				if( f.charAt(i) == '\\' && i + 1 < n )  i++;
				text.append(f.charAt(i));
			}
			if( i >= n )  break;
			i++;
			terms.add(new String[] { item, text.toString() });
			while( i < n && Character.isWhitespace(f.charAt(i)) )  i++;
			if( i == n )  return terms;
			if( f.charAt(i) != '&' )  break;
			i++;
		}
		throw new IllegalArgumentException("Formula error: the stand-in evaluates only item=\"text\" terms joined by &: " + formula);
	}

	static TreeMap<String, List<Object>> copy(Map<String, List<Object>> items) {
		TreeMap<String, List<Object>> c = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
		for(Map.Entry<String, List<Object>> e : items.entrySet()) {
			List<Object> values = new ArrayList<Object>();
			for(Object v : e.getValue())  values.add(v instanceof Calendar ? ((Calendar)v).clone() : v);
			c.put(e.getKey(), values);
		}
		return c;
	}

	/** A stored document. */
	static class Note {
		final String unid;
		final TreeMap<String, List<Object>> items;

		Note(String unid, TreeMap<String, List<Object>> items) {
			this.unid = unid;
			this.items = items;
		}
	}

	/** One database file, shared by all databases opened on it in this JVM. */
	static class Store {
		private static final Map<String, Store> STORES = new HashMap<String, Store>();
		private static final String DATETIME = "yyyy-MM-dd'T'HH:mm:ss";

		private final File file;
		private long stamp = -1, length = -1;
		private org.w3c.dom.Document dom;
		final LinkedHashMap<String, Note> notes = new LinkedHashMap<String, Note>();
		private int nextNoteId;

		private Store(File file) {
			this.file = file;
		}

		static synchronized Store of(File f) {
			String key = f.getAbsoluteFile().toPath().normalize().toString();
			Store s = STORES.get(key);
			if( s == null ) {
				s = new Store(f);
				STORES.put(key, s);
			}
			synchronized( s ) {
				s.refresh();
			}
			return s;
		}

		synchronized Element root() {
			refresh();
			return dom.getDocumentElement();
		}

		/** The child element of the root with this tag whose name attribute equals name ignoring case. */
		synchronized Element declared(String tag, String name) {
			NodeList list = root().getElementsByTagName(tag);
			for(int i=0; i<list.getLength(); i++) {
				Element e = (Element)list.item(i);
				if( e.getParentNode() == dom.getDocumentElement() && e.getAttribute("name").equalsIgnoreCase(name) )  return e;
			}
			return null;
		}

		/** Stores the document (a new NoteID for a new one); false when it was removed meanwhile. */
		synchronized boolean save(DDocument doc) {
			refresh();
			String id = doc.noteId();
			if( id.equals("") ) {
				id = Integer.toHexString(nextNoteId).toUpperCase();
				nextNoteId += 4;
			}
			else if( !notes.containsKey(id) ) {
				return false;
			}
			notes.put(id, new Note(doc.getUniversalID(), copy(doc.items())));
			persist();
			doc.saved(id);
			return true;
		}

		/** Deletes the stored document; false when there is none with this NoteID. */
		synchronized boolean remove(String noteId) {
			refresh();
			if( notes.remove(noteId) == null )  return false;
			persist();
			return true;
		}

		void refresh() {
			if( file.lastModified() == stamp && file.length() == length )  return;
			try {
				dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			}
			catch(Exception e) {
				throw new IllegalStateException("Cannot read database file " + file + ": " + e.getMessage(), e);
			}
			stripIndent(dom.getDocumentElement());
			notes.clear();
			nextNoteId = 0x8F6;
			NodeList docs = dom.getDocumentElement().getElementsByTagName("document");
			for(int i=0; i<docs.getLength(); i++) {
				Element d = (Element)docs.item(i);
				TreeMap<String, List<Object>> items = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
				NodeList itemList = d.getElementsByTagName("item");
				for(int j=0; j<itemList.getLength(); j++) {
					Element it = (Element)itemList.item(j);
					List<Object> values = new ArrayList<Object>();
					for(Node v = it.getFirstChild(); v != null; v = v.getNextSibling()) {
						if( v.getNodeName().equals("text") )  values.add(v.getTextContent());
						else if( v.getNodeName().equals("datetime") ) {
							Calendar c = parseDate(v.getTextContent().trim());
							if( c == null )  throw new IllegalStateException("Bad date-time '" + v.getTextContent() + "' in " + file);
							values.add(c);
						}
					}
					items.put(it.getAttribute("name"), values);
				}
				String id = d.getAttribute("noteid").toUpperCase();
				notes.put(id, new Note(d.getAttribute("unid"), items));
				nextNoteId = Math.max(nextNoteId, Integer.parseInt(id, 16) + 4);
			}
			stamp = file.lastModified();
			length = file.length();
		}

		private void persist() {
			Element root = dom.getDocumentElement();
			NodeList old = root.getElementsByTagName("document");
			for(int i=old.getLength()-1; i>=0; i--)  old.item(i).getParentNode().removeChild(old.item(i));
			for(Map.Entry<String, Note> n : notes.entrySet()) {
				Element d = dom.createElement("document");
				d.setAttribute("noteid", n.getKey());
				d.setAttribute("unid", n.getValue().unid);
				for(Map.Entry<String, List<Object>> item : n.getValue().items.entrySet()) {
					Element it = dom.createElement("item");
					it.setAttribute("name", item.getKey());
					for(Object v : item.getValue()) {
						Element ve = dom.createElement(v instanceof Calendar ? "datetime" : "text");
						ve.setTextContent(v instanceof Calendar ? new SimpleDateFormat(DATETIME).format(((Calendar)v).getTime()) : v.toString());
						it.appendChild(ve);
					}
					d.appendChild(it);
				}
				root.appendChild(d);
			}
			try {
				File tmp = new File(file.getPath() + ".tmp");
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(new DOMSource(dom), new StreamResult(tmp));
				java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			catch(Exception e) {
				throw new IllegalStateException("Cannot write database file " + file + ": " + e.getMessage(), e);
			}
			stamp = file.lastModified();
			length = file.length();
		}

		/** Drops the layout whitespace between elements, so rewriting the file does not pile it up. */
		private static void stripIndent(Node parent) {
			for(Node c = parent.getFirstChild(); c != null; ) {
				Node next = c.getNextSibling();
				if( c.getNodeType() == Node.TEXT_NODE && c.getTextContent().trim().equals("") )  parent.removeChild(c);
				else if( c.getNodeType() == Node.ELEMENT_NODE && !c.getNodeName().equals("text") )  stripIndent(c);
				c = next;
			}
		}

		/** A date-time from "yyyy-MM-ddTHH:mm:ss", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null if none fits. */
		static Calendar parseDate(String s) {
			for(String p : new String[] { DATETIME, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				java.util.Date d = f.parse(s, pos);
				if( d != null && pos.getIndex() == s.length() ) {
					Calendar c = Calendar.getInstance();
					c.setTime(d);
					return c;
				}
			}
			return null;
		}
	}
}
