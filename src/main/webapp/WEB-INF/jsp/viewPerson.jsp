<%@ page contentType="text/html; charset=UTF-8" import="com.telrevia.admin.web.user.*" %><%!
    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
%><%
    Person person = (Person) request.getAttribute("person");
    Address address = person == null ? null : person.getAddress();
    Account account = person == null ? null : person.getAccount();
%><html>
<head><title>Person</title></head>
<body>
<% if (person == null || person.getLastName() == null) { %>
<p>No such person.</p>
<% } else { %>
<h3><%= html(person.getFirstName()) %> <%= html(person.getLastName()) %></h3>
<table>
<tr><td>Person id</td><td><%= html(person.getPersonId()) %></td></tr>
<% if (account != null) { %>
<tr><td>User name</td><td><%= html(account.getUsername()) %></td></tr>
<tr><td>Status</td><td><%= html(account.getStatus()) %></td></tr>
<% } %>
<% if (address != null) { %>
<tr><td>Institution</td><td><%= html(address.getInstitution()) %></td></tr>
<tr><td>Email</td><td><%= html(address.getEmail()) %></td></tr>
<tr><td>Phone</td><td><%= html(address.getPhone()) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
