/*
 * Holds one operator element of the monitor XML: the validator class name, its argument and a
 * report level that defaults to Info. ok() requires the class name and argument to be set.
 */
package com.taobao.husky.monitor;

import com.taobao.husky.util.ConfUtils;
import com.taobao.husky.util.HadoopUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class Operator {

	private static final Log LOG = LogFactory.getLog(Operator.class);

	private Configuration conf;
	private String className;
	private String argument;
	private Level level;

	enum Level {
		Debug, Info, Warn, Fatal
	}

	Operator(Configuration conf) {
		this.conf = conf;
		this.className = null;
		this.argument = null;
		this.level = Level.Info;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getArgument() {
		return this.argument;
	}

	/**
	 * The raw text first goes through HadoopUtils.substituteVars, then that result goes through
	 * ConfUtils.substituteDate, and the expanded value is what gets stored.
	 */
	public void setArgument(String argument) {
		this.argument = ConfUtils.substituteDate(
				this.conf, HadoopUtils.substituteVars(this.conf, argument)
		);
	}

	public Level getLevel() {
		return this.level;
	}

	public String getLevelString() {
		String ret = "";
		// Maps each level to its lowercase Config name; for example, Fatal gives "fatal", which
		// JobMonitor compares against to decide whether to abort.
		switch (level) {
		case Debug:
			ret = Config.DEBUG;
			break;
		case Info:
			ret = Config.INFO;
			break;
		case Warn:
			ret = Config.WARN;
			break;
		case Fatal:
			ret = Config.FATAL;
			break;
		}

		return ret;
	}

	public void setLevel(String level) {
		// Matching ignores case, so "FATAL" and "Fatal" both give Fatal. Any other text logs a
		// warning and falls back to Warn, not the Info default.
		if (level.toLowerCase().equals(Config.DEBUG)) {
			this.level = Level.Debug;
		} else if (level.toLowerCase().equals(Config.INFO)) {
			this.level = Level.Info;
		} else if (level.toLowerCase().equals(Config.WARN)) {
			this.level = Level.Warn;
		} else if (level.toLowerCase().equals(Config.FATAL)) {
			this.level = Level.Fatal;
		} else {
			LOG.warn(String.format("%s does not supported, use %s as default.\n", level, Level.Warn));
			this.level = Level.Warn;
		}
	}

	public String toString() {
		return "Operator [className=" + this.className + ", argument="
				+ this.argument + ", level=" + this.level + "]";
	}

	public boolean ok() {
		if (null != this.argument && null != this.className) {
			return true;
		}

		return false;
	}

}
