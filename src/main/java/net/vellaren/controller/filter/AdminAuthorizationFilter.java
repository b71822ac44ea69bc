/*
 * Lets a request through on the first of three checks that succeeds, tried in this order: an
 * unexpired token record found through the adminToken cookie, a URI that is the login page itself,
 * or a "user" attribute in the session. Otherwise it redirects to the login page and passes the
 * original servlet path as os_destination. init must run before doFilter, since doFilter reads
 * loginPath from the stored FilterConfig.
 */
package net.vellaren.controller.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.vellaren.controller.util.CookieUtil;
import net.vellaren.modules.dbquery.mapper.MybatisMapper;
import net.vellaren.modules.dbquery.service.JdbcQueryService;
import net.vellaren.modules.user.entity.UserToken;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * 权限验证Filter
 */
@WebFilter(
        filterName = "AdminAuthorizationFilter",
        urlPatterns = {"/*"},
        initParams = @WebInitParam(name="loginPath", value="login.jsp")
)
public class AdminAuthorizationFilter implements Filter {

    static Logger log = Logger.getLogger(AdminAuthorizationFilter.class);

    @Autowired
    private JdbcQueryService jdbcService;
    @Autowired
    private MybatisMapper mybatisMapper;

    private FilterConfig filterconfig = null;

    public void init(FilterConfig config) throws ServletException {
        this.filterconfig = config;
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse rsp = (HttpServletResponse)response;
        // The value comes from the annotation's init parameter, which is "login.jsp" unless the
        // deployment overrides it.
        String loginPath = this.filterconfig.getInitParameter("loginPath");//如果重定向，获取登录页面
        try {
            //通过cookie验证授权
            String adminToken = CookieUtil.getCookie(req, "adminToken");
            if (!StringUtils.isEmpty(adminToken)) {
                UserToken ut = mybatisMapper.queryUserByToken(adminToken);
                // The expiry must be strictly later than now. An unknown or expired token does not
                // reject the request: it falls through to the checks below.
                if (ut != null && ut.getExpireTime().after(new Date())) {
                    chain.doFilter(request,response);
                    //通过
                    return;
                }
            }
            //通过URI验证
            if (req.getRequestURI().equals(req.getContextPath() + "/" + loginPath)) {
                chain.doFilter(request,response);
                //通过
                return;
            }
            //通过session验证
            if (req.getSession().getAttribute("user") != null) {
                chain.doFilter(request,response);
                //通过
                return;
            }
            //都没通过，跳转到登录页面
            String fromUrl = "";
            if (!StringUtils.isEmpty(req.getServletPath())) {
                // For example, servlet path "/admin/list.jsp" yields
                // "?os_destination=%2Fadmin%2Flist.jsp". An empty servlet path adds no parameter.
                fromUrl = "?os_destination=" + URLEncoder.encode(req.getServletPath(), "UTF-8");
            }
            rsp.sendRedirect(req.getContextPath() + "/" + loginPath + fromUrl);
        }catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException("AdminAuthorizationFilter doFilter:" + ex);
        }
    }
}
