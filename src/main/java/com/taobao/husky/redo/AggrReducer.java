/*
 * Template reducer that folds each key's values through three hooks. It calls reset with the key,
 * then update once per value in arrival order, then output. Key and value types are the same on
 * input and output.
 */
package com.taobao.husky.redo;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Reducer;

public abstract class AggrReducer<K, V> extends Reducer<K, V, K, V> {
	protected void reduce(K key, Iterable<V> values,
			Reducer<K, V, K, V>.Context context) throws IOException,
			InterruptedException {
		reset(key, context);
		for (V value : values) {
			update(value, context);
		}
		output(context);
	}

	protected abstract void reset(K key, Reducer<K, V, K, V>.Context context)
			throws IOException, InterruptedException;

	protected abstract void update(V record, Reducer<K, V, K, V>.Context context)
			throws IOException, InterruptedException;

	protected abstract void output(Reducer<K, V, K, V>.Context context)
			throws IOException, InterruptedException;
}
