/*
 * Performs a two-input equi-join on string key columns, staging each input through a
 * LocalJoinInputThread and then joining page by page. initialize reads the join settings and turns
 * column names into index arrays. run starts both input threads, waits until both report finished,
 * and then calls one of four join routines for each page number. Each routine loads one page from
 * each side into memory and indexes one side by its first key value. It then walks the other side,
 * checks the remaining key columns with evalJoin, and emits output rows through
 * writeRecordIntoQueue.
 */
package com.lanmeren.dm.localjoin;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records are not handled one at a time through transform; the whole join runs inside run, after
 * both input queues have been drained by the input threads.
 */
public class LocalJoinTransformer extends DMTransformer {

	/**
	 * Chosen from the JOINTYPE property. NORAML is the default and is also used for any
	 * unrecognised value.
	 */
	protected enum JoinType {
		NORAML, LEFT, RIGHT, FULL
	};

	/**
	 * Column layouts of input queue 0 (left) and queue 1 (right). Key and output column names are
	 * resolved against these.
	 */
	protected List<DMMetaColumn> columnMetaInputLeft = null;
	protected List<DMMetaColumn> columnMetaInputRight = null;
	/**
	 * Key pairs written as leftName=rightName and joined with &&, for example
	 * ID=CUST_ID&&REGION=AREA. Names are matched without regard to case.
	 */
	protected String joinKey = "";
	/**
	 * Passed unchanged to the matching input thread; an empty string means the property was blank.
	 */
	protected String leftWhereCondition = "";
	protected String rightWhereCondition = "";

	/**
	 * INMEMORY=true forces pagenumber to 1, so the whole join runs as a single page.
	 */
	protected boolean bInMemory = false;
	protected boolean bCompressed = true;
	/**
	 * Number of pages the join loops over; each page is joined on its own, so records are paired
	 * only within the same page number.
	 */
	protected int pagenumber = 64;
	protected int BUFFER_ROW = 100000; // 10万的缓冲区
	protected LocalJoinInputThread threadLeft = null;
	protected LocalJoinInputThread threadRight = null;
	/**
	 * Per output column: 0 means no source was resolved and the column is written as an empty
	 * string, 1 means the left input, and 2 means the right input.
	 */
	protected int[] outputColumnSource = null;
	/**
	 * Column index inside the source record chosen by outputColumnSource at the same position.
	 */
	protected int[] outputColumnLocation = null;
	protected JoinType joinType = JoinType.NORAML;

	/**
	 * Parallel arrays: leftkey[i] and rightkey[i] are the column indexes of the i-th key pair.
	 * Element 0 drives the hash lookup, and the rest are checked by evalJoin.
	 */
	protected int[] leftkey = null;
	protected int[] rightkey = null;

	/**
	 * Taken from OBJECTUID and required; it is handed to both input threads.
	 */
	protected String uuid = "";

	/**
	 * Runs only once because of the initialized flag. Any missing output metadata, input queue,
	 * UUID or join key raises DMTransformerException before any state is derived.
	 */
	@Override
	public void initialize() throws DMTransformerException {
		if (this.initialized) {
			return;
		}

		this.columnMetaOutput = this.prop.getColumnMetaOutput();
		if (this.columnMetaOutput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}

		// Both queues must exist, because the join always reads queue 0 as left and queue 1 as
		// right.
		if (this.inputQueue[0] == null) {
			String msg = "First input data queue is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e;
		}
		if (this.inputQueue[1] == null) {
			String msg = "Second input data queue is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e;
		}
		this.columnMetaInputLeft = prop.getColumnMetaInput(0);
		this.columnMetaInputRight = prop.getColumnMetaInput(1);

		// Set global variable
		this.uuid = this.prop.getProperty("OBJECTUID");
		if (this.uuid == null || this.uuid.equals("")) {
			throw new DMTransformerException("UUID is null");
		}
		String temp = this.prop.getProperty("JOINKEY");
		if (!StringUtil.isBlank(temp)) {
			this.joinKey = temp;
		}
		else {
			String msg = "Join key is empty";
			DMTransformerException e = new DMTransformerException(msg);
			throw e;
		}

		temp = this.prop.getProperty("LEFTWHERE");
		if (!StringUtil.isBlank(temp)) {
			this.leftWhereCondition = temp;
		}

		temp = this.prop.getProperty("RIGHTWHERE");
		if (!StringUtil.isBlank(temp)) {
			this.rightWhereCondition = temp;
		}

		// A blank JOINTYPE leaves the field default, NORAML, in place without logging a choice.
		temp = this.prop.getProperty("JOINTYPE");
		if (!StringUtil.isBlank(temp)) {
			if (temp.equalsIgnoreCase("normaljoin")) {
				this.joinType = JoinType.NORAML;
				log.message("Use normal join method to join data.");
			}
			else if (temp.equalsIgnoreCase("leftjoin")) {
				this.joinType = JoinType.LEFT;
				log.message("Use left join method to join data.");
			}
			else if (temp.equalsIgnoreCase("rightjoin")) {
				this.joinType = JoinType.RIGHT;
				log.message("Use right join method to join data.");
			}
			else if (temp.equalsIgnoreCase("fulljoin")) {
				this.joinType = JoinType.FULL;
				log.message("Use full join method to join data.");
			}
			else {
				this.joinType = JoinType.NORAML;
				log.message("Use normal join method to join data.");
			}
		}

		// A non-numeric PAGE is ignored and pagenumber keeps its previous value, 64 unless set
		// earlier.
		temp = this.prop.getProperty("PAGE");
		if (!StringUtil.isBlank(temp)) {
			try {
				int p = Integer.valueOf(temp);
				this.pagenumber = p;
			}
			catch (NumberFormatException e) {
			}
		}

		// INMEMORY is read after PAGE, so INMEMORY=true overrides any PAGE value with 1.
		temp = this.prop.getProperty("INMEMORY");
		if (!StringUtil.isBlank(temp)) {
			if (temp.equalsIgnoreCase("true")) {
				this.bInMemory = true;
				this.pagenumber = 1;
			}
			else {
				this.bInMemory = false;
			}
		}
		if (bInMemory) {
			log.message("Use memory to do local join at plug-in [" + uuid + "]");
		}
		else {
			log.message("Use " + this.pagenumber + " pages to do local join at plug-in [" + uuid + "]");
		}

		// Compression stays on unless COMPRESS is present and is something other than true.
		temp = this.prop.getProperty("COMPRESS");
		if (!StringUtil.isBlank(temp)) {
			if (temp.equalsIgnoreCase("true")) {
				this.bCompressed = true;
			}
			else {
				this.bCompressed = false;
			}
		}

		// Analysis key line and fill the key index
		String[] keyline = this.joinKey.split("&&");
		// With JOINKEY "ID=CUST_ID&&REGION=AREA" there are two key pairs, so both arrays get
		// length 2.
		leftkey = new int[keyline.length];
		rightkey = new int[keyline.length];
		for (int i = 0; i < keyline.length; i++) {
			// Only segments that split into exactly two parts on = fill their slot; any other
			// segment leaves both slots at the array default.
			String[] keys = keyline[i].split("=");
			if (keys != null && keys.length == 2) {
				String left = keys[0];
				String right = keys[1];
				// The first column whose name matches, ignoring case, wins.
				for (int k = 0; k < columnMetaInputLeft.size(); k++) {
					String cname = columnMetaInputLeft.get(k).getColumnName();
					if (cname.equalsIgnoreCase(left)) {
						leftkey[i] = k;
						break;
					}
				}
				for (int k = 0; k < columnMetaInputRight.size(); k++) {
					String cname = columnMetaInputRight.get(k).getColumnName();
					if (cname.equalsIgnoreCase(right)) {
						rightkey[i] = k;
						break;
					}
				}
			}
		}

		// Set for in and out columns;
		this.outputColumnSource = new int[this.columnMetaOutput.size()];
		this.outputColumnLocation = new int[this.columnMetaOutput.size()];
		// Resolves each output column's source string, such as "left.Name" or "RIGHT.amount", to a
		// side and a column index.
		for (int i = 0; i < this.columnMetaOutput.size(); i++) {
			outputColumnSource[i] = 0;
			outputColumnLocation[i] = 0;
			// Lowercasing here and on the input column names makes the prefix and name match
			// case-insensitive.
			String source = this.columnMetaOutput.get(i).getSource().toLowerCase();
			if (source.startsWith("left.")) {
				// The "left." prefix is five characters, so "left.name" yields "name"; "right."
				// below is six characters.
				String colname = source.substring(5);
				int found = -1;
				for (int j = 0; j < this.columnMetaInputLeft.size(); j++) {
					String name = this.columnMetaInputLeft.get(j).getColumnName().toLowerCase();
					if (colname.equals(name)) {
						found = j;
						break;
					}
				}
				if (found >= 0) {
					this.outputColumnSource[i] = 1;
					this.outputColumnLocation[i] = found;
				}
			}
			else if (source.startsWith("right.")) {
				String colname = source.substring(6);
				int found = -1;
				for (int j = 0; j < this.columnMetaInputRight.size(); j++) {
					String name = this.columnMetaInputRight.get(j).getColumnName().toLowerCase();
					if (colname.equals(name)) {
						found = j;
						break;
					}
				}
				if (found >= 0) {
					this.outputColumnSource[i] = 2;
					this.outputColumnLocation[i] = found;
				}
			}
		}

		// Set last, so a thrown exception leaves the transformer uninitialized and run will report
		// it.
		this.initialized = true;
	}

	/**
	 * Nothing to release here; page files and queues are handled in the finally block of run.
	 */
	@Override
	protected void close() throws DMTransformerException {
		//Do nothing in close method
	}

	/**
	 * Returns null because rows are produced in run, not per record.
	 */
	@Override
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		return null;
	}

	/**
	 * Order of work: initialize, drain both inputs into pages on two threads, join each page, then
	 * close the queues and remove page files.
	 */
	@Override
	public void run() {
		try {
			if (!this.initialized) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			this.log.error("Initialize error at transformer plug-in [" + this.description + "]");
			String s = Messages.getString("System.Initial.Error", this.getName());
			this.log.error(s, ex);
			// On a failed initialize, closing both input queues' right ends and the output queue
			// signals neighbours that no data will flow, and stopFlag ends processing.
			if(this.inputQueue[0]!=null)
				this.inputQueue[0].closeRightEnd();
			if(this.inputQueue[1]!=null)
				this.inputQueue[1].closeRightEnd();
			this.closeOutputQueue();
			this.stopFlag = true;
			return;
		}
		this.startProcessTime = System.currentTimeMillis();
		try {
			// Init the input threads
			threadLeft = new LocalJoinInputThread("Left", this.bInMemory, this.bCompressed, pagenumber, this.inputQueue[0]);
			threadRight = new LocalJoinInputThread("Right", this.bInMemory, this.bCompressed, pagenumber, this.inputQueue[1]);
			// Only the first key column is given to the input threads; the other key pairs are
			// checked later by evalJoin.
			threadLeft.setFirstKeyColumn(this.leftkey[0]);
			threadRight.setFirstKeyColumn(this.rightkey[0]);
			threadLeft.setUuid(this.uuid);
			threadRight.setUuid(this.uuid);
			threadLeft.setColumnMeta(this.columnMetaInputLeft);
			threadRight.setColumnMeta(this.columnMetaInputRight);

			threadLeft.setWhereCondition(this.leftWhereCondition);
			threadRight.setWhereCondition(this.rightWhereCondition);

			long t1 = System.currentTimeMillis();
			// Both threads are set up with init before either is started.
			threadLeft.init();
			threadRight.init();
			threadLeft.start();
			threadRight.start();

			// Polls once a second until both sides finish or stopFlag is raised. An interrupt is
			// rethrown and ends up in the catch blocks below.
			while (!this.stopFlag && (!this.threadLeft.isFinish() || !this.threadRight.isFinish())) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw e;
				}
			}

			// Failures inside the input threads are stored in lastThrowable and rethrown here, so
			// a failed read never reaches the join phase.
			if (threadLeft.lastThrowable != null) {
				throw threadLeft.lastThrowable;
			}
			if (threadRight.lastThrowable != null) {
				throw threadRight.lastThrowable;
			}
			long t2 = System.currentTimeMillis();
			readElapsedTime += (t2 - t1);

			// Requests a collection before the join phase, which then loads whole pages into
			// memory.
			System.gc();

			// Each page is joined on its own, and stopFlag is checked between pages so a stop
			// takes effect at a page boundary.
			for (int page = 0; page < pagenumber && !this.stopFlag; page++) {
				// read the left partition into memory
				// read the right partition file into memory
				// compute join to generate the data into row
				// output the join to next monitor
				log.message("Join data for page:" + page);
				switch (joinType) {
				case NORAML:
					doNormalJoin(page);
					break;
				case LEFT:
					doLeftJoin(page);
					break;
				case RIGHT:
					doRightJoin(page);
					break;
				case FULL:
					doFullJoin(page);
					break;
				default:
					break;
				}
			}
			long t3 = System.currentTimeMillis();
			transformElapsedTime += (t3 - t2);
		} catch (Exception e) {
			this.setError(e);
			String msg = Messages.getString("DMTransformer.ExceptionMessage", this.getName(), e.getMessage());
			log.error(msg, e);
		} catch (Throwable t) {
			this.setError(t);
			log.error(t.getMessage());
		} finally {
			// Runs on success and on error: closes the queues so downstream readers finish, then
			// deletes the staged page files.
			if(this.inputQueue[0]!=null)
				this.inputQueue[0].closeRightEnd();
			if(this.inputQueue[1]!=null)
				this.inputQueue[1].closeRightEnd();
			this.closeOutputQueue();
			threadLeft.deletePageFile();
			threadRight.deletePageFile();
			threadLeft.deletePgaeDirectory();
		}
		this.endProcessTime = System.currentTimeMillis();
	}

	/**
	 * Inner join of one page. The smaller side is kept in full as the base table, and the other
	 * side keeps only rows whose first key appears in the base. The base is then scanned again to
	 * emit matched pairs.
	 */
	private void doNormalJoin(int page) throws DMTransformerException, IOException {
		int leftCount = threadLeft.getPageRecordCount(page);
		int rightCount = threadRight.getPageRecordCount(page);

		ArrayList<IDMRecord> baseTable = null;
		ArrayList<IDMRecord> joinTable = null;

		Set<String> baseKeySet = null;
		Map<String, Object> joinMap = null;

		boolean bLeft = false;
		// On equal counts the left side is taken as the base.
		if (leftCount <= rightCount) {
			baseTable = new ArrayList<IDMRecord>(leftCount);
			joinTable = new ArrayList<IDMRecord>(rightCount);
			baseKeySet = new HashSet<String>(this.BUFFER_ROW);
			joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
			bLeft = true;
		}
		else {
			baseTable = new ArrayList<IDMRecord>(rightCount);
			joinTable = new ArrayList<IDMRecord>(leftCount);
			baseKeySet = new HashSet<String>(this.BUFFER_ROW);
			joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
			bLeft = false;
		}

		long t1 = System.currentTimeMillis();
		// Loads the base side's page in full and collects its distinct first-key values.
		if (bLeft) {
			threadLeft.loadPage(page);
			for (int n = 0; n < leftCount; n++) {
				IDMRecord record = threadLeft.getNextRecord();
				String key = record.getData(this.leftkey[0]);
				baseTable.add(record);
				baseKeySet.add(key);
			}
			threadLeft.freePage();
		}
		else {
			threadRight.loadPage(page);
			for (int n = 0; n < rightCount; n++) {
				IDMRecord record = threadRight.getNextRecord();
				String key = record.getData(this.rightkey[0]);
				baseTable.add(record);
				baseKeySet.add(key);
			}
			threadRight.freePage();
		}
		long t2 = System.currentTimeMillis();
		// Rows of the other side are kept only if their first key is in baseKeySet, and loc is
		// their index in joinTable, not their position in the page.
		if (bLeft) {
			threadRight.loadPage(page);
			int loc = 0;
			for (int n = 0; n < rightCount; n++) {
				IDMRecord record = threadRight.getNextRecord();
				String key = record.getData(this.rightkey[0]);
				if (baseKeySet.contains(key)) {
					joinTable.add(record);
					// joinMap stores an Integer for a key seen once and switches to a List of
					// indexes on the second hit. For example, key "A" at loc 0 and then loc 3
					// becomes [0, 3], and a later loc 5 gives [0, 3, 5].
					if (!joinMap.containsKey(key)) {
						joinMap.put(key, Integer.valueOf(loc));
					}
					else {
						Object pointer = joinMap.get(key);
						if (pointer instanceof Integer) {
							List<Integer> plist = new ArrayList<Integer>();
							plist.add((Integer) pointer);
							plist.add(Integer.valueOf(loc));
							joinMap.put(key, plist);
						}
						else {
							@SuppressWarnings("unchecked")
							List<Integer> plist = (List<Integer>) pointer;
							plist.add(Integer.valueOf(loc));
						}
					}
					loc++;
				}
			}
			threadRight.freePage();
		}
		else {
			threadLeft.loadPage(page);
			int loc = 0;
			for (int n = 0; n < leftCount; n++) {
				IDMRecord record = threadLeft.getNextRecord();
				String key = record.getData(this.leftkey[0]);
				if (baseKeySet.contains(key)) {
					joinTable.add(record);
					if (!joinMap.containsKey(key)) {
						joinMap.put(key, Integer.valueOf(loc));
					}
					else {
						Object pointer = joinMap.get(key);
						if (pointer instanceof Integer) {
							List<Integer> plist = new ArrayList<Integer>();
							plist.add((Integer) pointer);
							plist.add(Integer.valueOf(loc));
							joinMap.put(key, plist);
						}
						else {
							@SuppressWarnings("unchecked")
							List<Integer> plist = (List<Integer>) pointer;
							plist.add(Integer.valueOf(loc));
						}
					}
					loc++;
				}
			}
			threadLeft.freePage();
		}
		long t3 = System.currentTimeMillis();
		log.message("Load base data:" + (t2 - t1) + "ms, join data:" + (t3 - t2) + "ms");
		// Join the data
		for (int n = 0; n < baseTable.size(); n++) {
			IDMRecord baseRecord = baseTable.get(n);
			String key = null;
			if (bLeft) {
				key = baseRecord.getData(this.leftkey[0]);
			}
			else {
				key = baseRecord.getData(this.rightkey[0]);
			}
			// A base row whose first key has no entry in joinMap produces nothing in an inner
			// join.
			if (joinMap.containsKey(key)) {
				Object pointer = joinMap.get(key);
				if (pointer instanceof Integer) {
					Integer rn = (Integer) pointer;
					IDMRecord joinRecord = joinTable.get(rn);
					// evalJoin is always given the base record's key array first, while
					// writeRecordIntoQueue always takes left then right, so the argument order
					// flips with bLeft.
					if (bLeft) {
						if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
							writeRecordIntoQueue(baseRecord, joinRecord);
						}
					}
					else {
						if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
							writeRecordIntoQueue(joinRecord, baseRecord);
						}
					}
				}
				else {
					@SuppressWarnings("unchecked")
					List<Integer> plist = (List<Integer>) pointer;
					for (int i = 0; i < plist.size(); i++) {
						Integer rn = plist.get(i);
						IDMRecord joinRecord = joinTable.get(rn);
						if (bLeft) {
							if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
								writeRecordIntoQueue(baseRecord, joinRecord);
							}
						}
						else {
							if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
								writeRecordIntoQueue(joinRecord, baseRecord);
							}
						}
					}
				}
			}
		}
		long t4 = System.currentTimeMillis();
		log.message("Join data:" + (t4 - t3) + "ms");
	}

	/**
	 * Left outer join of one page. Every left row is the base and produces at least one output
	 * row, with empty right columns when nothing matches.
	 */
	private void doLeftJoin(int page) throws DMTransformerException, IOException {
		int leftCount = threadLeft.getPageRecordCount(page);
		int rightCount = threadRight.getPageRecordCount(page);

		ArrayList<IDMRecord> baseTable = new ArrayList<IDMRecord>(leftCount);
		ArrayList<IDMRecord> joinTable = new ArrayList<IDMRecord>(rightCount);

		Set<String> keySet = new HashSet<String>(this.BUFFER_ROW);
		Map<String, Object> joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
		long t1 = System.currentTimeMillis();
		threadLeft.loadPage(page);
		for (int n = 0; n < leftCount; n++) {
			IDMRecord record = threadLeft.getNextRecord();
			String key = record.getData(this.leftkey[0]);
			baseTable.add(record);
			keySet.add(key);
		}
		threadLeft.freePage();
		long t2 = System.currentTimeMillis();
		threadRight.loadPage(page);
		int loc = 0;
		for (int n = 0; n < rightCount; n++) {
			IDMRecord record = threadRight.getNextRecord();
			String key = record.getData(this.rightkey[0]);
			if (keySet.contains(key)) {
				joinTable.add(record);
				if (!joinMap.containsKey(key)) {
					joinMap.put(key, Integer.valueOf(loc));
				}
				else {
					Object pointer = joinMap.get(key);
					if (pointer instanceof Integer) {
						List<Integer> plist = new ArrayList<Integer>();
						plist.add((Integer) pointer);
						plist.add(Integer.valueOf(loc));
						joinMap.put(key, plist);
					}
					else {
						@SuppressWarnings("unchecked")
						List<Integer> plist = (List<Integer>) pointer;
						plist.add(Integer.valueOf(loc));
					}
				}
				loc++;
				// Each time another BUFFER_ROW matching rows have been added, joinTable's capacity
				// grows by BUFFER_ROW; at loc 100000 it reserves room for 200000.
				if (loc % this.BUFFER_ROW == 0) {
					joinTable.ensureCapacity(joinTable.size() + this.BUFFER_ROW);
				}
			}
		}
		threadRight.freePage();
		long t3 = System.currentTimeMillis();
		log.message("Load base data:" + (t2 - t1) + "ms, join data:" + (t3 - t2) + "ms");
		// Join the production into row and push to next monitor
		for (int n = 0; n < baseTable.size(); n++) {
			IDMRecord baseRecord = baseTable.get(n);
			String key = baseRecord.getData(this.leftkey[0]);
			if (joinMap.containsKey(key)) {
				Object pointer = joinMap.get(key);
				if (pointer instanceof Integer) {
					Integer rn = (Integer) pointer;
					IDMRecord joinRecord = joinTable.get(rn);
					if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
						this.writeRecordIntoQueue(baseRecord, joinRecord);
					}
					else {
						this.writeRecordIntoQueue(baseRecord, null);
					}
				}
				else {
					@SuppressWarnings("unchecked")
					List<Integer> plist = (List<Integer>) pointer;
					boolean bfound = false;
					for (int i = 0; i < plist.size(); i++) {
						Integer rn = plist.get(i);
						IDMRecord joinRecord = joinTable.get(rn);
						if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
							this.writeRecordIntoQueue(baseRecord, joinRecord);
							bfound = true;
						}
					}
					// No candidate in the list passed evalJoin, so the left row is still emitted
					// once, with empty right columns.
					if (!bfound) {
						this.writeRecordIntoQueue(baseRecord, null);
					}
				}
			}
			else {
				this.writeRecordIntoQueue(baseRecord, null);
			}
		}
		long t4 = System.currentTimeMillis();
		log.message("Join data:" + (t4 - t3) + "ms");
	}

	/**
	 * Right outer join of one page, the mirror of doLeftJoin: the right side is the base, and
	 * every right row yields at least one output row.
	 */
	private void doRightJoin(int page) throws DMTransformerException, IOException {
		int leftCount = threadLeft.getPageRecordCount(page);
		int rightCount = threadRight.getPageRecordCount(page);

		ArrayList<IDMRecord> baseTable = new ArrayList<IDMRecord>(rightCount);
		ArrayList<IDMRecord> joinTable = new ArrayList<IDMRecord>(leftCount);

		Set<String> keySet = new HashSet<String>(this.BUFFER_ROW);
		Map<String, Object> joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
		long t1 = System.currentTimeMillis();
		threadRight.loadPage(page);
		for (int n = 0; n < rightCount; n++) {
			IDMRecord record = threadRight.getNextRecord();
			String key = record.getData(this.rightkey[0]);
			baseTable.add(record);
			keySet.add(key);
		}
		threadRight.freePage();

		long t2 = System.currentTimeMillis();
		threadLeft.loadPage(page);
		int loc = 0;
		for (int n = 0; n < leftCount; n++) {
			IDMRecord record = threadLeft.getNextRecord();
			String key = record.getData(this.leftkey[0]);
			if (keySet.contains(key)) {
				joinTable.add(record);
				if (!joinMap.containsKey(key)) {
					joinMap.put(key, Integer.valueOf(loc));
				}
				else {
					Object pointer = joinMap.get(key);
					if (pointer instanceof Integer) {
						List<Integer> plist = new ArrayList<Integer>();
						plist.add((Integer) pointer);
						plist.add(Integer.valueOf(loc));
						joinMap.put(key, plist);
					}
					else {
						@SuppressWarnings("unchecked")
						List<Integer> plist = (List<Integer>) pointer;
						plist.add(Integer.valueOf(loc));
					}
				}
				loc++;
				if (loc % this.BUFFER_ROW == 0) {
					joinTable.ensureCapacity(joinTable.size() + this.BUFFER_ROW);
				}
			}
		}
		threadLeft.freePage();
		long t3 = System.currentTimeMillis();
		log.message("Load base data:" + (t2 - t1) + "ms, join data:" + (t3 - t2) + "ms");
		// Join the production into row and push to next monitor
		for (int n = 0; n < baseTable.size(); n++) {
			IDMRecord baseRecord = baseTable.get(n);
			String key = baseRecord.getData(this.rightkey[0]);
			if (joinMap.containsKey(key)) {
				Object pointer = joinMap.get(key);
				if (pointer instanceof Integer) {
					Integer rn = (Integer) pointer;
					IDMRecord joinRecord = joinTable.get(rn);
					if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
						// The base record is the right side, so it goes second; a miss passes null
						// as the left record.
						this.writeRecordIntoQueue(joinRecord, baseRecord);
					}
					else {
						this.writeRecordIntoQueue(null, baseRecord);
					}
				}
				else {
					@SuppressWarnings("unchecked")
					List<Integer> plist = (List<Integer>) pointer;
					boolean bfound = false;
					for (int i = 0; i < plist.size(); i++) {
						Integer rn = plist.get(i);
						IDMRecord joinRecord = joinTable.get(rn);
						if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
							this.writeRecordIntoQueue(joinRecord, baseRecord);
							bfound = true;
						}
					}
					if (!bfound) {
						this.writeRecordIntoQueue(null, baseRecord);
					}
				}
			}
			else {
				this.writeRecordIntoQueue(null, baseRecord);
			}
		}
		long t4 = System.currentTimeMillis();
		log.message("Join data:" + (t4 - t3) + "ms");
	}

	/**
	 * Full outer join of one page. Matched pairs and unmatched base rows are written while
	 * scanning the base. Join-side rows never flagged as matched are written afterwards with the
	 * other side empty.
	 */
	private void doFullJoin(int page) throws DMTransformerException, IOException {
		int leftCount = threadLeft.getPageRecordCount(page);
		int rightCount = threadRight.getPageRecordCount(page);

		ArrayList<IDMRecord> baseTable = null;
		ArrayList<IDMRecord> joinTable = null;

		boolean[] flags = null;

		Set<String> baseKeySet = null;
		Map<String, Object> joinMap = null;

		boolean bLeft = false;
		// Unlike the inner join, the larger side becomes the base, and on equal counts the left
		// side is chosen.
		if (leftCount >= rightCount) {
			baseTable = new ArrayList<IDMRecord>(leftCount);
			joinTable = new ArrayList<IDMRecord>(rightCount);
			// One flag per join-side row, set when that row takes part in a match.
			flags = new boolean[rightCount];
			baseKeySet = new HashSet<String>(this.BUFFER_ROW);
			joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
			bLeft = true;
		}
		else {
			baseTable = new ArrayList<IDMRecord>(rightCount);
			joinTable = new ArrayList<IDMRecord>(leftCount);
			flags = new boolean[leftCount];
			baseKeySet = new HashSet<String>(this.BUFFER_ROW);
			joinMap = new HashMap<String, Object>(this.BUFFER_ROW);
			bLeft = false;
		}

		long t1 = System.currentTimeMillis();
		if (bLeft) {
			threadLeft.loadPage(page);
			for (int n = 0; n < leftCount; n++) {
				IDMRecord record = threadLeft.getNextRecord();
				String key = record.getData(this.leftkey[0]);
				baseTable.add(record);
				baseKeySet.add(key);
			}
			threadLeft.freePage();
		}
		else {
			threadRight.loadPage(page);
			for (int n = 0; n < rightCount; n++) {
				IDMRecord record = threadRight.getNextRecord();
				String key = record.getData(this.rightkey[0]);
				baseTable.add(record);
				baseKeySet.add(key);
			}
			threadRight.freePage();
		}
		long t2 = System.currentTimeMillis();
		if (bLeft) {
			threadRight.loadPage(page);
			int loc = 0;
			for (int n = 0; n < rightCount; n++) {
				IDMRecord record = threadRight.getNextRecord();
				String key = record.getData(this.rightkey[0]);
				// Every join-side row is kept here, with no key filter, so loc always equals n and
				// flags[rn] points at the same row as joinTable.get(rn).
				joinTable.add(record);
				flags[n] = false;
				if (!joinMap.containsKey(key)) {
					joinMap.put(key, Integer.valueOf(loc));
				}
				else {
					Object pointer = joinMap.get(key);
					if (pointer instanceof Integer) {
						List<Integer> plist = new ArrayList<Integer>();
						plist.add((Integer) pointer);
						plist.add(Integer.valueOf(loc));
						joinMap.put(key, plist);
					}
					else {
						@SuppressWarnings("unchecked")
						List<Integer> plist = (List<Integer>) pointer;
						plist.add(Integer.valueOf(loc));
					}
				}
				loc++;
			}
			threadRight.freePage();
		}
		else {
			threadLeft.loadPage(page);
			int loc = 0;
			for (int n = 0; n < leftCount; n++) {
				IDMRecord record = threadLeft.getNextRecord();
				String key = record.getData(this.leftkey[0]);
				joinTable.add(record);
				flags[n] = false;
				if (!joinMap.containsKey(key)) {
					joinMap.put(key, Integer.valueOf(loc));
				}
				else {
					Object pointer = joinMap.get(key);
					if (pointer instanceof Integer) {
						List<Integer> plist = new ArrayList<Integer>();
						plist.add((Integer) pointer);
						plist.add(Integer.valueOf(loc));
						joinMap.put(key, plist);
					}
					else {
						@SuppressWarnings("unchecked")
						List<Integer> plist = (List<Integer>) pointer;
						plist.add(Integer.valueOf(loc));
					}
				}
				loc++;
			}
			threadLeft.freePage();
		}
		long t3 = System.currentTimeMillis();
		log.message("Load base data:" + (t2 - t1) + "ms, join data:" + (t3 - t2) + "ms");
		// Join the data
		for (int n = 0; n < baseTable.size(); n++) {
			IDMRecord baseRecord = baseTable.get(n);
			String key = null;
			if (bLeft) {
				key = baseRecord.getData(this.leftkey[0]);
			}
			else {
				key = baseRecord.getData(this.rightkey[0]);
			}
			if (joinMap.containsKey(key)) {
				Object pointer = joinMap.get(key);
				if (pointer instanceof Integer) {
					Integer rn = (Integer) pointer;
					IDMRecord joinRecord = joinTable.get(rn);
					if (bLeft) {
						if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
							// Marks the join-side row as used so the final pass does not emit it
							// again as unmatched.
							flags[rn.intValue()] = true;
							this.writeRecordIntoQueue(baseRecord, joinRecord);
						}
						else {
							this.writeRecordIntoQueue(baseRecord, null);
						}
					}
					else {
						if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
							flags[rn.intValue()] = true;
							this.writeRecordIntoQueue(joinRecord, baseRecord);
						}
						else {
							this.writeRecordIntoQueue(null, baseRecord);
						}
					}
				}
				else {
					@SuppressWarnings("unchecked")
					List<Integer> plist = (List<Integer>) pointer;
					boolean bfound = false;
					for (int i = 0; i < plist.size(); i++) {
						Integer rn = plist.get(i);
						IDMRecord joinRecord = joinTable.get(rn);
						if (bLeft) {
							if (evalJoin(baseRecord, joinRecord, this.leftkey, this.rightkey)) {
								flags[rn.intValue()] = true;
								this.writeRecordIntoQueue(baseRecord, joinRecord);
								bfound = true;
							}
						}
						else {
							if (evalJoin(baseRecord, joinRecord, this.rightkey, this.leftkey)) {
								flags[rn.intValue()] = true;
								this.writeRecordIntoQueue(joinRecord, baseRecord);
								bfound = true;
							}
						}
					}
					if (!bfound) {
						if (bLeft) {
							this.writeRecordIntoQueue(baseRecord, null);
						}
						else {
							this.writeRecordIntoQueue(null, baseRecord);
						}
					}
				}
			}
			else {
				if (bLeft) {
					this.writeRecordIntoQueue(baseRecord, null);
				}
				else {
					this.writeRecordIntoQueue(null, baseRecord);
				}
			}
		}
		// Output the join-side records that matched no base record
		for (int i = 0; i < joinTable.size(); i++) {
			if (!flags[i]) {
				IDMRecord joinRecord = joinTable.get(i);
				if (bLeft) {
					this.writeRecordIntoQueue(null, joinRecord);
				}
				else {
					this.writeRecordIntoQueue(joinRecord, null);
				}
			}
		}

		long t4 = System.currentTimeMillis();
		log.message("Join data:" + (t4 - t3) + "ms");
	}

	/**
	 * Returns true only when every key pair after the first has equal values in the two records;
	 * the first pair was already matched through joinMap. With a single key pair the loop does not
	 * run and the result is true.
	 */
	private boolean evalJoin(IDMRecord record1, IDMRecord record2, int[] key1, int[] key2) {
		// Starts at 1 because index 0 is the hashed key; values are compared as strings with
		// exact, case-sensitive equality.
		for (int i = 1; i < key1.length; i++) {
			String data1 = record1.getData(key1[i]);
			String data2 = record2.getData(key2[i]);
			if (!data1.equals(data2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds one output row in the order of columnMetaOutput, taking each value from left or right
	 * as outputColumnSource says. A null record, which marks an outer-join miss, yields empty
	 * strings for all of its columns.
	 */
	private void writeRecordIntoQueue(IDMRecord left, IDMRecord right) throws DMTransformerException {
		IDMRecord record = new DMRecord(this.columnMetaOutput.size());
		for (int i = 0; i < this.columnMetaOutput.size(); i++) {
			// Source 1 reads from left at outputColumnLocation, source 2 reads from right, and
			// source 0 always writes an empty string.
			if (this.outputColumnSource[i] == 1) {
				if (left != null) {
					record.addData(left.getData(this.outputColumnLocation[i]));
				}
				else {
					record.addData("");
				}
			}
			else if (this.outputColumnSource[i] == 2) {
				if (right != null) {
					record.addData(right.getData(this.outputColumnLocation[i]));
				}
				else {
					record.addData("");
				}
			}
			else {
				record.addData("");
			}
		}
		// Hands the finished row to the inherited writeRecord for the output queue.
		writeRecord(record);
	}

}
