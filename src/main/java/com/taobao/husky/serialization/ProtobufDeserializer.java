package com.taobao.husky.serialization;

import com.google.protobuf.CodedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.serializer.Deserializer;

/**
 * Reads what ProtobufSerializer writes: a base-128 varint length followed by that many bytes,
 * which readFrom turns into a record.
 */
abstract class ProtobufDeserializer<T> implements Deserializer<T> {

  private InputStream in;
  private byte[] buf = new byte[4096];

  abstract T readFrom(byte buf[], int off, int size) throws IOException;

  @Override
  public void open(InputStream in) throws IOException {
    this.in = in;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }

  /**
   * Records are immutable, so the argument is not reused and a new record is returned.
   */
  @Override
  public T deserialize(T t) throws IOException {
    int first = in.read();
    if (first < 0) {
      throw new EOFException();
    }
    int size = CodedInputStream.readRawVarint32(first, in);
    if (size > buf.length) {
      buf = new byte[size * 2];
    }
    IOUtils.readFully(in, buf, 0, size);
    return readFrom(buf, 0, size);
  }
}
