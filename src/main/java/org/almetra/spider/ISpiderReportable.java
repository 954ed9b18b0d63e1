package org.almetra.spider;

import java.net.URL;

/**
 * The Spider provides data back to the object that implements this
 * interface.  This interface defines the methods that will be called
 * by the spider.
 */
interface ISpiderReportable
{
  /**
   * This method is called every time a URL is found.
   *  
   * @param url The URL that was found.
   * @param sourceURL The URL that the found URL came from.
   * @return Returns true to visit URLs found on this page, false otherwise.
   */
  public boolean spiderFoundURL(URL url, URL sourceURL);

  /**
   * This method is called when a URL cannot be spidered for some reason.
   * 
   * @param url The URL that could not be spidered.
   */
  public void spiderURLError(URL url);

  /**
   * This method is called when an email address is found.
   * 
   * @param email The email address that was found.
   */
  public void spiderFoundEMail(String email);
}
