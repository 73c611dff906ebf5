package raltetec.framework.app.pluginframework;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

/**
 * 插件总类
 * 写一个插件先实现这个总接口
 *
 */
public interface PluginInterface {

    /**
     * Default method codes start at 1, not 0. Valid codes are 1 to DEFAULT_METHOD_COUNT inclusive.
     */
    int DEFAULT_METHOD_ID_1 = 1;
    int DEFAULT_METHOD_ID_2 = 2;
    int DEFAULT_METHOD_ID_3 = 3;
    int DEFAULT_METHOD_ID_4 = 4;
    int DEFAULT_METHOD_ID_5 = 5;
    /**
     * Must match the number of DEFAULT_METHOD_ID constants above.
     */
    int DEFAULT_METHOD_COUNT = 5;

    /**
     * 返回插件的活动类名，一个插件如果定义了多个活动的话，这里是入口，类名格式请不要错写，直接使用包名和class名否则获取class会失败的
     * @return 插件的活动类名
     */
	String getActivityActionString();

    /**
     * 获取插件的名称用来显示，例如在列表或者表项中
     * @return 插件的显示名
     */
	String getDisplayName();

    /**
     * 返回插件描述信息，可以实现为链接地址或者仅仅介绍信息
     * @return 插件的描述信息
     */
	String getDescription();

    /**
     * 返回插件的图标，用于显示或者转换为位图
     * @return 插件的图标
     */
	Drawable getPluginIcon();

    /**
     * 从插件里获取的fragment给外部程序
     * 插件可以有多个Fragment 参数可以用于标记 也可以用来表明顺序
     * @param NumOfFragment 需要第几个Fragment
     * @return Fragment 返回获得的Fragment对象
     */
    Fragment getFragment(int NumOfFragment);

    /**
     * 插件更新
     */
    void checkUpdate();

    /**
     * 进入插件之前来检测是否允许访问，这个方法可以用来限制一些用户使用这个插件
     * @param ID  用户的信息ID
     * @return true表示允许访问
     */
    boolean checkMethodPermission(int ID);

    /**
     * 无差别调用 （说"无差别"是因为不用针对这个插件修改宿主来调用，直接用下面的方法，传过来的所有参数就用三个Object）
     * 用法由具体插件决定，传入一个int 可以定义这三个参数的含义，也可以传递更复杂的结构
     * @param methodCode 方法标签做一个switch这里的代码就是各个方法代码的定义
     * @param arg1 参数一用来传输调用时需要的数据
     * @param arg2 参数二用来传输调用时需要的数据
     * @return 调用后如果有想返回的数据，定义这个返回值的意义
     */
    Object call(int methodCode, Object arg1, Object arg2);

    /**
     * 默认调用的方法名称，支持可配置5个方法 1,2,3,4,5
     * 用于显示给使用者，用于说明插件可以做哪些功能
     *
     * @param methodCode 1 2 3 4 5 都可以
     * @return 方法名
     */
    String getDefaultMethodName(int methodCode);

    /**
     * 获得默认方法的第一个图标
     * @param methodCode 方法标签，不赘述了
     * @return 第一个显示的图标
     */
    Drawable getDefaultMethodIcon1(int methodCode);

    /**
     * 获得默认方法的第二个图标
     * @param methodCode 方法标签，不赘述了
     * @return 第二个显示的图标
     */
    Drawable getDefaultMethodIcon2(int methodCode);

    /**
     * 默认方法使用，这个方法是用来调用的，定义了就调用相当于点了按钮
     * @param methodCode 1 2 3 4 5 调用方法的标记
     */
    void callDefaultMethod(int methodCode);
}
