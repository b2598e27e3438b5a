package com.tortetec;

import android.util.Log;

import com.tortetec.bean.VideoInfoBean;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the camera's movie size list (cmd 3030) with a SAX parser.
 */
public class ParseXMLSAX {
    private static final String TAG = "ParseXMLSAX";
    private static ParseXMLSAX instance;

    public static synchronized ParseXMLSAX getInstance() {
        if (instance == null) {
            instance = new ParseXMLSAX();
        }
        return instance;
    }

    /**
     * @return the sizes in reply order; null when the request failed or the reply is not XML
     */
    public List<VideoInfoBean> parse() {
        String xml = NVTKitModel.customFunctionForCommand(
                "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3030");
        if (xml == null) {
            return null;
        }
        final List<VideoInfoBean> list = new ArrayList<VideoInfoBean>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(
                    new InputSource(new StringReader(xml.trim())), new DefaultHandler() {
                        private VideoInfoBean item;
                        private final StringBuilder text = new StringBuilder();

                        @Override
                        public void startElement(String uri, String localName, String qName,
                                                 Attributes attributes) {
                            text.setLength(0);
                            if ("Item".equals(name(localName, qName))) {
                                item = new VideoInfoBean();
                            }
                        }

                        @Override
                        public void characters(char[] ch, int start, int length) {
                            text.append(ch, start, length);
                        }

                        @Override
                        public void endElement(String uri, String localName, String qName) {
                            String name = name(localName, qName);
                            String value = text.toString().trim();
                            if ("Item".equals(name)) {
                                if (item != null) {
                                    list.add(item);
                                }
                                item = null;
                            } else if (item != null) {
                                if ("Index".equals(name)) {
                                    item.setIndex(value);
                                } else if ("Size".equals(name)) {
                                    item.setSize(value);
                                } else if ("FrameRate".equals(name)) {
                                    item.setFrameRate(value);
                                }
                            }
                            text.setLength(0);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "3030: " + e);
            return null;
        }
        return list;
    }

    private static String name(String localName, String qName) {
        return localName != null && localName.length() > 0 ? localName : qName;
    }
}
