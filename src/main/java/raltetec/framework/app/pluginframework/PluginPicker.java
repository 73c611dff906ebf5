/*
 * Filter for PluginManager.getPluginList; returning true keeps the given plugin.
 */
package raltetec.framework.app.pluginframework;

/**
 * 寻找插件的接口  类似于过滤器或者搜索引擎
 */
public interface PluginPicker {

	boolean pick(PluginSpecification plugin);
	
}
