<%@ page contentType="text/html; charset=UTF-8" import="java.sql.ResultSet" %>
<html>
<head><title>UNC journals: journals</title></head>
<body>
<h1>Journals of <%= session.getAttribute("area") %></h1>
<form method="post" action="uncj">
<input type="hidden" name="type" value="sort">
<% if ("true".equals(request.getParameter("leftJoin"))) { %><input type="hidden" name="leftJoin" value="true"><% } %>
<table border="1">
  <tr>
<% String[] columns = { "unc.journal", "unc.ifactor", "publishers.name", "publishers.alias", "publishers.homeurl",
     "publishers.prearchive", "publishers.prerestrictions", "publishers.postarchive", "publishers.postrestrictions",
     "publishers.conditions", "publishers.copyright", "publishers.romeocolour" };
   String[] headers = { "Journal", "Impact factor", "Publisher", "Alias", "Home URL", "Pre-print archiving",
     "Pre-print restrictions", "Post-print archiving", "Post-print restrictions", "Conditions", "Copyright", "Colour" };
   for (int i = 0; i < columns.length; i++) { %>
    <th><button type="submit" name="q" value="<%= columns[i] %>"><%= headers[i] %></button></th>
<% } %>
  </tr>
<% ResultSet rs = (ResultSet) session.getAttribute("rs");
   while (rs.next()) { %>
  <tr>
<%   for (int i = 1; i <= columns.length; i++) {
       String value = rs.getString(i); %>
    <td><%= value == null ? "" : (i == 5 ? "<a href=\"" + value + "\">" + value + "</a>" : value) %></td>
<%   } %>
  </tr>
<% } %>
</table>
</form>
<form method="post" action="uncj"><input type="hidden" name="type" value="dept"><input type="submit" value="Departments"></form>
</body>
</html>
