package org.almetra.spider;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MeshErrorHandler implements ErrorHandler {
  
  public void warning (SAXParseException exception)   throws SAXException {
    System.out.println(new StringBuffer().
	               append("**Warning**  Line: ").
		       append(exception.getLineNumber()).
		       append(" URI: ").
		       append(exception.getSystemId()).
		       append(" Message: ").
		       append(exception.getMessage()).
		       toString());
    throw new SAXException("Warning encountered");
  }

  public void error (SAXParseException exception) throws SAXException {
    System.out.println(new StringBuffer().
	               append("**Error**  Line: ").
		       append(exception.getLineNumber()).
		       append(" URI: ").
		       append(exception.getSystemId()).
		       append(" Message: ").
		       append(exception.getMessage()).
		       toString());
    throw new SAXException("Error encountered");
  }
  
  public void fatalError (SAXParseException exception) throws SAXException {
    System.out.println(new StringBuffer().
	               append("**Fatal Error**  Line: ").
		       append(exception.getLineNumber()).
		       append(" URI: ").
		       append(exception.getSystemId()).
		       append(" Message: ").
		       append(exception.getMessage()).
		       toString());
    throw new SAXException("Fatal Error encountered");
  }
}
