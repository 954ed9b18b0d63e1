/*
 * Drives QueryPHRServlet.doPost through WebStandIn and checks the page each action forwards to,
 * what it leaves in the session and what it writes to the PHR database. Before each test the five
 * PHR tables are emptied and refilled with one patient, two medications taken over overlapping
 * spans and one diary entry. The session map outlives each post within a test, so login has to
 * come first for later actions to find the patient.
 */
package org.almetra.phr;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.HashSet;
import java.util.Vector;

import javax.servlet.ServletException;

import org.almetra.TestSupport;
import org.almetra.WebStandIn;
import org.almetra.config.Config;
import org.junit.Before;
import org.junit.Test;

public class QueryPHRServletTest {
    private final QueryPHRServlet servlet = new QueryPHRServlet();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty session.
     */
    private final WebStandIn web = new WebStandIn();

    @Before
    public void rows() throws Exception {
        TestSupport.sql(Config.PHRDB_STR, "DELETE FROM patient", "DELETE FROM medications",
            "DELETE FROM taking", "DELETE FROM equivalents", "DELETE FROM diary",
            "INSERT INTO patient (patientID, userName, firstName, lastName) VALUES (7, 'ann', 'Ann', 'Lee')",
            "INSERT INTO medications (medicationID, medicationName, warnings, drugFacts) VALUES"
                + " (1, 'Metformin', 'with food', 'f1'), (2, 'Aspirin', 'bleeding', 'f2')",
            "INSERT INTO taking (takingID, patientID, medicationID, startDate, endDate, dosage) VALUES"
                + " (11, 7, 1, '2026-10-01', '2027-03-31', '500 mg'), (12, 7, 2, '2026-12-01', '2027-01-15', '81 mg')",
            "INSERT INTO diary (diaryID, patientID, timeStamp, annotation) VALUES (5, 7, '2026-11-05', 'headache')");
    }

    private void post(String... nameValues) throws Exception {
        servlet.doPost(web.request(nameValues), web.response);
    }

    @Test
    public void loginUnknownUserThenKnownUserThenLogout() throws Exception {
        post("src", "login", "userName", "nobody");
        assertEquals("/index.jsp", web.forwardedTo);
        assertEquals("IS_INVALID", web.session.get("state"));

        post("src", "login", "userName", "ann");
        assertEquals("/interact.jsp", web.forwardedTo);
        assertEquals("monthView", web.session.get("mode"));
        assertEquals("Lee", web.session.get("lastName"));
        Vector drugs = (Vector) web.session.get("drugs");
        // The drugs vector holds Aspirin (taking row 12) before Metformin (taking row 11).
        assertEquals("Aspirin", ((DrugInfo) drugs.get(0)).getMedicationName());
        assertEquals("500 mg", ((DrugInfo) drugs.get(1)).getDosage());
        // The diary map is keyed by each entry's date string.
        assertEquals("headache", ((DiaryEntry) ((Hashtable) web.session.get("diary")).get("2026-11-05")).getAnnotation());
        assertTrue(((HashSet) web.session.get("diaryMonths")).contains("2026-11"));

        post("src", "logout");
        assertEquals("/index.jsp", web.forwardedTo);
        assertEquals("IS_LOGOUT", web.session.get("state"));
        // Logout drops the patient's drugs from the session.
        assertNull(web.session.get("drugs"));
    }

    @Test
    public void saveKeepsDrugAnnotationAndExistingAndNewDiaryDays() throws Exception {
        post("src", "login", "userName", "ann");
        // This is the session's own map, so entries put here are what save reads.
        Hashtable diary = (Hashtable) web.session.get("diary");
        // as the calendar pages add the shown days that have no entry
        diary.put("2026-12-17", new DiaryEntry(-1, 7, "2026-12-17", ""));
        diary.put("2026-12-18", new DiaryEntry(-1, 7, "2026-12-18", ""));

        // annotation11 targets taking row 11 and is padded with spaces to check trimming; the last
        // new day is posted empty.
        post("src", "save", "annotation11", " nausea ", "diaryAnnotation2026-11-05", "better",
             "diaryAnnotation2026-12-17", "walked", "diaryAnnotation2026-12-18", "");
        assertEquals("/chart.jsp", web.forwardedTo);
        assertEquals("nausea", TestSupport.column(Config.PHRDB_STR, "SELECT annotation FROM taking WHERE takingID=11"));
        // Only two diary rows remain: the existing day is updated, the new day with text is
        // inserted and the empty new day is not stored.
        assertEquals("2026-11-05 better,2026-12-17 walked", TestSupport.column(Config.PHRDB_STR,
            "SELECT CONCAT(timeStamp, ' ', annotation) FROM diary ORDER BY timeStamp"));
        // The inserted entry's diaryID in the session matches the id of its database row.
        assertEquals(TestSupport.column(Config.PHRDB_STR, "SELECT diaryID FROM diary WHERE timeStamp='2026-12-17'"),
            "" + ((DiaryEntry) diary.get("2026-12-17")).getDiaryID());
        assertTrue(((HashSet) web.session.get("diaryMonths")).contains("2026-12"));
    }

    @Test
    public void saveWithoutALoggedInSessionIsAnError() throws Exception {
        // With no login the session has no patient, so save throws ServletException.
        assertThrows(ServletException.class, () -> post("src", "save"));
    }

    @Test
    public void calendarMovesByMonthAndWeek() throws Exception {
        post("src", "login", "userName", "ann");
        post("src", "calendarView");
        assertEquals("/interactCalendar.jsp", web.forwardedTo);
        // Cloned so the expected value moves independently of the session's calendar.
        Calendar expected = (Calendar) ((Calendar) web.session.get("calGoto")).clone();

        post("src", "nextMonth");
        expected.add(Calendar.MONTH, 1);
        assertEquals(expected.get(Calendar.MONTH), ((Calendar) web.session.get("calGoto")).get(Calendar.MONTH));

        post("src", "prevWeek");
        assertEquals("/interactCalendarWeek.jsp", web.forwardedTo);
        // prevWeek switches to the week page and moves the full time back one week.
        expected.add(Calendar.WEEK_OF_YEAR, -1);
        assertEquals(expected.getTime(), ((Calendar) web.session.get("calGoto")).getTime());
    }
}
