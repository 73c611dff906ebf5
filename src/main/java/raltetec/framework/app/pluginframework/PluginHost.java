package raltetec.framework.app.pluginframework;

/**
 * 插件基接口 定义了插件可以使用的一些和主程序交互的方法
 * 主要是为了当多个插件结合在一个界面或者活动中展示时  Fragment 或者图片的Notification(如未读信息等)
 *
 */
public interface PluginHost {

	/**
	 * The PluginManager implementation of this method does nothing, so a manager built with a null
	 * host drops every notification.
	 */
	void pushNotification(PluginSpecification p,String message,int value);
	
}
