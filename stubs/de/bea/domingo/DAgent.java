/*
 * STAND-IN: not the domingo library. An agent of the local Domino stand-in (see DDatabase).
 * An agent is declared in the database file as
 *   <agent name="CloseAll" selection='Form="Order"'><set item="Status" value="Closed"/></agent>
 * Running it sets each listed item to its text value on every document the selection formula
 * picks (all documents without one) and saves them. run() and runOnServer() do the same here:
 * the stand-in runs agents in the calling process, as there is no separate server.
 */
package de.bea.domingo;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DAgent {
	private final DDatabase db;
	private final Element agent;

	DAgent(DDatabase db, Element agent) {
		this.db = db;
		this.agent = agent;
	}

	public void run() {
		String selection = agent.getAttribute("selection");
		NodeList sets = agent.getElementsByTagName("set");
		for(DDocument doc : db.select(selection.trim().equals("") ? new ArrayList<String[]>() : DDatabase.parseFormula(selection))) {
			for(int i=0; i<sets.getLength(); i++) {
				Element set = (Element)sets.item(i);
				doc.replaceItemValue(set.getAttribute("item"), set.getAttribute("value"));
			}
			doc.save();
		}
	}

	public void runOnServer() {
		run();
	}
}
