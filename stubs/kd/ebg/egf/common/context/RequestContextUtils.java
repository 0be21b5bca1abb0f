package kd.ebg.egf.common.context;

/**
 * Stand-in for the host framework's access to the request context. The host, or the example and
 * the tests in its place, sets the context before calling a connector class.
 */
public class RequestContextUtils {
    private static volatile RequestContext context = new RequestContext();

    public static void setRequestContext(RequestContext requestContext) {
        context = requestContext;
    }

    public static RequestContext getRequestContext() {
        return context;
    }

    public static String getCharset() {
        return context.getCharset();
    }

    public static String getBankParameterValue(String name) {
        return context.getBankParameters().get(name);
    }

    public static String getRunningParam(String name) {
        return context.getRunningParams().get(name);
    }

    public static void setRunningParam(String name, String value) {
        context.getRunningParams().put(name, value);
    }
}
