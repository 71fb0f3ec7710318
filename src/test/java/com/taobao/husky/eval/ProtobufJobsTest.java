package com.taobao.husky.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.taobao.husky.flow.ControlledJob;
import com.taobao.husky.flow.Launcher;
import com.taobao.husky.util.ProtobufPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtobufJobsTest {

	private static final String SER = "org.apache.hadoop.io.serializer.WritableSerialization,"
			+ "com.taobao.husky.serialization.ProtobufSerialization";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	private Configuration conf() {
		dir = tmp.getRoot().getPath();
		Configuration conf = new Configuration();
		conf.set("test.dir", dir);
		conf.set("io.serializations", SER);
		return conf;
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(dir, file)), "UTF-8");
	}

	@Test
	public void testPearson() throws Exception {
		Configuration conf = conf();
		// nonclk, clk, then C0 C1 C2. C1 is constant (its variance rounds below 0), C2 is empty in
		// r2 and r6 (the last value of the line), C0 is bad in r6.
		String lines = "r1\t9,1,1,.81,2\nr2\t8,2,3,.81,\nr3\t14,6,2,.81,4\nr4\t0,0,1,1,1\nr5\t\n"
				+ "r6\t5,5,x,.81,\n";
		Files.write(Paths.get(dir, "pearson.txt"), lines.replace(',', '\001').getBytes("UTF-8"));
		Launcher.launch(conf, "com.taobao.husky.eval.pearson");

		String[] out = read("pearson/part-r-00000").split("[\t\001\n]");
		assertEquals(6, out.length);
		// C0 over pv 10, 10, 20: E[x] 2, E[y] .225, cov .025, var x .5, var y .006875.
		assertEquals("C0", out[0]);
		assertEquals(0.025 / Math.sqrt(0.5 * 0.006875), Double.parseDouble(out[1]), 1e-12);
		assertEquals("1.0", out[2]);
		// C2 has two points on a rising line, covering pv 30 of 50.
		assertEquals("C2", out[3]);
		assertEquals(1.0, Double.parseDouble(out[4]), 1e-12);
		assertEquals("0.6", out[5]);
	}

	private void write(String file, String... rows) throws Exception {
		SequenceFile.Writer writer = SequenceFile.createWriter(conf(),
				SequenceFile.Writer.file(new Path(dir, file)),
				SequenceFile.Writer.keyClass(ByteString.EMPTY.getClass()),
				SequenceFile.Writer.valueClass(Message.Feature.class));
		for (String row : rows) {
			// key tag pv clk [feaname]
			String[] f = row.split(" ");
			Message.Feature.Builder b = Message.Feature.newBuilder().setTag(Integer.parseInt(f[1]))
					.setPv(Long.parseLong(f[2])).setP4Pclk(Long.parseLong(f[3]));
			if (f.length > 4) {
				b.setFeaname(f[4]);
			}
			writer.append(ByteString.copyFromUtf8(f[0]), b.build());
		}
		writer.close();
	}

	private String print(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ProtobufPrinter.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void testSingleFeature() throws Exception {
		// With discretnum 10 the training scores are a 5, b 2, c 0 and t 0; d has no pv. The
		// 5000-byte feaname makes the serializer and deserializer grow their buffers.
		write("train/part-0", "a 1 10 5 " + new String(new char[5000]).replace('\0', 'x'),
				"b 1 10 2", "c 1 10 0", "d 2 0 0", "t 3 20 1");
		write("eval/part-0", "a 1 4 2 fa", "b 1 5 1 fb", "c 1 3 0 fc", "d 2 6 6 fx", "e 2 2 1 fx",
				"x 2 0 0 fy");
		Files.write(Paths.get(dir, "total.counter"), "Eval\nAD_PV=30\nP4P_CLK=10\n".getBytes("UTF-8"));
		StringWriter log = new StringWriter();
		Logger.getLogger(ControlledJob.class).addAppender(new WriterAppender(new SimpleLayout(), log));
		Launcher.launch(conf(), "com.taobao.husky.eval.single");

		// The job info logged at submit lists both inputs and both mappers, in either order.
		assertTrue(log.toString(), log.toString().matches("(?s).*score: SUBMIT: input: \\S+/(train,\\S+/eval|eval,\\S+/train)\n"
				+ ".*score: SUBMIT: mapper: \\S+(Train\\S+Eval|Eval\\S+Train)Mapper\n.*"));

		// Evaluation records stamped with their training score; d and e have none and get 0.
		String file = dir + "/score/part-r-00000";
		String all = print("-D", "io.serializations=" + SER, file, "0");
		assertEquals(5, all.split("key\\[").length - 1);
		assertTrue(all, all.contains("63\n===== value[3] =====\ntag: 1\npv: 3\np4pclk: 0\nfeaname: \"fc\"\nscore: 0\n"));
		String two = print("-D", "io.serializations=" + SER, file, "2");
		assertEquals(2, two.split("key\\[").length - 1);
		assertTrue(all.startsWith(two));

		// Tag 1: non-clicks 3@0 4@2 2@5, clicks 1@2 2@5; 6 of 27 pairs wrong (ties half).
		// Tag 2: every record scores 0, so 0.5.
		assertEquals("1\t" + (1 - 6 / 27.0) + "\n2\t0.5\n", read("auc/part-r-00000"));
		// Tag 1 cells (pv, clk): fa 4 2, fb 5 1, fc 3 0, the rest 18 7; tag 2: fx 8 7, the rest 22 3.
		String[] mi = read("mi/part-r-00000").split("[\t\n]");
		assertEquals(4, mi.length);
		assertEquals("12", mi[0] + mi[2]);
		assertEquals(mi(new long[][] { { 4, 2 }, { 5, 1 }, { 3, 0 }, { 18, 7 } }), Double.parseDouble(mi[1]), 1e-12);
		assertEquals(mi(new long[][] { { 8, 7 }, { 22, 3 } }), Double.parseDouble(mi[3]), 1e-12);
		// No counter file fails the task.
		assertTrue(new File(dir, "nomi.fail").exists());
	}

	// Mutual information of (pv, clk) cells over AD_PV 30 and P4P_CLK 10.
	private static double mi(long[][] cells) {
		double info = h(10) + h(20);
		for (long[] c : cells) {
			info += h(c[0]) - h(c[1]) - h(c[0] - c[1]);
		}
		return info;
	}

	// -p log p of n out of 30
	private static double h(double n) {
		return n == 0 ? 0 : -n / 30 * Math.log(n / 30);
	}
}
