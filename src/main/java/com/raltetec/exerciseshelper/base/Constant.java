/*
 * Lazily computes the cache root once through CommonUtils.setCachePath, using the application
 * context and the "/exerciseshelper" suffix, then returns the cached string; the first call needs
 * the application already created.
 */
package com.raltetec.exerciseshelper.base;

import com.raltetec.exerciseshelper.app.ExercisesHelperApplication;
import com.raltetec.exerciseshelper.util.CommonUtils;

public class Constant {
    private static String CACHE_ROOT_PATH;
    
    public static String getCacheRootPath() {
    	if (CACHE_ROOT_PATH == null) {
    		CACHE_ROOT_PATH = CommonUtils.setCachePath(ExercisesHelperApplication.getAppContext(), "/exerciseshelper");
    	}
    	
    	return CACHE_ROOT_PATH;
    }
 
        
    
}
