/*
 * Checks DefaultTransformer's column rules, first with the example job run by ProgramRun, then
 * with small jobs whose output columns are built by out from a list of rules. The run helpers feed
 * lines of IN through a reader into the transformer and return the output records joined with |,
 * so each expected string lists one value per rule in order. Where a record must hold a null,
 * which a file reader cannot produce, transformer() builds the DefaultTransformer straight from
 * DMConfig so tests can call transform on their own DMRecord. Jobs that need files under the
 * working folder (cfg, examples) run in their own process.
 */
package com.lanmeren.dm.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dm.JobRunner;
import com.lanmeren.dm.ProgramRun;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.util.DMConfig;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * Column rules through DefaultTransformer as the program wires it: the example job from the
 * program's start, then jobs run by JobRunner (DMConfig and plug-in threads as in DMWrapper) whose
 * output columns are the rules under test, one job per family. Input columns are ID, NAME, AMT,
 * DT and GRP; GRP, the last one, is the group key of the aggregates.
 */
public class DefaultTransformerTest {

	/**
	 * Fully qualified class name used in every transformer plug-in element.
	 */
	static final String DT = "com.lanmeren.dm.transformer.DefaultTransformer";
	/**
	 * Order of the input fields in each test line; rules refer to these names.
	 */
	static final String IN = "ID,NAME,AMT,DT,GRP";

	@TempDir
	Path dir;

	/**
	 * Output columns C0, C1, ... with the given rules; a null rule gives a column ID without the
	 * rule attribute.
	 */
	static String out(String... rules) {
		StringBuilder sb = new StringBuilder("<column-meta-output>");
		for (int i = 0; i < rules.length; i++) {
			// A null entry yields a plain ID column, which passes the ID value through without a
			// rule.
			if (rules[i] == null)
				sb.append("<column name='ID'/>");
			else
				sb.append("<column name='C").append(i).append("' rule=\"").append(xml(rules[i])).append("\"/>");
		}
		return sb.append("</column-meta-output>").toString();
	}

	static String xml(String s) {
		// Escaping & first keeps the &lt; and &quot; added afterwards from being escaped again;
		// single quotes inside rules stay as they are because the attribute is delimited by double
		// quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Runs reader -> DefaultTransformer(props, lookups, rules) -> out and returns the records. */
	List<String> run(String props, String lookups, String[] rules, String... lines) throws Exception {
		// The reader puts records on q, and the transformer writes to out, whose records run
		// returns.
		return new JobRunner(dir).read("in", "q", IN, lines)
				.transform("t", DT, "q", "out", props, lookups + JobRunner.columns("column-meta-input", IN) + out(rules))
				.run();
	}

	List<String> run(String[] rules, String... lines) throws Exception {
		return run("", "", rules, lines);
	}

	static String[] rules(String... r) {
		return r;
	}

	@Test
	void exampleJobRunsFromTheProgramStart() throws Exception {
		Path ex = Files.createDirectories(dir.resolve("examples/rules"));
		for (String f : new String[] { "job.xml", "orders.txt" })
			Files.copy(Paths.get("examples/rules", f), ex.resolve(f));
		Files.createDirectories(dir.resolve("cfg"));
		// Files.list yields a Stream, and the method reference turns it into an Iterable for the
		// for loop.
		for (Path f : (Iterable<Path>) Files.list(Paths.get("cfg"))::iterator)
			Files.copy(f, dir.resolve("cfg").resolve(f.getFileName()));

		// The job's relative paths resolve against dir, where the example files and cfg were
		// copied.
		ProgramRun run = ProgramRun.run(dir, null, "-config", "examples/rules/job.xml");
		assertEquals(0, run.exit, run.output);
		assertEquals(List.of(
				"1,ALICE,000025,2024-01-05,odd,c4ca4238,36,gold,國語,12,3",
				"3,CAROL,000015,2022-07-01,odd,eccbc87e,21,gold,漢語,19,2"),
				Files.readAllLines(dir.resolve("examples/out/rules.csv"), StandardCharsets.UTF_8));
	}

	@Test
	void stringFunctions() throws Exception {
		// NAME is " alice " with its spaces: length counts 7, indexof gives 3 for the l, and
		// substr(DT, 1, 5) gives 2024 while substring(DT, 5, 2) gives 01.
		List<String> rec = run(rules(null, "upper(trim(NAME))", "lower('ABC')", "ltrim(NAME)", "rtrim(NAME)",
				"concat(ID, '-', trim(NAME))", "substr(DT, 1, 5)", "substring(DT, 5, 2)", "lpad(ID, 3, '0')",
				"rpad(ID, 3, '*')", "length(NAME)", "indexof(NAME, 'l')", "replacestr('0', NAME, 'A', 'L', '*')",
				"split('a,b,c', ',', 2)", "matches(NAME, '*li*', 'w')", "ascii('A')", "chr(66)",
				"convert('国语头发', 'tc', 'sc')", "convert('國語頭髮', 'sc', 'tc')", "unescape('a\\tb')",
				"urlencode('a b&c')", "urldecode('a+b%26c')", "base64encode('hello')", "base64decode('aGVsbG8=', 'UTF-8')"),
				"1| alice |12|20240105|A");
		assertEquals(List.of("1|ALICE|abc|alice | alice|1-alice|2024|01|001|1**|7|3| **ice |b|true|65|B"
				+ "|國語頭髮|国语头发|a\tb|a+b%26c|a b&c|aGVsbG8=|hello"), rec);
	}

	@Test
	void numberFunctions() throws Exception {
		// Two records, AMT 3.5 and 12: results keep a decimal form for 3.5 (3.5 * 2 + 1 gives 8.0)
		// and an integer form for 12 (25), and sequence(10) yields 10 and then 11.
		List<String> rec = run(rules("AMT * 2 + 1", "(AMT + 1) > 12", "AMT / 2", "AMT - 10", "abs(-5)", "ceil(AMT)",
				"floor(AMT)", "trunc(AMT, 0)", "mod(7, 3)", "tolong('12')", "todecimal(AMT, 2)", "todecimal(AMT - 3.75, 2)", "tochar(AMT)",
				"greatest(1, 5, 3)", "smallest(4, 2, 9)", "sequence(10)"),
				"1|a|3.5|20240105|A", "2|b|12|20240105|A");
		assertEquals(List.of("8.0|false|1.75|-6.5|5|4|3|3.0|1|12|3.50|-0.25|3.5|5|2|10",
				"25|true|6|2|5|12|12|12.0|1|12|12.00|8.25|12|5|2|11"), rec);
	}

	@Test
	void truncKeepsTheDigitsOfAnOrdinaryDecimal() throws Exception {
		// 1.15 as a binary double lies just below 1.15, so truncating that value would give 1.14;
		// the rule must keep 1.15.
		assertEquals(List.of("1.15"), run(rules("trunc(AMT, 2)"), "1|a|1.15|20240105|A"));
	}

	@Test
	void cidcheckFillsTheCheckDigitOfA15DigitNumber() throws Exception {
		// The ? is replaced by the check digit, 5 here.
		assertEquals(List.of("378282246310005"), run(rules("cidcheck('37828224631000?')"), "1|a|1|20240105|A"));
	}

	@Test
	void dateFunctions() throws Exception {
		// From DT 20231130, adding one day rolls over to 20231201 and two months gives 20240130;
		// calconvert maps the year 112 to 2023.
		List<String> rec = run(rules("todate(DT, 'yyyyMMdd', 'yyyy-MM-dd')", "addtodate(DT, 'd', 1)",
				"addtodate(DT, 'm', 2)", "addtodate(DT, 'days', 1)", "fixdate(DT)", "calconvert('1120315')", "isdateformat(DT, 'yyyyMMdd')",
				"isdateformat(NAME, 'yyyyMMdd')", "istimeformat('12:30:00', 'HH:mm:ss')"),
				"1|x|1|20231130|A");
		assertEquals(List.of("2023-11-30|20231201|20240130|20231201|2023-11-30|20230315|true|false|true"), rec);
		// sysdate varies, so only its yyyy-MM-dd HH:mm:ss.SSS shape is checked.
		String now = run(rules("sysdate()"), "1|x|1|20231130|A").get(0);
		assertTrue(now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"), now);
	}

	@Test
	void testsHashesAndGenerators() throws Exception {
		// Row ID 2, NAME bob, AMT 7: cidcheck on a full number yields True, on a number with ? the
		// completed number; encrypt with md5 matches md5, and null() gives an empty field.
		List<String> rec = run(rules("iif(AMT > 5, 'big', 'small')", "in(ID, '2', '3')", "isnull(NAME, 'bob')",
				"isempty('')", "isnumber(AMT)", "isdecimal(AMT)", "cidcheck('4111111111111111')",
				"cidcheck('411111111111111?')", "md5('abc')", "sha1('abc')", "encrypt('abc', 'md5', 'k')",
				"null()", "length(gendata('[a-c]{4}'))", "rand() < 1"),
				"2|bob|7|20240105|A");
		assertEquals(List.of("big|true|true|true|true|true|True|4111111111111111"
				+ "|900150983cd24fb0d6963f7d28e17f72|a9993e364706816aba3e25717850c26c9cd0d89d"
				+ "|900150983cd24fb0d6963f7d28e17f72||4|true"), rec);
		// sha256 runs as a job of its own, with a single output column.
		assertEquals(List.of("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
				run(rules("sha256('abc')"), "2|bob|7|20240105|A"));
	}

	@Test
	void strmapReadsItsTableFromCfg() throws Exception {
		// strmap reads <user.dir>/cfg/<name>.txt, so this job runs in its own process from dir.
		Files.createDirectories(dir.resolve("cfg"));
		// Tab-separated map entries a -> A and ok -> OKAY, so banana is ok becomes bAnAnA is OKAY.
		Files.write(dir.resolve("cfg/codes.txt"), List.of("a\tA", "ok\tOKAY"), StandardCharsets.UTF_8);
		Files.write(dir.resolve("in.txt"), List.of("banana is ok"));
		// The job is written in full here: a |-delimited file reader on q1, DefaultTransformer on
		// slots 0, and a Groovy writer that writes field 0 of each record to out.txt.
		ProgramRun run = ProgramRun.job(dir, "<job><dm><wrapper>"
				+ "<dataqueue id='q1' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<dataqueue id='q2' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<plugin id='r' class='com.lanmeren.dm.file.nio.DMVarLenFileNIOReader' jar=''><queue>q1</queue><prop name='DELIMITER' value='|'/></plugin>"
				+ "<plugin id='t' class='" + DT + "'><inputqueue slot='0'>q1</inputqueue><outputqueue slot='0'>q2</outputqueue></plugin>"
				+ "<plugin id='w' class='com.lanmeren.dm.groovy.executor.DMGroovyFileWriter'><queue>q2</queue><prop name='DELIMITER' value=','/><prop name='IS_DMRECORD' value='true'/>"
				+ "<prop name='GROOVY_SCRIPT' value='def out&#10;def initScript() { out = new File(outputFilePath).newWriter() }"
				+ "&#10;def executeScript() { out.writeLine(dmrecord.getData(0)) }&#10;def uninitScript() { out.close() }'/></plugin>"
				+ "</wrapper><reader id='r'><file path='.' name='in.txt'/>" + JobRunner.columns("column-meta", "TEXT") + "</reader>"
				+ "<transformer id='t'>" + JobRunner.columns("column-meta-input", "TEXT")
				+ "<column-meta-output><column name='TEXT' rule=\"strmap(TEXT, 'codes')\"/></column-meta-output></transformer>"
				+ "<writer id='w'><file path='.' name='out.txt'/></writer></dm></job>");
		assertEquals(0, run.exit, run.output);
		assertEquals(List.of("bAnAnA is OKAY"), Files.readAllLines(dir.resolve("out.txt")));
	}

	@Test
	void blockStatementsAndVariables() throws Exception {
		// Row 1 with AMT 12: AMT * @rate = 36; the while loop counts i = 0, 5, 10, giving 3; the
		// for loop adds 0, 1 and 3 (2 skipped, stopped at 4), giving 4; goto skips the assignment
		// of 'b'; and 12 +2 -1 *3 /3 %7 ++ -- -- runs 14, 13, 39, 13, 6, 7, 6, 5.
		List<String> rec = run("PRE_RULE=var('rate', 3)", "", rules(
				"AMT * @rate",
				"trim({ var @n @= 0 ; var @i @= 0 ; while(@i < AMT) { @n @= @n + 1 ; @i @= @i + 5 ; } return @n ; })",
				"trim({ var @s @= 0 ; for(var @i @= 0 ; @i < 9 ; @i @= (@i + 1)) { if(@i = 2) { continue ; } if(@i = 4) { break ; } @s @= @s + @i ; } return @s ; })",
				"trim({ var @r @= 'x' ; if(ID = 1) { @r @= 'one' ; } elseif(ID = 2) { @r @= 'two' ; } else { @r @= 'many' ; } return @r ; })",
				"trim({ var @r @= 'a' ; goto skip ; @r @= 'b' ; :skip return @r ; })",
				"trim({ var @a @= NAME ; concat(@a, '!') ; })",
				"trim({ upper(NAME) })",
				"trim({ var @n @= AMT ; @n += 2 ; @n -= 1 ; @n *= 3 ; @n /= 3 ; @n %= 7 ; @n ++ ; @n-- ; @n-- ; return @n ; })"),
				"1|ann|12|20240105|A", "2|bo|3|20240105|A", "3|cy|5|20240105|A");
		// A block without return yields its last expression, as in ann! and ANN.
		assertEquals(List.of("36|3|4|one|a|ann!|ANN|5", "9|1|4|two|a|bo!|BO|3", "15|1|4|many|a|cy!|CY|5"), rec);
	}

	@Test
	void aggregatesKeepARunningValuePerGroupKey() throws Exception {
		// Group A holds rows 1, 3 and 4 and group B row 2; for row 4 (A, AMT 3) sum is 5 + 7 + 3 =
		// 15, count 3, min 3 and max 7, while sum(AMT, AMT > 4) gives 0 whenever the current row
		// fails the condition and the group's running sum (5, then 12) when it passes.
		List<String> rec = run(rules("sum(AMT)", "count(ID)", "min(AMT)", "max(AMT)", "sum(AMT, AMT > 4)"),
				"1|a|5|20240105|A", "2|b|1|20240105|B", "3|c|7|20240105|A", "4|d|3|20240105|A");
		assertEquals(List.of("5|1|5|5|5", "1|1|1|1|0", "12|2|5|7|12", "15|3|3|7|0"), rec);
	}

	@Test
	void lookupsStaticMetaAndDynamicAlsoInPreRuleAndFilter() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive for the JVM, so the
		// transformer's own connections see the CODES table.
		String url = "jdbc:h2:mem:lookups;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE CODES(K VARCHAR(10), V VARCHAR(20))");
			s.execute("INSERT INTO CODES VALUES ('1', 'uno'), ('2', 'dos'), ('ALL', 'todos')");
			String jdbc = "<prop name='JDBC_DRIVER' value='org.h2.Driver'/><prop name='JDBC_URL' value='" + url + "'/>"
					+ "<prop name='JDBC_USERID' value='sa'/><prop name='JDBC_PASSWORD' value=''/>"
					+ "<prop name='SQL_SELECT_STATEMENT' value='SELECT K, V FROM CODES'/>";
			// static and meta lookups carry their pairs inline, while dynamic and meta-dynamic
			// load them from the SELECT.
			String lookups = "<lookupref type='static' refname='st'><lookup key='1' value='one'/></lookupref>"
					+ "<lookupref type='meta' refname='me'><lookup key='2' value='two'/></lookupref>"
					+ "<lookupref type='dynamic' refname='dy'>" + jdbc + "</lookupref>"
					+ "<lookupref type='meta-dynamic' refname='md'>" + jdbc + "</lookupref>";
			List<String> rec = run("PRE_RULE=var('all', lookup('dy', 'ALL'));FILTER_RULE=lookup('md', ID, 'x') != 'dos'",
					lookups, rules(null, "lookup('st', ID, 'n/a')", "lookup('me', ID)", "lookup('dy', ID, 'none')", "@all"),
					"1|a|1|20240105|A", "2|b|1|20240105|A", "3|c|1|20240105|A");
			assertEquals(List.of("1|one||uno|todos", "3|n/a||none|todos"), rec);
		}
	}

	@Test
	void filterRuleDropsRecordsAndKeepNullKeepsNulls() throws Exception {
		// FILTER_RULE ID > 1 keeps only the second record.
		assertEquals(List.of("2|b"), run("FILTER_RULE=ID > 1", "", rules(null, "NAME"), "1|a|1|20240105|A", "2|b|1|20240105|A"));
		// A file reader gives "" for an empty field, so the null comes from a record built here,
		// passed to the transformer that DMConfig created.
		DMRecord rec = new DMRecord();
		for (String v : new String[] { "1", null, "1", "20240105", "A" })
			rec.addData(v);
		// With KEEP_NULL true the null NAME comes out as the text null, and with false as an empty
		// string.
		assertEquals("null", transformer("KEEP_NULL", "true", "NAME").transform(rec).getData(0));
		assertEquals("", transformer("KEEP_NULL", "false", "NAME").transform(rec).getData(0));
	}

	@Test
	void keepNullComparisonsAndPlainVarAndDoubleRemainder() throws Exception {
		DMRecord rec = new DMRecord();
		for (String v : new String[] { "1", null, "1", "20240105", "A" })
			rec.addData(v);
		// With KEEP_NULL true a null NAME is not equal to 'a', so = yields false and != yields
		// true.
		assertEquals("false", transformer("KEEP_NULL", "true", "NAME = 'a'").transform(rec).getData(0));
		assertEquals("true", transformer("KEEP_NULL", "true", "NAME != 'a'").transform(rec).getData(0));
		// @a is declared without a value and assigned afterwards; 16777217 is 2^24 + 1, which a
		// float cannot hold, and the exact result 20000000.5 - 16777217 = 3222783.5 shows the
		// remainder is taken in double precision.
		assertEquals(List.of("x5|3222783.5"), run(rules("trim({ var @a ; @a @= concat('x', ID) ; return @a ; })",
				"AMT % 16777217.0"), "5|a|20000000.5|20240105|A"));
	}

	/** The DefaultTransformer of a job with one prop and one output rule, loaded and initialized by DMConfig. */
	static DefaultTransformer transformer(String prop, String value, String rule) throws Exception {
		// The job holds only the transformer plug-in and its queues; no plug-in threads run, and
		// records are passed to transform directly.
		String job = "<job><dm><wrapper><dataqueue id='q' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<dataqueue id='out' class='com.lanmeren.dm.dataqueue.FixedSizeQueue' size='10'/>"
				+ "<plugin id='t' class='" + DT + "'><inputqueue slot='0'>q</inputqueue><outputqueue slot='0'>out</outputqueue>"
				+ "<prop name='" + prop + "' value='" + value + "'/></plugin></wrapper>"
				+ "<transformer id='t'>" + JobRunner.columns("column-meta-input", IN) + out(rule) + "</transformer></dm></job>";
		// Loading the config, then the plug-ins, then initializing the transformers must happen in
		// this order before the instance is usable.
		DMConfig config = new DMConfig();
		config.loadConfig(new InputSource(new StringReader(job)));
		config.loadPlugin();
		config.initializeTransformerPlugin();
		return (DefaultTransformer) config.getTransformers().get("t");
	}

	@Test
	void ruleErrorsStopTheJob() throws Exception {
		String row = "1|a|1|20240105|A";
		// Wrong argument counts report the rule and the 1-based output column; the second case
		// reports Unescape for column 2.
		Exception e = assertThrows(Exception.class, () -> run(rules("upper(ID, NAME)"), row));
		assertTrue(e.getMessage().contains("Wrong arguments for rule upper in column 1."), e.getMessage());
		e = assertThrows(Exception.class, () -> run(rules(null, "unescape(ID, NAME)"), row));
		assertTrue(e.getMessage().contains("Wrong arguments for rule Unescape in column 2."), e.getMessage());
		e = assertThrows(Exception.class, () -> run(rules("nosuchfn(ID)"), row));
		assertTrue(e.getMessage().contains("Unknown transform rule:nosuchfn"), e.getMessage());
		e = assertThrows(Exception.class, () -> run(rules("udm.nosuchfn(ID)"), row));
		assertTrue(e.getMessage().contains("Unknown transform rule:udm.nosuchfn"), e.getMessage());
		e = assertThrows(Exception.class, () -> run(rules("todate(DT, 'qq', 'yyyyMMdd')"), row));
		assertTrue(e.getMessage().contains("the input date format is not correct"), e.getMessage());

		// A rule failing on data rather than at parse time does not throw: todate on NAME a yields
		// no records and a nonzero return code for t.
		JobRunner job = new JobRunner(dir).read("in", "q", IN, row, row)
				.transform("t", DT, "q", "out", "", JobRunner.columns("column-meta-input", IN) + out("todate(NAME, 'yyyyMMdd')"));
		assertEquals(List.of(), job.run());
		assertNotEquals(0, job.returnCodes.get("t"));
		job = new JobRunner(dir).read("in", "q", IN, row, row)
				.transform("t", DT, "q", "out", "", JobRunner.columns("column-meta-input", IN) + out("abort('stop')"));
		assertEquals(List.of(), job.run());
		assertNotEquals(0, job.returnCodes.get("t"));
	}
}
