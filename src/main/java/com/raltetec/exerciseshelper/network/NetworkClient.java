/*
 * Sends every API call as a form POST through one shared asynchronous client, to the server
 * address plus the call's path. Video lookups are posted to a separate video-service address.
 * Headers set through addHeader stay on the shared client, so they go with every later request.
 */
package com.raltetec.exerciseshelper.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.ExercisesHelperApplication;

/**
 * 网络请求：所有接口都以表单POST发到服务器地址（资源 R.string.server_url）加接口路径，
 * addHeader设置的请求头（如登录后的token）随每个请求发送。
 */
public class NetworkClient {
	/**
	 * A single static client, so the headers set on it apply to every request from any caller.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * @param path 接口路径，有没有开头的"/"都可以
	 * @param params 请求参数，可以为null
	 */
	public static void postApi(String path, RequestParams params, ResponseHandlerInterface handler) {
		String base = getString(R.string.server_url);
		// Exactly one '/' ends up between the base and the path. For example, base "S/" with path
		// "p", or base "S" with path "/p", both give "S/p".
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String url = path.startsWith("/") ? base + path : base + "/" + path;
		client.post(url, params, handler);
	}

	/**
	 * 向视频信息服务查询视频，返回的文本中含有视频的地址（见FengHuangVideoUrlUtil）
	 * @param id 视频信息服务的视频id
	 */
	public static void postVideoServer(String id, ResponseHandlerInterface handler) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		// Goes to its own resource address, not the API base, with the id as the only form field.
		client.post(getString(R.string.video_server_url), params, handler);
	}

	/**
	 * 设置随每个请求发送的请求头，value为null时去掉该请求头
	 */
	public static void addHeader(String name, String value) {
		// Passing null removes the header, for example the token after logout.
		if (value == null) {
			client.removeHeader(name);
		} else {
			client.addHeader(name, value);
		}
	}

	private static String getString(int resId) {
		// Needs the application context to be available, since both URLs come from resources.
		Context context = ExercisesHelperApplication.getAppContext();
		return context.getString(resId);
	}
}
