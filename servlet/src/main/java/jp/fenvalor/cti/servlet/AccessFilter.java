/*
 * Lets a request continue down the filter chain only when it carries the FROM_CSSJ request
 * attribute, and otherwise answers 404.
 */
package jp.fenvalor.cti.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * CSSJ以外からのアクセスを弾くためのフィルタ。
 * 
 */
public class AccessFilter implements Filter {
	/**
	 * Any non-null value stored under this key lets the request through; the value itself is never
	 * read.
	 */
	public static final String FROM_CSSJ = "jp.fenvalor.cti.servlet.FROM_CSSJ";

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {
		// The response cast requires an HTTP response, and the 404 matches the response to a path
		// that does not exist.
		if (request.getAttribute(FROM_CSSJ) == null) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			chain.doFilter(request, response);
		}
	}

	public void destroy() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}
}
