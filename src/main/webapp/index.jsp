<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Personal health record</title></head>
<body>
<h1>Personal health record</h1>
<% String state = (String) session.getAttribute("state"); %>
<% if ("IS_INVALID".equals(state)) { %><p>Account not found.</p><% } %>
<% if ("IS_LOGOUT".equals(state)) { %><p>You have logged out.</p><% } %>
<form method="post" action="phr">
  <input type="hidden" name="src" value="login">
  User name: <input type="text" name="userName">
  <label><input type="checkbox" name="advanced" value="true"> advanced</label>
  <input type="submit" value="Log in">
</form>
</body>
</html>
