/*
 * Mutable holder for one search string, empty by default, whose setter returns the object so calls
 * can be chained.
 */
package com.dorvinix.app;

public class SearchData {
    private String content = "";

    public String getContent() {
        return content;
    }

    public SearchData setContent(String content) {
        this.content = content;
        return this;
    }
}
