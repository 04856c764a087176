/*
 * Stand-in for the iTunes parser library's XML reader (the library is not served by any
 * registry): reads a file with SAX and hands the root Tag, with its whole tree, to a TagHandler.
 * Problems go to the StatusUpdateLogger through SimpleXMLErrorHandler.
 */
package com.lannebex.xmltagparser;

import com.lannebex.logging.StatusUpdateLogger;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TagParser {

	public static void parse(String path, TagHandler handler, StatusUpdateLogger logger) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		final Deque<Tag> open = new ArrayDeque<Tag>();
		final Tag[] root = new Tag[1];
		reader.setContentHandler(new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				Tag tag = new Tag(qName);
				if (open.isEmpty()) root[0] = tag;
				else open.peek().getChildren().add(tag);
				open.push(tag);
			}

			public void endElement(String uri, String localName, String qName) {
				open.pop();
			}

			public void characters(char[] ch, int start, int length) {
				if (!open.isEmpty()) open.peek().append(ch, start, length);
			}
		});
		reader.setErrorHandler(new SimpleXMLErrorHandler(logger));
		reader.parse(new InputSource(new File(path).toURI().toString()));
		if (root[0] != null) handler.handleTag(root[0]);
	}
}
