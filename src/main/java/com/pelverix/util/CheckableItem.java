/*
 * Builds a flat, document-order list of NCX navPoints during one SAX parse, using a stack of open
 * navPoints to track nesting. Each navPoint starts a map holding its id, playOrder, its index in
 * the list as order, and the stack depth as NavLevel. The label text and content src that follow
 * are written into the innermost open point, and its end tag pops it off the stack.
 */
package com.pelverix.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 解析epub的ncx目录:每个navPoint一项,含id、title、src、playOrder、order和层级NavLevel
 */
public class CheckableItem extends DefaultHandler {

    private final String opfDirPath;

    private final ArrayList<HashMap<String, String>> navPoints = new ArrayList<HashMap<String, String>>();
    /**
     * The stack of navPoints not yet closed. Its size when a navPoint starts is that point's
     * depth, so a top-level point gets 0 and its child gets 1.
     */
    private final ArrayList<HashMap<String, String>> openPoints = new ArrayList<HashMap<String, String>>();
    private final StringBuilder text = new StringBuilder();
    private boolean inLabel;

    public CheckableItem(String opfDirPath) {
        this.opfDirPath = opfDirPath == null ? "" : opfDirPath;
    }

    @Override
    public void startDocument() {
        // a parse run again (after one failed on an unknown entity) starts from no entries
        navPoints.clear();
        openPoints.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = BookListResult.localName(localName, qName);
        if ("navPoint".equals(name)) {
            HashMap<String, String> point = new HashMap<String, String>();
            point.put("id", attributes.getValue("id"));
            point.put("playOrder", attributes.getValue("playOrder"));
            // This is the zero-based index before adding, so the third point gets "2" whatever its
            // playOrder says.
            point.put("order", "" + navPoints.size());
            point.put("NavLevel", "" + openPoints.size());
            navPoints.add(point);
            openPoints.add(point);
        } else if ("navLabel".equals(name)) {
            inLabel = true;
            text.setLength(0);
        } else if ("content".equals(name) && !openPoints.isEmpty()) {
            // A content element outside any open navPoint is skipped; otherwise its src is joined
            // to opfDirPath.
            openPoints.get(openPoints.size() - 1).put("src", opfDirPath + attributes.getValue("src"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Only text inside navLabel is kept, so text and whitespace elsewhere never reach a title.
        if (inLabel) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = BookListResult.localName(localName, qName);
        if ("navLabel".equals(name)) {
            inLabel = false;
            if (!openPoints.isEmpty()) {
                // The trimmed label becomes the title of the innermost open point, which is the
                // navPoint this label belongs to.
                openPoints.get(openPoints.size() - 1).put("title", text.toString().trim());
            }
        } else if ("navPoint".equals(name) && !openPoints.isEmpty()) {
            openPoints.remove(openPoints.size() - 1);
        }
    }

    public ArrayList<HashMap<String, String>> getNavPoints() {
        return navPoints;
    }
}
