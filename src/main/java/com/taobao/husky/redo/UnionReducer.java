/*
 * Template reducer. For each key, reduce calls reset once, then update for each value in order,
 * then output. Subclasses therefore keep per-key state in fields and emit it in output. All three
 * hooks do nothing unless overridden.
 */
package com.taobao.husky.redo;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

/**
 * @param <V>
 *            输入kv对中的v的类型
 */
public class UnionReducer<V, K2, V2> extends
		Reducer<Object, V, K2, V2> {

	/**
	 * 将reduce的输入置空
	 */
	protected void reset(Context ctx) throws IOException, InterruptedException {
	}

	/**
	 * 更新内部数据值
	 */
	protected void update(V value, Context ctx) throws IOException, InterruptedException {
	}

	/**
	 * 输出数据
	 */
	protected void output(Context ctx) throws IOException, InterruptedException {
	}

	@Override
	protected void reduce(Object key, Iterable<V> values, Context ctx)
			throws IOException, InterruptedException {
		reset(ctx);
		for (V value : values) {
			update(value, ctx);
		}
		output(ctx);
	}
}
