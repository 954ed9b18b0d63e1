<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.*,org.almetra.phr.*" %>
<html>
<head><title>Personal health record: chart</title></head>
<body>
<h1><%= session.getAttribute("firstName") %> <%= session.getAttribute("lastName") %>: chart</h1>
<% Vector drugs = (Vector) session.getAttribute("drugs");
   HashSet diaryMonths = (HashSet) session.getAttribute("diaryMonths");
   SimpleDateFormat ym = new SimpleDateFormat("yyyy-MM");
   TreeSet span = new TreeSet(diaryMonths);
   for (int i = 0; i < drugs.size(); i++) {
     DrugInfo d = (DrugInfo) drugs.elementAt(i);
     if (d.getStartDate() != null) span.add(ym.format(d.getStartDate()));
     if (d.getEndDate() != null) span.add(ym.format(d.getEndDate()));
   }
   Vector months = new Vector();
   if (!span.isEmpty()) {
     Calendar c = Calendar.getInstance();
     c.setTime(ym.parse((String) span.first()));
     while (ym.format(c.getTime()).compareTo((String) span.last()) <= 0) {
       months.add(ym.format(c.getTime()));
       c.add(Calendar.MONTH, 1);
     }
   } %>
<table border="1">
  <tr><th></th><% for (int j = 0; j < months.size(); j++) { %><th><%= months.elementAt(j) %></th><% } %></tr>
<% for (int i = 0; i < drugs.size(); i++) {
     DrugInfo d = (DrugInfo) drugs.elementAt(i);
     String from = d.getStartDate() == null ? "" : ym.format(d.getStartDate());
     String to = d.getEndDate() == null ? "9999-12" : ym.format(d.getEndDate()); %>
  <tr><td><%= d.getMedicationName() %></td>
<%   for (int j = 0; j < months.size(); j++) {
       String m = (String) months.elementAt(j); %><td><%= m.compareTo(from) >= 0 && m.compareTo(to) <= 0 ? "#" : "" %></td><% } %>
  </tr>
<% } %>
  <tr><td>diary</td>
<% for (int j = 0; j < months.size(); j++) { %><td><%= diaryMonths.contains(months.elementAt(j)) ? "*" : "" %></td><% } %>
  </tr>
</table>
<form method="post" action="phr">
<%@ include file="views.jspf" %>
</form>
</body>
</html>
