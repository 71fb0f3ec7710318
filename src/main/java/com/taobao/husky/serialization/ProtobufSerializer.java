/*
 * Frames each record as a base-128 varint length followed by its encoded bytes, and emits both
 * with one write to the stream. Subclasses give the size and fill the shared buffer. open must
 * come before serialize, and close closes that stream.
 */
package com.taobao.husky.serialization;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.io.serializer.Serializer;

abstract class ProtobufSerializer<T> implements Serializer<T> {

  private OutputStream out;
  private int capacity = 4096;
  private byte[] buf = new byte[capacity];

  abstract int getSize(T t);
  abstract void writeTo(T t, byte buf[], int off, int size) throws IOException;

  @Override
  public void open(OutputStream out) throws IOException {
    this.out = out;
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  @Override
  public void serialize(T t) throws IOException {
    int size = getSize(t);

    // Five bytes is the longest varint32 prefix, and the buffer grows to twice the need, e.g. size
    // 5000 gives capacity 10010.
    if (size + 5 > capacity) {
      capacity = (size + 5) * 2;
      buf = new byte[capacity];
    }

    int off = writeVarint32(size, buf);
    writeTo(t, buf, off, size);
    out.write(buf, 0, off + size);
  }

  // Writes value as a base-128 varint at the start of buf, returns the byte count
  private static int writeVarint32(int value, byte[] buf) throws IOException {
    int off = 0;
    while (true) {
      if ((value & ~0x7F) == 0) {
        buf[off++] = (byte) value;
        return off;
      } else {
        buf[off++] = (byte) ((value & 0x7F) | 0x80);
        value >>>= 7;
      }
    }
  }
}
