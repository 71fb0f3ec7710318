package com.taobao.husky.lib;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Runs the mapper class carried by each task's TaggedInputSplit, so one job can use a different
 * mapper per input.
 */
public class DelegatingMapper<K1, V1, K2, V2> extends Mapper<K1, V1, K2, V2> {
	
	private Mapper<K1, V1, K2, V2> mapper;

	/**
	 * Creates the mapper named by the current {@link TaggedInputSplit}.
	 * 
	 * @param context
	 *            The context passed in from {@link Mapper}
	 */
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		// The cast fails unless the job's input format produces TaggedInputSplit, as
		// MultipleInputFormat does.
		TaggedInputSplit inputSplit = (TaggedInputSplit) context.getInputSplit();
		this.mapper = (Mapper<K1, V1, K2, V2>) ReflectionUtils.newInstance(inputSplit.getMapperClass(), context.getConfiguration());
	}

	/**
	 * Runs setup, then the delegated mapper, then cleanup.
	 */
	@Override
	public void run(Context context) throws IOException, InterruptedException {
		// Only builds the delegate here; the delegate's own run calls its setup, map and cleanup.
		setup(context);
		mapper.run(context);
		cleanup(context);
	}

}
