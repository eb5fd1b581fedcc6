/*
 * Callback that receives either a found URL or an error message with a code.
 */
package com.landaza.generic.interfaces;

public interface GetUrlCallback {

    void onUrlFound(String url);

    void onError(String message, int code);
}
