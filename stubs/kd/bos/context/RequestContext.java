/*
 * Stand-in for the host platform's request context: the language comes from the setting
 * "kd.lang" (default zh_CN), and the context carries a trace id.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.lang", Lang.zh_CN.name()));
    }

    public String getTraceId() {
        return traceId;
    }
}
