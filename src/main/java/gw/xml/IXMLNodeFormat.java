package gw.xml;

/**
 * How a node tree is written out.
 */
public interface IXMLNodeFormat {

  /**
   * The format asUTFString uses: attributes in stored order.
   */
  IXMLNodeFormat UNSORTED_ATTRIBUTES = new IXMLNodeFormat() {
    public boolean sortsAttributes() {
      return false;
    }
  };

  boolean sortsAttributes();
}
