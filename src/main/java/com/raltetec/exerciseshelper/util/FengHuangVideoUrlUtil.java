/*
 * Pulls the mp4 path out of a VER_OutputPathName field in fetched text and puts the video_pre_url
 * string resource in front of it to form a video link.
 */
package com.raltetec.exerciseshelper.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.ExercisesHelperApplication;

public class FengHuangVideoUrlUtil {
	/**
	 * The greedy ".*" runs to the last mp4" in the content, so several matches merge into one
	 * span.
	 */
	static String regEx="VER_OutputPathName\":\".*mp4\"";
	/** From the setting R.string.video_pre_url, beside the server's address. */
	static String VIDEO_PRE=ExercisesHelperApplication.getAppContext().getString(R.string.video_pre_url);
	/**
	 * 该方法是把从网上获取到的VER_OutputPathName信息解析出来，
	 * 去除前面的VER_OutputPathName":
	 * 然后加上前缀VIDEO_PRE
	 * 才是视频链接
	 * @param content
	 * @return
	 */
	public static String resolveVideoUrl(String content){
		Pattern pat = Pattern.compile(regEx);  
        Matcher mat = pat.matcher(content);  
        if(mat.find()){
        	// For "VER_OutputPathName":"a/b.mp4" this cuts out a/b.mp4, without the key or the
        	// closing quote. If nothing matches, the result is "".
        	return VIDEO_PRE+content.substring(mat.start()+"VER_OutputPathName\":\"".length(), mat.end()-"\"".length());
        }else{
        	return "";
        }
	}
}
