// Stand-in for SAP JCo (no registry serves it): the local SAP system, kept as files in a folder.
package com.sap.conn.jco;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * A SAP system whose data lives in the folder named by the system property
 * {@value #FOLDER_PROPERTY}:
 * <ul>
 * <li>{@code NAME.csv}: table or structure NAME. The first line is the header, one cell per field
 * as {@code FIELD[:TYPE[:LENGTH[:TEXT]]]} (TYPE CHAR, NUM, INT, BCD, FLOAT, DATE or STRING; CHAR
 * by default; the length defaults to the longest value). Further lines are rows. Cells are
 * separated by commas; a cell with a comma, quote or line break is written in double quotes with
 * quotes doubled. Dates are yyyy-MM-dd or yyyyMMdd.</li>
 * <li>{@code NAME.function}: function NAME, one {@code key=value} per line ({@code #} starts a
 * comment): {@code description=}, {@code group=}, {@code import.P=TYPE[:LENGTH]} or
 * {@code import.P=STRUCTURE:RECORD}, the same for {@code export.P}, {@code export.P.value=} (value
 * of a plain export), {@code table.P=RECORD}, {@code exception.KEY=condition} (raised when the
 * import values meet the condition, written as in RFC_READ_TABLE's OPTIONS).</li>
 * </ul>
 * A described function, when called, first raises the first exception whose condition holds;
 * else it appends the rows the call sends in each table parameter to the table's file, then
 * returns in each table parameter the rows of its file and in each structure export the first
 * such row, taking only rows whose fields equal the import parameters (or fields of import
 * structures) of the same name the caller set; plain exports get their {@code export.P.value}.
 * RFC_READ_TABLE and BBP_RFC_READ_TABLE read a table (QUERY_TABLE, DELIMITER, NO_DATA, ROWSKIPS,
 * ROWCOUNT; tables OPTIONS, FIELDS, DATA); RFC_FUNCTION_SEARCH lists the functions (FUNCNAME
 * with * and + wildcards; table FUNCTIONS).
 */
final class LocalSystem
{
	static final String FOLDER_PROPERTY = "sap.standin.dir";
	private static final String[] BUILT_IN = { "BBP_RFC_READ_TABLE", "RFC_FUNCTION_SEARCH", "RFC_READ_TABLE" };
	private static final Object FILES = new Object();

	final File dir;

	private LocalSystem(File dir)
	{
		this.dir = dir;
	}

	static LocalSystem open() throws JCoException
	{
		String d = System.getProperty(FOLDER_PROPERTY);
		if (d == null || !new File(d).isDirectory())
			throw new JCoException("Local SAP system not reached: system property " + FOLDER_PROPERTY + " must name its folder (is " + d + ")");
		return new LocalSystem(new File(d));
	}

	/** A table's header and rows as read from its file. */
	private static final class Table
	{
		LocalMetaData meta;
		final List<Object[]> rows = new ArrayList<Object[]>();
	}

	// ---------------------------------------------------------------- files

	private static List<String> cells(String line)
	{
		List<String> out = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (quoted)
			{
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
				{
					b.append('"');
					i++;
				}
				else if (c == '"')
					quoted = false;
				else
					b.append(c);
			}
			else if (c == '"')
				quoted = true;
			else if (c == ',')
			{
				out.add(b.toString());
				b.setLength(0);
			}
			else
				b.append(c);
		}
		out.add(b.toString());
		return out;
	}

	private static String csv(String value)
	{
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	/** Lines of a file, a quoted cell may span lines; null when there is no such file. */
	private List<String> lines(String file) throws JCoException
	{
		File f = new File(dir, file);
		if (!f.isFile())
			return null;
		try
		{
			List<String> out = new ArrayList<String>();
			String pending = null;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			{
				pending = pending == null ? line : pending + "\n" + line;
				if (pending.chars().filter(c -> c == '"').count() % 2 == 0)
				{
					out.add(pending);
					pending = null;
				}
			}
			if (pending != null)
				out.add(pending);
			return out;
		}
		catch (IOException e)
		{
			throw new JCoException("Cannot read " + f + ": " + e.getMessage());
		}
	}

	/** Reads table NAME.csv; null when the system has no such table. */
	private Table load(String name) throws JCoException
	{
		List<String> lines;
		synchronized (FILES)
		{
			lines = lines(name + ".csv");
		}
		if (lines == null || lines.isEmpty())
			return null;
		List<String> header = cells(lines.get(0));
		List<List<String>> data = new ArrayList<List<String>>();
		for (String line : lines.subList(1, lines.size()))
			if (!line.trim().isEmpty())
				data.add(cells(line));
		Table t = new Table();
		t.meta = new LocalMetaData(name);
		for (int c = 0; c < header.size(); c++)
		{
			String[] spec = header.get(c).trim().split(":", 4);
			String type = spec.length > 1 && !spec[1].trim().isEmpty() ? spec[1].trim().toUpperCase() : LocalMetaData.CHAR;
			int length = 0;
			if (spec.length > 2 && !spec[2].trim().isEmpty())
				length = Integer.parseInt(spec[2].trim());
			else if (type.equals(LocalMetaData.INT))
				length = 10;
			else if (type.equals(LocalMetaData.DATE))
				length = 8;
			else
			{
				length = 1;
				for (List<String> row : data)
					if (c < row.size())
						length = Math.max(length, row.get(c).length());
			}
			t.meta.add(spec[0].trim(), type, length, spec.length > 3 ? spec[3].trim() : "");
		}
		for (List<String> cellsOfRow : data)
		{
			Object[] row = LocalRecord.newRow(t.meta);
			for (int c = 0; c < row.length && c < cellsOfRow.size(); c++)
				row[c] = t.meta.convert(c, cellsOfRow.get(c));
			t.rows.add(row);
		}
		return t;
	}

	/** Layout of table or structure NAME; null when there is none. */
	LocalMetaData tableMeta(String name) throws JCoException
	{
		Table t = load(name);
		return t == null ? null : t.meta;
	}

	/** Appends rows to NAME.csv, fields in the file's order. */
	private void store(String name, LocalMetaData meta, List<Object[]> rows) throws JCoException
	{
		File f = new File(dir, name + ".csv");
		StringBuilder b = new StringBuilder();
		for (Object[] row : rows)
		{
			for (int c = 0; c < row.length; c++)
				b.append(c > 0 ? "," : "").append(csv(LocalMetaData.text(row[c])));
			b.append('\n');
		}
		synchronized (FILES)
		{
			try
			{
				try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
				{
					if (raf.length() > 0)
					{
						raf.seek(raf.length() - 1);
						if (raf.read() != '\n')
							b.insert(0, '\n');
					}
				}
				Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			}
			catch (IOException e)
			{
				throw new JCoException("Cannot write " + f + ": " + e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- functions

	private static LocalMetaData record(String table, String fields)
	{
		LocalMetaData m = new LocalMetaData(table);
		for (String f : fields.split(" "))
		{
			String[] p = f.split(":");
			m.add(p[0], p[1], Integer.parseInt(p[2]), "");
		}
		return m;
	}

	/** Interface of function NAME; an unknown function raises JCoException. */
	LocalFunctionTemplate template(String name) throws JCoException
	{
		LocalFunctionTemplate t = new LocalFunctionTemplate(name);
		if (name.equals("RFC_READ_TABLE") || name.equals("BBP_RFC_READ_TABLE"))
		{
			t.description = "External access to R/3 tables via RFC";
			t.group = "SDTX";
			t.imports.add("QUERY_TABLE", "CHAR", 30, "Table read");
			t.imports.add("DELIMITER", "CHAR", 1, "Sign for indicating field limits in DATA");
			t.imports.add("NO_DATA", "CHAR", 1, "If <> SPACE, only FIELDS is filled");
			t.imports.add("ROWSKIPS", "INT", 10, "Rows skipped");
			t.imports.add("ROWCOUNT", "INT", 10, "Rows read, 0 for all");
			t.tables.add("OPTIONS", LocalMetaData.TABLE, record("RFC_DB_OPT", "TEXT:CHAR:72"), "Selection entries, WHERE clause");
			t.tables.add("FIELDS", LocalMetaData.TABLE,
					record("RFC_DB_FLD", "FIELDNAME:CHAR:30 OFFSET:NUM:6 LENGTH:NUM:6 TYPE:CHAR:1 FIELDTEXT:CHAR:60"),
					"Names (in) and structure (out) of fields read");
			t.tables.add("DATA", LocalMetaData.TABLE, record("TAB512", "WA:CHAR:512"), "Data read (out)");
			for (String e : new String[] { "TABLE_NOT_AVAILABLE", "TABLE_WITHOUT_DATA", "OPTION_NOT_VALID", "FIELD_NOT_VALID",
					"NOT_AUTHORIZED", "DATA_BUFFER_EXCEEDED" })
				t.exceptions.put(e, null);
			return t;
		}
		if (name.equals("RFC_FUNCTION_SEARCH"))
		{
			t.description = "Search for function modules";
			t.group = "RFC1";
			t.imports.add("FUNCNAME", "CHAR", 30, "Function name pattern (* and +)");
			t.imports.add("GROUPNAME", "CHAR", 26, "Function group pattern");
			t.tables.add("FUNCTIONS", LocalMetaData.TABLE,
					record("RFCFUNC", "FUNCNAME:CHAR:30 GROUPNAME:CHAR:26 REMOTE_CALL:CHAR:1 UPDATE_TASK:CHAR:1 SHORT_TEXT:CHAR:74"),
					"Functions found");
			return t;
		}
		List<String> lines;
		synchronized (FILES)
		{
			lines = lines(name + ".function");
		}
		if (lines == null)
			throw new JCoException("Function module \"" + name + "\" not found");
		for (String raw : lines)
		{
			String line = raw.trim();
			int eq = line.indexOf('=');
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (eq < 0)
				throw bad(name, line);
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			String section = key.indexOf('.') < 0 ? key : key.substring(0, key.indexOf('.'));
			String param = key.substring(section.length()).replaceFirst("^\\.", "").toUpperCase();
			switch (section.toLowerCase())
			{
			case "description":
				t.description = value;
				break;
			case "group":
				t.group = value;
				break;
			case "import":
			case "export":
				LocalMetaData list = section.equalsIgnoreCase("import") ? t.imports : t.exports;
				if (section.equalsIgnoreCase("export") && param.endsWith(".VALUE"))
				{
					t.exportValues.put(param.substring(0, param.length() - 6), value);
					break;
				}
				String[] spec = value.split(":");
				String type = spec[0].trim().toUpperCase();
				if (type.equals(LocalMetaData.STRUCTURE))
					list.add(param, type, recordOf(name, spec.length > 1 ? spec[1].trim() : ""), "");
				else
				{
					int length = spec.length > 1 ? Integer.parseInt(spec[1].trim())
							: type.equals(LocalMetaData.DATE) ? 8 : type.equals(LocalMetaData.CHAR) ? 255 : 10;
					try
					{
						list.add(param, type, length, "");
					}
					catch (IllegalArgumentException e)
					{
						throw bad(name, line);
					}
				}
				break;
			case "table":
				t.tables.add(param, LocalMetaData.TABLE, recordOf(name, value), "");
				break;
			case "exception":
				t.exceptions.put(param, value.isEmpty() ? null : value);
				break;
			default:
				throw bad(name, line);
			}
		}
		return t;
	}

	private LocalMetaData recordOf(String function, String record) throws JCoException
	{
		LocalMetaData m = tableMeta(record.toUpperCase());
		if (m == null)
			throw new JCoException("Function " + function + " uses record type \"" + record + "\", which has no file " + record + ".csv");
		return m;
	}

	private static JCoException bad(String function, String line)
	{
		return new JCoException("Function " + function + ": cannot read description line \"" + line + "\"");
	}

	/** Runs a call; ABAP exceptions the function raises come as AbapException. */
	void execute(LocalFunction f) throws JCoException
	{
		String name = f.template.name;
		if (name.equals("RFC_READ_TABLE") || name.equals("BBP_RFC_READ_TABLE"))
			readTable(f);
		else if (name.equals("RFC_FUNCTION_SEARCH"))
			search(f);
		else
			call(f);
	}

	private static final String TYPE_CODES = "CHAR:C NUM:N INT:I BCD:P FLOAT:F DATE:D STRING:g";

	private void readTable(LocalFunction f) throws JCoException
	{
		LocalRecord imp = f.imports;
		Table t = load(imp.getString("QUERY_TABLE").trim().toUpperCase());
		if (t == null)
			throw new AbapException("TABLE_NOT_AVAILABLE");
		String delimiter = imp.getString("DELIMITER").replace(" ", "").isEmpty() ? "" : imp.getString("DELIMITER");
		boolean noData = !imp.getString("NO_DATA").trim().isEmpty();
		int skips = (Integer) imp.getValue("ROWSKIPS");
		int count = (Integer) imp.getValue("ROWCOUNT");

		LocalTable fields = (LocalTable) f.tables.getTable("FIELDS");
		if (fields.getNumRows() == 0)
			for (int c = 0; c < t.meta.getFieldCount(); c++)
			{
				fields.appendRow();
				fields.setValue("FIELDNAME", t.meta.getName(c));
			}
		int[] columns = new int[fields.getNumRows()];
		int offset = 0;
		for (int r = 0; r < columns.length; r++)
		{
			fields.setRow(r);
			columns[r] = t.meta.indexOf(fields.getString("FIELDNAME"));
			if (columns[r] < 0)
				throw new AbapException("FIELD_NOT_VALID");
			int c = columns[r];
			int length = t.meta.getLength(c);
			String code = TYPE_CODES.substring(TYPE_CODES.indexOf(t.meta.getTypeAsString(c) + ":")).split("[: ]")[1];
			fields.setValue("FIELDNAME", t.meta.getName(c));
			fields.setValue("OFFSET", String.format("%06d", offset));
			fields.setValue("LENGTH", String.format("%06d", length));
			fields.setValue("TYPE", code);
			fields.setValue("FIELDTEXT", t.meta.getDescription(c));
			offset += length + delimiter.length();
		}
		if (offset - delimiter.length() > 512)
			throw new AbapException("DATA_BUFFER_EXCEEDED");

		StringBuilder condition = new StringBuilder();
		LocalTable options = (LocalTable) f.tables.getTable("OPTIONS");
		for (Object[] row : options.rows)
			condition.append(LocalMetaData.text(row[0])).append(' ');
		LocalWhere where;
		try
		{
			where = new LocalWhere(condition.toString(), t.meta);
		}
		catch (IllegalArgumentException e)
		{
			throw new AbapException("OPTION_NOT_VALID");
		}

		LocalTable data = (LocalTable) f.tables.getTable("DATA");
		data.rows.clear();
		int skipped = 0;
		for (Object[] row : t.rows)
		{
			if (noData || (count > 0 && data.getNumRows() >= count))
				break;
			if (!where.matches(row))
				continue;
			if (skipped < skips)
			{
				skipped++;
				continue;
			}
			StringBuilder wa = new StringBuilder();
			for (int r = 0; r < columns.length; r++)
			{
				int c = columns[r];
				int length = t.meta.getLength(c);
				String v = cellText(row[c]);
				v = v.length() > length ? v.substring(0, length) : String.format("%-" + length + "s", v);
				wa.append(r > 0 ? delimiter : "").append(v);
			}
			data.appendRow();
			data.setValue("WA", wa.toString().replaceFirst(" +$", ""));
		}
		fields.firstRow();
		data.firstRow();
	}

	/** A field as RFC_READ_TABLE writes it: dates yyyyMMdd, a minus sign after the number. */
	private static String cellText(Object value)
	{
		if (value instanceof Date)
			return new SimpleDateFormat("yyyyMMdd").format((Date) value);
		if (value instanceof Number)
		{
			BigDecimal n = new BigDecimal(value.toString());
			return n.signum() < 0 ? n.negate().toPlainString() + "-" : n.toPlainString();
		}
		return LocalMetaData.text(value);
	}

	private void search(LocalFunction f) throws JCoException
	{
		String pattern = f.imports.getString("FUNCNAME").trim().toUpperCase();
		String regex = (pattern.isEmpty() ? "*" : pattern).replaceAll("[^*+A-Z0-9_/]", "").replace("*", ".*").replace("+", ".");
		TreeSet<String> names = new TreeSet<String>(Arrays.asList(BUILT_IN));
		File[] described = dir.listFiles((d, n) -> n.endsWith(".function"));
		for (File file : described == null ? new File[0] : described)
			names.add(file.getName().substring(0, file.getName().length() - ".function".length()).toUpperCase());
		LocalTable out = (LocalTable) f.tables.getTable("FUNCTIONS");
		out.rows.clear();
		for (String n : names)
		{
			if (!n.matches(regex))
				continue;
			LocalFunctionTemplate t = template(n);
			out.appendRow();
			out.setValue("FUNCNAME", n);
			out.setValue("GROUPNAME", t.group);
			out.setValue("REMOTE_CALL", "R");
			out.setValue("UPDATE_TASK", "");
			out.setValue("SHORT_TEXT", t.description);
		}
		out.firstRow();
	}

	/**
	 * Whether a row's fields equal the import parameters of the same name the caller set, plain
	 * ones or fields of an import structure.
	 */
	private static boolean selected(LocalFunction f, LocalMetaData meta, Object[] row)
	{
		return f.imports == null || selected(f.imports, meta, row);
	}

	private static boolean selected(LocalRecord given, LocalMetaData meta, Object[] row)
	{
		for (int i = 0; i < given.values.length; i++)
		{
			if (given.values[i] instanceof LocalTable)
				continue;
			if (given.values[i] instanceof LocalRecord)
			{
				if (!selected((LocalRecord) given.values[i], meta, row))
					return false;
				continue;
			}
			int c = meta.indexOf(given.meta.getName(i));
			if (c >= 0 && given.given[i]
					&& !LocalMetaData.text(row[c]).trim().equals(LocalMetaData.text(given.values[i]).trim()))
				return false;
		}
		return true;
	}

	private void call(LocalFunction f) throws JCoException
	{
		LocalFunctionTemplate t = f.template;
		for (java.util.Map.Entry<String, String> e : t.exceptions.entrySet())
		{
			if (e.getValue() == null)
				continue;
			LocalWhere when;
			try
			{
				when = new LocalWhere(e.getValue(), t.imports);
			}
			catch (IllegalArgumentException ex)
			{
				throw new JCoException("Function " + t.name + ": exception " + e.getKey() + ": " + ex.getMessage());
			}
			if (f.imports != null && when.matches(f.imports.values))
				throw new AbapException(e.getKey());
		}
		if (f.tables != null)
			for (int i = 0; i < f.tables.values.length; i++)
			{
				LocalTable tab = (LocalTable) f.tables.values[i];
				String record = t.tables.getRecordTypeName(i);
				if (!tab.rows.isEmpty())
					store(record, tab.meta, tab.rows);
				tab.rows.clear();
				Table stored = load(record);
				for (Object[] row : stored.rows)
					if (selected(f, stored.meta, row))
						tab.addRow(row);
				tab.firstRow();
			}
		if (f.exports != null)
			for (int i = 0; i < f.exports.values.length; i++)
			{
				if (!f.exports.active[i])
					continue;
				if (f.exports.values[i] instanceof LocalRecord)
				{
					LocalRecord s = (LocalRecord) f.exports.values[i];
					for (Object[] row : load(t.exports.getRecordTypeName(i)).rows)
						if (selected(f, s.meta, row))
						{
							s.values = row;
							break;
						}
				}
				else if (t.exportValues.containsKey(t.exports.getName(i)))
					f.exports.values[i] = t.exports.convert(i, t.exportValues.get(t.exports.getName(i)));
			}
	}
}
