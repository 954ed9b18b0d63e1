/*
 * Carries one medication a patient takes. It joins the taking row's ids, dates, prescriber,
 * pharmacy, dosage and annotation with the medication's name, warnings and facts, plus a list of
 * equivalents. Its natural order is by medication name, so a Vector of them can go straight to
 * Collections.sort.
 */
package org.almetra.phr;

import java.util.Date;
import java.util.Vector;

public class DrugInfo implements Comparable {
  /**
   * Identifies the taking row. The servlet appends it to the annotation parameter name and uses it
   * as the key of its UPDATE.
   */
  private int takingID;
  private int medicationID;
  private int patientID;
  private String medicationName;
  private String warnings;
  private String drugFacts;
  private Date startDate;
  private Date endDate;
  private String physicianFName;
  private String physicianLName;
  private String pharmacy;
  private String dosage;
  private String annotation;
  /**
   * Raw Vector that the servlet fills with medicationID2 values read as strings.
   */
  private Vector equivalents;

  public DrugInfo() {
  }

  /**
   * Stores each argument by reference, so later changes to the passed Vector show through
   * getEquivalents. Callers must handle the declared Exception.
   */
  public DrugInfo(int takingID, int medicationID, int patientID,
                  String medicationName, String warnings, String drugFacts,
                  Date startDate, Date endDate, String physicianFName,
                  String physicianLName, String pharmacy, String dosage,
                  String annotation, Vector equivalents)
      throws Exception
  {
    //init member vars
    this.takingID = takingID;
    this.medicationID = medicationID;
    this.patientID = patientID;
    this.medicationName = medicationName;
    this.warnings = warnings;
    this.drugFacts = drugFacts;
    this.startDate = startDate;
    this.endDate = endDate;
    this.physicianFName = physicianFName;
    this.physicianLName = physicianLName;
    this.pharmacy = pharmacy;
    this.dosage = dosage;
    this.annotation = annotation;
    this.equivalents = equivalents;
  }

  /**
   * Prints the scalar fields in declaration order and leaves out equivalents. startDate must be
   * non-null because its toString is called directly, while the other fields print null as null.
   */
  public String toString() {
    String str = "[";
    str += takingID + ", ";
    str += medicationID + ", ";
    str += patientID + ", ";
    str += medicationName + ", ";
    str += warnings + ", ";
    str += drugFacts + ", ";
    str += startDate.toString() + ", ";
    str += endDate + ", ";
    str += physicianFName + ", ";
    str += physicianLName + ", ";
    str += pharmacy + ", ";
    str += dosage + ", ";
    str += annotation;
    str += "]";

    return str;
  }

  /**
   * Orders by String.compareTo on medicationName, which is case-sensitive, so Zeta sorts before
   * alpha. obj must be a DrugInfo, and both names must be non-null.
   */
  public int compareTo(Object obj) {
    DrugInfo temp = (DrugInfo) obj;
    return getMedicationName().compareTo(temp.getMedicationName());
  }

  public int getTakingID() {
    return takingID;
  }

  public void setTakingID(int takingID) {
    this.takingID = takingID;
  }

  public int getMedicationID() {
    return medicationID;
  }

  public void setMedicationID(int medicationID) {
    this.medicationID = medicationID;
  }

  public int getPatientID() {
    return patientID;
  }

  public void setPatientID(int patientID) {
    this.patientID = patientID;
  }

  public String getMedicationName() {
    return medicationName;
  }

  public void setMedicationName(String medicationName) {
    this.medicationName = medicationName;
  }

  public String getWarnings() {
    return warnings;
  }

  public void setWarnings(String warnings) {
    this.warnings = warnings;
  }

  public String getDrugFacts() {
    return drugFacts;
  }

  public void setDrugFacts(String drugFacts) {
    this.drugFacts = drugFacts;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public String getPhysicianFName() {
    return physicianFName;
  }

  public void setPhysicianFName(String physicianFName) {
    this.physicianFName = physicianFName;
  }

  public String getPhysicianLName() {
    return physicianLName;
  }

  public void setPhysicianLName(String physicianLName) {
    this.physicianLName = physicianLName;
  }

  public String getPharmacy() {
    return pharmacy;
  }

  public void setPharmacy(String pharmacy) {
    this.pharmacy = pharmacy;
  }

  public String getDosage() {
    return dosage;
  }

  public void setDosage(String dosage) {
    this.dosage = dosage;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  /**
   * Returns the stored Vector itself, not a copy.
   */
  public Vector getEquivalents() {
    return equivalents;
  }

  public void setEquivalents(Vector equivalents) {
    this.equivalents = equivalents;
  }
}
