/*
 * Computes one AUC per group id from the raw lines GroupAucMapper routes to it. Each reduce call
 * parses every line's score, clamps it into [pctrStart, pctrEnd], buckets it into one of
 * discretNum + 1 bins and sums the nonclick and click counts per bin in two sorted maps. It then
 * sweeps the bins in ascending score order with the same trapezoid rule as AucReducer. Each group
 * with both clicks and nonclicks yields one output line and adds to the job counters; the maps are
 * cleared per call, so groups never mix.
 */
package com.taobao.husky.eval;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GroupAucReducer extends
		Reducer<Text, Text, Text, Text> {
	
	private static final Log LOG = LogFactory.getLog(GroupAucReducer.class);
	
	/**
	 * TOTAL_PV and TOTAL_PV_GAUC are summed over valid groups, so a pv-weighted group AUC can be
	 * read as TOTAL_PV_GAUC / (TOTAL_PV * 1,000,000).
	 */
	private enum Counters{ TOTAL_PV, TOTAL_PV_GAUC, TOTAL_GROUP, TOTAL_INST, ERROR_GROUP, OK_GROUP}

	public String seperatorIn = "\001", seperatorOut = "\t";
	public int groupIdIndex = 0, noclickIndex = 0, clickIndex = 0, pctrIndex = 0, discretNum = 0;
	public double pctrStart = 0, pctrEnd = 0;
	
	//all map
	private SortedMap<Integer, Long> nonClkMap = null;
	/**
	 * Both maps are always updated together, so they hold the same bin keys and clkMap.get never
	 * returns null for a key taken from nonClkMap.
	 */
	private SortedMap<Integer, Long> clkMap = null;
	
	public String SelectSEPERATOR(String curSEPERATOR) {
        if (curSEPERATOR.equals("1")) {
                return "\001";
        }
        if (curSEPERATOR.equals("2")) {
                return "\002";
        }
        if (curSEPERATOR.equals("3")) {
                return "\t";
        }
        return "\001";
	}

	protected void setup(Context context) throws IOException, InterruptedException {

		Configuration conf = context.getConfiguration();
		seperatorIn = SelectSEPERATOR(conf.get("seperatorIn"));
		seperatorOut = SelectSEPERATOR(conf.get("seperatorOut"));
		groupIdIndex = Integer.parseInt(conf.get("groupIdIndex"));
		noclickIndex = Integer.parseInt(conf.get("noclickIndex"));
		clickIndex = Integer.parseInt(conf.get("clickIndex"));
		pctrIndex = Integer.parseInt(conf.get("pctrIndex"));
		discretNum = Integer.parseInt(conf.get("discretNum"));
		pctrStart = Double.parseDouble(conf.get("pctrStart"));
		pctrEnd = Double.parseDouble(conf.get("pctrEnd"));
		
		nonClkMap = new TreeMap<Integer, Long>();
		clkMap = new TreeMap<Integer, Long>();
	}

	/**
	 * Reused across reduce calls and emptied before each group's output line is built.
	 */
	StringBuffer culValue = new StringBuffer();

	
	// notice:这里没有考虑同分的情况以及分组的情况
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
			InterruptedException {
		context.getCounter(Counters.TOTAL_GROUP).increment(1);
		Integer index = 0;
		long pv=0;
		double pctr = 0;
		double auc = 0.0;
		
		//io清空
		nonClkMap.clear();
		clkMap.clear();
		
		for(Text value : values){
			String line = value.toString();
			
			context.getCounter(Counters.TOTAL_INST).increment(1);
			String [] segs = null;
			try{
				 segs = line.split(seperatorIn);
				// Lines too short to hold the score column are skipped without a counter. A
				// non-numeric score or count lands in the empty catch below and also skips the
				// line.
				if (segs.length >= (pctrIndex + 1)) {
					
					// ERROR skip记录
					pctr = Float.parseFloat(segs[pctrIndex]);
					if (pctr < pctrStart) {
						pctr = pctrStart;
					} else if (pctr > pctrEnd) {
						pctr = pctrEnd;
					}
					
					// Uses the same binning as AucMapper: range 0..1, discretNum 100 and pctr
					// 0.456 give 45.6, truncated to bin 45.
					index = (int) (((pctr - pctrStart) *discretNum) / (pctrEnd - pctrStart));// (pctr-min)/(max-min)*discretNum
					
					// 加入map; both counts are read first, so a bad one skips the whole line
					long nonClk = Long.parseLong(segs[noclickIndex]);
					long clk = Long.parseLong(segs[clickIndex]);
					if (nonClkMap.containsKey(index)) {//存在
						nonClkMap.put(index, nonClk + nonClkMap.get(index));
						clkMap.put(index, clk + clkMap.get(index));
						
					}else {
						nonClkMap.put(index, nonClk);
						clkMap.put(index, clk);
						
					}//end if 加入map
					LOG.info(index.toString()+"\t"+nonClkMap.get(index).toString()+"\t"+clkMap.get(index).toString());
				}
			}catch(NumberFormatException e){
			}
		}
		
		// aucCal
		long clickSum = 0;
		long nonclickSum = 0;
		long oldClickSum = 0;

		// The TreeMap iterates keys in ascending order, which the running click total depends on;
		// subMap(0, discretNum + 1) covers bins 0 through discretNum.
		for (Map.Entry<Integer, Long> me : nonClkMap.subMap(0, discretNum + 1).entrySet()) {
			
			LOG.info(me.getKey().toString()+"\t"+nonClkMap.get(me.getKey()).toString()+"\t"+clkMap.get(me.getKey()).toString());
			oldClickSum = clickSum;
			nonclickSum += nonClkMap.get(me.getKey());
			clickSum += clkMap.get(me.getKey());
			auc += (oldClickSum + clickSum) * nonClkMap.get(me.getKey()) / 2.0;
		}
		// A group with no clicks or no nonclicks has no pairs to rank, so it is counted as
		// ERROR_GROUP and writes nothing.
		if(0==clickSum*nonclickSum){
			context.getCounter(Counters.ERROR_GROUP).increment(1);
			return;//异常返回
		}
		auc = 1.0 - auc / (clickSum * nonclickSum);
		pv=clickSum+nonclickSum;
		// Scaled by 1,000,000 so the fraction survives as a long counter increment; for example,
		// pv 200 and auc 0.75 add 150,000,000.
		long pvGauc = (long)(pv*1000000L*auc);
		context.getCounter(Counters.OK_GROUP).increment(1);
		context.getCounter(Counters.TOTAL_PV).increment(pv);
		context.getCounter(Counters.TOTAL_PV_GAUC).increment(pvGauc);
		
		culValue.delete(0, culValue.length());
		culValue.append(key.toString());
		culValue.append(seperatorOut).append(String.valueOf(pv));
		culValue.append(seperatorOut).append(String.valueOf(clickSum));		
		culValue.append(seperatorOut).append(String.valueOf(auc));
		// The key is empty, and the value is the group id, pv, total clicks and auc joined by
		// seperatorOut.
		context.write(new Text(""), new Text(culValue.toString())); 
	}
}
