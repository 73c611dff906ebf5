package raltetec.framework.app.guide;

import android.app.Activity;

/**
 * 页面显示器接口
 *
 */
public interface PageDisplay {

    /**
     * 显示指导页
     * @param activity 活动
     * @param guidePage 指导页
     */
    void show(Activity activity,GuidePage guidePage);

    /**
     * 隐藏指导页
     */
    void hide();
}
