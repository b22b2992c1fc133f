package com.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the obfuscated XML-path library's document runner, whose build can't be had here.
 * A namespace-aware SAX parse keeps the current path, "/name" for an element without a namespace
 * and "/[uri]name" for one with, and calls, in the list's order, the handlers whose path equals it.
 * An element's own text is handed on in whole runs, each ended by a child element or by the end
 * tag; runs that are only white space are not handed on.
 */
public final class c<T> extends DefaultHandler {

    private final List<b<T>> handlers;
    private final StringBuilder path = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private final ArrayDeque<Integer> parentLengths = new ArrayDeque<>();
    private T context;

    public c(List<b<T>> handlers) {
        this.handlers = handlers;
    }

    /** Parses the whole document, calling the handlers with the given context. */
    public void a(InputStream in, T context) throws IOException, SAXException {
        this.context = context;
        path.setLength(0);
        text.setLength(0);
        parentLengths.clear();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, this);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        flushText();
        parentLengths.push(path.length());
        path.append('/');
        if (uri != null && uri.length() > 0) {
            path.append('[').append(uri).append(']');
        }
        path.append(localName);
        String current = path.toString();
        for (b<T> handler : handlers) {
            if (!handler.path.equals(current)) {
                continue;
            }
            if (handler.type == b.a.TAG) {
                handler.a(true, context);
            } else if (handler.type == b.a.ATTRIBUTE) {
                for (int i = 0; i < handler.attributeNames.length; i++) {
                    handler.a(i, attributeValue(attributes, handler.attributeNames[i]), context);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        flushText();
        String current = path.toString();
        for (b<T> handler : handlers) {
            if (handler.type == b.a.TAG && handler.path.equals(current)) {
                handler.a(false, context);
            }
        }
        path.setLength(parentLengths.pop());
    }

    private void flushText() {
        String run = text.toString();
        text.setLength(0);
        if (run.trim().length() == 0) {
            return;
        }
        String current = path.toString();
        for (b<T> handler : handlers) {
            if (handler.type == b.a.CHARACTER && handler.path.equals(current)) {
                handler.a(run, context);
            }
        }
    }

    private static String attributeValue(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equals(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }
}
