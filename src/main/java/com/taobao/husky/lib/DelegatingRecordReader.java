/*
 * Lets a task read a TaggedInputSplit by building the reader of the input format recorded in it.
 * The constructor creates that format with ReflectionUtils and the task configuration, then asks
 * it for a reader over the wrapped split. Every later call is passed straight to that reader.
 */
package com.taobao.husky.lib;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Reads a TaggedInputSplit through the record reader of the input format the split carries.
 */
public class DelegatingRecordReader<K, V> extends RecordReader<K, V> {

	private RecordReader<K, V> reader;

	@SuppressWarnings("unchecked")
	public DelegatingRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		// Any split that is not a TaggedInputSplit fails here with a ClassCastException.
		TaggedInputSplit taggedInputSplit = (TaggedInputSplit) split;
		InputFormat<K, V> inputFormat = (InputFormat<K, V>) ReflectionUtils.newInstance(
			taggedInputSplit.getInputFormatClass(), context.getConfiguration());
		this.reader = inputFormat.createRecordReader(taggedInputSplit.getInputSplit(), context);
	}

	@Override
	public void initialize(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		// The inner reader is given the unwrapped split, the same one it was created for in the
		// constructor, not the tagged wrapper the framework passes in.
		this.reader.initialize(((TaggedInputSplit) split).getInputSplit(), context);
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		return this.reader.nextKeyValue();
	}

	@Override
	public K getCurrentKey() throws IOException, InterruptedException {
		return this.reader.getCurrentKey();
	}

	@Override
	public V getCurrentValue() throws IOException, InterruptedException {
		return this.reader.getCurrentValue();
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return this.reader.getProgress();
	}

	@Override
	public void close() throws IOException {
		this.reader.close();
	}
}
