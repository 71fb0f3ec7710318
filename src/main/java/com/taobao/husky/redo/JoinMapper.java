/*
 * Map side of a two-step join. run wraps the Hadoop context in one JoinContext per task and hands
 * it to the subclass's map. For each input record the subclass calls bill. bill writes a JoinData
 * holding only that record's id under every foreign key the record refers to. It then writes the
 * record's own value, serialized by the configured serializer, under its key or under a tag-0 key
 * built from the id. The static tag helpers build keys as one tag byte followed by the value's
 * bytes.
 */
package com.taobao.husky.redo;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ReflectionUtils;

public abstract class JoinMapper<K1, V1, V> extends
		Mapper<K1, V1, ByteString, Message.JoinData> {

	public static class MessageSerializer<T extends com.google.protobuf.Message>
			implements JoinMapper.Serializer<T> {
		public void serialize(T value, OutputStream output) throws IOException {
			value.writeTo(output);
		}
	}

	public static class WritableSerializer<T extends Writable> implements
			JoinMapper.Serializer<T> {
		public void serialize(T value, OutputStream output) throws IOException {
			value.write(new DataOutputStream(output));
		}
	}

	public interface Serializer<T> {
		void serialize(T value, OutputStream output) throws IOException;
	}

	public class JoinContext {
		/**
		 * Raw Mapper.Context, so writes go out unchecked against the ByteString and JoinData
		 * output types.
		 */
		private Mapper.Context context;

		/**
		 * Next id to hand out; it grows by one per bill call.
		 */
		private long id;

		private Message.JoinData.Builder jdb = Message.JoinData.newBuilder();

		private JoinMapper.Serializer<V> serializer;

		public JoinContext(Mapper.Context context) {
			this.context = context;
			// The task number goes into bits 40 and up. Example: task 3 starts at 3 << 40 =
			// 3298534883328. Ids stay distinct across tasks while a task bills fewer than 2^40
			// records.
			this.id = context.getTaskAttemptID().getTaskID().getId();
			this.id <<= 40;

			Configuration conf = context.getConfiguration();
			// The configured class must implement Serializer; its type argument is not checked
			// against V.
			serializer = (Serializer<V>) ReflectionUtils.newInstance(conf
					.getClass(Config.JOIN_VALUE_SERIALIZER,
							JoinMapper.MessageSerializer.class,
							JoinMapper.Serializer.class), conf);
		}

		public Mapper.Context getContext() {
			return context;
		}

		public long getId() {
			return id;
		}

		public Counter getCounter(Enum<?> counterName) {
			return context.getCounter(counterName);
		}

		public Counter getCounter(String groupName, String counterName) {
			return context.getCounter(groupName, counterName);
		}

		public void fill(ByteString key, V value) throws IOException,
				InterruptedException {
			ByteString.Output output = ByteString.newOutput();
			serializer.serialize(value, output);
			// jdb is not cleared here, so when called from bill the record carries that record's
			// id along with the data; bill clears it after, so a direct fill carries no id.
			context.write(key, jdb.setData(output.toByteString()).build());
		}

		/**
		 * Built once and written under every foreign key, so each of those keys receives the same
		 * one-id record.
		 */
		public void bill(ByteString key, V value, ByteString... keys)
				throws IOException, InterruptedException {
			jdb.clear().addId(id);
			Message.JoinData jid = jdb.build();
			for (ByteString k : keys) {
				context.write(k, jid);
			}

			// With a null value only the id records go out; with a null key the value is stored
			// under tag 0 plus the 8-byte id.
			if (value != null) {
				fill(key != null ? key : JoinMapper.tag(0, id), value);
			}

			// Clearing before the increment leaves no id behind for a later direct fill.
			jdb.clear();
			id++;
		}
	}

	public void run(Mapper.Context context) throws IOException,
			InterruptedException {
		// Built before setup and reused for the whole task, so the id sequence runs across all
		// records of the split.
		JoinMapper<K1, V1, V>.JoinContext joinContext = new JoinContext(context);
		setup(context);
		while (context.nextKeyValue()) {
			map((K1) context.getCurrentKey(), (V1) context.getCurrentValue(),
					joinContext);
		}
		cleanup(context);
	}

	protected abstract void map(K1 key, V1 value,
			JoinMapper<K1, V1, V>.JoinContext context) throws IOException,
			InterruptedException;

	/**
	 * Copies the bytes after the tag; a value of n bytes gives a key of n + 1 bytes.
	 */
	protected static ByteString tag(int tag, ByteString value)
			throws IOException {
		int size = value.size();
		byte[] buffer = new byte[size + 1];
		buffer[0] = (byte) tag;
		value.copyTo(buffer, 1);
		return ByteString.copyFrom(buffer);
	}

	protected static ByteString tag(int tag, com.google.protobuf.Message value)
			throws IOException {
		int size = value.getSerializedSize();
		byte[] buffer = new byte[size + 1];
		buffer[0] = (byte) tag;
		// The buffer has exactly getSerializedSize bytes after offset 1, so the message fills it.
		value.writeTo(CodedOutputStream.newInstance(buffer, 1, size));
		return ByteString.copyFrom(buffer);
	}

	protected static ByteString tag(int tag, Writable value) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream(64);
		// OutputStream.write(int) keeps only the low 8 bits of tag, as the casts in the other
		// overloads do.
		output.write(tag);
		value.write(new DataOutputStream(output));
		return ByteString.copyFrom(output.toByteArray());
	}

	protected static ByteString tag(int tag, String value) throws IOException {
		// getBytes uses the platform default charset, so the key bytes depend on it.
		byte[] data = value.getBytes();
		int size = data.length;
		byte[] buffer = new byte[size + 1];
		buffer[0] = (byte) tag;
		System.arraycopy(data, 0, buffer, 1, size);
		return ByteString.copyFrom(buffer);
	}

	/**
	 * Big-endian after the tag byte: tag(2, 258) gives the bytes 2, 0, 0, 1, 2.
	 */
	protected static ByteString tag(int tag, int value) {
		return ByteString.copyFrom(new byte[] { (byte) tag,
				(byte) (value >> 24 & 0xFF), (byte) (value >> 16 & 0xFF),
				(byte) (value >> 8 & 0xFF), (byte) (value >> 0 & 0xFF) });
	}

	protected static ByteString tag(int tag, long value) {
		return ByteString.copyFrom(new byte[] { (byte) tag,
				(byte) (value >> 56 & 0xFF), (byte) (value >> 48 & 0xFF),
				(byte) (value >> 40 & 0xFF), (byte) (value >> 32 & 0xFF),
				(byte) (value >> 24 & 0xFF), (byte) (value >> 16 & 0xFF),
				(byte) (value >> 8 & 0xFF), (byte) (value >> 0 & 0xFF) });
	}
}
