/*
 * Holds the configuration keys for multiple inputs. One key holds a comma list of input names, and
 * each name gets three keys, built as prefix plus name plus suffix, for its directory, format and
 * mapper.
 */
package com.taobao.husky.lib;

public final class Config {
	
	public final static String MI_INPUTS = "husky.lib.mi.inputs";
	
	public final static String MI_INPUT = "husky.lib.mi.inputs.";
	
	public final static String MI_DIR = ".dir";
	
	public final static String MI_FORMAT = ".format";
	
	public final static String MI_MAPPER = ".mapper";
	
	public final static String MI_DEFAULT_FORMAT = "org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat";
	
	public final static String MI_DEFAULT_MAPPER = "org.apache.hadoop.mapreduce.Mapper";

}
