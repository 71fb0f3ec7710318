/*
 * Reads the monitor XML file from the local file system with a StAX event reader and turns it into
 * CounterConfig entries, each with its Operators. Start tags create or fill the current counter or
 * operator. End tags validate them, attaching operators to the current counter and counters to the
 * result list. Any unknown tag aborts with an IOException.
 */
package com.taobao.husky.monitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class StaXParser {
	private static final Log LOG = LogFactory.getLog(StaXParser.class);
	private Configuration conf;
	
	StaXParser(Configuration conf) {
		this.conf = conf;
	}

	public List<CounterConfig> readConfig(String configFile) throws IOException, XMLStreamException {
		List<CounterConfig> cntConfigs = new ArrayList<CounterConfig>();
		// First, create a new XMLInputFactory
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// do not resolve external entities
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		InputStream in = new FileInputStream(configFile);
		XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
		CounterConfig cntConfig = null;
		Operator op = null;

		try {
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				// Tag names are lowercased, so matching ignores case. name and group fill the most
				// recent counter, while class, argument and level fill the most recent operator.
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String Tag = startElement.getName().getLocalPart().toLowerCase();

					if (Tag.equals(Config.COUNTER)) {
						cntConfig = new CounterConfig();
					} else if (Tag.equals(Config.OPERATOR)) {
						op = new Operator(this.conf);
					} else if (Tag.equals(Config.NAME)) {
						// jump to CHARACTERS
						event = eventReader.nextEvent();
						// The text must be the event right after the start tag; an empty element
						// or a comment there makes asCharacters throw.
						cntConfig.setCounterName(event.asCharacters().getData().trim());
					} else if (Tag.equals(Config.GROUP)) {
						// jump to CHARACTERS
						event = eventReader.nextEvent();
						cntConfig.setGroupName(event.asCharacters().getData().trim());
					} else if (Tag.equals(Config.CLASS)) {
						// jump to CHARACTERS
						event = eventReader.nextEvent();
						op.setClassName(event.asCharacters().getData().trim());
					} else if (Tag.equals(Config.ARGUMENT)) {
						// jump to CHARACTERS
						event = eventReader.nextEvent();
						op.setArgument(event.asCharacters().getData().trim());
					} else if (Tag.equals(Config.LEVEL)) {
						// jump to CHARACTERS
						event = eventReader.nextEvent();
						op.setLevel(event.asCharacters().getData().trim());
					} else if (Tag.equals(Config.CONFIG)) {
						LOG.info(String.format("start to parse %s.", configFile));
					} else {
						throw new IOException(String.format("%s is not supported.", Tag));
					}
				
					LOG.debug(String.format("Start Tag[%s]", Tag));
				} else if (event.isEndElement()) {
					EndElement endElement = event.asEndElement();
					String Tag = endElement.getName().getLocalPart().toLowerCase();
					// An incomplete counter or operator stops parsing. An operator joins its
					// counter at its own end tag, so it must close inside that counter for the
					// counter's ok() to see it.
					if (Tag.equals(Config.COUNTER)) {
						if (cntConfig.ok()) {
							cntConfigs.add(cntConfig);
						} else {
							throw new IOException(
								String.format("incomplete counter monitor : %s", cntConfig.toString())
							);
						}
					} else if (Tag.equals(Config.OPERATOR)) {
						if (op.ok()) {
							cntConfig.addOperator(op);
						} else {
							throw new IOException(
								String.format("incomplete operator : %s", op.toString())
							);
						}
					}
				
					LOG.debug(String.format("End Tag[%s]", Tag));
				}
			}
		} finally {
			// XMLEventReader.close does not close the underlying stream, so both are closed here,
			// even when parsing fails.
			eventReader.close();
			in.close();
		}

		return cntConfigs;
	}

}
