/*
 * XML node type for project files. fromFile parses a file into a tree of these nodes, and getBytes
 * or asUTFString serialize it back. asUTFString adjusts the parser's default text to a fixed
 * layout.
 */
package com.elnovio.ant.idea;

import gw.xml.AbstractXMLNode;
import gw.xml.IXMLNodeFormat;
import gw.xml.SimpleXMLNodeFactory;
import gw.xml.XMLNodeFactory;
import gw.xml.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

public class IdeaXMLNode extends AbstractXMLNode<IdeaXMLNode> {

   public static IdeaXMLNode fromFile(File file) {
      // Every element becomes a plain IdeaXMLNode, whatever its name or attributes.
      XMLNodeFactory<IdeaXMLNode> factory = new SimpleXMLNodeFactory<IdeaXMLNode>() {
         public IdeaXMLNode createNode(QName qname, IdeaXMLNode parent, Attributes attributes) {
            return new IdeaXMLNode();
         }
      };
      return new XMLParser<IdeaXMLNode>(
              factory)
              .parseFile(file);
   }

   public IdeaXMLNode() {
   }

   public IdeaXMLNode(QName qName) {
      super(qName);
   }

   public final void setDefaults() {
      // A LinkedHashMap keeps attributes in the order they were set.
      setAttributes(new LinkedHashMap<>());
   }

   public final byte[] getBytes() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         // The stream is in memory, so an IOException is not expected and is rethrown unchecked.
         writeTo(baos, IXMLNodeFormat.UNSORTED_ATTRIBUTES);
      } catch(IOException ex) {
         throw new RuntimeException(ex);
      }
      return baos.toByteArray();
   }

   // Spaced self-closing tags, explicit UTF-8 encoding and a trailing blank line
   public final String asUTFString() {
      // For example, "<a/>" becomes "<a />". Only the bare declaration without an encoding is
      // rewritten, and only its first occurrence.
      return super.asUTFString()
         .replaceAll("/>", " />")
         .replaceFirst("<\\?xml version=\"1\\.0\"\\?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            + "\n\n";
   }


}
