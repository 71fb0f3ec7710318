/*
 * Checks whether a counter has grown against a reference value kept in a file on the Hadoop file
 * system. setup must run first: it opens the file system and fixes the counter name and group on a
 * builder shared by all later calls. doValid parses "path,lower,upper" and looks up the counter's
 * value in that file. It then computes the relative growth and returns a MonitorData carrying the
 * growth and bounds only when the growth falls outside the bounds. It returns null when the growth
 * is within the bounds or no reference value is found.
 */
package com.taobao.husky.monitor;

import com.taobao.husky.util.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ValidGrowthRate implements Validable {

	private static final Log LOG = LogFactory.getLog(JobMonitor.class);

	private Configuration conf;
	private FileSystem fs;
	private Path compPath;
	/**
	 * Name and group stay fixed after setup, while each doValid overwrites the bounds and value,
	 * so an instance serves one counter at a time.
	 */
	private Message.MonitorData.Builder monitorDataB;

	@Override
	public void setup(Configuration conf, String cntName, String cntGrpName)
			throws IOException, InterruptedException {
		this.conf = conf;
		this.fs = FileSystem.get(conf);
		this.monitorDataB = Message.MonitorData.newBuilder();
		this.monitorDataB.clear();
		monitorDataB.setName(cntName);
		monitorDataB.setGroup(cntGrpName);
	}

	@Override
	public Message.MonitorData doValid(final String argument, final long cntVal)
			throws IOException, InterruptedException {
		// The -1 limit keeps trailing empty fields, so "p,0.1," still gives three fields with an
		// empty upper bound; any other field count is rejected.
		String[] arguments = argument.split(",", -1);
		if (3 != arguments.length) {
			throw new IOException(String.format("invalid argument[%s]",
					argument));
		}

		// arguments[0]:comparation path;
		this.compPath = new Path(arguments[0]);
		LOG.debug(String.format("compare path=[%s]", this.compPath));

		// arguments[1]:lowerBound; arguments[2]:upperBound;
		monitorDataB.setLowerBound(arguments[1].trim());
		monitorDataB.setUpperBound(arguments[2].trim());

		// A missing file, or a file without this counter, ends the check with no report rather
		// than an error.
		Long cmpCntVal = findCntVal(this.compPath);
		if (null == cmpCntVal) {
			return null;
		}

		// The subtraction is done on longs and then divided as a double. Example: cntVal 150 and
		// reference 100 give 50 / 100.0 = 0.5. Adding Double.MIN_VALUE avoids a zero divisor: a
		// reference of 0 turns any change into an infinite growth, and no change into 0.
		double growth = (cntVal - cmpCntVal)
				/ (cmpCntVal.longValue() + Double.MIN_VALUE);
		LOG.debug("growth=" + growth + ";cntVal=" + cntVal + ";cmpCntVal="
				+ cmpCntVal);

		if (isValid(growth)) {
			return null;
		}

		monitorDataB.setValue(Double.toString(growth));
		return monitorDataB.build();
	}

	/**
	 * Both bounds are inclusive, and they are re-read from the builder's strings. The infinities
	 * are passed to TextUtils.parseDouble as defaults for the lower and upper side.
	 */
	private boolean isValid(double growth) {
		monitorDataB.setValue(Double.toString(growth));

		double lowerBound = TextUtils.parseDouble(monitorDataB
				.getLowerBound().toString(), Double.NEGATIVE_INFINITY);
		double upperBound = TextUtils.parseDouble(monitorDataB
				.getUpperBound().toString(), Double.POSITIVE_INFINITY);

		LOG.debug("growth=" + growth + ",lowerBound=" + lowerBound
				+ ",upperBound=" + upperBound);

		return (growth <= upperBound && growth >= lowerBound);
	}

	/**
	 * Read count values from path.
	 * 
	 * Just two value-kinds taken into account.
	 */
	private Long findCntVal(Path path) throws IOException {
		// A directory path is an error, while an absent path only logs and yields null.
		if (!fs.exists(path)) {
			LOG.info(String.format("Path[%s] does not exist.", path.toString()));
			return null;
		} else if (fs.getFileStatus(path).isDir()) {
			throw new IOException("Source must be a file.");
		}

		InputStream is = fs.open(path);
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		try {
			String line = null;
			String groupName = null;
			boolean hitGroup = false;
			// The file holds group header lines followed by name=value lines. Any line that does
			// not split into exactly two fields is taken as a header. The first matching name
			// in the counter's own group wins; the next header ends that group.
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("=", -1);
				if (2 != fields.length) {
					groupName = line;
					hitGroup = monitorDataB.getGroup().toString().equals(groupName);
				} else if (hitGroup
						&& monitorDataB.getName().toString().equals(fields[0])) {
					LOG.debug(String.format("CounterName=[%s] CounterVal=[%s]",
							fields[0], fields[1]));
					// A value that is not a whole number throws here, and the catch below turns
					// that into an IOException.
					Long val = Long.valueOf(fields[1].trim());
					LOG.debug("ret:" + val);
					return val;
				}
			}
		} catch (Exception e) {
			// Any failure while reading or parsing becomes a generic IOException; the finally
			// block closes both the reader and the underlying stream either way.
			e.printStackTrace();
			throw new IOException("findCntVal failed.");
		} finally {
			in.close();
			is.close();
		}

		// Reached when the file ends without the name under the counter's group.
		LOG.info(String.format("GroupName[%s] CounterName[%s] not found.",
				this.monitorDataB.getGroup().toString(), this.monitorDataB
						.getName().toString()));

		return null;
	}
}
