/*
 * An embedded HTTP server on port 6678 that serves static files from a given root and intercepts
 * any request whose path contains "data". For those requests it reads the raw query string to
 * decide whether to ask the listener for a full data set, delete a record or update one, and then
 * replies with the last string passed to setData. If no data has been set, it falls back to file
 * serving. Listener callbacks run inside serve before mData is read, so a listener that calls
 * setData during a callback has its data returned in that same response. openServer must be called
 * before any request is handled.
 */
package com.telmelio.webserver;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WebServer extends SimpleWebServer {
    private final static String URL_DATA = "data";
    public static final int REMOTE_PORT = 6678;
    private String mData;
    private static final int REQUEST_CODE_SERVER = 0x01;
    private static final int REQUEST_CODE_WEBSITE = 0x02;
    private OnResponseListener mListener;
    private Context mContext;

    public WebServer(Context context, File wwwRoot) {
        super(null, REMOTE_PORT, wwwRoot, false);
        mContext = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        // This is a substring match anywhere in the path, so "/mydata.html" is intercepted too.
        if (session.getUri().contains(URL_DATA)) {
            String queryString = session.getQueryParameterString();
            if (!TextUtils.isEmpty(queryString)) {
                //通知对方发送服务器平台的所有数据
                if (queryString.contains("server") && queryString.contains("display_origin_data")) {
                    if (mListener != null) {
                        mListener.initDataResponse(REQUEST_CODE_SERVER);
                    }
                  //通知对方发送网站平台的所有数据
                } else if (queryString.contains("website") && queryString.contains("display_origin_data")) {
                    if (mListener != null) {
                        mListener.initDataResponse(REQUEST_CODE_WEBSITE);
                    }
                  //删除某一条记录
                } else if (queryString.contains("delete")) {
                    // The record index is the whole second "&"-separated segment, so
                    // "delete&3&server" gives 3, while a segment such as "id=3" throws
                    // NumberFormatException.
                    int position = Integer.parseInt(queryString.split("&")[1]);
                    if (mListener != null) {
                        mListener.deleteSiteResponse(position);
                        //同时请求更新
                        if (queryString.contains("server")) {
                            mListener.initDataResponse(REQUEST_CODE_SERVER);
                        } else if (queryString.contains("website")) {
                            mListener.initDataResponse(REQUEST_CODE_WEBSITE);
                        }
                    }
                } else {
                   //修改某一条值
                    Map<String, List<String>> parameters = session.getParameters();
                    // Every parameter name except "type" is passed on as the update content, and
                    // each one triggers its own update and refresh. "server" is matched against
                    // the parsed type value, but "website" only against the raw query string.
                    for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                        String key = entry.getKey();
                        Log.i("key:", key);
                        if (!key.equals("type")) {
                            if (mListener != null) {
                                if ("server".equals(session.getParms().get("type"))) {
                                    mListener.updateSiteResponse("server", key);
                                    mListener.initDataResponse(REQUEST_CODE_SERVER);
                                } else if (queryString.contains("website")) {
                                    mListener.updateSiteResponse("website", key);
                                    mListener.initDataResponse(REQUEST_CODE_WEBSITE);
                                }
                            }
                        }
                    }
                }

            }

            // An unset or empty mData means the request is served as a file path under the root.
            if (TextUtils.isEmpty(mData)) {
                response = super.serve(session);
            } else {
                response = newFixedLengthResponse(mData);
            }
        } else {
            response = super.serve(session);
        }
        return response;
    }

    public void openServer () throws IOException {
        // The second argument runs the listener thread as a daemon, so it does not keep the
        // process alive.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT,true);
    }

    public void setData(@NonNull String data) {
        mData = data;
    }

    public void setOnResponseListener(OnResponseListener listener) {
        mListener = listener;
    }

    public interface OnResponseListener{
        void deleteSiteResponse(int position);
        void updateSiteResponse(String type,String content);
        void initDataResponse(int requesetCode);
    }

}
