/*
 * SAX error handler that prints each warning, error or fatal error with its line, system id and
 * message, then throws a SAXException. Because of this, any reported problem, warnings included,
 * stops the parse. Unlike the callbacks in MeshAddHandler, it keeps no state to reset.
 */
package org.almetra.spider;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MeshErrorHandler implements ErrorHandler {
  
  public void warning (SAXParseException exception)   throws SAXException {
    System.out.println("**Warning**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    throw new SAXException("Warning encountered");
  }

  public void error (SAXParseException exception) throws SAXException {
    System.out.println("**Error**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    throw new SAXException("Error encountered");
  }
  
  public void fatalError (SAXParseException exception) throws SAXException {
    System.out.println("**Fatal Error**  Line: " + exception.getLineNumber() + " URI: " +
                       exception.getSystemId() + " Message: " + exception.getMessage());
    throw new SAXException("Fatal Error encountered");
  }
}
