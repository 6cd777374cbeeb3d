/* Replacement for xUtils 2's MultipartEntity (see HttpUtils), handed on to httpmime's. */
package com.lidroid.xutils.http.client.multipart;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
