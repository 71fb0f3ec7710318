/*
 * Holds the configuration key names read by the redo join jobs.
 */
package com.taobao.husky.redo;

public final class Config {
	/**
	 * When true, step one runs JoinStep1Combiner.
	 */
	public static final String JOIN_STEP1_USE_COMBINER = "husky.redo.join.step1.use.combiner";
	/**
	 * Caps the ids merged into one JoinData record; the combiner defaults it to 10000 and the
	 * step-one reducer to 1000000.
	 */
	public static final String JOIN_MAX_ID_COUNT = "husky.redo.join.max.id.count";
	/**
	 * Names a JoinMapper.Serializer class; JoinMapper.MessageSerializer is used when unset.
	 */
	public static final String JOIN_VALUE_SERIALIZER = "husky.redo.join.value.serializer";
	public static final String UNION_SPLIT_DIMENSION = "husky.redo.union.split.dimension";
	public static final String UNION_DIMENSION_COUNT = "husky.redo.union.dimension.count";
	public static final String UNION_MAX_SPLIT_SIZE = "husky.redo.union.max.split.size";
	public static final String UNION_MAX_BLOCK_SIZE = "husky.redo.union.max.block.size";
	public static final String UNION_SPLIT_TABLE = "husky.redo.union.split.table";
	public static final String UNION_COUNT_DIMENSION = "husky.redo.union.count.dimension";
}
