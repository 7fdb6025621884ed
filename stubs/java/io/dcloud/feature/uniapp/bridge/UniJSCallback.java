package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host SDK's callback that hands a module's result back to JS.
 */
public interface UniJSCallback {

    void invoke(Object data);
}
