/*
 * Checks a counter value against inclusive long bounds given as "lower,upper". setup fixes the
 * name and group on a shared builder. doValid stores the bounds and value, and returns the built
 * MonitorData only when the value is out of range; otherwise it returns null.
 */
package com.taobao.husky.monitor;

import com.taobao.husky.util.TextUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class ValidRange implements Validable {

	private Configuration conf;
	private Message.MonitorData.Builder monitorDataB;

	@Override
	public void setup(Configuration conf, String cntName, String cntGrpName)
			throws IOException, InterruptedException {
		this.conf = conf;
		this.monitorDataB = Message.MonitorData.newBuilder();
		this.monitorDataB.clear();
		monitorDataB.setGroup(cntGrpName);
		monitorDataB.setName(cntName);
	}

	@Override
	public Message.MonitorData doValid(final String argument, final long cntVal)
			throws IOException, InterruptedException {
		// Exactly two fields are required; the -1 limit keeps an empty trailing field, as in "5,".
		String[] arguments = argument.split(",", -1);
		if (2 != arguments.length) {
			throw new IOException(String.format("invalid argument[%s]",
					argument));
		}

		// arguments[0]:lowerBound; arguments[1]:upperBound;
		monitorDataB.setLowerBound(arguments[0].trim());
		monitorDataB.setUpperBound(arguments[1].trim());

		if (isValid(cntVal)) {
			return null;
		}

		return monitorDataB.build();
	}

	/**
	 * The value is recorded in the builder before the comparison, so a returned report carries it.
	 * Long.MIN_VALUE and Long.MAX_VALUE are the defaults passed for each bound.
	 */
	private boolean isValid(long value) {
		monitorDataB.setValue(Long.toString(value));

		long lowerBound = TextUtils.parseLong(monitorDataB
				.getLowerBound().toString(), Long.MIN_VALUE);
		long upperBound = TextUtils.parseLong(monitorDataB
				.getUpperBound().toString(), Long.MAX_VALUE);

		if (value <= upperBound && value >= lowerBound) {
			return true;
		}

		return false;
	}
}
