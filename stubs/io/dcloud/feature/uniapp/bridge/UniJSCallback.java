package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK: a JS function handed to a module method.
 */
public interface UniJSCallback {
    /** Answers once. */
    void invoke(Object data);

    /** Answers and stays usable for later events. */
    void invokeAndKeepAlive(Object data);
}
