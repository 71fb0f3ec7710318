package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Writes, for each feature column key, the Pearson correlation between value and CTR, then \001,
 * then the coverage.
 */
public class PearsonCorrReducer extends
		Reducer<ByteString, Message.PearsonStat, Text, Text> {
	/** Counter enumeration to count valid and invalid features. */
	public static enum Counters {
		Fea_Valid, Fea_Invalid
	}

	protected void setup(Context context) throws IOException,
			InterruptedException {
	}

	@Override
	protected void reduce(ByteString feaKey, Iterable<Message.PearsonStat> values,
			Context context) throws IOException, InterruptedException {
		double xy = 0, x = 0, y = 0, x2 = 0, y2 = 0;
		long coverPv = 0;
		long allPv = 0;
		String outKey = feaKey.toStringUtf8();
		// The merge must match PearsonCorrCombiner, because the combiner may or may not have run.
		for (Message.PearsonStat ps : values) {
			if (ps.hasAllPv()) {
				allPv += ps.getAllPv();
			}
			if (ps.hasXy() && ps.hasX() && ps.hasY() && ps.hasX2()
					&& ps.hasY2() && ps.hasCoverPv()) {
				xy += ps.getXy();
				x += ps.getX();
				y += ps.getY();
				x2 += ps.getX2();
				y2 += ps.getY2();
				coverPv += ps.getCoverPv();
			}
		}

		// check if divide zero 
		// coverPv means the times this fea cover records,
		// and coverage = coverPv / allPv
		if (0 < coverPv && 0 < allPv) {
			// Dividing by coverPv gives pv-weighted means over covered records only.
			double eXY = xy / (double) coverPv;
			double eX = x / (double) coverPv;
			double eY = y / (double) coverPv;
			double eX2 = x2 / (double) coverPv;
			double eY2 = y2 / (double) coverPv;
			
			double var = Math.sqrt(eX2 - eX * eX) * Math.sqrt(eY2 - eY * eY);
			// A constant feature or constant CTR gives a zero standard deviation, or NaN where
			// rounding leaves the variance slightly negative, and the key is counted invalid.
			if (0.0 >= var || Double.isNaN(var)) {
				context.getCounter(Counters.Fea_Invalid).increment(1);
				return;
			}
			Double score = (eXY - eX * eY) / var;
			// Coverage is the share of pv where the feature had a value. For example, coverPv 30
			// and allPv 120 give 0.25.
			Double coverage = (double) coverPv / (double) allPv;
			
			context.getCounter(Counters.Fea_Valid).increment(1);
			context.write(new Text(outKey), new Text(score.toString() + "\001"
					+ coverage.toString()));
		} else {
			context.getCounter(Counters.Fea_Invalid).increment(1);
			return;
		}
	}

	protected void cleanup(Context context) throws IOException,
			InterruptedException {

	}
}
