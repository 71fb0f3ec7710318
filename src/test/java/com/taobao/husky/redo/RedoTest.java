package com.taobao.husky.redo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.taobao.husky.flow.Launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RedoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
	}

	private void launch(String input, String text, String name) throws Exception {
		Files.write(tmp.newFile(input).toPath(), text.getBytes());
		// A new JVM, as a user starts it: the first node built meets Hadoop's key names unloaded.
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Launcher.class.getName(), "-D",
				"test.dir=" + tmp.getRoot(), name).redirectErrorStream(true)
				.redirectOutput(tmp.newFile("log")).start();
		assertEquals(0, launcher.waitFor());
	}

	@Test
	public void testJoin() throws Exception {
		// A user line after an order line: it must not carry that order's id.
		launch("orders.txt", "o,1,u1,30\nu,u1,alice\no,2,u2,20\nu,u2,bob\no,3,u1,15\n"
				+ "o,4,u9,5\nu,u3,carol\n", "com.taobao.husky.redo.joins");
		String joined = "o,1,u1,30\tu,u1,alice\no,2,u2,20\tu,u2,bob\n"
				+ "o,3,u1,15\tu,u1,alice\no,4,u9,5\tnone\n";
		// plain: no combiner; combined: step 2's combiner alone; chunked: combiner, one id a chunk, so u1's ids go out before alice
		// and step 2 takes her from the foreign side file.
		for (String node : new String[] { "plain", "chunked", "combined" }) {
			assertEquals(joined, read(node + "/part-r-00000"));
			assertTrue(new File(tmp.getRoot(), node + ".done").exists());
			assertFalse(new File(tmp.getRoot(), node + ".1").exists());
		}
		// 4 orders' own keys + u1 + u2 joined, u9 has no user, u3 no order.
		assertTrue(read("plain.1.counter").contains("\nDATA_JOINED=6\nDATA_UNJOINED=1\nDATA_UNUSED=1\n"));
		// The combiner merged alice with an id and bob with his.
		assertTrue(read("chunked.1.counter").contains("\nCOMBINE_OUTPUT_RECORDS=9\n"));
		assertTrue(read("chunked.1.counter").contains("\nDATA_PARTIAL_JOINED=1\n"));
		assertTrue(read("chunked.counter").contains("\nDATA_PARTIAL_JOINED=1\n"));
		assertTrue(read("combined.counter").contains("\nCOMBINE_OUTPUT_RECORDS=4\n"));
	}

	@Test
	public void testUnion() throws Exception {
		launch("clicks.txt", "a,k1,1\na,k1,2\nb,k1,1\na,k1,3\nb,k1,2\na,k1,4\nb,k1,3\n"
				+ "a,k2,1\nb,k2,1\na,k3,1\n", "com.taobao.husky.redo.unions");
		assertEquals("k1\t4,3\nk2\t1,1\nk3\t1,0\n", read("counts/part-r-00000"));
		// "all", the split union, is built first.
		// k1 (4 a, 3 b, max split size 2) splits {3, 2}: each a goes out 2 times, each b 3 times,
		// and each of the 12 pairs meets once.
		List<String> pairs = new ArrayList<String>();
		for (int i = 1; i <= 4; i++)
			for (int j = 1; j <= 3; j++)
				pairs.add("a,k1," + i + "\tb,k1," + j);
		pairs.add("a,k2,1\tb,k2,1");
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "all/part-r-00000").toPath());
		Collections.sort(lines);
		assertEquals(pairs, lines);
		assertTrue(read("all.counter").contains("\nMAP_OUTPUT_RECORDS=20\n"));
		assertTrue(new File(tmp.getRoot(), "all.conf").exists());
		assertFalse(new File(tmp.getRoot(), "all.1").exists());
	}

	/** Bills each order "o,id,user,amount" under its user; fills each user "u,user,name". */
	public static class OrderMapper extends JoinMapper<LongWritable, Text, Text> {
		protected void map(LongWritable key, Text value, JoinContext context)
				throws IOException, InterruptedException {
			String[] f = value.toString().split(",");
			if (f[0].equals("o"))
				context.bill(null, value, tag(1, f[2]));
			else
				context.fill(tag(1, f[1]), value);
		}
	}

	/** Writes each order with its user, or with "none". */
	public static class OrderReducer extends JoinReducer<Text, Text> {
		private String order, user;

		protected void reset(Context context) {
			order = null;
			user = "none";
		}

		protected void update(InputStream input, Context context) throws IOException {
			// one value, or all of a record's values joined by OrderCombiner
			while (input.available() > 0) {
				Text t = new Text();
				t.readFields(new DataInputStream(input));
				if (t.toString().startsWith("o,"))
					order = t.toString();
				else
					user = t.toString();
			}
		}

		protected void output(Context context) throws IOException, InterruptedException {
			if (order != null)
				context.write(new Text(order), new Text(user));
		}
	}

	/** Joins all values of a record into one. */
	public static class OrderCombiner extends JoinCombiner {
		private ByteString all;

		protected void reset(Context ctx) {
			all = ByteString.EMPTY;
		}

		protected void update(InputStream value, Context ctx) throws IOException {
			all = all.concat(ByteString.readFrom(value));
		}

		protected ByteString output(Context ctx) {
			return all;
		}
	}

	/** Fills each click "a|b,key,n" under its key, from side a (index 0) or b (index 1). */
	public static class ClickMapper extends UnionMapper<LongWritable, Text, Text> {
		protected void map(LongWritable key, Text value, UnionContext context)
				throws IOException, InterruptedException {
			String[] f = value.toString().split(",");
			context.fill(ByteString.copyFromUtf8(f[1]), new Text(value), f[0].equals("a") ? 0 : 1);
		}
	}

	/** Writes each key with its counts from side a and side b. */
	public static class CountReducer extends AggrReducer<Object, Text> {
		private String key;
		private int a, b;

		protected void reset(Object key, Context context) {
			this.key = ((ByteString) key).toStringUtf8();
			a = b = 0;
		}

		protected void update(Text record, Context context) {
			if (record.toString().startsWith("a"))
				a++;
			else
				b++;
		}

		protected void output(Context context) throws IOException, InterruptedException {
			context.write(new Text(key), new Text(a + "," + b));
		}
	}

	/** Writes every pair of a record from side a and one from side b that meet here. */
	public static class PairReducer extends UnionReducer<Text, Text, Text> {
		private List<String> a = new ArrayList<String>(), b = new ArrayList<String>();

		protected void reset(Context ctx) {
			a.clear();
			b.clear();
		}

		protected void update(Text value, Context ctx) {
			(value.toString().startsWith("a") ? a : b).add(value.toString());
		}

		protected void output(Context ctx) throws IOException, InterruptedException {
			for (String x : a)
				for (String y : b)
					ctx.write(new Text(x), new Text(y));
		}
	}
}
