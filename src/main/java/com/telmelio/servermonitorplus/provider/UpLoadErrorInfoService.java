/*
 * Retrofit interface in which both methods POST to the base URL itself and return an RxJava
 * Observable of the parsed response body.
 */
package com.telmelio.servermonitorplus.provider;

import com.telmelio.servermonitorplus.entity.ErrorInfo;
import com.telmelio.servermonitorplus.entity.TestIpInfo;

import retrofit.http.POST;

import rx.Observable;

public interface UpLoadErrorInfoService {
	@POST(".")
	public Observable<ErrorInfo> uploadErrorInfo();
	@POST(".")
   public Observable<TestIpInfo> loadRepo();
}
