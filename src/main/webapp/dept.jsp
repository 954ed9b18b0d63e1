<%@ page contentType="text/html; charset=UTF-8" import="java.sql.ResultSet" %>
<html>
<head><title>UNC journals: departments</title></head>
<body>
<h1>Departments</h1>
<form method="post" action="uncj">
<input type="hidden" name="type" value="area">
<ul>
<% ResultSet rs = (ResultSet) session.getAttribute("rs");
   while (rs.next()) {
     String dept = rs.getString("dept"); %>
  <li><button type="submit" name="q" value="<%= dept.replace("\"", "&quot;") %>"><%= dept %></button></li>
<% } %>
</ul>
</form>
</body>
</html>
