/*
 * Sends form-encoded POST requests through xUtils and reduces each reply to a single callback. A
 * failed request, null response, unparsable body, non-zero result_code or missing result_data
 * object yields run(true, message), where the message is a string. Only a result_code of 0 with a
 * result_data object yields run(false, data), with that inner JSONObject. Callers therefore cast
 * data to JSONObject only on success and call toString() on errors.
 */
package com.garbenor.chauffeurdrive.driver.net;

import cn.sinata.CallBack;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    HttpUtils httpUtils=new HttpUtils();

    public void getString(String url,RequestParams params, final CallBack callBack){
        httpUtils.send(HttpRequest.HttpMethod.POST,url, params,new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String arg1) {
                callBack.run(true, "连接服务器失败或超时！");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A null response is treated as a connection failure rather than being parsed.
                if(responseInfo==null){
                    callBack.run(true, "连接服务器失败！");
                    return;
                }
                try {
                    JSONObject json=new JSONObject(responseInfo.result);

                    // A missing result_code reads as 0 through optInt, so the check depends on
                    // result_data being present.
                    int result_code=json.optInt("result_code");
                    if(result_code==0){
                        JSONObject data=json.optJSONObject("result_data");

                        // result_data must be a JSON object; an array or other value there also
                        // ends up on the error path.
                        if(data==null)
                            callBack.run(true, "获取数据失败！");
                        else
                            callBack.run(false, data);
                    }else{
                        callBack.run(true, "连接服务器失败！");
                    }
                } catch (JSONException e) {
                    callBack.run(true, "连接服务器失败！");
                }
            }
        });
    }
}
