/*
 * Drives the monitor job end to end. Each case writes an input of N lines and a DATE.xml config of
 * counter checks, runs the job, then reads the marker files left beside the output path. A .done
 * file with a .monitor listing of failed non-fatal checks marks success, while a failed fatal
 * check or a malformed config leaves .fail instead. Checks compare TaskCounter values with a
 * range, or with the growth against a stored counter file.
 */
package com.taobao.husky.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.husky.flow.Launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RANGE = "com.taobao.husky.monitor.ValidRange";
	private static final String GROWTH = "com.taobao.husky.monitor.ValidGrowthRate";
	private static final String GROUP = "org.apache.hadoop.mapreduce.TaskCounter";

	/**
	 * One check: the operator class, its comma-separated argument, and the level reported when it
	 * fails.
	 */
	private static String op(String cls, String arg, String level) {
		return "<operator><class>" + cls + "</class><argument>" + arg + "</argument><level>"
				+ level + "</level></operator>";
	}

	private static String counter(String name, String ops) {
		return "<counter><group>" + GROUP + "</group><name>" + name + "</name>" + ops + "</counter>";
	}

	/**
	 * Runs the job on an input of the given line count with the given monitor XML body, and
	 * returns the output path (a date folder).
	 */
	private String launch(String date, int lines, String body) throws Exception {
		File dir = tmp.getRoot();
		// A string of `lines` NUL characters, each turned into "x\n", so 3 gives "x\nx\nx\n". The
		// file name carries the count, which is also passed as the "lines" setting.
		Files.write(new File(dir, "in" + lines).toPath(),
				new String(new char[lines]).replace("\0", "x\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, date + ".xml").toPath(),
				("<config>" + body + "</config>").getBytes(StandardCharsets.UTF_8));
		Configuration conf = new Configuration();
		conf.set("test.dir", dir.getPath());
		conf.set("date", date);
		conf.set("lines", Integer.toString(lines));
		Launcher.launch(conf, "com.taobao.husky.monitor.job");
		// Markers sit beside this path as job.done, job.fail, job.busy and job.monitor.
		return dir.getPath() + "/" + date + "/job";
	}

	private static List<String> lines(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
	}

	@Test(timeout = 300000)
	public void testChecks() throws Exception {
		// Skips the test, rather than failing it, where /bin/mail cannot run.
		Assume.assumeTrue(new File("/bin/mail").canExecute());
		// 3 input records: a warn and an info check fail, the inclusive fatal one passes
		String out = launch("20240101", 3, counter("MAP_INPUT_RECORDS",
				op(RANGE, "5,", "warn") + op(RANGE, ",3", "fatal") + op(RANGE, "3,3", "fatal"))
				+ counter("MAP_OUTPUT_RECORDS", op(RANGE, "0,2", "INFO")));
		assertTrue(new File(out + ".done").exists());
		// Levels come out lower case, as INFO becomes info, and an empty bound prints as nothing
		// between the brackets.
		assertEquals(Arrays.asList(
				"[warn]Group[" + GROUP + "]Name[MAP_INPUT_RECORDS]Value[3]LowerBound[5]UpperBound[]",
				"[info]Group[" + GROUP + "]Name[MAP_OUTPUT_RECORDS]Value[3]LowerBound[0]UpperBound[2]"),
				lines(out + ".monitor"));

		// 5 records against 3 the day before: growth 2/3; no counter file two days before passes,
		// nor one whose group lacks the counter that a later group has
		Files.write(tmp.newFile("other.counter").toPath(), (GROUP + "\nMAP_INPUT_RECORDS=3\n"
				+ "org.example.Later\nMAP_OUTPUT_RECORDS=100\n").getBytes(StandardCharsets.UTF_8));
		// A growth argument is the counter file path, then lower and upper bounds; the day before
		// is the 20240101 run above.
		String prev = "${test.dir}/@{date-1}/job.counter,";
		out = launch("20240102", 5, counter("MAP_INPUT_RECORDS", op(GROWTH, prev + "0.6,0.7", "fatal")
				+ op(GROWTH, prev + "-0.1,0.5", "warn")
				+ op(GROWTH, "${test.dir}/@{date-2}/job.counter,0,0", "fatal"))
				+ counter("MAP_OUTPUT_RECORDS", op(GROWTH, "${test.dir}/other.counter,0,0", "fatal")));
		assertTrue(new File(out + ".done").exists());
		// Growth is (5 - 3) / 3, and the expected text uses Java's own printing of 2/3.0, so the
		// job must format it the same way.
		assertEquals(Arrays.asList("[warn]Group[" + GROUP + "]Name[MAP_INPUT_RECORDS]Value["
				+ (2 / 3.0) + "]LowerBound[-0.1]UpperBound[0.5]"), lines(out + ".monitor"));

		// One record under a fatal lower bound of 2 fails the job.
		out = launch("20240103", 1, counter("MAP_INPUT_RECORDS", op(RANGE, "2,", "fatal")));
		assertFalse(new File(out + ".done").exists());
		assertTrue(new File(out + ".fail").exists());
		assertFalse(new File(out + ".busy").exists());
	}

	@Test(timeout = 300000)
	public void testBadConfig() throws Exception {
		String ok = op(RANGE, "0,", "warn");
		// An unknown element, a counter with no operator, an operator with no argument, and one
		// with no class must each fail the job.
		for (String body : new String[] { counter("X", ok + "<bad/>"), counter("X", ""),
				counter("X", "<operator><class>" + RANGE + "</class></operator>"),
				counter("X", "<operator><argument>1,</argument></operator>") }) {
			String out = launch("bad", 1, body);
			assertTrue(body, new File(out + ".fail").exists());
			// Every body reuses date "bad", so this marker is removed to keep it from satisfying
			// the next body's check.
			new File(out + ".fail").delete();
		}
	}
}
