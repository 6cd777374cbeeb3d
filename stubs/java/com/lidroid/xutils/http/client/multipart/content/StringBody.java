/* Replacement for xUtils 2's StringBody (see HttpUtils), handed on to httpmime's, as UTF-8 text. */
package com.lidroid.xutils.http.client.multipart.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {
    public StringBody(String text) throws UnsupportedEncodingException {
        super(text, ContentType.create("text/plain", StandardCharsets.UTF_8));
    }
}
