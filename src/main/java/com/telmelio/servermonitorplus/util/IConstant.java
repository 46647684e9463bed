/*
 * Shared constants: reference links for HTTP status codes and ports, connect timeout in
 * milliseconds, retry count, the success status as a string, and the export folder for logs on
 * external storage.
 */
package com.telmelio.servermonitorplus.util;

import android.os.Environment;

public interface IConstant {

     // 状态码的http链接
     String HTTP_STATUS_CODE = "http://www.w3.org/Protocols/HTTP/HTRESP.html";

     // HTTP链接连接超时的时间
     int TIMEOUT = 30000;

     // 链接失败的话若重试次数不为零，则重新连接次数
     int RETRY = 0;

     // 服务器端成功返回200
     String STATUS = "200";

     // 端口网址
     String PROTOCAL_NUM = "http://www.iana.org/assignments/service-names-port-numbers/service-names-port-numbers.xhtml";

     // Location of exported log files
     String Log_Export_Path     = Environment.getExternalStorageDirectory()
                                  .toString() + "/ServerMonitor";
}
