package com.lanmeren.dm;

import com.lanmeren.dm.core.DMContext;
import com.lanmeren.dm.core.DMPlugin;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.util.DMConfig;
import com.lanmeren.dm.wrapper.DMWrapper;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: builds a job XML, loads it with DMConfig, initializes the plug-ins in the order of
 * DMWrapper.initPlugin, runs them as threads like DMWrapper.runTask (joiners and stored procedures
 * to their end first) and collects the records that
 * reach the queue "out" (which no writer reads). Records come back as their values joined by '|'.
 */
public class JobRunner {
	private final Path dir;
	private final StringBuilder queues = new StringBuilder();
	private final StringBuilder plugins = new StringBuilder();
	private final StringBuilder elements = new StringBuilder();
	/** Return codes of the plug-ins after the run, by plug-in id. */
	public final Map<String, Integer> returnCodes = new LinkedHashMap<String, Integer>();

	public JobRunner(Path dir) {
		this.dir = dir;
	}

	/** Declares a queue: FixedSizeQueue of size 100 unless a class (and size, or null) is given. */
	public JobRunner queue(String id) {
		return queue(id, "com.lanmeren.dm.dataqueue.FixedSizeQueue", "100");
	}

	public JobRunner queue(String id, String cls, String size) {
		queues.append("<dataqueue id='").append(id).append("' class='").append(cls).append("'")
				.append(size == null ? "" : " size='" + size + "'").append("/>\n");
		return this;
	}

	/**
	 * A '|'-delimited file reader feeding queue q; columns are "NAME" or "NAME:attributes", the
	 * lines the file's records.
	 */
	public JobRunner read(String id, String q, String columns, String... lines) throws Exception {
		Files.write(dir.resolve(id + ".txt"), List.of(lines));
		if (queues.indexOf("id='" + q + "'") < 0)
			queue(q);
		plugins.append("<plugin id='").append(id).append("' class='com.lanmeren.dm.file.nio.DMVarLenFileNIOReader' jar=''>")
				.append("<queue>").append(q).append("</queue><prop name='DELIMITER' value='|'/></plugin>\n");
		elements.append("<reader id='").append(id).append("'><file path='").append(dir).append("' name='").append(id)
				.append(".txt'/>").append(columns("column-meta", columns)).append("</reader>\n");
		return this;
	}

	/**
	 * A transformer plug-in reading the comma-separated input queues ins and writing the output
	 * queues outs (slots in that order), with its props (name=value;...) and dm element body.
	 */
	public JobRunner transform(String id, String cls, String ins, String outs, String props, String body) {
		return transform("transformer", id, cls, ins, outs, props, body);
	}

	public JobRunner transform(String tag, String id, String cls, String ins, String outs, String props, String body) {
		plugins.append("<plugin id='").append(id).append("' class='").append(cls).append("'>");
		String[] in = ins.split(",");
		for (int i = 0; i < in.length; i++)
			plugins.append("<inputqueue slot='").append(i).append("'>").append(in[i]).append("</inputqueue>");
		String[] out = outs.split(",");
		for (int i = 0; i < out.length; i++) {
			plugins.append("<outputqueue slot='").append(i).append("'>").append(out[i]).append("</outputqueue>");
			if (queues.indexOf("id='" + out[i] + "'") < 0)
				queue(out[i]);
		}
		for (String p : props.split(";"))
			if (!p.isEmpty())
				plugins.append("<prop name='").append(p, 0, p.indexOf('=')).append("' value=\"")
						.append(p.substring(p.indexOf('=') + 1)).append("\"/>");
		plugins.append("</plugin>\n");
		elements.append("<").append(tag).append(" id='").append(id).append("'>").append(body).append("</").append(tag).append(">\n");
		return this;
	}

	/** Raw XML: a plug-in element inside wrapper and an element inside dm. */
	public JobRunner raw(String plugin, String element) {
		plugins.append(plugin).append('\n');
		elements.append(element).append('\n');
		return this;
	}

	/** "A,B:key='true'" to column elements: type text, max 100, plus the given attributes. */
	public static String columns(String tag, String columns) {
		StringBuilder sb = new StringBuilder("<").append(tag).append(">");
		for (String c : columns.split(",")) {
			String[] nameAttrs = c.split(":", 2);
			sb.append("<column type='text' name='").append(nameAttrs[0]).append("' max='100' ")
					.append(nameAttrs.length > 1 ? nameAttrs[1] : "").append("/>");
		}
		return sb.append("</").append(tag).append(">").toString();
	}

	public String xml() {
		return "<job><dm><wrapper>\n" + queues + plugins + "</wrapper>\n" + elements + "</dm></job>";
	}

	/** Runs the job and returns the records that reached queue "out". */
	public List<String> run() throws Exception {
		return runAll().get("out");
	}

	/**
	 * Runs the job and returns the records of every queue whose id starts with "out", each
	 * drained on its own thread while the plug-ins run.
	 */
	public Map<String, List<String>> runAll() throws Exception {
		// A fresh program: no joiner or stored procedure of an earlier run, DEBUG off (checkArguments).
		DMWrapper.JoinerPool.clear();
		DMWrapper.SPPool.clear();
		DMContext.put("DEBUG", Boolean.FALSE);
		DMConfig config = new DMConfig();
		config.loadConfig(new InputSource(new StringReader(xml())));
		config.loadPlugin();
		config.initializeJoinerPlugin();
		config.initializeSPPlugin();
		config.initializeReaderPlugin();
		config.initializeTransformerPlugin();
		config.initializeWriterPlugin();

		Map<String, List<String>> result = new TreeMap<String, List<String>>();
		// Joiners and stored procedures run to their end first (DMWrapper.runTask); one that
		// fails ends the job there, as DMWrapper exits with 14.
		List<DMPlugin> first = new ArrayList<DMPlugin>();
		first.addAll(config.getJoiners().values());
		first.addAll(config.getStoreProcedures().values());
		for (DMPlugin plugin : first) {
			Thread thread = new Thread((Runnable) plugin, plugin.getName());
			thread.start();
			thread.join(60000);
			returnCodes.put(plugin.getUID(), plugin.getReturnCode());
		}
		if (returnCodes.values().stream().anyMatch(rc -> rc != 0))
			return result;
		List<Thread> threads = new ArrayList<Thread>();
		for (Map.Entry<String, DMQueue> e : config.getQueues().entrySet()) {
			if (!e.getKey().startsWith("out"))
				continue;
			List<String> records = new ArrayList<String>();
			result.put(e.getKey(), records);
			threads.add(new Thread(() -> drain(e.getValue(), records)));
		}
		List<DMPlugin> all = new ArrayList<DMPlugin>();
		all.addAll(config.getReaders().values());
		all.addAll(config.getTransformers().values());
		all.addAll(config.getWriters().values());
		for (DMPlugin plugin : all)
			threads.add(new Thread((Runnable) plugin, plugin.getName()));
		for (Thread thread : threads)
			thread.start();
		for (Thread thread : threads)
			thread.join(60000);
		for (DMPlugin plugin : all)
			returnCodes.put(plugin.getUID(), plugin.getReturnCode());
		return result;
	}

	private static void drain(DMQueue queue, List<String> records) {
		while (true) {
			Object o = queue.remove();
			if (o == null && queue.isLeftEndClosed())
				break;
			if (o instanceof IDMRecord) {
				IDMRecord r = (IDMRecord) o;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < r.size(); i++)
					sb.append(i > 0 ? "|" : "").append(r.getData(i));
				records.add(sb.toString());
			}
		}
	}
}
