// Stand-in for the Qiyu customer-service SDK, which no registry serves: the callback of its requests.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
