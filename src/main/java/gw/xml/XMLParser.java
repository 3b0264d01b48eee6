/*
 * Parses XML with SAX into a tree of nodes that a factory makes. A handler keeps a stack of open
 * elements and a matching stack of text buffers. Each start tag creates a node, names it, copies
 * its attributes and attaches it to its parent. Each end tag pops both stacks and stores the text
 * unless it is blank. The first element becomes the returned root.
 */
package gw.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of nodes made by a factory; whitespace-only text is dropped.
 */
public class XMLParser<T extends AbstractXMLNode<?>> {

  private final XMLNodeFactory<T> _factory;

  public XMLParser(XMLNodeFactory<T> factory) {
    _factory = factory;
  }

  public T parseFile(File file) {
    // The parser opens the file itself, from its URI.
    InputSource source = new InputSource(file.toURI().toString());
    return parse(source, file.getPath());
  }

  public T parseString(String xml, String name) {
    return parse(new InputSource(new StringReader(xml)), name);
  }

  private T parse(InputSource source, String name) {
    Handler handler = new Handler();
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Every parse failure becomes an unchecked exception whose message carries the file path or
      // given name.
      throw new IllegalArgumentException("could not parse " + name + ": " + e.getMessage(), e);
    }
    return handler._root;
  }

  private class Handler extends DefaultHandler {
    private final Deque<T> _nodes = new ArrayDeque<>();
    private final Deque<StringBuilder> _texts = new ArrayDeque<>();
    private T _root;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // An empty stack means this element is the root.
      T parent = _nodes.peek();
      QName name = new QName(qName);
      T node = _factory.createNode(name, parent, attributes);
      // Setting the name here also names nodes that the factory built without one.
      node.setQName(name);
      for (int i = 0; i < attributes.getLength(); i++) {
        // Attributes are copied in document order under their qualified names, so prefixes are
        // kept.
        node.setAttributeValue(attributes.getQName(i), attributes.getValue(i));
      }
      if (parent == null) {
        _root = node;
      } else {
        parent.addChildNode(node);
      }
      _nodes.push(node);
      // Each open element has its own buffer, so a child's text stays separate; text split around
      // children joins up, so a holding x, then child b, then y gets "xy".
      _texts.push(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      _texts.peek().append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      String text = _texts.pop().toString();
      T node = _nodes.pop();
      // Blank text such as indentation between tags is dropped, while other text is kept
      // untrimmed.
      if (!text.isBlank()) {
        node.setText(text);
      }
    }
  }
}
