/*
 * Collects, during one SAX parse of an EPUB package (OPF) file, the manifest items keyed by id,
 * the spine's reading order, the first text of each Dublin Core element, and where the table of
 * contents and cover are. startElement reads attributes, characters buffers element text, and
 * endElement stores that text for dc: elements. Once the parse is done, the getters read these
 * fields. The TOC and cover prefer an href found directly on a manifest item, and otherwise look
 * up the id named by the spine or the cover meta.
 */
package com.pelverix.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 解析epub的opf文件:书籍信息、manifest条目、spine顺序、目录(ncx)和封面的路径
 */
public class BookListResult extends DefaultHandler {

    private final String opfDirPath;

    /**
     * One map per itemref, holding only "id" (its idref), in document order, which is the reading
     * order.
     */
    private final ArrayList<HashMap<String, String>> spineItems = new ArrayList<HashMap<String, String>>();
    /**
     * Each entry holds id, title (also the id) and src, which is opfDirPath joined to the item's
     * href.
     */
    private final HashMap<String, HashMap<String, String>> manifestItems = new HashMap<String, HashMap<String, String>>();
    private final HashMap<String, String> metadata = new HashMap<String, String>();
    /**
     * Reset at every start and end tag, so at an end tag it holds only the text written since the
     * last tag.
     */
    private final StringBuilder text = new StringBuilder();

    private String tocId;
    private String tocHref;
    private String coverId;
    private String coverHref;

    public BookListResult(String opfDirPath) {
        // A null directory becomes "", so the prefix added to src and stripped in hrefOf stay the
        // same length.
        this.opfDirPath = opfDirPath == null ? "" : opfDirPath;
    }

    /**
     * Falls back to qName when the parser gives no local name, and drops any prefix. For example,
     * qName "dc:title" with an empty localName gives "title".
     */
    static String localName(String localName, String qName) {
        String name = (localName == null || localName.length() == 0) ? qName : localName;
        int idx = name.indexOf(':');
        return idx >= 0 ? name.substring(idx + 1) : name;
    }

    @Override
    public void startDocument() {
        // a parse run again (after one failed on an unknown entity) starts from no spine
        spineItems.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName(localName, qName);
        text.setLength(0);
        if ("item".equals(name)) {
            String id = attributes.getValue("id");
            String href = attributes.getValue("href");
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id", id);
            item.put("title", id);
            item.put("src", opfDirPath + href);
            // Joining with "" keys a missing id as the string "null" rather than as a null key.
            manifestItems.put("" + id, item);
            // The NCX item is found by its media type; if there are several, the last one read
            // wins.
            if ("application/x-dtbncx+xml".equals(attributes.getValue("media-type"))) {
                tocHref = href;
            }
            String properties = attributes.getValue("properties");
            // This is the EPUB 3 cover-image property; contains() finds it among other
            // space-separated properties.
            if (properties != null && properties.contains("cover-image")) {
                coverHref = href;
            }
        } else if ("itemref".equals(name)) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id", attributes.getValue("idref"));
            spineItems.add(item);
        } else if ("spine".equals(name)) {
            tocId = attributes.getValue("toc");
        } else if ("meta".equals(name) && "cover".equals(attributes.getValue("name"))) {
            coverId = attributes.getValue("content");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName(localName, qName);
        // Only elements whose qName starts with "dc:" are stored, and only the first of each name
        // counts. A second dc:creator, for instance, is ignored.
        if (qName != null && qName.startsWith("dc:") && !metadata.containsKey(name)) {
            metadata.put(name, text.toString().trim());
        }
        text.setLength(0);
    }

    private String hrefOf(String id) {
        HashMap<String, String> item = id == null ? null : manifestItems.get(id);
        if (item == null) {
            return null;
        }
        // Removes the prefix added when the item was read, giving the href back. For example, with
        // opfDirPath "OEBPS/", the src "OEBPS/toc.ncx" becomes "toc.ncx".
        return item.get("src").substring(opfDirPath.length());
    }

    public ArrayList<HashMap<String, String>> getSpineItems() {
        return spineItems;
    }

    public HashMap<String, HashMap<String, String>> getManifestItems() {
        return manifestItems;
    }

    public String getTocHref() {
        return tocHref != null ? tocHref : hrefOf(tocId);
    }

    public String getCoverHref() {
        return coverHref != null ? coverHref : hrefOf(coverId);
    }

    public String getAuthor() {
        return metadata.get("creator");
    }

    public String getTitle() {
        return metadata.get("title");
    }

    public String getSummary() {
        return metadata.get("description");
    }

    public String getPublisher() {
        return metadata.get("publisher");
    }

    public String getLanguage() {
        return metadata.get("language");
    }

    public String getSubject() {
        return metadata.get("subject");
    }

    public String getUpdateDate() {
        return metadata.get("date");
    }
}
