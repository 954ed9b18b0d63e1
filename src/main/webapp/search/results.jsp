<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.*, org.almetra.core.*, org.almetra.query.*" %>
<%!
    String h(Object o) {
        return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
%>
<%
    QueryResults qResults = (QueryResults) request.getAttribute("queryresults");
    // stateful cluster requests read these results back from the session
    session.setAttribute("queryresults", qResults);
    String query = ((String[]) request.getAttribute("query"))[0];
    boolean useCluster = "true".equals(request.getAttribute("useCluster"));
    String history = (String) request.getAttribute("history");
    int cutoff = ((Integer) request.getAttribute("cutoff")).intValue();
    int numLevel = ((Integer) request.getAttribute("numlevel")).intValue();
    // a new search starts its clusters at the top level of the tree
    if (!"results".equals(request.getAttribute("referredPage")))
        cutoff = 1;
%>
<html>
<head><title>Search results</title></head>
<body>
<p><a href="index.jsp">New search</a></p>
<p><b><%= request.getAttribute("hitcount") %></b> hits for <b><%= h(query) %></b>
<% if (request.getAttribute("cluster") != null) { %> in cluster <b><%= h(request.getAttribute("cluster")) %></b><% } %>
<% if (history != null && !history.equals("")) { %> (<%= h(history) %>)<% } %></p>
<ol start="<%= ((Integer) request.getAttribute("start")).intValue() + 1 %>">
<%
    for (Iterator it = qResults.getHitIDs().iterator(); it.hasNext(); ) {
        DC dc = Meta.getRecordFT(Integer.parseInt((String) it.next()));
        if (dc.value.isEmpty())
            continue;
        String mesh = (String) dc.value.get(DC.DC_MESH);
%>
<li><b><%= h(dc.value.get(DC.DC_TITLE)) %></b><br>
<%= h(dc.value.get(DC.DC_CREATOR)) %>, <%= h(dc.value.get(DC.DC_DATE)) %><br>
<a href="<%= h(dc.value.get(DC.DC_IDENTIFIER)) %>"><%= h(dc.value.get(DC.DC_IDENTIFIER)) %></a><br>
<%= h(dc.shrinkFullTxt(query)) %><br>
<i>MeSH: <%= mesh == null ? "" : h(dc.formatMesh(mesh, true)) %></i></li>
<% } %>
</ol>
<form method="post" action="query">
  <input type="hidden" name="simplesearch" value="<%= h(query) %>">
  <input type="hidden" name="useCluster" value="<%= useCluster %>">
  <input type="hidden" name="referredPage" value="navigator">
  Pages:
<%
    int pageCurrent = ((Integer) request.getAttribute("pagecurrent")).intValue();
    int pageLast = ((Integer) request.getAttribute("pagelast")).intValue();
    for (int p = ((Integer) request.getAttribute("pagefirst")).intValue(); p <= pageLast; p++) {
        if (p == pageCurrent) {
%> <b><%= p %></b>
<%      } else { %> <button type="submit" name="start" value="<%= (p - 1) * qResults.getPageSize() %>"><%= p %></button>
<%      }
    } %>
</form>
<%
    if (useCluster) {
        Hashtable idTable = Meta.meshView(qResults.getAllHitIDs(), cutoff);
        Vector depth = (Vector) idTable.remove("almetra");
        if (depth != null)
            numLevel = ((Integer) depth.get(0)).intValue();
%>
<h3>MeSH clusters (level <%= cutoff %>)</h3>
<%
        Map clusters = new TreeMap(idTable);
        for (Iterator it = clusters.keySet().iterator(); it.hasNext(); ) {
            String term = (String) it.next();
%>
<form method="post" action="query">
  <input type="hidden" name="simplesearch" value="<%= h(query) %>">
  <input type="hidden" name="useCluster" value="true">
  <input type="hidden" name="referredPage" value="results">
  <input type="hidden" name="cluster" value="<%= h(term) %>">
  <input type="hidden" name="numlevel" value="<%= numLevel %>">
  <input type="hidden" name="cutoff" value="<%= cutoff %>">
  <input type="hidden" name="offset" value="0">
  <input type="hidden" name="stateful" value="yes">
  <input type="hidden" name="history" value="<%= h(history) %>">
  <input type="submit" value="<%= h(term) %> (<%= ((Vector) clusters.get(term)).size() %>)">
</form>
<%      }
        if (clusters.isEmpty()) { %><p>No further clusters.</p><% }
    } %>
</body>
</html>
