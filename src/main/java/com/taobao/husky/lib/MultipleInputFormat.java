/*
 * Lets one job read several inputs, each with its own input format and mapper, as described by the
 * keys in Config. getSplits builds a path-to-format map and a path-to-MapperIndex map from those
 * keys. It groups paths first by format class and then by MapperIndex, and asks a fresh format
 * instance for the splits of each group. Every split is wrapped in a TaggedInputSplit carrying the
 * format class, mapper class and input index, so the task side can rebuild the right reader and
 * mapper from the split alone.
 */
package com.taobao.husky.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ReflectionUtils;

public class MultipleInputFormat<K, V> extends InputFormat<K, V> {

	private static final Log LOG = LogFactory.getLog(MultipleInputFormat.class);

	/**
	 * Pairs a mapper class with the position of its input in the input list and serves as a map
	 * key. Two inputs that share a mapper class still form separate groups because their indexes
	 * differ.
	 */
	public static class MapperIndex {

		private Class<? extends Mapper> mapper;
		private Integer index;

		public MapperIndex(Class<? extends Mapper> mapper, Integer index) {
			this.mapper = mapper;
			this.index = index;
		}

		public Class<? extends Mapper> getMapper() {
			return this.mapper;
		}

		public Integer getIndex() {
			return this.index;
		}

		/**
		 * Combines both fields, matching equals, which compares class and index; a null field
		 * makes either method throw.
		 */
		@Override
		public int hashCode() {
			return mapper.hashCode() + index.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else if (o == this) {
				return true;
			} else if (o.getClass() != getClass()) {
				return false;
			}

			MapperIndex other = (MapperIndex) o;
			return this.mapper.equals(other.mapper) && this.index.equals(other.index);
		}

	}

	@SuppressWarnings("rawtypes")
	public static Map<Path, InputFormat> getInputFormatMap(Configuration conf) throws IOException {
		Map<Path, InputFormat> m = new HashMap<Path, InputFormat>();
		// The input list key must be set. For names "a,b" this reads husky.lib.mi.inputs.a.dir and
		// husky.lib.mi.inputs.b.dir, and each value may hold several comma-separated paths.
		for (String input : conf.get(Config.MI_INPUTS).split(",")) {
			
			Job tmp = new Job();
			FileInputFormat.setInputPaths(tmp, conf.get(Config.MI_INPUT + input + Config.MI_DIR));
			Path[] paths = FileInputFormat.getInputPaths(tmp);

			// Creates one format instance per input, defaulting to SequenceFileInputFormat. A path
			// listed under two inputs keeps the format of the later input because put overwrites.
			InputFormat inputFormat = ReflectionUtils.newInstance(
				conf.getClass(
					Config.MI_INPUT + input + Config.MI_FORMAT, 
					SequenceFileInputFormat.class, 
					InputFormat.class
				), conf
			);
			
			for (Path path : paths) {
				m.put(path, inputFormat);
			}
		}
		
		return m;
	}

	@SuppressWarnings("rawtypes")
	public static Map<Path, MapperIndex> getMapperIndexMap(Configuration conf) throws IOException {
		Map<Path, MapperIndex> m = new HashMap<Path, MapperIndex>();
		// index counts input names in list order, so for "a,b" the paths of a get index 0 and the
		// paths of b get index 1; the mapper defaults to the identity Mapper.
		int index = 0;
		for (String input : conf.get(Config.MI_INPUTS).split(",")) {
			Job tmp = new Job();
			FileInputFormat.setInputPaths(tmp, conf.get(Config.MI_INPUT + input + Config.MI_DIR));
			Path[] paths = FileInputFormat.getInputPaths(tmp);

			Class<? extends Mapper> mapClass = conf.getClass(
				Config.MI_INPUT + input + Config.MI_MAPPER,
				Mapper.class,
				Mapper.class
			);

			for (Path path : paths) {
				m.put(path, new MapperIndex(mapClass, index));
			}

			index++;
		}
		return m;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException, InterruptedException {
		Configuration conf = job.getConfiguration();
		Map<Path, InputFormat> formatMap = getInputFormatMap(conf);
		Map<Path, MapperIndex> mapperIndexMap = getMapperIndexMap(conf);

		Map<Class<? extends InputFormat>, List<Path>> formatPaths = new HashMap<Class<? extends InputFormat>, List<Path>>();
		// Only the class of each format instance matters here. Grouping by class lets paths from
		// different inputs with the same format share one getSplits call per mapper group.
		for (Map.Entry<Path, InputFormat> entry : formatMap.entrySet()) {
			if (!formatPaths.containsKey(entry.getValue().getClass())) {
				formatPaths.put(entry.getValue().getClass(), new LinkedList<Path>());
			}

			formatPaths.get(entry.getValue().getClass()).add(entry.getKey());
		}

		List<InputSplit> splits = new ArrayList<InputSplit>();
		for (Map.Entry<Class<? extends InputFormat>, List<Path>> formatEntry : formatPaths.entrySet()) {

			Class<? extends InputFormat> formatClass = formatEntry.getKey();
			InputFormat format = ReflectionUtils.newInstance(formatClass, conf);

			List<Path> paths = formatEntry.getValue();
			Map<MapperIndex, List<Path>> mapperPaths = new HashMap<MapperIndex, List<Path>>();
			for (Path path : paths) {
				MapperIndex mapperIndex = mapperIndexMap.get(path);
				if (!mapperPaths.containsKey(mapperIndex)) {
					mapperPaths.put(mapperIndex, new LinkedList<Path>());
				}
				mapperPaths.get(mapperIndex).add(path);
			}

			for (Map.Entry<MapperIndex, List<Path>> mapEntry : mapperPaths.entrySet()) {

				paths = mapEntry.getValue();
				
				MapperIndex mapperIndex = mapEntry.getKey();
				// A path with no mapper entry falls back to the job's own mapper class with index
				// 0.
				if (mapperIndex == null) {
					try {
						mapperIndex = new MapperIndex(job.getMapperClass(), 0);
					} catch (ClassNotFoundException e) {
						throw new IOException("Mapper class is not found", e);
					}
				}

				// The temporary job carries only this group's paths, so the format computes splits
				// for exactly these files.
				Job tmp = new Job();
				Path[] pathArray = paths.toArray(new Path[paths.size()]);
				FileInputFormat.setInputPaths(tmp, pathArray);
				List<InputSplit> pathSplits = format.getSplits(tmp);
				for (InputSplit pathSplit : pathSplits) {
					splits.add(new TaggedInputSplit(pathSplit, conf, format.getClass(), mapperIndex.getMapper(), mapperIndex.getIndex()));
				}
			}
		}

		return splits;

	}

	@Override
	public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException, InterruptedException {
		return new DelegatingRecordReader<K, V>(split, context);
	}

}
