<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.*,org.almetra.phr.*" %>
<html>
<head><title>Personal health record: month</title></head>
<body>
<% Calendar day = (Calendar) ((Calendar) session.getAttribute("calGoto")).clone();
   Hashtable diary = (Hashtable) session.getAttribute("diary");
   int patientID = ((Integer) session.getAttribute("patientID")).intValue();
   SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd"); %>
<h1><%= session.getAttribute("firstName") %> <%= session.getAttribute("lastName") %>: <%= new SimpleDateFormat("MMMM yyyy").format(day.getTime()) %></h1>
<form method="post" action="phr">
<p>
  <button type="submit" name="src" value="prevMonth">Previous month</button>
  <button type="submit" name="src" value="nextMonth">Next month</button>
</p>
<table border="1">
<% int month = day.get(Calendar.MONTH);
   day.set(Calendar.DAY_OF_MONTH, 1);
   while (day.get(Calendar.MONTH) == month) {
     String ts = key.format(day.getTime());
     if (!diary.containsKey(ts)) diary.put(ts, new DiaryEntry(-1, patientID, ts, ""));
     DiaryEntry e = (DiaryEntry) diary.get(ts); %>
  <tr>
    <td><%= ts %></td>
    <td><textarea name="diaryAnnotation<%= ts %>"><%= e.getAnnotation() %></textarea></td>
  </tr>
<%   day.add(Calendar.DAY_OF_MONTH, 1);
   } %>
</table>
<%@ include file="views.jspf" %>
</form>
</body>
</html>
