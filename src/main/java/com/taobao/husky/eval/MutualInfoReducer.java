/*
 * Computes, for each key, the mutual information in nats between a feature's value and whether a
 * click happened. setup reads global pv and click totals from a side file. reduce then resets the
 * per-key caches, update folds each Feature's pv and clicks into a map by feature name, and output
 * combines the map, the totals and the pv not covered by any name into one score. The per-key
 * fields are shared by these calls and are only meaningful in that order.
 */
package com.taobao.husky.eval;

import com.taobao.husky.util.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class MutualInfoReducer extends
		Reducer<LongWritable, Message.Feature, LongWritable, Text> {
	private static final Log LOG = LogFactory.getLog(MutualInfoReducer.class);

	private enum Counters {
		FEATURE_SCORE_CNT, FEATURE_SCORE_PV, ERROR_INDEX_SCORE, ERROR_NONCLK_CLK
	}

	private class PvClick {
		long pv;
		long click;

		public PvClick(PvClick x) {
			pv = x.pv;
			click = x.click;
		}

		public PvClick() {
			pv = 0;
			click = 0;
		}

		public void reset() {
			pv = 0;
			click = 0;
		}

		public void add(PvClick x) {
			pv += x.pv;
			click += x.click;
		}
	}

	// reused accumulators
	private PvClick pvclick = new PvClick();
	/**
	 * Global totals from the counter file. They are the denominator of every probability in output
	 * and are not changed after setup.
	 */
	private PvClick totalPvClick = new PvClick();
	private PvClick countPvClick = new PvClick();
	private HashMap<String, PvClick> counts = new HashMap<String, PvClick>();

	@Override
	protected void setup(
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		// Path of a side file of NAME=VALUE lines. AD_PV fills the total pv and P4P_CLK fills the
		// total clicks; other names are ignored.
		String counterFile = conf.get("counter", "");
		if (null == counterFile || counterFile.equals("")) {
			throw new IOException("can not get counter file");
		}

		LOG.info(counterFile);
		BufferedReader in = null;
		try {
			FileSystem fs = FileSystem.get(conf);
			InputStream is = fs.open(new Path(counterFile));
			in = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = in.readLine()) != null) {
				// The -1 limit keeps empty fields, so a line with more than one '=' splits into
				// three or more parts and is skipped.
				String[] fields = line.split("=", -1);
				if (fields.length != 2)
					continue;
				if (fields[0].trim().equals("AD_PV")) {
					totalPvClick.pv = TextUtils.parseLong(fields[1], 0);
				} else if (fields[0].trim().equals("P4P_CLK")) {
					totalPvClick.click = TextUtils.parseLong(fields[1], 0);
				}
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			IOUtils.closeStream(in);
		}

		LOG.info(totalPvClick.pv + "\t" + totalPvClick.click);
	}

	// reset caches every key
	protected void reset(
			LongWritable key,
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		countPvClick.reset();
		counts.clear();
	}

	// accumulate pv and clicks per feature name
	protected void update(
			Message.Feature feature,
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		pvclick.pv = feature.getPv();
		pvclick.click = feature.getP4Pclk();
		String feaname = feature.getFeaname();
		PvClick current = counts.get(feaname);
		if (current == null) {
			// A copy is stored because pvclick is overwritten by the next call. Storing it
			// directly would make every map entry alias the same object.
			counts.put(feaname, new PvClick(pvclick));
		} else {
			current.add(pvclick);
		}

		// totals over this key
		countPvClick.add(pvclick);
	}

	// mutual information between the feature and click, written per key
	protected void output(
			LongWritable key,
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		double info = 0;

		for (PvClick pc : counts.values()) {
			// Each term is skipped when its count is zero. This takes 0·log 0 as 0 instead of
			// letting Math.log(0) turn the sum into NaN.
			if (pc.click > 0) {
				info += (double) pc.click / totalPvClick.pv
						* Math.log((double) pc.click / totalPvClick.pv);
			}
			if (pc.pv - pc.click > 0) {
				info += (double) (pc.pv - pc.click) / totalPvClick.pv
						* Math.log((double) (pc.pv - pc.click)
								/ totalPvClick.pv);
			}
			if (pc.pv > 0) {
				info -= (double) pc.pv / totalPvClick.pv
						* Math.log((double) pc.pv / totalPvClick.pv);
			}
		}

		// Pv of this key that no feature name covered is treated as one extra value. If the key's
		// sums reach or exceed the totals, the remainder is not positive and adds nothing.
		pvclick.pv = totalPvClick.pv - countPvClick.pv;
		pvclick.click = totalPvClick.click - countPvClick.click;
		if (pvclick.click > 0) {
			info += (double) pvclick.click / totalPvClick.pv
					* Math.log((double) pvclick.click / totalPvClick.pv);
		}
		if (pvclick.pv - pvclick.click > 0) {
			info += (double) (pvclick.pv - pvclick.click) / totalPvClick.pv
					* Math.log((double) (pvclick.pv - pvclick.click)
							/ totalPvClick.pv);
		}
		if (pvclick.pv > 0) {
			info -= (double) pvclick.pv / totalPvClick.pv
					* Math.log((double) pvclick.pv / totalPvClick.pv);
		}

		// Subtracting p·log p for click and non-click completes Σp(f,c)log p(f,c) − Σp(f)log p(f)
		// − Σp(c)log p(c). Example: totals of 100 pv and 10 clicks, with one name at 50 pv and 10
		// clicks and a remainder of 50 pv and 0 clicks, give about 0.0749.
		if (totalPvClick.click > 0) {
			info -= (double) totalPvClick.click / totalPvClick.pv
					* Math.log((double) totalPvClick.click / totalPvClick.pv);
		}
		if (totalPvClick.pv - totalPvClick.click > 0) {
			info -= (double) (totalPvClick.pv - totalPvClick.click)
					/ totalPvClick.pv
					* Math.log((double) (totalPvClick.pv - totalPvClick.click)
							/ totalPvClick.pv);
		}
		// With zero total pv every probability divides by zero, so nothing is written and
		// ERROR_NONCLK_CLK is counted instead.
		if (totalPvClick.pv > 0) {
			context.write(key, new Text(String.valueOf(info)));
		} else {
			context.getCounter(Counters.ERROR_NONCLK_CLK).increment(1);
		}
	}

	@Override
	protected void reduce(
			LongWritable key,
			Iterable<Message.Feature> features,
			Reducer<LongWritable, Message.Feature, LongWritable, Text>.Context context)
			throws IOException, InterruptedException {
		reset(key, context);
		for (Message.Feature feature : features) {
			update(feature, context);
		}
		output(key, context);
	}
}
