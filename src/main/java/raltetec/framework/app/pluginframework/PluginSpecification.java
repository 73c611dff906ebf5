/*
 * Describes one plugin (id, class name, category, order, package info and free-form extra
 * attributes) and lazily creates the plugin instance from that plugin's own package. The fields
 * are filled through setters first. initPlugin needs packageInfo and className to be set, and
 * afterwards getPlugin returns the instance, or null if loading failed.
 */
package raltetec.framework.app.pluginframework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件描述 由PluginManager解析plugins.xml得到 持有插件类名、分类、顺序、id、所在包信息和额外属性，
 * initPlugin后持有插件实例
 */
public class PluginSpecification {
	private String id;
	private String className;
	private int category;
	private int order;
	private PackageInfo packageInfo;
	/**
	 * Extra attributes are keyed by name. Putting an existing name replaces its value, and an
	 * unknown name reads as null.
	 */
	private Map<String, String> extraAttributes = new HashMap<String, String>();
	private PluginInterface plugin;

	public PluginSpecification() {
	}

	/**
	 * 加载并实例化插件 只在第一次调用时加载，之后直接返回
	 * 用插件包的Context(包含代码)的ClassLoader加载className，是BasePlugin时调用其init
	 * 加载失败时plugin保持为null
	 */
	public void initPlugin(Context context, PluginHost pluginHost) {
		// Once an instance exists, later calls do nothing, so a BasePlugin's init runs at most
		// once per specification.
		if (plugin != null) {
			return;
		}
		try {
			// CONTEXT_INCLUDE_CODE gives the returned context a class loader that can load the
			// package's classes. CONTEXT_IGNORE_SECURITY allows this for a package belonging to
			// another app.
			Context pluginContext = context.createPackageContext(
					packageInfo.packageName,
					Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			Class<?> pluginClass = pluginContext.getClassLoader().loadClass(className);
			// Requires a public no-argument constructor. A class that does not implement
			// PluginInterface throws ClassCastException here, which none of the catch clauses
			// below handles.
			PluginInterface instance = (PluginInterface) pluginClass.newInstance();
			if (instance instanceof BasePlugin) {
				((BasePlugin) instance).init(pluginContext, this, pluginHost);
			}
			// Assigned only after init completes, so a failed load leaves plugin null and a later
			// call tries again.
			plugin = instance;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 插件实例 未初始化或加载失败时为null
	 */
	public PluginInterface getPlugin() {
		return plugin;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void putExtraAttribute(String name, String value) {
		extraAttributes.put(name, value);
	}

	public String getExtraAttribute(String name) {
		return extraAttributes.get(name);
	}
}
