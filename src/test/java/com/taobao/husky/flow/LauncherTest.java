/*
 * Tests flows that are launched by name, with test.dir pointing at a temporary folder. It checks
 * job loading and dependencies, the order jobs run in, and the .done, .fail and .busy tag files.
 * It also checks reruns with force and cancel, a MapReduce job, and the Launcher run as a separate
 * process. The log file is appended to across launches, so later checks look at slices of it by
 * position.
 */
package com.taobao.husky.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.husky.flow.lib.ExecJobFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A setup and cleanup hook that always fails. */
	public static class No implements Setupable, Cleanupable {
		public boolean setup(Configuration conf) {
			return false;
		}

		public boolean cleanup(Configuration conf) {
			return false;
		}
	}

	private Configuration conf() {
		Configuration conf = new Configuration();
		conf.set("test.dir", tmp.getRoot().getPath());
		return conf;
	}

	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Each line of the log file is one entry. trim drops the final newline, so the list has no
	 * empty last entry.
	 */
	private List<String> log() throws Exception {
		return Arrays.asList(read("log").trim().split("\n"));
	}

	@Test
	public void testLoading() throws Exception {
		// Jobs are keyed by name, so dependency lists can be compared against the very same job
		// objects.
		Map<String, ControlledJob> jobs = new HashMap<String, ControlledJob>();
		for (ControlledJob job : JobFactory.create(conf(), "launch.nested"))
			jobs.put(job.getJobName(), job);
		assertEquals(4, jobs.size());
		assertEquals(Arrays.asList(jobs.get("launch.sub.p1"), jobs.get("launch.sub.p2")),
				jobs.get("launch.sub.p3").getDependentJobs());
		assertEquals(Arrays.asList(jobs.get("launch.sub.p3")), jobs.get("launch.last").getDependentJobs());
		// the node's day wins in the nested flow, the flow's day elsewhere; variables, then dates,
		// then ranges are substituted
		assertEquals("launch.sub.p1/20130228/20130301,launch.sub.p1/20130228/20130228",
				jobs.get("launch.sub.p1").getJob().getConfiguration().get("test.value"));
		assertEquals("launch.last/20130331/20130401,launch.last/20130331/20130331",
				jobs.get("launch.last").getJob().getConfiguration().get("test.value"));

		// A flow that cannot be found and a malformed flow must both fail with a message that
		// contains the flow's name.
		for (String name : new String[] { "launch.missing", "launch.bad" }) {
			try {
				JobFactory.create(conf(), name);
				fail(name);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(name));
			}
		}
		try {
			Configuration conf = conf();
			conf.set("mapred.output.dir", tmp.getRoot().getPath());
			((JobFactory) new ExecJobFactory()).create(conf);
			fail("no command");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("no command set"));
		}
	}

	@Test(timeout = 60000)
	public void testOrderTagsAndReruns() throws Exception {
		// The flow is expected to remove this folder, which is checked after the launch.
		file("junk").mkdir();
		Launcher.launch(conf(), "launch.order");
		// x and y wait for each other, so they ran side by side
		assertTrue(log().indexOf("launch.after") > Math.max(log().indexOf("launch.x"), log().indexOf("launch.y")));
		assertEquals("12\n", read("after"));
		assertFalse(file("junk").exists());
		for (String name : new String[] { "x", "y", "after" })
			assertTrue(name, file("launch." + name + ".done").exists());
		for (String name : new String[] { "bad", "nosetup", "nocleanup" })
			assertTrue(name, file("launch." + name + ".fail").exists());
		// The first launch writes five log lines.
		assertEquals(5, log().size());
		// No .busy tag may remain once a launch ends, whatever each job's outcome.
		assertEquals(0, tmp.getRoot().list((dir, name) -> name.endsWith(".busy")).length);
		assertFalse(log().contains("launch.never"));

		// done jobs are skipped, failed ones run again; force reruns one, cancel counts as success
		Configuration conf = conf();
		conf.setBoolean("launch.after.force", true);
		conf.setBoolean("launch.bad.cancel", true);
		Launcher.launch(conf, "launch.order");
		// Entries 5 to 7 come from the second launch. They are sorted because jobs there may
		// finish in any order.
		assertEquals(Arrays.asList("launch.after", "launch.never", "launch.nocleanup"),
				log().subList(5, 8).stream().sorted().collect(java.util.stream.Collectors.toList()));

		// a .busy tag stops the job and its dependents
		file("launch.x.busy").createNewFile();
		conf.setBoolean("launch.x.force", true);
		Launcher.launch(conf, "launch.order");
		// In the third launch only launch.nocleanup, which failed before, runs again. x is blocked
		// by its .busy tag even with force set, which also keeps its dependents out, and done jobs
		// are skipped.
		assertEquals(Arrays.asList("launch.nocleanup"), log().subList(8, log().size()));
	}

	@Test(timeout = 60000)
	public void testMapReduceJob() throws Exception {
		file("in").mkdir();
		Files.write(file("in/a.txt").toPath(), "k1\tv1\nk2\tv2\n".getBytes(StandardCharsets.UTF_8));
		Launcher.launch(conf(), "launch.mr");
		assertEquals("v1\tk1\nv2\tk2\n", read("mr/part-r-00000"));
		assertTrue(file("mr.done").exists());
		assertTrue(read("mr.counter").contains("\nMAP_INPUT_RECORDS=2\n"));
	}

	@Test(timeout = 60000)
	public void testProgram() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String cp = System.getProperty("java.class.path");
		Process usage = new ProcessBuilder(java, "-cp", cp, Launcher.class.getName()).start();
		// With no arguments the Launcher prints usage and exits with 255.
		assertEquals(255, usage.waitFor());

		// a command's output, here 109 KB, goes to the launcher's, so the command never blocks
		Process big = new ProcessBuilder(java, "-cp", cp, Launcher.class.getName(), "-D",
				"test.dir=" + tmp.getRoot(), "-D", "script=seq 1 20000", "launch.sub.exec")
				.redirectErrorStream(true).redirectOutput(file("big")).start();
		assertEquals(0, big.waitFor());
		assertTrue(read("big").contains("\n19999\n20000\n"));
		assertTrue(file("launch.sub.exec.done").delete());

		// stopping the launcher kills the running job and cleans it up
		Process launcher = new ProcessBuilder(java, "-cp", cp, Launcher.class.getName(),
				"-D", "test.dir=" + tmp.getRoot(), "-D", "script=sleep 30", "launch.sub.exec")
				.redirectErrorStream(true).redirectOutput(file("out")).start();
		// Waiting for the .busy tag ensures destroy hits a job that is actually running.
		while (!file("launch.sub.exec.busy").exists())
			Thread.sleep(100);
		launcher.destroy();
		launcher.waitFor();
		assertTrue(file("launch.sub.exec.fail").exists());
		assertFalse(file("launch.sub.exec.busy").exists());
	}
}
