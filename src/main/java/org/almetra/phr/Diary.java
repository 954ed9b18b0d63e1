/*
 * Holds one diary record, made of its id, the owning patient's id, a java.util.Date timestamp and
 * annotation text, as a mutable bean with a no-argument constructor and a getter and setter for
 * each field.
 */
package org.almetra.phr;

import java.util.Date;

public class Diary {
  private int diaryID;
  private int patientID;
  private Date timeStamp;
  private String annotation;

  public Diary() {
  }

  public Diary(int diaryID, int patientID, Date timeStamp, String annotation)
      throws Exception
  {
    //init member vars
    this.diaryID = diaryID;
    this.patientID = patientID;
    this.timeStamp = timeStamp;
    this.annotation = annotation;
  }

  /**
   * Prints the four fields in declaration order inside brackets, separated by commas.
   * Concatenation prints a null field as null and renders the Date through its own toString.
   */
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

  public Date getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(Date timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }
}
