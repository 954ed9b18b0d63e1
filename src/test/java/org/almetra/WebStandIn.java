package org.almetra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Hand-made stand-ins of a servlet's request, session and response: a request gives the posted
 * parameters and one session (attributes kept in {@link #session}), and its forward records the
 * page in {@link #forwardedTo}. Methods the servlets don't call answer null.
 */
public class WebStandIn {
    public final Map<String, Object> session = new HashMap<>();
    /** Attributes set on the last request. */
    public final Map<String, Object> attributes = new HashMap<>();
    public String forwardedTo;
    public final HttpServletResponse response = make(HttpServletResponse.class, (p, m, a) -> null);

    private final HttpSession httpSession = make(HttpSession.class, (p, m, a) -> {
        String name = m.getName();
        if (name.equals("getAttribute") || name.equals("getValue")) return session.get(a[0]);
        if (name.equals("removeAttribute") || (name.equals("setAttribute") && a[1] == null)) session.remove(a[0]);
        else if (name.equals("setAttribute")) session.put((String) a[0], a[1]);
        return null;
    });

    /** A request posting the name/value pairs. */
    public HttpServletRequest request(String... nameValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        RequestDispatcher dispatcher = make(RequestDispatcher.class, (p, m, a) -> null);
        attributes.clear();
        return make(HttpServletRequest.class, (p, m, a) -> {
            String name = m.getName();
            if (name.equals("getParameter")) return params.get(a[0]);
            if (name.equals("getSession")) return httpSession;
            if (name.equals("setAttribute")) return attributes.put((String) a[0], a[1]);
            if (name.equals("getAttribute")) return attributes.get(a[0]);
            if (name.equals("getRequestDispatcher")) { forwardedTo = (String) a[0]; return dispatcher; }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T make(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
