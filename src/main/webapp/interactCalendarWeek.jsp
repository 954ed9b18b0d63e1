<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.*,org.almetra.phr.*" %>
<html>
<head><title>Personal health record: week</title></head>
<body>
<% Calendar day = (Calendar) ((Calendar) session.getAttribute("calGoto")).clone();
   Hashtable diary = (Hashtable) session.getAttribute("diary");
   int patientID = ((Integer) session.getAttribute("patientID")).intValue();
   SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd");
   day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek()); %>
<h1><%= session.getAttribute("firstName") %> <%= session.getAttribute("lastName") %>: week of <%= key.format(day.getTime()) %></h1>
<form method="post" action="phr">
<p>
  <button type="submit" name="src" value="prevWeek">Previous week</button>
  <button type="submit" name="src" value="nextWeek">Next week</button>
</p>
<table border="1">
<% for (int i = 0; i < 7; i++) {
     String ts = key.format(day.getTime());
     if (!diary.containsKey(ts)) diary.put(ts, new DiaryEntry(-1, patientID, ts, ""));
     DiaryEntry e = (DiaryEntry) diary.get(ts); %>
  <tr>
    <td><%= new SimpleDateFormat("EEE").format(day.getTime()) %> <%= ts %></td>
    <td><textarea name="diaryAnnotation<%= ts %>"><%= e.getAnnotation() %></textarea></td>
  </tr>
<%   day.add(Calendar.DAY_OF_MONTH, 1);
   } %>
</table>
<%@ include file="views.jspf" %>
</form>
</body>
</html>
