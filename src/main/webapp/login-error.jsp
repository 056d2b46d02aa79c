<%@ page contentType="text/html; charset=UTF-8" %>
<p class="error">Login failed: wrong user name or password, or the account is not approved.</p>
<jsp:include page="/login.jsp"/>
