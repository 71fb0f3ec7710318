/*
 * Command-line tool that prints the first COUNT key/value records of a Hadoop SequenceFile.
 * ByteString keys and values are shown as hex through TextUtils, and other types through toString.
 * Generic Hadoop options are stripped from the arguments before FILE and COUNT are read.
 */
package com.taobao.husky.util;

import com.google.protobuf.ByteString;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.GenericOptionsParser;

public class ProtobufPrinter {

  private static void usage(int status) {
    System.err.println("Usage: ProtobufPrinter FILE COUNT");
    System.exit(status);
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    args = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (args == null || args.length < 2) {
      // usage exits with status 255, so execution never goes on with fewer than two arguments.
      usage(255);
    }
    String input = args[0];
    int numRecords = Integer.valueOf(args[1]);

    // A COUNT of zero or less means every record is printed.
    if (numRecords <= 0) {
      numRecords = Integer.MAX_VALUE;
    }

    Object key = null;
    Object val = null;
    SequenceFile.Reader reader = new SequenceFile.Reader(FileSystem.get(conf),
        new Path(input), conf);

    // next returns null at end of file, which ends the loop early, and the same key and value
    // objects are passed back so the reader can reuse them.
    for (int i = 1; i <= numRecords && null != (key = reader.next(key)); ++i) {
      val = reader.getCurrentValue(val);

      {
        String s = (!(key instanceof ByteString))
            ? key.toString() : TextUtils.toHexString(((ByteString) key).toByteArray());
        System.out.printf("===== key[%d] =====\n", i);
        System.out.println(s);
      }

      {
        String s = (!(val instanceof ByteString))
            ? val.toString() : TextUtils.toHexString(((ByteString) val).toByteArray());
        System.out.printf("===== value[%d] =====\n", i);
        System.out.println(s);
      }

    }

    reader.close();
  }
}
