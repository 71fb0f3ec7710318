/*
 * Turns each \001-separated text row into one PearsonStat per feature column, keyed "C" plus the
 * column's index. A row holds a non-click count, a click count and then the feature columns. The
 * row's click rate is y and each column value is x. All moments are multiplied by the row's pv, so
 * summing them per key yields pv-weighted sums from which the reducer takes means, correlation and
 * coverage.
 */
package com.taobao.husky.eval;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PearsonCorrMapper extends
		Mapper<Text, Text, ByteString, Message.PearsonStat> {

	/** Counter enumeration to count the actual rows. */
	public static enum Counters {
		Ins_Invalid, Ins_Valid, Fea_Invalid, Pv_Equals_Zero
	}

	Message.PearsonStat.Builder ps = Message.PearsonStat.newBuilder();

	double xy = 0, x = 0, y = 0, x2 = 0, y2 = 0;
	long pv = 0;

	@Override
	protected void setup(
			Mapper<Text, Text, ByteString, Message.PearsonStat>.Context context)
			throws IOException, InterruptedException {

	}

	@Override
	protected void map(
			Text key,
			Text value,
			Mapper<Text, Text, ByteString, Message.PearsonStat>.Context context)
			throws IOException, InterruptedException {
		// Strips whitespace only; trim() would also drop a trailing \001 (an empty last value).
		String line = value.toString().replaceAll("^\\s+|\\s+$", "");
		if (null == line || "".equals(line)) {
			context.getCounter(Counters.Ins_Invalid).increment(1);
			return;
		}
		String[] rec = line.split("\001", -1);
		// rec field check
		if (rec.length <= 2) {
			context.getCounter(Counters.Ins_Invalid).increment(1);
			return;
		}
		context.getCounter(Counters.Ins_Valid).increment(1);

		try {
			int nonclk = Integer.parseInt(rec[0]);
			int clk = Integer.parseInt(rec[1]);
			pv = nonclk + clk;
			// A zero or negative pv leaves the click rate undefined, so the row is dropped before
			// any column is written.
			if (0 >= pv) {
				context.getCounter(Counters.Pv_Equals_Zero).increment(1);
				return;
			}
			y = clk / (double) pv;
			y2 = y * y;
			
			int featureNum = rec.length - 2;
			for (int i = 0; i < featureNum; i++) {
				String FeaTag = "C" + i;
				ByteString fk = ByteString.copyFromUtf8(FeaTag);
				// empty value: only counted in allPv, not covered
				if (rec[i + 2].equals("")) {
					ps.clear().setAllPv(pv);
				} else {
					try {
						x = Double.valueOf(rec[i + 2]);
					} catch (NumberFormatException e) {
						// A bad value skips its own column only; the row's other columns still count.
						context.getCounter(Counters.Fea_Invalid).increment(1);
						continue;
					}
					xy = x * y;
					x2 = x * x;
					// Example: 3 non-clicks, 1 click and the value 2 give pv 4 and y 0.25, so X 8,
					// Y 1, X2 16, Y2 0.25, XY 2 and coverPv 4.
					ps.clear().setX(x * pv).setY(y * pv).setX2(x2 * pv)
							.setY2(y2 * pv).setXy(xy * pv).setCoverPv(pv)
							.setAllPv(pv);
				}

				context.write(fk, ps.build());
			}
		} catch (Exception e) {
			// A non-integer count or a failed write ends the row here. Columns already written
			// stay emitted.
			e.printStackTrace();
			context.getCounter(Counters.Fea_Invalid).increment(1);
		}
		return;

	}

	@Override
	protected void cleanup(
			Mapper<Text, Text, ByteString, Message.PearsonStat>.Context context) {
	}
}
