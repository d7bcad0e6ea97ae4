/*
 * Turns an aggregation step into one SQL statement for the database to run, instead of aggregating
 * rows in the pipeline. initialize refuses to run unless the shared DMContext flags pushdown mode.
 * It then reads the input and output column metadata and builds the statement as generic SQL or as
 * HiveQL, depending on the target type. The result is stored in the context under PUSHDOWN_SQL.
 * Each output column's rule, split on "::", gives an aggregate method, an optional asc/desc sort
 * and an optional HAVING condition. run only initializes and closes the queues, while close
 * evaluates aggregate expressions over buffered records and keeps one record per group hash.
 */
package com.lanmeren.dm.aggregator;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.rule.GroupByHashDigest;
import com.lanmeren.dm.util.CompactHashSet;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushdownAggregator extends DMTransformer {
	private static Log log = Log.logFor(PushdownAggregator.class);
	/**
	 * Cleared in initialize when no input column is marked group by; while set, close writes only
	 * the first record for each group hash.
	 */
	protected boolean bDistinctRecord = true;
	/**
	 * Group hashes already written; close builds a new set each time it runs.
	 */
	protected CompactHashSet setKey = null;
	/**
	 * Indexed by output column; close switches the first columnMetaOutput.size() entries to second
	 * phase, so the list must hold at least that many.
	 */
	private List<TRExpression> exprList = new ArrayList<TRExpression>();
	/**
	 * Output column indices whose expressions close re-evaluates and writes back into each record.
	 */
	private List<Integer> aggrList = new ArrayList<Integer>();
	/**
	 * Input column indices marked group by, in input order, which is also the order of the GROUP
	 * BY clause.
	 */
	private List<Integer> groupbyList = new ArrayList<Integer>();
	private List<IDMRecord> recordList = new ArrayList<IDMRecord>();
	private boolean bHasGroupby = false;
	protected GroupByHashDigest hashDigest = GroupByHashDigest.getInstance();
	/**
	 * Lowercased input column names, so output columns are matched against the source regardless
	 * of case.
	 */
	protected Set<String> setSourceColumn = new HashSet<String>();
	protected Set<String> setGroupby = new HashSet<String>();
	protected boolean bPushdown = false;

	protected void close() throws DMTransformerException {
		// switch every output expression to its second phase before evaluating the aggregates
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			exprList.get(i).setSecondPhase(true);
		}
		if (bDistinctRecord) {
			setKey = new CompactHashSet(100000);
		}

		for (int recordIndex = 0; recordIndex < this.recordList.size(); recordIndex++) {
			IDMRecord record = recordList.get(recordIndex);
			for (int i = 0; i < this.aggrList.size(); i++) {
				Integer aggrIndex = aggrList.get(i);
				TRExpression expr = exprList.get(aggrIndex);

				// The result overwrites the value at the same index, so the copy below carries the
				// computed aggregate rather than the raw input.
				Object retobj = expr.doExpress(record);
				record.setData(aggrIndex.intValue(), retobj);
			}

			if (bDistinctRecord) {
				// the last field of the record holds the group key hash
				String hash = record.getData(record.size() - 1);
				// A repeated hash means the group was already written, so only its first record
				// goes out.
				if (setKey.contains(hash) == true) {
					continue;
				} else {
					setKey.add(hash);
				}
			}

			// Only the first columnMetaOutput.size() fields are copied, so fields past the output
			// width, such as the trailing hash, are dropped.
			IDMRecord newrec = new DMRecord(columnMetaOutput.size());
			for (int i = 0; i < columnMetaOutput.size(); i++) {
				newrec.addData(record.getData(i));
			}

			writeRecord(newrec);
		}
	}

	public void initialize() throws DMTransformerException { 
		if (initialized) { 
			return; 
		} 
		// A missing flag counts as off, the same as false.
		Boolean b = (Boolean)DMContext.get("PUSHDOWN");
		if (b == null || b == false) {
			throw new DMTransformerException("Pushdown Transformer must be running in pushdown mode.");
		}
		bPushdown = true;
		columnMetaInput = prop.getColumnMeta();
		if (columnMetaInput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		columnMetaOutput = prop.getColumnMetaOutput();
		if (columnMetaOutput == null) {
			throw new DMTransformerException(Messages.getString("System.Initial.ColumnMetaEmpty"));
		}
		
		// Collects every source column name and notes which ones are group-by columns, for the
		// checks done while generating the statement.
		for (int i = 0; i < columnMetaInput.size(); i++) {
			DMMetaColumn metacol = columnMetaInput.get(i);
			this.setSourceColumn.add(metacol.columnName.toLowerCase());
			
			if (metacol.getGroupBy() == true) {
				this.groupbyList.add(i);
				bHasGroupby = true;
				this.setGroupby.add(metacol.columnName.toLowerCase());
			}
		}
		
		if (bHasGroupby == false) {
			bDistinctRecord = false;
		}
		// A missing type becomes empty; the value is trimmed and lowercased, so " Hive " selects
		// HiveQL and anything else selects generic SQL.
		String targetType = (String)DMContext.get("PUSHDOWN_TARGET_TYPE");
		if (targetType == null) {
			targetType = "";
		}
		else {
			targetType = targetType.trim().toLowerCase();
		}
		String sql;
		if ("hive".equals(targetType)) {
			sql = generatePushdownHiveQL();
			DMContext.put("PUSHDOWN_SQL", sql);
		}
		else {
			sql = generatePushdownSQL(targetType);
			DMContext.put("PUSHDOWN_SQL", sql);
		}
		
		// Set only after the statement is stored, so an exception leaves the transformer
		// uninitialized and a later call tries again.
		initialized = true;
	} 

	/**
	 * Returns null for every record; no per-row output is produced here.
	 */
	protected IDMRecord transform(IDMRecord record) throws DMTransformerException {
		return null;
	}

	public void uninitialize() {
		if (initialized == false) {
			return;
		}
	}

	/**
	 * Builds INSERT INTO target (columns) SELECT ... FROM source, plus WHERE, GROUP BY, HAVING and
	 * ORDER BY clauses. HAVING and ORDER BY reuse the SELECT expression of the same output column,
	 * e.g. ORDER BY sum(amount) DESC.
	 */
	protected String generatePushdownSQL(String targetType) throws DMTransformerException {
		StringBuffer sbuf = new StringBuffer();
		String sourceTableName = (String)DMContext.get("PUSHDOWN_SOURCE_TABLE");
		String targetTableName = (String)DMContext.get("PUSHDOWN_TARGET_TABLE");
		List<DMMetaColumn> targetMeta = (List<DMMetaColumn>)DMContext.get("PUSHDOWN_TARGET_META");
		
		// Target columns are listed in target metadata order and pair by position with the SELECT
		// columns that follow.
		sbuf.append("INSERT INTO " + targetTableName + "\n(\n");
		for (int i = 0; i < targetMeta.size(); i++) {
			if (i > 0) {
				sbuf.append(",\n");
			}
			sbuf.append(" " + targetMeta.get(i).columnName);
		}
		sbuf.append("\n");
		List<String> colFuncList = new ArrayList<String>();	//column name with aggregate function
		sbuf.append(")\nSELECT \n");
		
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			if (i > 0) {
				sbuf.append(",\n");
			}
			
			DMMetaColumn metacol = columnMetaOutput.get(i);
			// Every output column must exist in the source, otherwise generation stops with an
			// exception.
			if (setSourceColumn.contains(metacol.columnName.toLowerCase()) == false) {
				String msg = "Column '" + metacol.columnName + "' is not defined in source table.";
				throw new DMTransformerException(msg);
			}
			// For a rule of "sum::desc", rule[0] is "sum" and rule[1] is "desc".
			String rule[] = metacol.rule.split("::");
			String method = rule[0].toLowerCase();
				String colfunc = "";
				if (method.equals("avg") == true) {
					colfunc = "avg(" + metacol.columnName + ")";
				}
				else if (method.equals("count") == true) {
					colfunc = "count(*)";
				}
				else if (method.equals("count distinct") == true) {
					colfunc = "count(distinct " + metacol.columnName + ")";
				}
				else if (method.equals("min") == true) {
					colfunc = "min(" + metacol.columnName + ")";
				}
				else if (method.equals("max") == true) {
					colfunc = "max(" + metacol.columnName + ")";
				}
				else if (method.equals("sum") == true) {
					colfunc = "sum(" + metacol.columnName + ")";
				}
				else {
					// A column with no recognised aggregate method must be a group-by column and
					// is selected as is.
					if (setGroupby.contains(metacol.columnName.toLowerCase()) == true) {
						colfunc = metacol.columnName;
					}
					else {
						String msg = "Column '" + metacol.columnName + "'" + " must appear in the GROUP BY or be used in an aggregate function";
						throw new DMTransformerException(msg);
					}
				}
				colFuncList.add(colfunc);
				sbuf.append(" " + colfunc);
		}
		
		sbuf.append("\nFROM " + sourceTableName);
		
		String where = (String)DMContext.get("PUSHDOWN_SOURCE_WHERE");
		// substring(5) drops the leading keyword, so "where a > 1" becomes "\n WHERE  a > 1"; an
		// empty string adds no clause.
		if (where.equals("") == false && where.toLowerCase().startsWith("where") == true) {
			sbuf.append("\n WHERE " + where.substring(5));
		}
		
		boolean bgroup = false;
		for (int i = 0; i < this.groupbyList.size(); i++) {
			if (bgroup == false) {
				sbuf.append("\nGROUP BY ");
				bgroup = true;
			}
			if (i > 0)
				sbuf.append(", ");
			Integer groupbyIndex = groupbyList.get(i);
			sbuf.append(this.columnMetaInput.get(groupbyIndex).columnName);
		}
		boolean bhaving = false;
		int havingCount = 0;
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			DMMetaColumn metacol = columnMetaOutput.get(i);
			String rule[] = metacol.rule.split("::");
			// split drops trailing empty parts, so "sum::asc" has only two parts and no HAVING,
			// while "sum::::> 5" gives ["sum", "", "> 5"] and yields "HAVING sum(col) > 5".
			if (rule.length >= 3) {
				String having = rule[2].toLowerCase();
				if (having.equals("") == false) {
					if (bhaving == false) {
						sbuf.append("\n HAVING ");
						bhaving = true;
					}
					// The condition has already been lowercased, so its literal text reaches the
					// SQL in lower case.
					having = having.trim();
					// From the second condition on, a leading "or" or "and" is removed and emitted
					// as the connector, e.g. "or < 3" becomes " OR max(x)  < 3".
					if (havingCount > 0) {
						String lowerHaving = having.toLowerCase();
						if (lowerHaving.startsWith("or") == true) {
							having = having.substring(2);
							sbuf.append(" OR ");
						}
						else if (lowerHaving.startsWith("and") == true){
							having = having.substring(3);
							sbuf.append(" AND ");
						}
					}
					sbuf.append(colFuncList.get(i) + " " + having);
					havingCount++;
				}
			}
		}
		boolean bsort = false;
		int sortCount = 0;
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			DMMetaColumn metacol = columnMetaOutput.get(i);;
			String rule[] = metacol.rule.split("::");
			if (rule.length >= 2) {
				String sort = rule[1].toLowerCase();
				// "asc" adds the expression alone, since ascending is the SQL default; only "desc"
				// appends DESC.
				if (sort.equals("asc") == true || sort.equals("desc") == true) {
					if (bsort == false) {
						sbuf.append("\n ORDER BY ");
						bsort = true;
					}
					if (sortCount > 0) {
						sbuf.append(", ");
					}
					sbuf.append(colFuncList.get(i));
					if (sort.equals("desc") == true) {		//desc
						sbuf.append(" DESC");
					}
					sortCount++;
				}
			}
		}
		return sbuf.toString();
	}
	
	/**
	 * Same rules as generatePushdownSQL, but emits INSERT OVERWRITE TABLE with no column list.
	 * Each aggregate gets the alias "col" plus its output index, and HAVING and ORDER BY refer to
	 * these aliases instead of repeating the aggregate expression.
	 */
	protected String generatePushdownHiveQL() throws DMTransformerException {
		StringBuffer sbuf = new StringBuffer();
		String sourceTableName = (String)DMContext.get("PUSHDOWN_SOURCE_TABLE");
		String targetTableName = (String)DMContext.get("PUSHDOWN_TARGET_TABLE");
		List<DMMetaColumn> targetMeta = (List<DMMetaColumn>)DMContext.get("PUSHDOWN_TARGET_META");
		
		sbuf.append("INSERT OVERWRITE TABLE " + targetTableName + "\n");
		List<String> colAliasList = new ArrayList<String>();	//column alias used in HAVING and ORDER BY
	
		sbuf.append(" SELECT \n");
		
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			if (i > 0) {
				sbuf.append(",\n");
			}
			
			DMMetaColumn metacol = columnMetaOutput.get(i);
			if (setSourceColumn.contains(metacol.columnName.toLowerCase()) == false) {
				String msg = "Column '" + metacol.columnName + "' is not defined in source table.";
				throw new DMTransformerException(msg);
			}
			String rule[] = metacol.rule.split("::");
			String method = rule[0].toLowerCase();
			// For example, sum(amount) at output index 2 becomes "sum(amount) as col2".
			String colAlias = "col" + i;
			String colfunc = "";
			if (method.equals("avg") == true) {
				colfunc = "avg(" + metacol.columnName + ")";
			}
			else if (method.equals("count") == true) {
				colfunc = "count(*)";
			}
			else if (method.equals("count distinct") == true) {
				colfunc = "count(distinct " + metacol.columnName + ")";
			}
			else if (method.equals("min") == true) {
				colfunc = "min(" + metacol.columnName + ")";
			}
			else if (method.equals("max") == true) {
				colfunc = "max(" + metacol.columnName + ")";
			}
			else if (method.equals("sum") == true) {
				colfunc = "sum(" + metacol.columnName + ")";
			}
			else {
				if (setGroupby.contains(metacol.columnName.toLowerCase()) == true) {
					colfunc = metacol.columnName;
					// A group-by column is its own alias, so the test below writes no "as" for it.
					colAlias = colfunc;
				}
				else {
					String msg = "Column '" + metacol.columnName + "'" + " must appear in the GROUP BY or be used in an aggregate function";
					throw new DMTransformerException(msg);
				}
			}
			colAliasList.add(colAlias);
			sbuf.append(" " + colfunc);
			if (colfunc.equals(colAlias) == false) {
				sbuf.append(" as " + colAlias);
			}
		}
		
		sbuf.append("\nFROM " + sourceTableName);
		
		String where = (String)DMContext.get("PUSHDOWN_SOURCE_WHERE");
		if (where.equals("") == false && where.toLowerCase().startsWith("where") == true) {
			sbuf.append("\n WHERE " + where.substring(5));
		}
		
		boolean bgroup = false;
		for (int i = 0; i < this.groupbyList.size(); i++) {
			if (bgroup == false) {
				sbuf.append("\nGROUP BY ");
				bgroup = true;
			}
			if (i > 0)
				sbuf.append(", ");
			Integer groupbyIndex = groupbyList.get(i);
			sbuf.append(this.columnMetaInput.get(groupbyIndex).columnName);
		}
		boolean bhaving = false;
		int havingCount = 0;
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			DMMetaColumn metacol = columnMetaOutput.get(i);
			String rule[] = metacol.rule.split("::");
			if (rule.length >= 3) {
				String having = rule[2].toLowerCase();
				if (having.equals("") == false) {
					if (bhaving == false) {
						sbuf.append("\n HAVING ");
						bhaving = true;
					}
					having = having.trim();
					if (havingCount > 0) {
						String lowerHaving = having.toLowerCase();
						if (lowerHaving.startsWith("or") == true) {
							having = having.substring(2);
							sbuf.append(" OR ");
						}
						else if (lowerHaving.startsWith("and") == true){
							having = having.substring(3);
							sbuf.append(" AND ");
						}
					}
					// The alias is used in place of the aggregate, e.g. "HAVING col2 > 5".
					sbuf.append(colAliasList.get(i)  + " " + having);
					havingCount++;
				}
			}
		}
		boolean bsort = false;
		int sortCount = 0;
		for (int i = 0; i < columnMetaOutput.size(); i++) {
			DMMetaColumn metacol = columnMetaOutput.get(i);;
			String rule[] = metacol.rule.split("::");
			if (rule.length >= 2) {
				String sort = rule[1].toLowerCase();
				if (sort.equals("asc") == true || sort.equals("desc") == true) {
					if (bsort == false) {
						sbuf.append("\n ORDER BY ");
						bsort = true;
					}
					if (sortCount > 0) {
						sbuf.append(", ");
					}
					sbuf.append(colAliasList.get(i));
					if (sort.equals("desc") == true) {		//desc
						sbuf.append(" DESC");
					}
					sortCount++;
				}
			}
		}
		return sbuf.toString();
	}
	
	/**
	 * No records are read here: after initialization the input's right end and the output queue
	 * are closed straight away, so the work is left to the stored statement.
	 */
	public void run() {
		try {
			if (initialized == false) {
				initialize();
			}
		} catch (DMTransformerException ex) {
			log.error("Initialize error at transformer plug-in [" + description + "]");
			String s = Messages.getString("System.Initial.Error", getName());
			log.error(s, ex);
			// On failure both queue ends are still closed and stopFlag is set before returning.
			if (this.inputQueue[0] != null) {
				this.inputQueue[0].closeRightEnd();
			}
			closeOutputQueue();
			this.stopFlag = true;
			return;
		}
		this.startProcessTime = System.currentTimeMillis();
		if (this.inputQueue[0] != null) {
			this.inputQueue[0].closeRightEnd();
		}
		closeOutputQueue();
		this.endProcessTime = System.currentTimeMillis();
	}
}
