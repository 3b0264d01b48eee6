package gw.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Builds, for each element, the listed node class whose default name is the element's.  Elements that no class
 * claims are kept as plain nodes, so that they are written back unchanged.
 */
public class SimpleXMLNodeFactory<T extends AbstractXMLNode<?>> implements XMLNodeFactory<T> {

  private final Map<QName, Class<? extends T>> _nodeClasses = new HashMap<>();

  public SimpleXMLNodeFactory() {
    this(Collections.<Class<? extends T>>emptyList());
  }

  public SimpleXMLNodeFactory(List<Class<? extends T>> nodeClasses) {
    for (Class<? extends T> nodeClass : nodeClasses) {
      // One instance per class is built just to read its default name; a later class with the same
      // name replaces an earlier one.
      _nodeClasses.put(newNode(nodeClass).getDefaultQName(), nodeClass);
    }
  }

  @SuppressWarnings("unchecked")
  public T createNode(QName qname, T parent, Attributes attributes) {
    Class<? extends T> nodeClass = _nodeClasses.get(qname);
    // Unclaimed names become a PlainNode carrying the element's own name.
    return nodeClass != null ? newNode(nodeClass) : (T) new PlainNode(qname);
  }

  private static <N> N newNode(Class<N> nodeClass) {
    try {
      // Any reflective failure, such as a missing no-argument constructor, becomes
      // IllegalArgumentException naming the class.
      return nodeClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("could not create a " + nodeClass.getName(), e);
    }
  }

  private static class PlainNode extends AbstractXMLNode<PlainNode> {
    PlainNode(QName qname) {
      super(qname);
    }
  }
}
