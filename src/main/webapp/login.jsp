<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Date,java.util.Properties,java.util.UUID,net.vellaren.common.SpringUtil,net.vellaren.modules.dbquery.mapper.MybatisMapper,net.vellaren.modules.dbquery.service.MybatisService,net.vellaren.modules.user.entity.UserToken"%>
<%
	// AdminAuthorizationFilter sends every request without a session user or a live adminToken
	// cookie here, with the page it asked for in os_destination.
	request.setCharacterEncoding("UTF-8");
	String dest = request.getParameter("os_destination");
	String msg = null;
	if ("POST".equalsIgnoreCase(request.getMethod())) {
		Properties conf = new Properties();
		conf.load(MybatisService.class.getResourceAsStream("/conf.properties"));
		String userName = request.getParameter("userName");
		if (userName != null && userName.equals(conf.getProperty("loginUser"))
				&& conf.getProperty("loginPassword").equals(request.getParameter("password"))) {
			session.setAttribute("user", userName);
			int maxAge = 7 * 24 * 3600;
			Date expireTime = new Date(System.currentTimeMillis() + maxAge * 1000L);
			MybatisMapper mapper = SpringUtil.getBean(MybatisService.class).getMapper();
			UserToken ut = mapper.queryUserToken(userName);
			if (ut != null) {
				mapper.updateTokenExpireTime(expireTime, ut.getId());
			} else {
				ut = new UserToken();
				ut.setUserName(userName);
				ut.setToken(UUID.randomUUID().toString().replace("-", ""));
				ut.setCreateTime(new Date());
				ut.setExpireTime(expireTime);
				mapper.addUserToken(ut);
			}
			Cookie cookie = new Cookie("adminToken", ut.getToken());
			cookie.setMaxAge(maxAge);
			cookie.setPath(request.getContextPath() + "/");
			response.addCookie(cookie);
			if (dest != null && dest.length() > 0) {
				response.sendRedirect(request.getContextPath() + dest);
				return;
			}
		} else {
			msg = "用户名或密码错误";
		}
	}
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>登录</title>
</head>
<body>
<% if (session.getAttribute("user") != null && msg == null) { %>
	<p>已登录:<%= session.getAttribute("user") %></p>
<% } else { %>
	<% if (msg != null) { %><p style="color:red"><%= msg %></p><% } %>
	<form method="post" action="login.jsp">
		<input type="hidden" name="os_destination" value="<%= dest == null ? "" : dest %>">
		<p>用户名:<input type="text" name="userName"></p>
		<p>密码:<input type="password" name="password"></p>
		<p><input type="submit" value="登录"></p>
	</form>
<% } %>
</body>
</html>
