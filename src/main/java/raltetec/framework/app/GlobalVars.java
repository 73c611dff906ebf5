/*
 * Holds process-wide static values; context is set by init, which BaseApplication calls from
 * onCreate.
 */
package raltetec.framework.app;

import android.content.Context;

/**
 * 全局变量类
 *
 */
public class GlobalVars {
	public static Context context;

    public static void init(Context context) {
        GlobalVars.context = context;
    }
	public static int density;// 密度
	public static int screenWidth;
	public static int screenHeight;
}
