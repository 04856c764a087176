/*
 * Declares a single callback method that is handed a Tag.
 */
package com.lannebex.xmltagparser;

public interface TagHandler {
    public void handleTag(Tag t);
}
