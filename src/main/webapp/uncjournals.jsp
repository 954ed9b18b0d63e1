<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>UNC journals</title></head>
<body>
<h1>UNC journals</h1>
<form method="post" action="uncj">
  <input type="hidden" name="type" value="dept">
  <input type="submit" value="Departments">
</form>
</body>
</html>
