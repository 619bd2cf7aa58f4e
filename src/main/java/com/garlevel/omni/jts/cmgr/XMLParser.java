package com.garlevel.omni.jts.cmgr;

/**
 * Reads the values of the tags of an XML string.
 */
public class XMLParser {

    private final String xml;

    public XMLParser(String xml) {
        this.xml = xml;
    }

    /**
     * @param tag name of the tag
     * @return the text between the first &lt;tag&gt; and its &lt;/tag&gt;, "" when the tag is absent
     */
    public String getValueOf(String tag) {
        String startTag = "<" + tag + ">";
        int start = xml.indexOf(startTag);
        if (start < 0)
            return "";
        start += startTag.length();
        int end = xml.indexOf("</" + tag + ">", start);
        if (end < 0)
            return "";
        return xml.substring(start, end);
    }
}
