<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.almetra.phr.*" %>
<html>
<head><title>Personal health record: list</title></head>
<body>
<h1><%= session.getAttribute("firstName") %> <%= session.getAttribute("lastName") %>: list</h1>
<form method="post" action="phr">
<h2>Drugs</h2>
<ul>
<% Vector drugs = (Vector) session.getAttribute("drugs");
   for (int i = 0; i < drugs.size(); i++) {
     DrugInfo d = (DrugInfo) drugs.elementAt(i); %>
  <li><%= d.getMedicationName() %>, <%= d.getDosage() %>, <%= d.getStartDate() %> to <%= d.getEndDate() %>: <%= d.getAnnotation() == null ? "" : d.getAnnotation() %></li>
<% } %>
</ul>
<h2>Diary</h2>
<ul>
<% Hashtable diary = (Hashtable) session.getAttribute("diary");
   Vector days = new Vector(diary.keySet());
   Collections.sort(days);
   for (int i = 0; i < days.size(); i++) {
     DiaryEntry e = (DiaryEntry) diary.get(days.elementAt(i));
     if (e.getAnnotation().length() > 0) { %>
  <li><%= e.getTimeStamp() %>: <%= e.getAnnotation() %></li>
<%   }
   } %>
</ul>
<%@ include file="views.jspf" %>
</form>
</body>
</html>
