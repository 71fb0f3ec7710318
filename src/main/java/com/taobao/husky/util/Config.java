/*
 * Holds, as string constants, the configuration key names used by husky utilities.
 */
package com.taobao.husky.util;

/**
 * Some husky config
 */
public final class Config {

  /**
   * husky.util.normalize.conf
   */
  public static final String NORMALIZE_CONF = "husky.util.normalize.conf";
  public static final String SEGMENT_CONF = "husky.util.segment.conf";
  public static final String MAX_SEGMENT_COUNT = "husky.util.max.segment.count";

}
