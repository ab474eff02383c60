/*
 * Sends one request per call to execute and hands the outcome to a registered listener. A
 * non-empty body is encrypted with p2ptransdk and turned into a string through BufferIn, then
 * posted asynchronously through OkHttpClientManager to the URL that the request's
 * ServerInterfaceDefinition returns from getOpt. The response is decrypted the same way.
 * Characters at or above U+4E00 are escaped, and the text goes to the request's parser. The
 * listener is read when the callback fires, not when execute is called, so setting it late still
 * works if the response has not arrived.
 */
package com.galranix.auvilink.mynetwork;

import android.content.Context;
import android.text.TextUtils;

import com.galranix.auvilink.network.BufferIn;
import com.galranix.auvilink.utils.LogUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.OutputStream;

import p2ptran.sdk.p2ptransdk;

public class HttpRequestAsyncTask {

    private Context mContext;
    private OnCompleteListener onCompleteListener;

    public HttpRequestAsyncTask(Context context) {
        this.mContext = context;
    }

    /**
     * Shared by every callback of this instance, and holds the parse result of the latest
     * response. It is reset to null before each parse so that a failed parse never reports an
     * earlier value.
     */
    private Object result = null;

    public void execute(final MyRequest myRequest) {
        String opt = myRequest.getServerInterfaceDefinition().getOpt();
        String body = myRequest.getBody();
        LogUtils.e("debug", "request:" + body);
        String url = opt;
        if(!TextUtils.isEmpty(body)){
            // Encrypt writes into a fixed 10240-byte array, and BufferIn is given the full array
            // length, not a count returned by Encrypt.
            byte[] send = new byte[10240];
            p2ptransdk.Encrypt(body, send);
            BufferIn tmp = new BufferIn(send.length);
            tmp.FillBuffer(send, send.length);
            body = tmp.GetStringFromByteBuffer(0);
        }

        try {
            OkHttpClientManager.postAsyn(url, body, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    LogUtils.e("debug", "result:" + e.getMessage());
                    if (onCompleteListener != null) {
                        // A transport failure reaches the listener as (null, null), the same as a
                        // parse that produced nothing.
                        onCompleteListener.onComplete(null, null);
                    }
                }

                @Override
                public void onResponse(String on) {
                    // The decrypt target is sized to the response's char count, not to a byte
                    // count.
                    byte[] byteRespons = new byte[on.length()];
                    p2ptransdk.Decrypt(on, byteRespons);
                    BufferIn inResponse = new BufferIn(byteRespons.length);
                    inResponse.FillBuffer(byteRespons, byteRespons.length);
                    String s = inResponse.GetStringFromByteBuffer(0);
                    result = null;
                    try {
                        if (myRequest.getJsonParser() != null) {
                            // The parser receives the escaped text, while the listener later
                            // receives the unescaped decrypted string s.
                            result = myRequest.getJsonParser().parse(mContext, chinaToUnicode(s));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (onCompleteListener != null) {
                        // Both a null parser and a parser exception leave result null, so both
                        // cases are reported as (null, null).
                        if(result == null){
                            onCompleteListener.onComplete(null,null);
                        }else {
                            onCompleteListener.onComplete(result,s);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    private boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        try {
            // Writes the string's bytes in the platform default charset and reports only whether
            // the write raised an IOException.
            outputStream.write(urlString.getBytes());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private String chinaToUnicode(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            int chr1 = str.charAt(i);

            // characters from the CJK block start upward are written as unicode escape sequences
            if (chr1 >= 19968 && chr1 <= 171941)
            {
                result += "\\u" + Integer.toHexString(chr1);
            } else {
                result += str.charAt(i);
            }

        }

        return result;
    }



    /**
     * The listener field is held as a raw type, so T is not checked against the parser's output
     * type.
     */
    public interface OnCompleteListener<T> {
        /**
         * @param result object
         * @param resultString origin result
         */
        public void onComplete(T result,String resultString);
    }

    public OnCompleteListener getOnCompleteListener() {
        return onCompleteListener;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }


}
