package com.lanmeren.dm.router;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeBoolean;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jdom.Element;

/**
 * Implements a router which will conditionally direct incoming data records to
 * different destinations based on values bound to the destinations.
 */
public class DMRouterTransformer extends DMTransformer {
	private Map<String, TRNodeObject> mapVariable = new HashMap<String, TRNodeObject>(); 
	private String[] rulesource = new String[16];
	private TRExpression[] routerrule = new TRExpression[16];
	private Long[] routerRecord = new Long[16];
	private int nAvailableQueue = 0;
	private int sequence = 0;

	protected HashMap<String, Element> pluginEleMap;

	protected Element dmElement;
	
	private int partitionIndex = 0;
	private int[] partitions = null; 
	
	/**
	 * The list of supported routing methods.
	 */
	private static enum RoutingMethod {
		ALL, 
		SEQUENCE,
		RANDOM,
		PARTITION,
		SPLIT,
	}

	private RoutingMethod routingMethod = RoutingMethod.ALL;
	private Random r;

	/**
	 * The indexes of key columns in input record.
	 */

	private Integer[] keyColumns;
	private int[] percent = new int[16];
	private int checkpercent = 0;
	private int usesplit = -1;

	/**
	 * Log the number of records written for each rule.
	 * 
	 * @see DMTransformer#close()
	 */
	@Override
	protected void close() throws DMTransformerException {
		for(int q=0;q< nAvailableQueue; q++) {
			if (outputQueue[q] != null) {
				String msg = "Output record count " + routerRecord[q] + " for rule " + (q + 1);
				log.message(msg);
			}
		}
	}

	/**
	 * @see DMTransformer#initialize()
	 */
	@Override
	public void initialize() throws DMTransformerException {

		// Repeated calls are ignored so counters and rules are not reset mid-run.
		if(initialized) return;
		r = new Random( System.currentTimeMillis() );
		
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) throw new DMTransformerException(
						Messages.getString("System.Initial.ColumnMetaEmpty"));
		
		//get record key columns

		int c = 0;
		List<Integer> keys = new LinkedList<Integer>();
		for (DMMetaColumn col : columnMetaInput) {
			if (col.getKeyColumn()) keys.add(c);
			c++;
		}

		// With no key column flagged, PARTITION hashes only column 0.
		if(keys.size() == 0) {
			log.warning("No partition key assigned, set default partition key to first column.");
			keyColumns = new Integer[] { 0 };
		} else {
			keyColumns = new Integer[keys.size()];
			keys.toArray(keyColumns);
		}

		//Reset router rules and record counters
	
		for(int i=0; i<16; i++){
			routerrule[i]=null;
			routerRecord[i]= new Long(0);
		}
		
		String stemp = "";
		stemp = prop.getProperty("ROUTING_METHOD");
		// valueOf throws IllegalArgumentException for a name outside the enum, and matching is
		// case-sensitive.
		if (!StringUtil.isBlank(stemp)) routingMethod = RoutingMethod.valueOf(stemp);
		
		stemp = prop.getProperty("SPLIT_PERCENT");
		int count=0;
		
		if (!StringUtil.isBlank(stemp)){
			usesplit = 1;
			String[] percentstring = stemp.split(",");
			for(String p:percentstring){
				// More than 16 comma-separated values overflow percent; non-numeric entries throw
				// NumberFormatException.
				percent[count++] = Integer.valueOf(p);
			}
		}

		// Only the leading run of non-null queues is counted; a null slot ends the count, so later
		// queues are never routed to.
		for (int q = 0; q < outputQueue.length; q++) {
			if (outputQueue[q] != null) {
				nAvailableQueue++;
			} else
				break;
		}
		
		for (int i = 0; i < routerrule.length; i++) {
			initRouterRule("ROUTERRULE_" + i, i);
		}
		
		// The check sums only the first nAvailableQueue percents, so values given for queues
		// beyond that are ignored here.
		if(usesplit != -1 || routingMethod == RoutingMethod.SPLIT){
			for(int i=0; i<nAvailableQueue; i++){
				checkpercent += percent[i];
			}
			
			if(checkpercent!=100){ 
				throw new DMTransformerException(Messages.getString("Percentage is not correct"));
			}
		}
		
		initialized = true;
	}

	/**
	 * Do transformation for router, original record is directly used as output.
	 * Just leave it here.
	 * 
	 * @param record
	 * @return the input record unchanged
	 * @see DMTransformer#transform(IDMRecord)
	 */
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		return record;
	}	
	
	/**
	 * Write a record to output queue. Follow the router rule defined for each
	 * queue and send the record only if the query returns true.
	 * <p>
	 * This method follow the router rules. For each rule, the input record will
	 * be checked with router rule, if this criteria is hit, the record will be
	 * written to the corresponding queue. Otherwise, it will be dropped.
	 * 
	 * @throws DMTransformerException
	 * @see DMTransformer#writeRecord(IDMRecord)
	 * @see #transform(IDMRecord)
	 */
	@Override
	protected void writeRecord(IDMRecord record) throws DMTransformerException {
		
		switch (routingMethod) {
		case SEQUENCE:
			writeToQueue(record, sequence++);
			// Wraps after the last available queue so records rotate round-robin; nAvailableQueue
			// must be nonzero or the modulo-free counter never resets.
			if (sequence == nAvailableQueue) sequence = 0;
			return;
		case RANDOM:
			// nextInt throws if no queue is available.
			sequence = r.nextInt(nAvailableQueue);	//0 - avail
			writeToQueue(record, sequence);
			return;
		case PARTITION:
			sequence = 0;
			for (int index : keyColumns) {
				String str = record.getData(index);
				if (str != null) sequence += Math.abs(str.hashCode());
			}
			// Each key column adds Math.abs of its hash, so the sum can overflow to negative;
			// floorMod still yields an index in 0..nAvailableQueue-1, which plain % would not.
			sequence = Math.floorMod(sequence, nAvailableQueue);
			writeToQueue(record, sequence);
			return;
		case SPLIT:
			// A fresh shuffled table of 100 slots is built at the start of every cycle of 100
			// records, so each queue gets exactly its percentage per cycle but in random order.
			if(partitionIndex == 0){
				partitions = getPartition(Arrays.copyOf(percent, nAvailableQueue), 100);
			}
			
			writeToQueue(record, partitions[partitionIndex]);
			partitionIndex++;
			if(partitionIndex == 100) partitionIndex = 0;
			return;
		}
		//write to all queues
		for(int q=0;q<nAvailableQueue;q++) {
			writeToQueue(record, q);
		}		
	}

	private Integer[] getShuffle(int count) {
		List<Integer> list = new LinkedList<Integer>();
		for(int i=0; i<count; i++){
			list.add(i);
		}
		Collections.shuffle(list);
		Integer[] ret = list.toArray(new Integer[count]);
		return ret;
	}

	private int[] getPartition(int[] percents, int count) {
		int total = 0;
		for(int p: percents){
			total += p;
		}
		
		// Returns null when the percents do not sum to 100; the caller passes only the percents
		// of the available queues.
		if(total != 100) return null; 
		
		Integer[] shuffle = getShuffle(count);

		int sIndex = 0;
		
		int[] partitionTable = new int[count];
		int partionIndex = 0;
		
		for(int p: percents){
			for(int i=0; i<p; i++){
				// Example: percents 30,70 give 30 random slots holding 0 and 70 holding 1; count
				// must equal the sum or sIndex runs past the shuffle.
				partitionTable[shuffle[sIndex++]] = partionIndex;
			}
			partionIndex++;
		}
		
		return partitionTable;
	}
	
	/**
	 * Write the record to queue q if that queue has no rule or its rule
	 * evaluates to true.
	 * 
	 * @param record
	 * @param q
	 * @throws DMTransformerException 
	 */
	private void writeToQueue(IDMRecord record, int q) throws DMTransformerException {
		
		if (outputQueue[q] != null) {
			if (routerrule[q] == null) {
				// A full queue (-1) is only fatal once its right end is closed; otherwise the
				// record is dropped silently and still counted.
				if(outputQueue[q].add(record) == -1
						&& outputQueue[q].isRightEndClosed()) {
					String s = Messages.getString("DMTransformer.12");
					DMTransformerException e =
						new DMTransformerException(s);
					throw e;
				}															
				routerRecord[q]++;
			} else {
				TRExpression expr = routerrule[q];
				Object ret = expr.doExpress(record);
				
				if(ret instanceof TRNodeObject){
					ret = ((TRNodeObject) ret).getValue();
				}
				
				// The rule result may be Boolean, TRNodeBoolean or the string "true" in any case;
				// anything else, including null, drops the record.
				if(ret instanceof Boolean){
					if(!((Boolean) ret).booleanValue()) return;
				}else 
					if(ret instanceof TRNodeBoolean){
						if(!((TRNodeBoolean) ret).getBoolean()) return;
				}else if(ret instanceof String){
					if(!((String) ret).toLowerCase().equals("true")) return;
				}else{
					return;
				}

				if(outputQueue[q].add(record) == -1
						&& outputQueue[q].isRightEndClosed()) {
					String s = Messages.getString("DMTransformer.12");
					DMTransformerException e =
						new DMTransformerException(s);
					throw e;
				}															
				routerRecord[q]++;
			}
		}	
		
	}

	@Override
	public void uninitialize() {
		if(!initialized) return;
		super.uninitialize();
		for(TRExpression expr:routerrule){
			if(expr != null){
				expr.uninitialize();
			}
		}
	}

	private void initRouterRule(String propName, int index) 
	throws DMTransformerException {
		
		String filter = prop.getProperty(propName);
		if (filter == null || filter.equals("") ) {
			//do nothing
		} else {
			
			// Rules are wrapped in parentheses before parsing unless they already start with one.
			if (!filter.startsWith("(")) 
				filter = "(" + filter + ")";
			rulesource[index] = filter;
			TRExpression expr = TRParserNew.parse(-1, filter, columnMetaInput, null, mapVariable);
			routerrule[index] = expr;
		}	
	}
}
