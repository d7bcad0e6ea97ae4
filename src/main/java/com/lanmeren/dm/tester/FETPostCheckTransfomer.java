/*
 * Checks each subscriber's list of ids against two rule tables, which initialize loads from
 * comma-separated files, and prints any violation to standard output. transform expects records
 * grouped by subscriber in field 0 and collects field 1 of each record into a list. When field 0
 * changes, the finished list is checked, and close checks the last one. checkRC reports pairs of
 * ids that the first table forbids together, and checkSM reports ids where none of their required
 * partners from the second table is present.
 */
package com.lanmeren.dm.tester;

import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FETPostCheckTransfomer extends DMTransformer
{
	/**
	 * Ids collected for lastSubscriber in arrival order; checkRC depends on this order.
	 */
	private List<String> SubRCList = new ArrayList<String>();
	/**
	 * Stays empty until the first record arrives, so close checks nothing when no record was seen.
	 */
	private String lastSubscriber = "";
	/**
	 * Maps an id to the ids that must not come after it in the same subscriber's list.
	 */
	private Map<String, Set<String>> mapRC = new HashMap<String, Set<String>>();
	/**
	 * Maps an id to a set of ids, at least one of which must also be in the list.
	 */
	private Map<String, Set<String>> mapSM = new HashMap<String, Set<String>>();
	
	@Override
	protected void close() throws DMTransformerException
	{
		if (!lastSubscriber.equals(""))
		{
			checkRC(lastSubscriber, SubRCList);
			checkSM(lastSubscriber, SubRCList);
		}
	}

	@Override
	public void initialize() throws DMTransformerException
	{
		// Both tables must be loaded before any transform call. A missing or unreadable file
		// aborts with DMTransformerException.
		loadRC("C:\\Documents and Settings\\testuser\\桌面\\FET-PostCheck\\rc_rc.txt");
		loadSM("C:\\Documents and Settings\\testuser\\桌面\\FET-PostCheck\\rc_sm.txt");
	}

	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException
	{
		String subno = record.getData(0);
		String rcid = record.getData(1);
		
		// If a subscriber's records are not consecutive, each run of them is collected and checked
		// as a separate group.
		if (lastSubscriber.equals("") || lastSubscriber.equals(subno))
		{
			SubRCList.add(rcid);
			
			if (lastSubscriber.equals(""))
				lastSubscriber = subno;
		}
		else
		{
			// subscriber changed: check the collected list of the previous one
			checkRC(lastSubscriber, SubRCList);
			checkSM(lastSubscriber, SubRCList);
			
			lastSubscriber = subno;
			SubRCList.clear();
			SubRCList.add(rcid);
		}
		
		// Returning null means no record is passed on; this transformer only prints findings. The
		// last subscriber's list is checked in close, since no later record triggers it.
		return null;
	}

	/**
	 * Only the earlier id's set is consulted. With list (A, B, C) and A mapped to {C}, it prints
	 * "A-C", but with only C mapped to {A} nothing is printed. Always returns true.
	 */
	private boolean checkRC(String subno, List<String> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			String rcid1 = list.get(i);
			Set<String> set = mapRC.get(rcid1);
			
			if (set != null)
			{
				for (int j = i+1; j < list.size(); j++)
				{
					String rcid2 = list.get(j);
					
					if (set.contains(rcid2))
					{
						System.out.println(subno + " error - " + rcid1 + "-" + rcid2 + " should not exist");
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * For list (A, B) with A mapped to {C, D}, neither C nor D is in the list, so it prints the
	 * subscriber followed by "error - A is missing rule : (A,B)". Always returns true.
	 */
	private boolean checkSM(String subno, List<String> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			String rcid1 = list.get(i);
			Set<String> set = mapSM.get(rcid1);
			
			if (set != null)
			{
				Iterator<String> it = set.iterator();
				boolean bfound = false;
				
				while(it.hasNext())
				{
					String rcid2 = it.next();
					
					// A single match satisfies the rule, so further entries of the set cannot
					// change the outcome.
					if (list.contains(rcid2))
					{
						bfound = true;
						continue;
					}
				}
			
				if (!bfound)
				{
					System.out.print(subno + " error - " + rcid1 + " is missing rule : (");
					
					for (int n=0; n<list.size(); n++)
					{
						if (n>0)
							System.out.print(",");
						
						System.out.print(list.get(n));
						
					}
					
					System.out.println(")");
				}
			}
		}		
		
		
		return true;
	}
	
	/**
	 * Each line is "key,value"; repeated keys add values to one set, and a line without a comma
	 * is skipped.
	 */
	private void loadRC(String file) throws DMTransformerException
	{
		File f = new File(file);
		BufferedReader br = null;
		
		try
		{
			FileReader fr = new FileReader(f);
			
			br = new BufferedReader(fr, 1024*64);
			long cnt = 0;
			
			while (true)
			{
				String line = br.readLine();
				
				if (line == null)
					break;
				
				// Only the first two fields are used, so any fields after the second comma are
				// ignored.
				String[] elem = line.split(",");
				
				if (elem.length < 2)
					continue;
				
				if (mapRC.containsKey(elem[0]))
				{
					Set<String> set = mapRC.get(elem[0]);
					
					set.add(elem[1]);
				}
				else
				{
					Set<String> set = new HashSet<String>();
					
					set.add(elem[1]);
					mapRC.put(elem[0], set);
				}
				
				cnt++;
			}
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new DMTransformerException("cannot read rule file " + file, e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DMTransformerException("cannot read rule file " + file, e);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					
				}				
			}
		}
	}

	/**
	 * Reads the same "key,value" layout as loadRC, filling mapSM instead of mapRC.
	 */
	private void loadSM(String file) throws DMTransformerException
	{
		File f = new File(file);
		BufferedReader br = null;
		
		try
		{
			FileReader fr = new FileReader(f);
			
			br = new BufferedReader(fr, 1024*64);
			long cnt = 0;
			
			while (true)
			{
				String line = br.readLine();
				
				if (line == null)
				{
					br.close();
					break;
				}
				
				String[] elem = line.split(",");
				
				if (elem.length < 2)
					continue;
				
				if (mapSM.containsKey(elem[0]))
				{
					Set<String> set = mapSM.get(elem[0]);
					
					set.add(elem[1]);
				}
				else
				{
					Set<String> set = new HashSet<String>();
					
					set.add(elem[1]);
					mapSM.put(elem[0], set);
				}
				
				cnt++;
			}
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new DMTransformerException("cannot read rule file " + file, e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new DMTransformerException("cannot read rule file " + file, e);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					
				}				
			}
		}
		
	}
}
