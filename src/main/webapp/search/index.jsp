<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Literature search</title></head>
<body>
<h2>Literature search</h2>
<form method="post" action="query">
  <input type="text" name="simplesearch" size="50">
  <input type="hidden" name="referredPage" value="index">
  <label><input type="checkbox" name="useCluster" value="true"> MeSH clusters</label>
  <input type="submit" value="Search">
</form>
</body>
</html>
