/*
 * Parses an XML flow definition from a URL into a flow name, flow-level properties and a
 * name-sorted map of nodes. Each node holds a resource, properties and dependency names. The root
 * must be <flow>, and the name, resource, properties and dependencies children of each child
 * element are read. A package attribute is inherited from flow to node to child element and is
 * combined with names, resources and dependencies. All parsing happens in the constructor.
 */
package com.taobao.husky.flow;

import com.taobao.husky.util.ConfUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class Flow {
    private static final Log LOG = LogFactory.getLog(Flow.class);

    private String name;
    /**
     * Flow-level properties from the root's properties attribute, split by ConfUtils.asMap on ","
     * and "=".
     */
    private Map<String, String> properties;

    /**
     * One step of the flow; dependencies hold package-qualified names that are meant to match keys
     * of the nodes map.
     */
    static class Node {
        String name;
        String resource;
        Map<String, String> properties;
        List<String> dependencies;

        /**
         * Uses the default resource together with empty immutable properties and dependencies.
         */
        Node(String name) {
            this(name, null, Collections.<String, String> emptyMap(), Collections.<String> emptyList());
        }

        Node(String name, String resource, Map<String, String> properties, List<String> dependencies) {
            this.name = name;

            if (resource != null) {
                this.resource = resource;
            } else {
                // The default resource is derived from the name: "p.q.x" gives "p/q/x.xml".
                this.resource = name.replace(".", "/") + ".xml";
            }

            this.properties = properties;

            this.dependencies = dependencies;
        }

        String getName() {
            return name;
        }

        String getResource() {
            return resource;
        }

        Map<String, String> getProperties() {
            return properties;
        }

        List<String> getDependencies() {
            return dependencies;
        }

        @Override
        public String toString() {
            return "name: " + name + ", resource: " + resource;
        }
    }

    /**
     * Keyed by qualified node name in sorted order; a repeated name replaces the earlier node.
     */
    private Map<String, Node> nodes = new TreeMap<String, Node>();

    String getName() {
        return name;
    }

    Map<String, String> getProperties() {
        return properties;
    }

    Map<String, Node> getNodes() {
        return nodes;
    }

    Flow(URL url) throws Exception {
        load(url);
    }

    private void load(URL url) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setIgnoringComments(true);
        docBuilderFactory.setNamespaceAware(true);
        docBuilderFactory.setXIncludeAware(true);
        // do not resolve external entities
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
        Document doc = builder.parse(url.toString());
        Element root = doc.getDocumentElement();
        if (!"flow".equals(root.getTagName())) {
            throw new IOException("bad conf file: root element not <flow> " + root.getTagName());
        }

        // A missing attribute yields an empty string, and an empty package means that no prefix is
        // applied below.
        name = root.getAttribute("name");

        properties = ConfUtils.asMap(root.getAttribute("properties"), ",", "=");

        String flowPkg = root.getAttribute("package");

        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element node = (Element) nodes.item(i);

                // A non-<node> element is only logged and is then parsed as a node anyway.
                if (!"node".equals(node.getTagName())) {
                    LOG.error("bad conf file: element not <node>" + node.getTagName());
                }

                // A node's package overrides the flow's, and a child element's package overrides
                // the node's.
                String nodePkg = node.hasAttribute("package") ? node.getAttribute("package") : flowPkg;

                NodeList attrs = node.getChildNodes();
                String name = null, resource = null;
                Map<String, String> properties = new TreeMap<String, String>();
                List<String> dependencies = new ArrayList<String>();
                for (int j = 0; j < attrs.getLength(); j++) {
                    if (attrs.item(j) instanceof Element) {
                        Element attr = (Element) attrs.item(j);
                        // Childless elements are skipped; the first child is cast to Text, so a
                        // value that starts with a nested element throws ClassCastException.
                        if (attr.hasChildNodes()) {
                            String tag = attr.getTagName();
                            String value = ((Text) attr.getFirstChild()).getData().trim();
                            String attrPkg = attr.hasAttribute("package") ? attr.getAttribute("package") : nodePkg;

                            if (tag.equals("name")) {
                                // For example, package "p.q" and name "x" give "p.q.x". A resource
                                // "x.xml" gives "p/q/x.xml".
                                name = attrPkg.isEmpty() ? value : (attrPkg + "." + value);
                            }

                            if (tag.equals("resource")) {
                                resource = attrPkg.isEmpty() ? value : (attrPkg.replace(".", "/") + "/" + value);
                            }

                            if (tag.equals("properties")) {
                                // Repeated properties elements merge, and later keys overwrite
                                // earlier ones.
                                properties.putAll(ConfUtils.asMap(value, ",", "="));
                            }

                            // Dependencies are split on commas after ConfUtils.expandBrace; with a
                            // package, ConfUtils.prefixList combines the package and "." with each
                            // entry, and repeated elements append.
                            if (tag.equals("dependencies")) {
                                dependencies.addAll(attrPkg.isEmpty()
                                        ? ConfUtils.asList(ConfUtils.expandBrace(value), ",")
                                        : ConfUtils.prefixList(ConfUtils.asList(ConfUtils.expandBrace(value), ","),
                                            attrPkg, "."));
                            }
                        }
                    }
                }

                // A node without a name element stops the whole load; the message gives the node's
                // child index and the flow name.
                if (name == null || name.isEmpty()) {
                    throw new RuntimeException("name missing at " + i + "@" + this.name);
                }

                // Node fills in a missing resource from the qualified name.
                this.nodes.put(name, new Node(name, resource, properties, dependencies));
            }
        }
    }

}
