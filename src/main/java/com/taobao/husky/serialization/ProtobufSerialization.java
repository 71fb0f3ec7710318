/*
 * Plugs protobuf messages and ByteStrings into Hadoop's pluggable serialization. accept picks the
 * classes, then getSerializer and getDeserializer choose a variant by whether the class is a
 * Message, using the ByteString variant for any other class. Serializers only report a size and
 * write into the byte array that ProtobufSerializer hands them, and that class adds the length
 * framing. Deserializers implement readFrom over a byte range. Message deserializers use the
 * class's static PARSER when one is found and otherwise reuse a builder from its static newBuilder
 * method.
 */
package com.taobao.husky.serialization;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;

import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;

public class ProtobufSerialization<T> implements Serialization<T> {

  @Override
  public boolean accept(Class<?> c) {
    // isAssignableFrom also accepts every subclass, including generated message classes.
    return Message.class.isAssignableFrom(c) || ByteString.class.isAssignableFrom(c);
  }

  @Override
  public Serializer getSerializer(Class<T> c) {
    if (Message.class.isAssignableFrom(c)) {
      return newMessageSerializer(c);
    }
    return newByteStringSerializer(c);
  }

  @SuppressWarnings("unchecked")
  private Serializer newMessageSerializer(Class<T> c) {
    return new ProtobufSerializer<Message>() {
      @Override
      int getSize(Message t) {
        // getSerializedSize gives the exact encoded length, which ProtobufSerializer uses to size
        // its buffer and the length prefix.
        return t.getSerializedSize();
      }

      @Override
      void writeTo(Message t, byte[] buf, int off, int size) throws IOException {
        t.writeTo(CodedOutputStream
            .newInstance(buf, off, size));
      }
    };
  }

  @SuppressWarnings("unchecked")
  private Serializer newByteStringSerializer(Class<T> c) {
    return new ProtobufSerializer<ByteString>() {
      @Override
      int getSize(ByteString s) {
        return s.size();
      }

      @Override
      void writeTo(ByteString s, byte[] buf, int off, int size) throws IOException {
        // copyTo writes all s.size() bytes from off, which is the size getSize reported.
        s.copyTo(buf, off);
      }
    };
  }

  @Override
  public Deserializer getDeserializer(Class<T> c) {
    if (Message.class.isAssignableFrom(c)) {
      // A message class with a PARSER field takes the parser path and one without it falls back to
      // its builder.
      boolean hasParser = checkHasParser(c);
      if (hasParser) {
        return newParserMessageDeserializer(c);
      }
      return newBuilderMessageDeserializer(c);
    }
    return newByteStringDeserializer();
  }

  private boolean checkHasParser(Class<T> c) {
    try {
      // getDeclaredField finds a field declared on c itself, whatever its access; any exception
      // here, such as NoSuchFieldException, yields false.
      c.getDeclaredField("PARSER");
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private Deserializer newParserMessageDeserializer(Class<T> c) {
    return new ProtobufDeserializer<T>() {
      private Parser<T> parser;

      // Runs once, right after construction, so the parser is looked up by reflection once per
      // deserializer and not per record; a lookup failure surfaces as a RuntimeException.
      private ProtobufDeserializer<T> init(Class<T> c) {
        try {
          parser = (Parser<T>) c.getField("PARSER").get(null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        return this;
      }

      @Override
      T readFrom(byte[] buf, int off, int size) throws IOException {
        // Parses exactly size bytes starting at off, so bytes beyond the record in buf are not
        // read.
        return parser.parseFrom(buf, off, size);
      }
    }.init(c);
  }

  @SuppressWarnings("unchecked")
  private Deserializer newBuilderMessageDeserializer(Class<T> c) {
    return new ProtobufDeserializer<T>() {
      private Message.Builder builder;

      private ProtobufDeserializer<T> init(Class<T> c) {
        try {
          // One builder is created per deserializer and is reused, cleared, by every readFrom call.
          builder = (Message.Builder) c.getMethod("newBuilder").invoke(null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        return this;
      }

      @Override
      T readFrom(byte[] buf, int off, int size) throws IOException {
        // clear is needed because mergeFrom merges into what the builder already holds, so without
        // it repeated fields from earlier records would pile up.
        return (T) builder.clear().mergeFrom(buf, off, size).build();
      }
    }.init(c);
  }

  @SuppressWarnings("unchecked")
  private Deserializer newByteStringDeserializer() {
    return new ProtobufDeserializer<ByteString>() {
      @Override
      ByteString readFrom(byte[] buf, int off, int size) throws IOException {
        // copyFrom copies the range, so the returned ByteString does not share buf, which the
        // caller may refill.
        return ByteString.copyFrom(buf, off, size);
      }
    };
  }

}
