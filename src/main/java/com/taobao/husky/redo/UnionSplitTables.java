/*
 * Decides how the records of heavily repeated keys are spread over several reduce keys, and
 * applies that choice. In the counting pass, the nested Reducer sums record counts per dimension
 * for each key. Through getSplitTable it writes one byte per dimension, giving how many slices
 * that dimension is cut into; cleanup then merges those part files into one table file. In the
 * later pass, load reads the table and reposition turns each key into prefixed keys, so that every
 * slice of one dimension meets every slice of the others.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;
import com.taobao.husky.flow.Cleanupable;
import com.taobao.husky.util.HadoopUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;

public class UnionSplitTables implements Cleanupable {

	/**
	 * 汇总每个key在各维度上的条数，并输出需要切分的key的split table
	 */
	public static class Reducer
			extends
			org.apache.hadoop.mapreduce.Reducer<ByteString, Message.UnionDimension, ByteString, ByteString> {

		private static final int MAX_DIMENSION_COUNT = 100;

		/**
		 * Indexed by UnionDimension index, so indexes must stay below 100; getSplitTable reads
		 * only the first dimensionCount entries.
		 */
		private long amountTable[] = new long[MAX_DIMENSION_COUNT];

		private UnionSplitTables splitTables;

		@Override
		protected void setup(
				Context context)
				throws IOException, InterruptedException {

			Configuration conf = context.getConfiguration();
			splitTables = new UnionSplitTables(conf);
		}

		@Override
		protected void reduce(
				ByteString key,
				Iterable<Message.UnionDimension> values,
				Context context)
				throws IOException, InterruptedException {
			// Zeroed per key because the array is reused across reduce calls.
			Arrays.fill(amountTable, 0);
			for (Message.UnionDimension value : values) {
				amountTable[value.getIndex()] += value.getAmount();
			}

			byte[] splitTable = splitTables.getSplitTable(amountTable);
			// Null means no dimension needs more than one slice. Such keys stay out of the table,
			// and reposition later gives them a single key.
			if (splitTable != null) {
				context.write(key, ByteString.copyFrom(splitTable));
			}
		}
	}

	@Override
	public boolean cleanup(Configuration conf) throws IOException, InterruptedException {
		save(conf);
		return true;
	}

	/**
	 * Merges the part files of the step output directory into one SequenceFile at the split table
	 * path, replacing any earlier file there.
	 */
	public void save(Configuration conf) throws IOException {
		Path input = new Path(conf.get("mapred.output.dir"));
		Path output = new Path(conf.get("husky.redo.union.split.table"));

		FileSystem fs = output.getFileSystem(conf);
		HadoopUtils.delete(output, fs);

		// Class names come from the job's output class settings, which createStep1Job sets to
		// LiteralByteString.
		Class keyClass = null;
		Class valueClass = null;
		try {
			keyClass = conf.getClassByName(conf.get("mapred.output.key.class"));
			valueClass = conf.getClassByName(conf.get("mapred.output.value.class"));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		SequenceFile.Writer out = SequenceFile.createWriter(fs, conf, output, keyClass, valueClass);

		try {
			FileStatus[] status = fs.globStatus(new Path(input, "part-*"));
			for (int i = 0; i < status.length; i++) {
				SequenceFile.Reader reader = new SequenceFile.Reader(fs, status[i].getPath(), conf);
				try {
					Object key = null;
					Object value = null;
					while (null != (key = reader.next(key))) {
						value = reader.getCurrentValue(value);
						out.append(key, value);
					}
				} finally {
					reader.close();
				}
			}
		} finally {
			out.close();
		}
	}

	private static Random random = new Random();

	private int dimensionCount;

	private int maxSplitSize;

	private int maxBlockSize;

	/**
	 * Caps every split count at 127, so the cast to a signed byte in toByteArray keeps it
	 * positive.
	 */
	private int MAX_BYTE = Byte.MAX_VALUE;

	private Map<ByteString, byte[]> splitTableMap = new HashMap<ByteString, byte[]>();

	public UnionSplitTables() {
	}

	public UnionSplitTables(Configuration conf) throws IOException {

		// Defaults: 2 dimensions, 100000 records per slice, and 100000000 as the limit on the
		// product of slice sizes.
		dimensionCount = conf.getInt("husky.redo.union.dimension.count", 2);
		maxSplitSize = conf.getInt("husky.redo.union.max.split.size", 100000);
		maxBlockSize = conf.getInt("husky.redo.union.max.block.size", 100000000);
	}

	public void load(Configuration conf) throws IOException {
		Path path = new Path(conf.get("husky.redo.union.split.table"));
		SequenceFile.Reader reader = new SequenceFile.Reader(path.getFileSystem(conf), path, conf);
		ByteString key = null;
		ByteString value = null;
		while (null != (key = (ByteString) reader.next(key))) {
			value = (ByteString) reader.getCurrentValue(value);
			splitTableMap.put(key, value.toByteArray());
		}
		reader.close();
	}

	public int calcSplit(long amount) {
		if (amount == 0) {
			return 1;
		}
		// E.g. 250000 records give 3 slices, and 12700000 or more records hit the cap of 127. With
		// maxSplitSize 1 and 3 records, the 4 computed here is cut to 3, since each slice must
		// hold at least one record.
		long split = amount / maxSplitSize + 1;
		if (split > MAX_BYTE) {
			split = MAX_BYTE;
			
		}
		if (split > amount) { // 每个split处理最少1条数据
			split = amount;
		}
		return (int) split;
	}

	public int incrSplit(long amount, int split) {
		if (amount == 0) {
			return 1;
		}
		// Doubling grows the count strictly until it reaches 127 or the record count, so the loop
		// in getSplitTable ends.
		split *= 2;
		if (split > MAX_BYTE) {
			split = MAX_BYTE;
		}
		if (split > amount) { // 每个split处理最少1条数据
			split = (int) amount;
		}
		return split;
	}

	public boolean exceedBlockLimit(long[] amountTable, int[] splitTable) {

		boolean increasable = false;
		// size is the product of per-slice record counts over non-empty dimensions, and
		// multiplying stops once it passes maxBlockSize. The method returns true only if the limit
		// is passed and some dimension checked so far can still be split, which guarantees that
		// getMaxDimension finds one.
		long size = 1;
		for (int i = 0; i < dimensionCount; i++) {
			if (splitTable[i] < MAX_BYTE && splitTable[i] < amountTable[i]) {
				// 该维度可以继续切分
				increasable = true;
			}
			if (size <= maxBlockSize && amountTable[i] != 0) {
				size *= (amountTable[i] / splitTable[i]);
			}
			if (size > maxBlockSize && increasable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 返回第split table中条数最多的dimension id
	 */
	public int getMaxDimension(long[] amountTable, int[] splitTable) {
		// Ties keep the lowest index; -1 is returned only when no dimension can be split further.
		long maxAmount = -1;
		int maxDim = -1;
		for (int i = 0; i < dimensionCount; i++) {
			if (splitTable[i] < MAX_BYTE && splitTable[i] < amountTable[i]) {
				// 该维度可以继续切分
				long tAmount = amountTable[i] / splitTable[i];
				if (tAmount > maxAmount) {
					maxAmount = tAmount;
					maxDim = i;
				}
			}
		}
		return maxDim;
	}

	public byte[] toByteArray(int[] splitTable) {
		byte[] tSplitTable = new byte[dimensionCount];
		for (int i = 0; i < dimensionCount; i++) {
			tSplitTable[i] = (byte) splitTable[i];
		}
		return tSplitTable;
	}

	public boolean needSplit(int[] splitTable) {
		for (int i = 0; i < dimensionCount; i++) {
			if (splitTable[i] > 1) {
				return true;
			}
		}
		return false;
	}

	public byte[] getSplitTable(long[] amountTable) {

		int[] splitTable = new int[dimensionCount];

		for (int i = 0; i < dimensionCount; i++) {
			splitTable[i] = calcSplit(amountTable[i]);
		}
		// Example with defaults and counts [250000, 30000]: calcSplit gives [3,1], and 83333*30000
		// exceeds the limit. Dimension 0 has the larger slices, so it doubles to 6, 12, 24, 48 and
		// then 96, where 2604*30000 = 78120000 fits, giving [96,1].
		while (exceedBlockLimit(amountTable, splitTable)) {
			int maxDim = getMaxDimension(amountTable, splitTable);
			splitTable[maxDim] = incrSplit(amountTable[maxDim], splitTable[maxDim]);
		}

		if (needSplit(splitTable)) {
			return toByteArray(splitTable);
		} else {
			return null;
		}
	}

	/**
	 * 生成指定新key
	 */
	public Iterable<ByteString> reposition(ByteString key, int index) {
		// Keys absent from the table get an all-ones table and so yield exactly one key, with all
		// prefix bytes zero.
		if (splitTableMap.containsKey(key)) {
			byte[] splitTable = splitTableMap.get(key);
			return new UnionKeyGenerator(key, index, splitTable);
		} else {
			return new UnionKeyGenerator(key, index);
		}
	}

	private class UnionKeyGenerator implements Iterable<ByteString> {
		private ByteString key;
		private int index;
		private byte[] splitTable;
		private byte[] tabTable;
		private boolean hasNextKey;

		public UnionKeyGenerator(ByteString key, int index) {
			byte[] splitTableDef = new byte[dimensionCount];
			for (int i = 0; i < dimensionCount; i++) {
				splitTableDef[i] = 1;
			}
			init(key, index, splitTableDef);
		}

		public UnionKeyGenerator(ByteString key, int index, byte[] splitTable) {
			init(key, index, splitTable);
		}

		public void init(ByteString key, int index, byte[] splitTable) {
			this.key = key;
			this.index = index;
			this.splitTable = splitTable;
			this.tabTable = new byte[dimensionCount];
			for (int i = 0; i < dimensionCount; i++) {
				tabTable[i] = 0;
			}

			if (splitTable != null) {
				// The record's own dimension gets one random slice in [0, split); abs turns the
				// negative remainder of a negative nextInt positive.
				tabTable[index] = (byte) Math.abs(random.nextInt() % splitTable[index]);
			}
			hasNextKey = true;
		}

		@Override
		public Iterator<ByteString> iterator() {
			return new Itr();
		}

		/**
		 * Position lives in the generator's tabTable and hasNextKey, so all iterators of one
		 * generator share it.
		 */
		private class Itr implements Iterator<ByteString> {

			@Override
			public boolean hasNext() {
				return hasNextKey;
			}

			@Override
			public ByteString next() {
				ByteString nextKey = getNextKey();
				// The key is built before advancing, so the first key uses the starting tabTable.
				hasNextKey = splitTable == null ? false : increment();
				return nextKey;
			}

			private ByteString getNextKey() {
				// The new key is dimensionCount slice bytes followed by the original key bytes.
				byte[] buf = new byte[dimensionCount + key.size()];
				System.arraycopy(tabTable, 0, buf, 0, dimensionCount);
				key.copyTo(buf, dimensionCount);

				return ByteString.copyFrom(buf);
			}

			/**
			 * Counts like an odometer over every dimension except the record's own, carrying when
			 * a digit wraps, and returns false after the last combination. E.g. table [96,1] from
			 * index 1 steps dimension 0 through 0..95.
			 */
			private boolean increment() {
				for (int i = 0; i < dimensionCount; i++) {
					if (i == index) {
						continue;
					}
					if (increment(i)) {
						return true;
					}
				}
				return false;
			}

			private boolean increment(int index) {
				tabTable[index]++;
				byte upper = splitTable[index];
				if (tabTable[index] < upper) {
					return true;
				} else {
					tabTable[index] = 0;
					return false;
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

	}

}
