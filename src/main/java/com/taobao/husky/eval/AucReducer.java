/*
 * Rebuilds per-bin nonclick and click totals from the mapper's bin keys, then sweeps the bins from
 * lowest to highest score to compute one AUC. reduce only fills the arrays; cleanup does the sweep
 * and writes a single "auc" record, so the figure covers just the keys this reducer instance
 * received.
 */
package com.taobao.husky.eval;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class AucReducer extends
		Reducer<Text, Text, Text, Text> {

	int discretNum = 0;
	long[] nonclickArray = null;
	long[] clickArray = null;

	// 结果变量
	long clickSum = 0;
	long nonclickSum = 0;
	long oldClickSum = 0;
	long pv = 0;
	double auc = 0.0;

	protected void setup(Context context) throws IOException, InterruptedException {

		Configuration conf = context.getConfiguration();
		discretNum = Integer.parseInt(conf.get("discretNum"));
		// Bins run 0..discretNum inclusive, hence the extra slot; a key outside that range throws
		// in reduce.
		nonclickArray = new long[discretNum + 1];
		clickArray = new long[discretNum + 1];
	}

	// notice:这里没有考虑同分的情况以及分组的情况
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
			InterruptedException {

		int index = 0;

		// 计算nonclick、click array
		index = Integer.parseInt(key.toString());
		nonclickArray[index] = 0;
		clickArray[index] = 0;
		for (Text value : values) {

			String line = value.toString();
			String[] segs = line.split("\001");
			nonclickArray[index] += Integer.parseInt(segs[0]);
			clickArray[index] += Integer.parseInt(segs[1]);
		}
	}

	protected void cleanup(Context context) throws IOException, InterruptedException {
		// 计算结果
		auc = 0.0;
		pv = 0;
		clickSum = 0;
		nonclickSum = 0;
		oldClickSum = 0;

		for (int i = 0; i <= discretNum; i++) {
			oldClickSum = clickSum;
			nonclickSum += nonclickArray[i];
			clickSum += clickArray[i];
			// Trapezoid step: the nonclicks in this bin are paired with clicks in lower bins plus
			// half the clicks tied in the same bin. For example, bin 0 (3 nonclick, 1 click) adds
			// (0+1)*3/2 = 1.5, and bin 1 (1 nonclick, 2 click) adds (1+3)*1/2 = 2, for a sum of
			// 3.5.
			auc += (oldClickSum + clickSum) * nonclickArray[i] / 2.0;
		}
		if (0 != clickSum * nonclickSum) {
			// Converts the count of pairs where a click does not outrank a nonclick into the
			// fraction where it does: 1 - 3.5/(3*4) ≈ 0.708 in the example above.
			auc = 1.0 - auc / (clickSum * nonclickSum);
			pv = clickSum + nonclickSum;
		}
		context.write(new Text("auc"), new Text(String.valueOf(auc)));

	}
}
