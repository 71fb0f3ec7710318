/*
 * Holds one counter element from the monitor XML: the counter group and name to look up in the
 * job's counters, and the operators to run on its value in file order. ok() requires both names
 * and at least one operator, and getOperator returns the live list rather than a copy.
 */
package com.taobao.husky.monitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CounterConfig {

	private static final Log LOG = LogFactory.getLog(CounterConfig.class);

	private String groupName;
	private String counterName;
	private List<Operator> ops;

	public CounterConfig() {
		groupName = null;
		counterName = null;
		ops = new ArrayList<Operator>();
	}

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String grpName) {
		this.groupName = grpName;
	}

	public String getCounterName() {
		return this.counterName;
	}

	public void setCounterName(String cntrName) {
		this.counterName = cntrName;
	}
	
	public List<Operator> getOperator() {
		return this.ops;
	}
	
	public void addOperator(Operator op) {
		this.ops.add(op);
	}
	
	public String toString() {
		return "CounterConfig [groupName=" + groupName + ", counterName="
				+ counterName + ", operators=" + ops.toString() + "]";
	}
	
	public boolean ok() {
		if (null == this.counterName || null == this.groupName || this.ops.isEmpty()) {
			return false;
		}
		
		return true;
	}

}
