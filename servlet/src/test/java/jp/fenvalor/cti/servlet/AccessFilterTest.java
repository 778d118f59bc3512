/*
 * Drives AccessFilter.doFilter with dynamic proxies in place of the servlet objects and checks the
 * exact call sequence they record. Without the FROM_CSSJ attribute the filter answers 404 and
 * never calls the chain; with it, the request passes on to the chain.
 */
package jp.fenvalor.cti.servlet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class AccessFilterTest {
	private final List<Object> calls = new ArrayList<>();

	/**
	 * Records the names of the methods called, and int arguments; getAttribute(FROM_CSSJ) answers
	 * the attribute.
	 */
	private <T> T proxy(Class<T> type, Object attribute) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					calls.add(method.getName());
					// Only the first argument is checked, so sendError(404) records both name and
					// 404, while doFilter(request, response) records just the name.
					if (args != null && args[0] instanceof Integer) {
						calls.add(args[0]);
					}
					// Only a call whose first argument equals FROM_CSSJ gets the attribute; every
					// other call gets null, which suits the void methods used here.
					return args != null && AccessFilter.FROM_CSSJ.equals(args[0]) ? attribute : null;
				}));
	}

	@Test
	public void doFilter() throws Exception {
		AccessFilter filter = new AccessFilter();
		filter.doFilter(proxy(ServletRequest.class, null), proxy(HttpServletResponse.class, null),
				proxy(FilterChain.class, null));
		assertEquals(List.of("getAttribute", "sendError", 404), calls);

		calls.clear();
		filter.doFilter(proxy(ServletRequest.class, "yes"), proxy(HttpServletResponse.class, null),
				proxy(FilterChain.class, null));
		assertEquals(List.of("getAttribute", "doFilter"), calls);
	}
}
