/*
 * Picks a random reduce partition for each record, ignoring key and value; the sign-bit mask keeps
 * results non-negative.
 */
package com.taobao.husky.lib;

import java.util.Random;

import org.apache.hadoop.mapreduce.Partitioner;

public class RandomPartitioner<K, V> extends Partitioner<K, V> {

	private Random random = new Random();

	@Override
	public int getPartition(K key, V value, int numReduceTasks) {
		return (random.nextInt() & Integer.MAX_VALUE) % numReduceTasks;
	}

}
