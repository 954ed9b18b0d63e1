package org.almetra.spider;

import javax.swing.text.html.HTMLEditorKit;

/**
 * A simple class for making the <code>getParser</code> method public.
 */
public class HTMLParse extends HTMLEditorKit
{
  /**
   * getParser is protected in HTMLEditorKit; this override makes it public.
   */
  public HTMLEditorKit.Parser getParser ()
  { return super.getParser (); }
}
