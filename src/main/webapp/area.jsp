<%@ page contentType="text/html; charset=UTF-8" import="java.sql.ResultSet" %>
<html>
<head><title>UNC journals: areas</title></head>
<body>
<h1>Areas of <%= request.getParameter("q") %></h1>
<form method="post" action="uncj">
<input type="hidden" name="type" value="journal">
<p><label><input type="checkbox" name="leftJoin" value="true"> also journals whose publisher is unknown</label></p>
<ul>
<% ResultSet rs = (ResultSet) session.getAttribute("rs");
   while (rs.next()) {
     String area = rs.getString("area"); %>
  <li><button type="submit" name="q" value="<%= area.replace("\"", "&quot;") %>"><%= area %></button></li>
<% } %>
</ul>
</form>
<form method="post" action="uncj"><input type="hidden" name="type" value="dept"><input type="submit" value="Departments"></form>
</body>
</html>
