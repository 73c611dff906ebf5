package raltetec.framework.app.guide;

import android.content.Context;

/**
 * 指导对象接口
 *
 */
public interface GuidePage {

	/**
	 * 获取ID，ID不能重复
	 * @return ID
	 */
	int getId();

	/**
	 * 初始化指导对象
	 * @param context Activity
	 */
	void init(Context context);

    /**
     * 获取指导页的显示器
     * @return 显示器
     */
	PageDisplay getDisplayer();

	/**
	 * 显示前判断是否展现
	 * @return 判断是否展现
	 */
	boolean canShow();

	/**
	 * 保存状态
	 */
	void saveState();
}
