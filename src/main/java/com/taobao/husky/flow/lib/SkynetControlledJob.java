/*
 * Waits for an external job status served over HTTP. The URL is the configured prefix followed by
 * the job id and the current date. Each poll reads the response, and the condition holds only when
 * the first line is exactly "0".
 */
package com.taobao.husky.flow.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class SkynetControlledJob extends LoopTestControlledJob {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd");
	private static final Log LOG = LogFactory
			.getLog(SkynetControlledJob.class);

	private URL url;

	public SkynetControlledJob(Configuration conf) throws Exception {
		super(conf);
		String skynetJobUrlPrefix = conf.get("husky.flow.snim.url.prefix");
		if ((skynetJobUrlPrefix == null) || (skynetJobUrlPrefix.isEmpty()))
			throw new IOException("no skynet job url prefix set: "
					+ getJobName());
		String skynetJobId = conf.get("husky.flow.snim.id");
		if ((skynetJobId == null) || (skynetJobId.isEmpty()))
			throw new IOException("no skynet job id set: " + getJobName());
		// The date is formatted as yyyyMMdd once, at construction, so a job still polling after
		// midnight keeps asking about the day it was created.
		url = new URL(skynetJobUrlPrefix + "id=" + skynetJobId + "&date=" + dateFormat.format(new Date()));
	}

	public boolean test() {
		BufferedReader reader = null;
		String line = null;
		try {
			reader = new BufferedReader(new InputStreamReader(url.openStream(),
					"UTF-8"));
			// An empty response, any other first line, or any I/O error returns false, which keeps
			// the base class polling until its deadline.
			if ((line = reader.readLine()) != null) {
				return line.equals("0");
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ignore) {
				}
		}
	}
}
