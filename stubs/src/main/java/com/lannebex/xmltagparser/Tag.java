/*
 * Stand-in for the iTunes parser library's XML tag (the library is not served by any registry):
 * an element with its name, text and child elements.
 */
package com.lannebex.xmltagparser;

import java.util.ArrayList;
import java.util.List;

public class Tag {

	private final String name;
	private final StringBuilder text = new StringBuilder();
	private final List<Tag> children = new ArrayList<Tag>();

	public Tag(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public String getText() { return text.toString(); }

	public List<Tag> getChildren() { return children; }

	void append(char[] ch, int start, int length) { text.append(ch, start, length); }
}
