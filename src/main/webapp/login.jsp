<%@ page contentType="text/html; charset=UTF-8" %><%!
    static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
%><%
    // After logging in the token service sends the browser back to callback-url: the page asked
    // for, or the profile page when the login page itself was asked for.
    String callbackUrl = request.getParameter("callback-url");
    if (callbackUrl == null || callbackUrl.length() == 0) {
        callbackUrl = request.getRequestURL().toString();
        callbackUrl = callbackUrl.endsWith("/auth-service")
            ? callbackUrl.replaceFirst("/auth-service$", "/user_admin?cmd=profile-home")
            : callbackUrl + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    }
%><html>
<head><title>Log in</title></head>
<body>
<h3>Log in</h3>
<form method="post" action="<%= attr(request.getContextPath()) %>/auth-service">
<input type="hidden" name="cmd" value="submit-login">
<input type="hidden" name="callback-url" value="<%= attr(callbackUrl) %>">
<input type="hidden" name="mount" value="<%= attr(request.getContextPath()) %>">
<table>
<tr><td>User name</td><td><input type="text" name="j_username" size="30"></td></tr>
<tr><td>Password</td><td><input type="password" name="j_password" size="30"></td></tr>
<tr><td></td><td><input type="submit" value="Log in"></td></tr>
</table>
</form>
<p><a href="<%= attr(request.getContextPath()) %>/user_admin?cmd=request-new-registration">Register</a></p>
</body>
</html>
