/*
 * Carries one input's split through job submission and into a task, together with the input format
 * class, mapper class and input index recorded for it. write stores the three class names as Text
 * strings, then the index as a vint, then the inner split through whichever serialization the
 * configuration picks for its class. readFields reads them back in that same order and resolves
 * the names through conf, so setConf must have been called before readFields. Length, locations
 * and toString all come from the inner split.
 */
package com.taobao.husky.lib;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.SerializationFactory;
import org.apache.hadoop.io.serializer.Serializer;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Wraps the split of one input with the input format and mapper class that read it, and the
 * input's index, so a task of a MultipleInputFormat job knows how to read and map its split.
 */
@SuppressWarnings("rawtypes")
public class TaggedInputSplit extends InputSplit implements Configurable, Writable {

	private InputSplit inputSplit;

	private Class<? extends InputFormat> inputFormatClass;

	private Class<? extends Mapper> mapperClass;

	private int index;

	/**
	 * write and readFields both use this to choose a serializer, and readFields also uses it to
	 * resolve class names. The no-argument constructor leaves it null until setConf is called.
	 */
	private Configuration conf;

	/**
	 * Used by the job runner, which fills the split through readFields.
	 */
	public TaggedInputSplit() {
	}

	public TaggedInputSplit(InputSplit inputSplit, Configuration conf,
			Class<? extends InputFormat> inputFormatClass, Class<? extends Mapper> mapperClass, int index) {
		this.inputSplit = inputSplit;
		this.conf = conf;
		this.inputFormatClass = inputFormatClass;
		this.mapperClass = mapperClass;
		this.index = index;
	}

	public InputSplit getInputSplit() {
		return this.inputSplit;
	}

	public Class<? extends InputFormat> getInputFormatClass() {
		return this.inputFormatClass;
	}

	public Class<? extends Mapper> getMapperClass() {
		return this.mapperClass;
	}

	@Override
	public long getLength() throws IOException, InterruptedException {
		return this.inputSplit.getLength();
	}

	@Override
	public String[] getLocations() throws IOException, InterruptedException {
		return this.inputSplit.getLocations();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(DataOutput out) throws IOException {
		// The field order here must match readFields: split class, format class, mapper class,
		// index, then the split body.
		Text.writeString(out, this.inputSplit.getClass().getName());
		Text.writeString(out, this.inputFormatClass.getName());
		Text.writeString(out, this.mapperClass.getName());
		WritableUtils.writeVInt(out, this.index);
		// The serializer is picked from io.serializations by the inner split's runtime class, so
		// one of the configured serializations must accept that class.
		Serializer serializer = new SerializationFactory(this.conf).getSerializer(this.inputSplit.getClass());
		// the job runner writes and reads splits through data streams
		serializer.open((DataOutputStream) out);
		serializer.serialize(this.inputSplit);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFields(DataInput in) throws IOException {
		Class<? extends InputSplit> inputSplitClass = (Class<? extends InputSplit>) readClass(in);
		this.inputFormatClass = (Class<? extends InputFormat>) readClass(in);
		this.mapperClass = (Class<? extends Mapper>) readClass(in);
		this.index = WritableUtils.readVInt(in);
		// A fresh instance goes to deserialize, which may fill it in place. The split is still
		// taken from the return value, since a deserializer such as ProtobufDeserializer returns a
		// new object.
		this.inputSplit = ReflectionUtils.newInstance(inputSplitClass, this.conf);
		Deserializer deserializer = new SerializationFactory(this.conf).getDeserializer(inputSplitClass);
		deserializer.open((DataInputStream) in);
		this.inputSplit = (InputSplit) deserializer.deserialize(this.inputSplit);
	}

	private Class<?> readClass(DataInput in) throws IOException {
		String className = Text.readString(in);
		try {
			// Names are resolved through the configuration; an unknown name is rethrown as an
			// IOException that includes the name.
			return this.conf.getClassByName(className);
		} catch (ClassNotFoundException e) {
			throw new IOException("split class not found: " + className, e);
		}
	}

	@Override
	public Configuration getConf() {
		return this.conf;
	}

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public String toString() {
		return this.inputSplit.toString();
	}
}
