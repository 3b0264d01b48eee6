/*
 * Holds one XML element, with a self-referring type parameter so that children come back as the
 * subclass type. XMLParser fills a node through the package-private setters for name, text and
 * children. Callers query children by name or by class, search the subtree depth-first, and write
 * the tree back out as indented UTF-8 XML, with attributes in the order they were set or sorted.
 */
package gw.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * An XML element: a name, attributes in the order they were set, child elements and text.
 */
public abstract class AbstractXMLNode<T extends AbstractXMLNode<T>> {

  private QName _qname;
  /**
   * Insertion order is kept so that the unsorted format writes attributes as they were set.
   */
  private final Map<String, String> _attributes = new LinkedHashMap<>();
  private final List<T> _children = new ArrayList<>();
  private String _text;

  protected AbstractXMLNode() {
  }

  protected AbstractXMLNode(QName qname) {
    _qname = qname;
  }

  /**
   * The name of a node that was built without one.
   */
  public QName getDefaultQName() {
    // Subclasses override this to name nodes that the factory builds without a name.
    return null;
  }

  QName getQName() {
    // A name that has been set wins over the default.
    return _qname != null ? _qname : getDefaultQName();
  }

  void setQName(QName qname) {
    _qname = qname;
  }

  public String getText() {
    return _text;
  }

  void setText(String text) {
    _text = text;
  }

  public String getElementName() {
    return getQName().getLocalPart();
  }

  public String getAttributeValue(String name) {
    return _attributes.get(name);
  }

  public void setAttributeValue(String name, String value) {
    // A null value removes the attribute rather than storing null.
    if (value == null) {
      _attributes.remove(name);
    } else {
      _attributes.put(name, value);
    }
  }

  public void setAttributes(Map<String, String> attributes) {
    // This replaces every attribute, taking the given map's iteration order.
    _attributes.clear();
    _attributes.putAll(attributes);
  }

  public List<T> getChildren() {
    return _children;
  }

  public void addChild(T child) {
    _children.add(child);
  }

  @SuppressWarnings("unchecked")
  void addChildNode(AbstractXMLNode<?> child) {
    // The cast is unchecked, so a child of the wrong type surfaces only later as a
    // ClassCastException where it is used.
    _children.add((T) child);
  }

  public void removeChildElement(T child) {
    _children.remove(child);
  }

  public T getChildElement(QName qname) {
    List<T> children = getChildList(qname);
    // This returns the first match in document order, or null when there is none.
    return children.isEmpty() ? null : children.get(0);
  }

  public <N extends T> N getChildElement(Class<N> nodeClass) {
    List<N> children = getChildList(nodeClass);
    return children.isEmpty() ? null : children.get(0);
  }

  public List<T> getChildList(QName qname) {
    List<T> list = new ArrayList<>();
    for (T child : _children) {
      // Names compare by namespace and local part; the parser builds names without a namespace, so
      // lookups use names such as new QName("module").
      if (qname.equals(child.getQName())) {
        list.add(child);
      }
    }
    return list;
  }

  public <N extends T> List<N> getChildList(Class<N> nodeClass) {
    List<N> list = new ArrayList<>();
    for (Object child : _children) {
      if (nodeClass.isInstance(child)) {
        list.add(nodeClass.cast(child));
      }
    }
    return list;
  }

  public T findFirst(XMLNodePredicate<T> predicate) {
    List<T> found = new ArrayList<>();
    find(predicate, found, true);
    return found.isEmpty() ? null : found.get(0);
  }

  public List<T> findAll(XMLNodePredicate<T> predicate) {
    List<T> found = new ArrayList<>();
    find(predicate, found, false);
    return found;
  }

  /**
   * Pre-order: a child is tested before its own descendants and its later siblings, so for a with
   * children b (holding c) and d, the order is b, c, d. The node itself is never tested. A true
   * result stops the whole search once firstOnly has found a match.
   */
  private boolean find(XMLNodePredicate<T> predicate, List<T> found, boolean firstOnly) {
    for (T child : _children) {
      if (predicate.accept(child)) {
        found.add(child);
        if (firstOnly) {
          return true;
        }
      }
      // The cast lets a child of type T reach this private method.
      if (((AbstractXMLNode<T>) child).find(predicate, found, firstOnly)) {
        return true;
      }
    }
    return false;
  }

  public void writeTo(OutputStream out, IXMLNodeFormat format) throws IOException {
    out.write(format(format).getBytes(StandardCharsets.UTF_8));
  }

  public String asUTFString() {
    return format(IXMLNodeFormat.UNSORTED_ATTRIBUTES);
  }

  private String format(IXMLNodeFormat format) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n");
    write(sb, "", format);
    return sb.toString();
  }

  private void write(StringBuilder sb, String indent, IXMLNodeFormat format) {
    sb.append(indent).append('<').append(getElementName());
    // Sorting copies the attributes into a TreeMap ordered by name.
    Map<String, String> attributes = format.sortsAttributes() ? new TreeMap<>(_attributes) : _attributes;
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue(), true)).append('"');
    }
    // An element with no children and no text is self-closed, as in <module name="x"/>.
    if (_children.isEmpty() && _text == null) {
      sb.append("/>");
      return;
    }
    sb.append('>');
    if (_text != null) {
      sb.append(escape(_text, false));
    }
    if (!_children.isEmpty()) {
      for (AbstractXMLNode<?> child : _children) {
        // Each child goes on its own line, indented two spaces more, and the closing tag starts a
        // new line; a text-only element stays on one line.
        sb.append('\n');
        child.write(sb, indent + "  ", format);
      }
      sb.append('\n').append(indent);
    }
    sb.append("</").append(getElementName()).append('>');
  }

  private static String escape(String value, boolean inAttribute) {
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        // Quotes and line breaks are escaped only in attribute values, where a quote would end the
        // value and XML parsers turn raw line breaks into spaces.
        case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
        case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
        case '\r': sb.append(inAttribute ? "&#13;" : "\r"); break;
        case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
