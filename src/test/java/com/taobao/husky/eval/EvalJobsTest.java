package com.taobao.husky.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.husky.flow.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvalJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// group, nonclick, click, pctr; buckets of 0.1. The last four lines are bad: empty, bad pctr,
	// both counts 0, unreadable count.
	private static final String[] LINES = { "a|3|1|0.15", "a|2|0|0.12", "a|1|2|0.55", "b|0|3|0.95",
			"b|3|1|1.7", "b|4|0|-0.3", "c|0|2|0.45", "", "a|1|1|abc", "c|0|0|0.5", "c|1|x|0.5" };

	private String[] run(String job) throws Exception {
		Configuration conf = new Configuration();
		conf.set("test.dir", tmp.getRoot().getPath());
		SequenceFile.Writer writer = SequenceFile.createWriter(conf,
				SequenceFile.Writer.file(new Path(tmp.getRoot().getPath(), "in/part-0")),
				SequenceFile.Writer.keyClass(NullWritable.class), SequenceFile.Writer.valueClass(Text.class));
		for (String line : LINES)
			writer.append(NullWritable.get(), new Text(line.replace('|', '\t')));
		writer.close();
		Launcher.launch(conf, "com.taobao.husky.eval." + job);
		File out = new File(tmp.getRoot(), "out/" + job);
		return new String[] { new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), "UTF-8"),
				new String(Files.readAllBytes(new File(out.getPath() + ".counter").toPath()), "UTF-8") };
	}

	@Test
	public void auc() throws Exception {
		String[] r = run("auc");
		// buckets (nonclick/click): 0 4/0, 1 5/1, 4 0/2, 5 1/2, 9 0/3, 10 3/1. Nonclicks above or
		// tied with clicks: 5*1/2 + 1*(3+2/2) + 3*(8+1/2) = 32 of 13*9 pairs.
		String[] out = r[0].trim().split("\t");
		assertEquals("auc", out[0]);
		assertEquals(1 - 32.0 / 117, Double.parseDouble(out[1]), 1e-12);
		// The old-API combiner ran and folded the two bucket-1 records.
		assertTrue(r[1].contains("COMBINE_INPUT_RECORDS=7\nCOMBINE_OUTPUT_RECORDS=6\n"));
		assertTrue(r[1].contains("FILTER_NUM=2\nINSTANCE_ERROR=1\nINSTANCE_FORMAT_ERROR=1\n"));
	}

	@Test
	public void groupAuc() throws Exception {
		String[] r = run("group_auc");
		// a: buckets 1 5/1, 5 1/2 -> 1 - (2.5 + 2) / 18; b: 0 4/0, 9 0/3, 10 3/1 -> 1 - 10.5 / 28.
		// "" and c (no nonclick) are left out. The key is empty, so each line starts with a tab.
		assertEquals("\ta\t9\t3\t0.75\n\tb\t11\t4\t0.625\n", r[0]);
		assertTrue(r[1].contains("ERROR_GROUP=2\nOK_GROUP=2\nTOTAL_GROUP=4\nTOTAL_INST=11\n"
				+ "TOTAL_PV=20\nTOTAL_PV_GAUC=13625000\n"));
	}

	@Test
	public void logistic() throws Exception {
		String[] r = run("logistic");
		// pctr 1.7 and -0.3 are dropped too; five records left, 6 nonclicks and 8 clicks.
		double loss = -3 * Math.log(0.85) - Math.log(0.15) - 2 * Math.log(0.88) - Math.log(0.45)
				- 2 * Math.log(0.55) - 3 * Math.log(0.95) - 2 * Math.log(0.45);
		String[] out = r[0].trim().split("[\t ]");
		assertEquals("logistic", out[0]);
		assertEquals(loss / 14, Double.parseDouble(out[1]), 1e-12);
		assertEquals("6,8", out[2]);
		assertTrue(r[1].contains("COMBINE_INPUT_RECORDS=5\nCOMBINE_OUTPUT_RECORDS=1\n"));
		assertTrue(r[1].contains("FILTER_NUM=4\nINSTANCE_ERROR=1\nINSTANCE_FORMAT_ERROR=1\n"));
	}
}
