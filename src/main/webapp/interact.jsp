<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.almetra.phr.*" %>
<html>
<head><title>Personal health record: drugs</title></head>
<body>
<h1><%= session.getAttribute("firstName") %> <%= session.getAttribute("lastName") %>: drugs</h1>
<form method="post" action="phr">
<table border="1">
  <tr><th>Drug</th><th>Start</th><th>End</th><th>Dosage</th><th>Physician</th><th>Pharmacy</th><th>Warnings</th><th>Annotation</th></tr>
<% Vector drugs = (Vector) session.getAttribute("drugs");
   for (int i = 0; i < drugs.size(); i++) {
     DrugInfo d = (DrugInfo) drugs.elementAt(i); %>
  <tr>
    <td><%= d.getMedicationName() %></td>
    <td><%= d.getStartDate() %></td>
    <td><%= d.getEndDate() %></td>
    <td><%= d.getDosage() %></td>
    <td><%= d.getPhysicianFName() %> <%= d.getPhysicianLName() %></td>
    <td><%= d.getPharmacy() %></td>
    <td><%= d.getWarnings() %></td>
    <td><textarea name="annotation<%= d.getTakingID() %>"><%= d.getAnnotation() == null ? "" : d.getAnnotation() %></textarea></td>
  </tr>
<% } %>
</table>
<%@ include file="views.jspf" %>
</form>
</body>
</html>
