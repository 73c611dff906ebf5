/*
 * Base for plugins that keeps the context, specification and host passed to init in protected
 * fields for subclasses, leaving every PluginInterface method to them.
 */
package raltetec.framework.app.pluginframework;

import android.content.Context;

/**
 * 插件基类 便于开发插件时做为引用 如果不是继承这个类没有关系，只要实现PluginInterface接口即可
 */
public abstract class BasePlugin implements PluginInterface {
	protected Context context;
	protected PluginSpecification pluginSpecification;
	protected PluginHost pluginHost;

	/**
	 * 初始化方法
	 */
	public void init(Context context, PluginSpecification pluginSpecification,
			PluginHost pluginHost) {
		this.context = context;
		this.pluginSpecification = pluginSpecification;
		this.pluginHost = pluginHost;
	}
}
