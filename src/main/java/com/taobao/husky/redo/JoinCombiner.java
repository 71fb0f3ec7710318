package com.taobao.husky.redo;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 结果汇总一级缓存
 * 
 */
public class JoinCombiner extends Reducer<LongWritable, ByteString, LongWritable, ByteString> {

  /**
   * Template reducer. Subclasses override reset, update and output. The defaults do nothing and
   * emit an empty value.
   */
  @Override
  protected void reduce(LongWritable key, Iterable<ByteString> values, Context context)
      throws IOException, InterruptedException {
    // State must be reset per key so results from one key do not leak into the next.
    reset(context);
    for (ByteString value : values) {
      update(value.newInput(), context);
    }
    // Exactly one record is written per key, after all its values are consumed.
    context.write(key, output(context));
  }

  /**
   * reset 上一次运算的结果，准备开始本轮计算
   * 
   * @param ctx
   * @throws IOException
   * @throws InterruptedException
   */
  protected void reset(Context ctx) throws IOException, InterruptedException {

  }

  /**
   * 处理本轮 reduce 操作的一个输入值。
   * 
   * @param value
   * @param ctx
   * @throws IOException
   * @throws InterruptedException
   */
  protected void update(InputStream value, Context ctx) throws IOException, InterruptedException {

  }

  /**
   * 输出本轮 reduce 操作的结果
   * 
   * @param ctx
   * @return
   * @throws IOException
   * @throws InterruptedException
   */
  protected ByteString output(Context ctx) throws IOException, InterruptedException {
    return ByteString.EMPTY;
  }
}
