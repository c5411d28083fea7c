/*
 * Stand-in for the Facebook SDK (not the real one): the outcome callback of a login, share or game request.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
