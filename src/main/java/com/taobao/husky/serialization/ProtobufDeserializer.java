package com.taobao.husky.serialization;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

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
    int size = readVarint32(in);
    if (size > buf.length) {
      buf = new byte[size * 2];
    }
    for (int off = 0; off < size; ) {
      int n = in.read(buf, off, size - off);
      if (n < 0) {
        throw new EOFException("record truncated: " + off + " of " + size + " bytes");
      }
      off += n;
    }
    return readFrom(buf, 0, size);
  }

  // Reads a base-128 varint, low 7 bits first
  private static int readVarint32(InputStream in) throws IOException {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new IOException("malformed varint");
  }
}
