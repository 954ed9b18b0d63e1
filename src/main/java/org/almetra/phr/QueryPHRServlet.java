/*
 * Handles every POST of the personal health record pages, dispatching on the src parameter and
 * keeping each user's data in the HTTP session. Login looks the patient up by user name, loads
 * their medications with equivalents and their diary entries from MySQL, and stores them in the
 * session. Later requests edit those session objects from form fields, and src save also writes
 * the annotations to the taking and diary tables. A final chain on src sets state, mode or calGoto
 * and forwards to a JSP. Every path except login expects the session attributes login stored, and
 * the month and week steps expect a calGoto from an earlier calendar request.
 */
package org.almetra.phr;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.almetra.config.Config;

public class QueryPHRServlet extends HttpServlet {
  private static Logger log = Logger.getLogger(QueryPHRServlet.class);

  /**
   * Everything runs in one try, so a SQL error or a bad cast of a session attribute is logged and
   * rethrown as ServletException. The finally releases any connection opened by login or save.
   */
  public void doPost(HttpServletRequest request,
                     HttpServletResponse response)
                     throws ServletException, IOException 
  {
    Connection dbConn = null;
    try {
      Statement stmt1, stmt2, stmt3;
      ResultSet patientRs, takingRs, medicationsRs, equivalentsRs, diaryRs;
      String firstName = null, lastName = null;
      // Stays -1 when no patient row matches, and login stores it in the session as is.
      int patientID = -1;

      String src, state;
      Calendar cal = Calendar.getInstance();
      // drugs holds DrugInfo objects, diary maps timestamp strings to DiaryEntry objects, and
      // diaryMonths holds the text before the last hyphen of each timestamp whose annotation is
      // non-empty.
      Vector drugs = new Vector();
      Hashtable diary = new Hashtable();
      HashSet diaryMonths = new HashSet();
      Perl5Util util = new Perl5Util();
      String annotation;
      HttpSession session = request.getSession(true);

      //get source
      src = request.getParameter("src");
      // Read only for logging. The forward chain below writes it.
      state = (String) session.getAttribute("state");
      log.debug("[PHR] src: " + src);
      log.debug("[PHR] state: " + state);

      // src remains different from save afterwards, so login also runs the else branch further
      // down. That branch records mode login, which the forward chain then replaces with
      // monthView.
      if (src.equals("login")) {
        //get user information
        String userName = request.getParameter("userName");
        log.debug("[PHR] userName: " + userName);

        String advanced = request.getParameter("advanced");
        // Any value other than the exact string true, including a missing parameter, becomes
        // false.
        if ((advanced != null) && advanced.equals("true")) {
          advanced = "true";
        } else {
          advanced = "false";
        }
        session.setAttribute("advanced", advanced);
        log.debug("[PHR] advanced: " + advanced);

        //verify user
        Class.forName("com.mysql.jdbc.Driver").newInstance();
        dbConn = DriverManager.getConnection(Config.PHRDB_STR);

        // Three statements are needed because a new query on a Statement closes its open
        // ResultSet. takingRs on stmt1 stays open while stmt2 and stmt3 run once per taking row.
        stmt1 = dbConn.createStatement();
        stmt2 = dbConn.createStatement();
        stmt3 = dbConn.createStatement();

        PreparedStatement patientStmt =
          dbConn.prepareStatement("SELECT * FROM patient WHERE userName=?");
        patientStmt.setString(1, userName);
        patientRs = patientStmt.executeQuery();

        if (patientRs.next()) {
          patientID = patientRs.getInt("patientID");
          firstName = patientRs.getString("firstName");
          lastName = patientRs.getString("lastName");

          takingRs = stmt1.executeQuery("SELECT * FROM taking WHERE patientID="
                                       + patientID);

          while (takingRs.next()) {
            int takingID = takingRs.getInt("takingID");
            int medicationID = takingRs.getInt("medicationID");
            // The shared Calendar supplies the time zone used to build each Date.
            Date startDate = takingRs.getDate("startDate", cal);
            Date endDate = takingRs.getDate("endDate", cal);
            String physicianFName = takingRs.getString("physicianFName");
            String physicianLName = takingRs.getString("physicianLName");
            String pharmacy = takingRs.getString("pharmacy");
            String dosage = takingRs.getString("dosage");
            annotation = takingRs.getString("annotation");

            medicationsRs = stmt2.executeQuery("SELECT * FROM medications WHERE " +
                                               "medicationID=" + medicationID);

            // A taking row with no matching medications row is skipped, so drugs can hold fewer
            // items than there are taking rows.
            if (medicationsRs.next()) {
              String medicationName = medicationsRs.getString("medicationName");
              String warnings = medicationsRs.getString("warnings");
              String drugFacts = medicationsRs.getString("drugFacts");

              equivalentsRs =
                stmt3.executeQuery("SELECT medicationID2 FROM equivalents " +
                                   "WHERE medicationID1=" + medicationID);

              Vector equivalents = new Vector();
              while (equivalentsRs.next()) {
                equivalents.add(equivalentsRs.getString("medicationID2"));
              }

              drugs.add(new DrugInfo(takingID, medicationID, patientID,
                                     medicationName, warnings, drugFacts,
                                     startDate, endDate, physicianFName, physicianLName,
                                     pharmacy, dosage, annotation, equivalents));
            }
          }

          // Reusing stmt1 is possible only because the taking loop is finished. This query closes
          // takingRs.
          diaryRs = stmt1.executeQuery("SELECT * FROM diary WHERE patientID="
                                       + patientID);

          while (diaryRs.next()) {
            int diaryID = diaryRs.getInt("diaryID");
            patientID = diaryRs.getInt("patientID");
            String timeStamp = diaryRs.getString("timeStamp");
            annotation = diaryRs.getString("annotation");

            // Keyed by timestamp, so a later row with the same timestamp replaces an earlier one.
            diary.put(timeStamp, new DiaryEntry(diaryID, patientID, timeStamp, annotation));

            // For a timestamp of the form A-B-C the month key is A-B.
            if (annotation.length() > 0) {
              diaryMonths.add(timeStamp.substring(0, timeStamp.lastIndexOf('-')));
            }
          }
        }

        // Sorts through DrugInfo.compareTo, that is, by medication name.
        Collections.sort(drugs);

        // Stored even when no patient matched, so a failed login leaves patientID -1, null names
        // and empty collections in the session.
        session.setAttribute("patientID", new Integer(patientID));
        session.setAttribute("firstName", firstName);
        session.setAttribute("lastName", lastName);
        session.setAttribute("drugs", drugs);
        session.setAttribute("diary", diary);
        session.setAttribute("diaryMonths", diaryMonths);

        dbConn.close();
      }

      // The DrugInfo and DiaryEntry objects here are the ones held in the session, so the setters
      // change session state as well as the database.
      if (src.equals("save")) {
        //save to db
        Class.forName("com.mysql.jdbc.Driver").newInstance();
        dbConn = DriverManager.getConnection(Config.PHRDB_STR);

        drugs = (Vector) session.getAttribute("drugs");
        int size = drugs.size();

        for (int i=0; i<size; i++) {
          DrugInfo drugInfo = (DrugInfo) drugs.elementAt(i);
          int takingID = drugInfo.getTakingID();

          // With takingID 7 this reads annotation7. A missing parameter or the literal string null
          // leaves that drug unchanged.
          annotation = request.getParameter("annotation" + takingID);
          if ((annotation != null) && !annotation.equals("null")) {
            annotation = annotation.trim();
            // Each apostrophe becomes the entity &#146; before it goes to the database and the
            // session.
            annotation = util.substitute("s/[']/&#146;/g", annotation);
            log.debug("[PHR] annotation: " + annotation);
            drugInfo.setAnnotation(annotation);
            PreparedStatement takingStmt =
              dbConn.prepareStatement("UPDATE taking SET annotation=? WHERE takingID=?");
            takingStmt.setString(1, annotation);
            takingStmt.setInt(2, takingID);
            takingStmt.executeUpdate();
            takingStmt.close();
          }
        }

        diary = (Hashtable) session.getAttribute("diary");
        diaryMonths = (HashSet) session.getAttribute("diaryMonths");
        diaryMonths.clear(); //rebuild from every entry, shown on the page or not

        Enumeration diaryElements = diary.elements();
        while (diaryElements.hasMoreElements()) {
          DiaryEntry diaryEntry = (DiaryEntry) diaryElements.nextElement();
          int entryDiaryID = diaryEntry.getDiaryID();
          patientID = diaryEntry.getPatientID();
          String timeStamp = diaryEntry.getTimeStamp();

          // Entries with a row (diaryID not -1) are written even when the text is empty, which
          // clears them. Entries without a row are written only for non-empty text.
          annotation = request.getParameter("diaryAnnotation" + timeStamp);
          if ((annotation != null) && !annotation.equals("null") &&
              ((entryDiaryID != -1) || (annotation.length() != 0))) {
            annotation = annotation.trim();
            annotation = util.substitute("s/[']/&#146;/g", annotation);
            log.debug("[PHR] diary annotation: " + annotation);

            diaryEntry.setAnnotation(annotation);

            if (entryDiaryID == -1) { //does not exist yet
              PreparedStatement insertStmt =
                dbConn.prepareStatement("INSERT INTO diary " +
                                        "(patientID, timeStamp, annotation) values (?, ?, ?)");
              insertStmt.setInt(1, patientID);
              insertStmt.setString(2, timeStamp);
              insertStmt.setString(3, annotation);
              insertStmt.executeUpdate();
              insertStmt.close();

              //update hashtable: set entryDiaryID
              PreparedStatement selectStmt =
                dbConn.prepareStatement("SELECT diaryID FROM diary " +
                                        "WHERE patientID=? AND timeStamp=?");
              selectStmt.setInt(1, patientID);
              selectStmt.setString(2, timeStamp);
              diaryRs = selectStmt.executeQuery();
              // Reads back the generated diaryID by patient and timestamp, so a later save of this
              // entry takes the update branch instead of inserting again.
              diaryRs.next();
              entryDiaryID = diaryRs.getInt("diaryID");
              selectStmt.close();

              diaryEntry.setDiaryID(entryDiaryID);
            } else {
              PreparedStatement updateStmt =
                dbConn.prepareStatement("UPDATE diary SET annotation=? WHERE diaryID=?");
              updateStmt.setString(1, annotation);
              updateStmt.setInt(2, entryDiaryID);
              updateStmt.executeUpdate();
              updateStmt.close();
            }
          }

          // Uses the entry's current text, which is the new annotation when one was submitted and
          // the earlier one otherwise.
          if (diaryEntry.getAnnotation().length() > 0) {
            diaryMonths.add(timeStamp.substring(0, timeStamp.lastIndexOf('-')));
          }
        }

        // The collections were already changed in place. Setting them again keeps the attributes
        // pointing at them.
        session.setAttribute("drugs", drugs);
        session.setAttribute("diary", diary);
        session.setAttribute("diaryMonths", diaryMonths);

        // The finally closes the connection again, which JDBC treats as a no-op.
        dbConn.close();
      } else {
        //don't save to db; just update vector
        drugs = (Vector) session.getAttribute("drugs");
        int size = drugs.size();
        for (int i=0; i<size; i++) {
          DrugInfo drugInfo = (DrugInfo) drugs.elementAt(i);
          int takingID = drugInfo.getTakingID();

          annotation = request.getParameter("annotation" + takingID);
          if ((annotation != null) && !annotation.equals("null")) {
            annotation = annotation.trim(); 
            // Apostrophes here get a backslash in front instead of the entity the save branch
            // uses, so session text escapes differently before and after a save.
            annotation = util.substitute("s/[']/\\\\'/g", annotation);
            log.debug("[PHR] annotation: " + annotation);
            drugInfo.setAnnotation(annotation);
          }
        }

        diary = (Hashtable) session.getAttribute("diary");
        diaryMonths = (HashSet) session.getAttribute("diaryMonths");
        // Other views only add to the existing set. A month whose annotations were all emptied
        // therefore drops out only on dayView or save.
        if (src.equals("dayView")) {
          diaryMonths.clear(); //rebuild
        }

        Enumeration diaryElements = diary.elements();
        while (diaryElements.hasMoreElements()) {
          DiaryEntry diaryEntry = (DiaryEntry) diaryElements.nextElement();
          int diaryID = diaryEntry.getDiaryID();
          patientID = diaryEntry.getPatientID();
          String timeStamp = diaryEntry.getTimeStamp();

          annotation = request.getParameter("diaryAnnotation" + timeStamp);
          if ((annotation != null) && !annotation.equals("null") &&
              ((diaryID != -1) || (annotation.length() != 0))) { //this allows for deleting entries
            annotation = annotation.trim(); 
            annotation = util.substitute("s/[']/\\\\'/g", annotation);
            log.debug("[PHR] diary annotation: " + annotation);

            diaryEntry.setAnnotation(annotation);

            // Only entries submitted in this request can re-add their month, so after the dayView
            // clear the months of entries missing from the form stay out.
            if (annotation.length() > 0) {
              diaryMonths.add(timeStamp.substring(0, timeStamp.lastIndexOf('-')));
            }
          }
        }

        session.setAttribute("drugs", drugs);
        session.setAttribute("diary", diary);
        session.setAttribute("diaryMonths", diaryMonths);
        // The forward chain replaces this with monthView for login and barView.
        session.setAttribute("mode", src);
      }

      //forward request
      if (src.equals("login")) {
        // lastName stays null when the login lookup read no patient row.
        if (lastName == null) { //account does not exist
          session.setAttribute("state", "IS_INVALID");
          jspForward(request, response, "/index.jsp");
        } else {
          session.setAttribute("state", "IS_LOGIN"); //set state
          session.setAttribute("mode", "monthView"); //set mode
          jspForward(request, response, "/interact.jsp");
        }
      } else if (src.equals("logout")) {
        // Removes the user data but keeps the session and its other attributes, such as mode,
        // advanced and calGoto.
        session.setAttribute("patientID", null);
        session.setAttribute("firstName", null);
        session.setAttribute("lastName", null);
        session.setAttribute("drugs", null);
        session.setAttribute("diary", null);
        session.setAttribute("diaryMonths", null);

        session.setAttribute("state", "IS_LOGOUT"); //set state
        jspForward(request, response, "/index.jsp");
      } else if (src.equals("barView")) {
        session.setAttribute("mode", "monthView"); //set mode
        jspForward(request, response, "/interact.jsp");
      } else if (src.equals("calendarView")) {
        // Starts the month view at the current instant. prevMonth and nextMonth then move this
        // same Calendar.
        Calendar calGoto = Calendar.getInstance();
        session.setAttribute("calGoto", calGoto);
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        jspForward(request, response, "/interactCalendar.jsp");
      } else if (src.equals("prevMonth")) {
        // Needs a calGoto set by calendarView or calendarWeekView and changes that Calendar in
        // place. Calendar.add carries into the year, so one month back from January gives December
        // of the year before.
        Calendar calGoto = (Calendar) session.getAttribute("calGoto");
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        calGoto.add(Calendar.MONTH, -1);
        session.setAttribute("calGoto", calGoto);
        jspForward(request, response, "/interactCalendar.jsp");
      } else if (src.equals("nextMonth")) {
        Calendar calGoto = (Calendar) session.getAttribute("calGoto");
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        calGoto .add(Calendar.MONTH, 1);
        session.setAttribute("calGoto", calGoto);
        jspForward(request, response, "/interactCalendar.jsp");
      } else if (src.equals("calendarWeekView")) {
        Calendar calGoto = Calendar.getInstance();
        session.setAttribute("calGoto", calGoto);
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        jspForward(request, response, "/interactCalendarWeek.jsp");
      } else if (src.equals("prevWeek")) {
        Calendar calGoto = (Calendar) session.getAttribute("calGoto");
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        // One WEEK_OF_YEAR step moves seven days.
        calGoto.add(Calendar.WEEK_OF_YEAR, -1);
        session.setAttribute("calGoto", calGoto);
        jspForward(request, response, "/interactCalendarWeek.jsp");
      } else if (src.equals("nextWeek")) {
        Calendar calGoto = (Calendar) session.getAttribute("calGoto");
        log.debug("[PHR] calGoto: " + calGoto.getTime());
        calGoto .add(Calendar.WEEK_OF_YEAR, +1);
        session.setAttribute("calGoto", calGoto);
        jspForward(request, response, "/interactCalendarWeek.jsp");
      } else if (src.equals("listView")) {
        session.setAttribute("state", "IS_LOGIN"); //set state
        jspForward(request, response, "/interactList.jsp");
      } else {
        // Any other src, save and dayView included, ends on the chart page.
        jspForward(request, response, "/chart.jsp");
      }
    } catch (Exception e) {
      log.error("[PHR] " + e.getMessage(), e);
      throw new ServletException(e);
    } finally {
      try {
        // Also covers exceptions thrown before the explicit close calls above.
        if (dbConn != null) dbConn.close();
      } catch (SQLException e) {
        log.error("[PHR] " + e.getMessage(), e);
      }
    }
  }

  /**
   * A server-side forward reuses the same request and response, so the response must not be
   * committed before it.
   */
  private void jspForward(HttpServletRequest req,
                          HttpServletResponse resp,
                          String url) throws ServletException, IOException {
    req.getRequestDispatcher(url).forward(req, resp);
  }
}
