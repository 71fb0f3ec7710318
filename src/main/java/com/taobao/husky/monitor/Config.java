/*
 * Names the configuration keys for the monitor XML file and the mail address, the lowercase level
 * names Operator accepts, and the XML tag names StaXParser recognises. Tags are compared after
 * lowercasing.
 */
package com.taobao.husky.monitor;

public final class Config {

	public final static String MONITOR_PATH = "husky.flow.job.monitor.path";

	public final static String EMAIL_ADDRESS = "husky.flow.job.monitor.email";

	public final static String DEBUG = "debug";

	public final static String INFO = "info";

	public final static String WARN = "warn";

	public final static String FATAL = "fatal";

	public final static String CONFIG = "config";
	
	public final static String COUNTER = "counter";

	public final static String NAME = "name";

	public final static String GROUP = "group";

	public final static String OPERATOR = "operator";
	
	public final static String CLASS = "class";

	public final static String ARGUMENT = "argument";

	public final static String LEVEL = "level";

}
