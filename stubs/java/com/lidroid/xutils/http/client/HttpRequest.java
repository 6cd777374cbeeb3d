/* Replacement for xUtils 2's HttpRequest (see HttpUtils_2): only the method the app uses. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod { POST }
}
