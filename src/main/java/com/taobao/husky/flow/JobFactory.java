/*
 * Resolves a named resource into a list of jobs ready for a JobControl. The resource's root tag
 * picks the path: a job configuration becomes jobs made by the factory class it names, and a flow
 * definition is built by recursing into each of its nodes. The recursion then links each node's
 * jobs to the jobs of the nodes it depends on. Each level copies the Configuration, so settings
 * flow down to child nodes but never back up or across to siblings.
 */
package com.taobao.husky.flow;

import com.taobao.husky.flow.Flow.Node;
import com.taobao.husky.util.ConfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobFactory {
	private static final Log LOG = LogFactory.getLog(JobFactory.class);

	private static enum NodeType {
		JOB, FLOW, UNKNOWN
	}

	/**
	 * Entry point: wraps the bare name in a Node so that the top level goes through the same
	 * dispatch as nested nodes.
	 */
	public static List<ControlledJob> create(Configuration conf, String name)
			throws Exception {
		return create(conf, new Node(name));
	}

	/**
	 * Hook that subclasses override to return their own job types; the default wraps the finished
	 * Configuration in a single plain ControlledJob.
	 */
	protected List<ControlledJob> create(Configuration conf) throws Exception {
		return Arrays.asList(new ControlledJob(conf));
	}

	private static List<ControlledJob> create(Configuration conf, Node node)
			throws Exception {
		NodeType type = getNodeType(conf, node);
		if (type == NodeType.JOB)
			return createJob(conf, node);
		if (type == NodeType.FLOW)
			return createFlow(conf, node);
		// Any root tag other than "configuration" or "flow" ends up here.
		throw new RuntimeException("Unknown node type for " + node.getName());
	}

	// The root tag tells a job configuration from a flow definition.
	private static NodeType getNodeType(Configuration conf, Node node)
			throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities and external DTD loading are turned off, so only the tag name of the
		// local resource is read.
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		String tagName = null;
		try {
			// If the resource is not found, getResource gives null and toString throws; the catch
			// below reports that as a parse error for the node.
			Document doc = builder.parse(conf.getResource(node.getResource())
					.toString());
			Element root = doc.getDocumentElement();
			tagName = root.getTagName();
		} catch (Exception e) {
			throw new IOException("parse node error: " + node, e);
		}

		if (tagName.equals("configuration"))
			return NodeType.JOB;
		else if (tagName.equals("flow"))
			return NodeType.FLOW;
		else
			return NodeType.UNKNOWN;
	}

	private static List<ControlledJob> createJob(Configuration conf, Node node)
			throws Exception {
		LOG.info("create job: " + node.getName() + " with: "
				+ node.getResource());
		// The copy keeps node properties and the added resource out of the parent's Configuration,
		// so sibling jobs do not see each other's settings.
		conf = new Configuration(conf);
		for (Entry<String, String> property : node.getProperties().entrySet())
			conf.set(property.getKey(), property.getValue());
		conf.addResource(node.getResource());
		conf.set("husky.flow.node.name", node.getName());
		ConfUtils.substitute(conf);
		ConfUtils.setClassLoader(conf);
		// The factory class can come from the node properties or from the job resource, and
		// defaults to JobFactory; it must extend JobFactory and have a no-argument constructor.
		JobFactory factory = conf.getClass("husky.flow.job.factory.class",
				JobFactory.class, JobFactory.class).newInstance();
		return factory.create(conf);
	}

	private static List<ControlledJob> createFlow(Configuration conf, Node node)
			throws Exception {
		LOG.info("create flow: " + node.getName() + " with: "
				+ node.getResource());
		conf = new Configuration(conf);
		for (Map.Entry<String, String> property : node.getProperties()
				.entrySet()) {
			conf.set(property.getKey(), property.getValue());
		}
		// Flow-level properties are set after the node's own properties, so on the same key the
		// flow file wins.
		Flow flow = new Flow(conf.getResource(node.getResource()));
		for (Map.Entry<String, String> property : flow.getProperties()
				.entrySet()) {
			conf.set(property.getKey(), property.getValue());
		}
		Map<String, List<ControlledJob>> controlledJobMap = new TreeMap<String, List<ControlledJob>>();
		// Every node is built before any dependency is wired, so a node may depend on one listed
		// after it; the TreeMap keys are the node names.
		for (Entry<String, Node> entry : flow.getNodes().entrySet())
			controlledJobMap.put(entry.getKey(),
					create(conf, entry.getValue()));
		List<ControlledJob> controlledJobList = new ArrayList<ControlledJob>();
		for (Entry<String, Node> entry : flow.getNodes().entrySet()) {
			List<String> dependencies = entry.getValue().getDependencies();
			List<ControlledJob> curJobList = controlledJobMap
					.get(entry.getKey());
			controlledJobList.addAll(curJobList);
			// Only the jobs that head() selects get the new dependencies; when a dependency name
			// has no entry, get gives null and tail() returns an empty list, so nothing is added.
			for (ControlledJob headJob : head(curJobList)) {
				for (String dependency : dependencies)
					headJob.addDependingJobs(tail(controlledJobMap
							.get(dependency)));
			}
		}
		return controlledJobList;
	}

	/**
	 * Keeps the jobs for which hasDependentJobs() is false; a null list gives an empty result.
	 */
	private static List<ControlledJob> head(List<ControlledJob> jobList) {
		List<ControlledJob> headJobList = new ArrayList<ControlledJob>();
		if (jobList != null) {
			for (ControlledJob job : jobList) {
				if (!job.hasDependentJobs())
					headJobList.add(job);
			}
		}
		return headJobList;
	}

	private static List<ControlledJob> tail(List<ControlledJob> jobList) {
		if (jobList == null)
			return Collections.emptyList();

		// Starts from all jobs and removes every job that another job in the list reports as
		// dependent, leaving the end of the node's chain.
		List<ControlledJob> tailJobList = new ArrayList<ControlledJob>(jobList);
		for (ControlledJob job : jobList) {
			if (job.hasDependentJobs()) {
				tailJobList.removeAll(job.getDependentJobs());
			}
		}
		return tailJobList;
	}
}
