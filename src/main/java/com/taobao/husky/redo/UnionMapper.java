/*
 * Base mapper for union jobs. Its run loop hands each input pair to an abstract map together with
 * a UnionContext instead of the raw Hadoop context. The context is chosen once per task from two
 * flags. In count mode every fill emits a UnionDimension record (source index and amount) for the
 * key, which feeds the split-table reducer. In split mode without count, the context loads the
 * saved split tables and writes each value under every repositioned key. With neither flag, the
 * key and value are written unchanged.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;

public abstract class UnionMapper<K1, V1, V>
		extends Mapper<K1, V1, ByteString, Object> {

	public class UnionContext {
		protected Context context;
		private boolean splitDimension;
		private boolean countDimension;
		private UnionSplitTables splitTables;

		public UnionContext(Context context) throws IOException {
			this.context = context;
			Configuration conf = context.getConfiguration();
			splitDimension = conf.getBoolean("husky.redo.union.split.dimension", false);
			countDimension = conf.getBoolean("husky.redo.union.count.dimension", false);
			
			// In count mode the tables are built but not loaded: the counting step runs before the
			// table file is produced, and only the non-counting pass reads it.
			if (splitDimension) {
				splitTables = new UnionSplitTables(conf);
				if (!countDimension) {
					splitTables.load(conf);
				}
				
			}
		}

		public Context getContext() {
			return context;
		}
		
		public Counter getCounter(Enum<?> counterName) {
			return context.getCounter(counterName);
		}

		public Counter getCounter(String groupName, String counterName) {
			return context.getCounter(groupName, counterName);
		}

		/**
		 * 数据写到HDFS缓存中，并等待reducer处理
		 *
		 * @param key
		 *            创建ByteString请使用LiteralByteString
		 * @param value
		 *            数据
		 * @param index
		 *            数据来源的类型标记符
		 */
		public void fill(ByteString key, V value,
				int index) throws IOException, InterruptedException {
			if (splitDimension) {
				// One value may be written several times. For a key with table [96,1], a record
				// from index 1 yields 96 prefixed keys, while a record from index 0 yields one.
				for (ByteString k : splitTables.reposition(key, index)) {
					context.write(k, value);
				}
			} else {
				context.write(key, value);
			}
		}
		/**
		 * 数据写到HDFS缓存中，并等待reducer处理
		 *
		 * @param key
		 *            创建ByteString请使用LiteralByteString
		 * @param value
		 *            数据
		 * @param index
		 *            数据来源的类型标记符
		 * @param amount
		 *            数据的条数
		 */
		@SuppressWarnings("unused")
		public void fill(ByteString key, V value,
				int index, long amount) throws IOException, InterruptedException {
			// Outside count mode the amount is ignored.
			fill(key, value, index);
			
		}
	}

	private class UnionCountDimensionContext extends UnionContext {
		/**
		 * The builder is reused across calls; clear() drops the previous record's fields before
		 * each build.
		 */
		private Message.UnionDimension.Builder udb = Message.UnionDimension.newBuilder();

		public UnionCountDimensionContext(Context context) throws IOException {
			super(context);
		}

		/**
		 * 数据写到HDFS缓存中，并等待reducer处理
		 *
		 * @param key
		 *            创建ByteString请使用LiteralByteString
		 * @param value
		 *            数据
		 * @param index
		 *            数据来源的类型标记符
		 */
		@Override
		public void fill(ByteString key, V value,
				int index) throws IOException, InterruptedException {
			// A single record counts as amount 1.
			fill(key, value, index, 1);
		}
		/**
		 * 数据写到HDFS缓存中，并等待reducer处理
		 *
		 * @param key
		 *            创建ByteString请使用LiteralByteString
		 * @param value
		 *            数据
		 * @param index
		 *            数据来源的类型标记符
		 * @param amount
		 *            数据的条数
		 */
		@Override
		public void fill(ByteString key, V value,
				int index, long amount) throws IOException, InterruptedException {
			// Only index and amount are sent; the value itself is not written in count mode.
			udb.clear().setIndex(index).setAmount(amount);
			context.write(key, udb.build());
		}
	}

	@Override
	public void run(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();
		boolean countDimension = conf.getBoolean("husky.redo.union.count.dimension", false);

		// Chosen before setup, so map sees the same context for the whole task, while setup and
		// cleanup still get the raw context.
		UnionContext unionContext = countDimension ? new UnionCountDimensionContext(
				context) : new UnionContext(context);
		setup(context);
		while (context.nextKeyValue()) {
			map(context.getCurrentKey(), context.getCurrentValue(), unionContext);
		}
		cleanup(context);

	}

	protected abstract void map(K1 key, V1 value, UnionContext context)
			throws IOException, InterruptedException;
}
