/*
 * Step two's map reads step one's JoinData output and emits one (id, data) pair per id, re-keying
 * the joined data by record id. setup loads into memory the foreign file written beside the
 * split's part file, mapping each key to its data. Records without data take it from that map;
 * records that find none are dropped and counted.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class JoinStep2Mapper<V extends com.google.protobuf.Message> extends
		Mapper<ByteString, Message.JoinData, LongWritable, ByteString> {
	private static final Log LOG = LogFactory.getLog(JoinStep2Mapper.class);

	enum Counters {
		DATA_JOINED, DATA_PARTIAL_JOINED, DATA_UNJOINED, DATA_DROPPED, DATA_OK, ID_EMITTED, ID_DROPPED;
	}

	/**
	 * Holds the whole foreign file for the task's lifetime.
	 */
	Map<ByteString, ByteString> dataMap = new HashMap<>();

	LongWritable idk = new LongWritable();

	private void loadDataMap(Mapper.Context context) throws IOException {
		Configuration conf = context.getConfiguration();
		Path input = ((FileSplit) context.getInputSplit()).getPath();
		// Replaces every "part" in the file name, so part-r-00003 maps to foreign-r-00003 in the
		// same directory.
		Path path = new Path(input.getParent(), input.getName().replace(
				"part", "foreign"));
		SequenceFile.Reader foreign = new SequenceFile.Reader(
				path.getFileSystem(conf), path, conf);

		ByteString key = null, value = null;
		while (null != (key = (ByteString) foreign.next(key))) {
			value = (ByteString) foreign.getCurrentValue(value);
			dataMap.put(key, value);
		}

		foreign.close();
		LOG.info(String.format("Load %d records from %s.\n", dataMap.size(), path));
	}

	protected void setup(Mapper.Context context) throws IOException,
			InterruptedException {
		loadDataMap(context);
	}

	protected void map(ByteString key, Message.JoinData value, Mapper.Context context)
			throws IOException, InterruptedException {
		ByteString data = null;
		// Data written inline by step one wins over the foreign map.
		if (value.hasData()) {
			context.getCounter(Counters.DATA_JOINED).increment(1L);
			data = value.getData();
		} else if (!(dataMap.containsKey(key))) {
			context.getCounter(Counters.DATA_DROPPED).increment(1L);
			context.getCounter(Counters.ID_DROPPED).increment(value.getIdCount());
			return;
		} else {
			context.getCounter(Counters.DATA_PARTIAL_JOINED).increment(1L);
			data = dataMap.get(key);
		}

		// DATA_OK counts records emitted; ID_EMITTED adds up their ids.
		context.getCounter(Counters.DATA_OK).increment(1L);
		context.getCounter(Counters.ID_EMITTED).increment(value.getIdCount());

		// One LongWritable is reused for every write, and each id receives the same data.
		for (long id : value.getIdList()) {
			idk.set(id);
			context.write(idk, data);
		}
	}
}
