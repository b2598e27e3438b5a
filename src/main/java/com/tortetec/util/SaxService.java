package com.tortetec.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the elements of one name from an XML document into maps.
 */
public class SaxService {

    /**
     * Each element named tag gives one map, in document order: its child elements' names mapped to
     * their text. An element with text but no child elements gives the map tag -> text, so
     * {@code <Function>...<String>abc</String></Function>} read with "String" gives [{String=abc}].
     *
     * @throws Exception when the stream is null or is not well-formed XML
     */
    public static List<HashMap<String, String>> readXML(InputStream inputStream, String tag) throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        TagHandler handler = new TagHandler(tag);
        parser.parse(inputStream, handler);
        inputStream.close();
        return handler.getList();
    }

    private static class TagHandler extends DefaultHandler {
        private final String tag;
        private final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        private HashMap<String, String> map;
        /** Element depth below the current tag element: 0 = its own text, 1 = a child. */
        private int depth;
        private String childName;
        private final StringBuilder ownText = new StringBuilder();
        private final StringBuilder childText = new StringBuilder();

        TagHandler(String tag) {
            this.tag = tag;
        }

        List<HashMap<String, String>> getList() {
            return list;
        }

        private static String name(String localName, String qName) {
            return (localName == null || localName.length() == 0) ? qName : localName;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String name = name(localName, qName);
            if (map == null) {
                if (tag.equals(name)) {
                    map = new HashMap<String, String>();
                    depth = 0;
                    ownText.setLength(0);
                }
                return;
            }
            depth++;
            if (depth == 1) {
                childName = name;
                childText.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (map == null) {
                return;
            }
            if (depth == 0) {
                ownText.append(ch, start, length);
            } else if (depth == 1) {
                childText.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (map == null) {
                return;
            }
            if (depth == 0) {
                String text = ownText.toString().trim();
                if (map.isEmpty() && text.length() > 0) {
                    map.put(tag, text);
                }
                list.add(map);
                map = null;
                return;
            }
            if (depth == 1) {
                map.put(childName, childText.toString().trim());
            }
            depth--;
        }
    }
}
