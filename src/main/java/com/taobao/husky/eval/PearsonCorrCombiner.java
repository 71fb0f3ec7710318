/*
 * Sums the per-row Pearson statistics for one feature key into a single record of the same type,
 * so this step can run any number of times before the final reducer.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

public class PearsonCorrCombiner extends
		Reducer<ByteString, Message.PearsonStat, ByteString, Message.PearsonStat> {
	Message.PearsonStat.Builder ps = Message.PearsonStat.newBuilder();

	public static enum Counters {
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

		for (Message.PearsonStat ps : values) {
			if (ps.hasAllPv()) {
				allPv += ps.getAllPv();
			}
			// Moments and coverPv are added only from records carrying all six fields, so rows
			// that had an empty value raise allPv without counting as covered.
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

		// Every field is set on the output, even when zero, so a combined record always passes the
		// full-field check downstream.
		this.ps.clear().setXy(xy).setX(x).setY(y).setX2(x2).setY2(y2)
				.setCoverPv(coverPv).setAllPv(allPv);

		context.write(feaKey, this.ps.build());

		return;
	}

	protected void cleanup(Context context) throws IOException,
			InterruptedException {

	}
}
