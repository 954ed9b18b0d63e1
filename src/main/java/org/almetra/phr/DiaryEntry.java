/*
 * Holds one diary record like Diary but keeps the timestamp as a String. QueryPHRServlet keys its
 * diary Hashtable on that string and builds each request parameter name as diaryAnnotation
 * followed by it, so the exact text matters.
 */
package org.almetra.phr;

public class DiaryEntry {
  private int diaryID;
  private int patientID;
  /**
   * Used verbatim as a Hashtable key and inside parameter names. Two entries whose strings differ
   * in any character count as separate days.
   */
  private String timeStamp;
  private String annotation;

  public DiaryEntry() {
  }

  public DiaryEntry(int diaryID, int patientID, String timeStamp, String annotation)
      throws Exception
  {
    //init member vars
    this.diaryID = diaryID;
    this.patientID = patientID;
    this.timeStamp = timeStamp;
    this.annotation = annotation;
  }

  public String toString() {
    String str = "[";
    str += diaryID + ", ";
    str += patientID + ", ";
    str += timeStamp + ", ";
    str += annotation;

    str += "]";
    return str;
  }

  public int getDiaryID() {
    return diaryID;
  }

  public void setDiaryID(int diaryID) {
    this.diaryID = diaryID;
  }

  public int getPatientID() {
    return patientID;
  }

  public void setPatientID(int patientID) {
    this.patientID = patientID;
  }

  public String getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(String timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }
}
