/*
 * Runs the flow com.taobao.husky.lib.random over a 40-line file in a temporary folder. It then
 * checks that its two reduce outputs both hold records and that together they hold all 40.
 */
package com.taobao.husky.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.husky.flow.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomPartitionerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testEveryReduceTaskGetsRecords() throws Exception {
		Path dir = tmp.getRoot().toPath();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			lines.append(i).append('\n');
		}
		Files.write(dir.resolve("lines.txt"), lines.toString().getBytes("UTF-8"));
		Configuration conf = new Configuration();
		conf.set("test.dir", dir.toString());
		Launcher.launch(conf, "com.taobao.husky.lib.random");

		// 40 records over 2 reduce tasks: both get some (all in one has odds 2^-39).
		int a = Files.readAllLines(dir.resolve("out/part-r-00000")).size();
		int b = Files.readAllLines(dir.resolve("out/part-r-00001")).size();
		assertTrue(a + " " + b, a > 0 && b > 0);
		// A sum of exactly 40 rules out records dropped or written to both outputs.
		assertEquals(40, a + b);
	}
}
