/*
 * Finds plugins in installed packages that share this app's sharedUserId and reads each package's
 * plugins.xml asset into PluginSpecification entries grouped by category. The constructor creates
 * one empty list per category. searchPlugins fills those lists and then sorts them by order. The
 * getter methods read the lists and call initPlugin on each returned entry with the stored context
 * and host. searchPlugins must run before any getter can return plugins, and the lists are never
 * cleared, so a second search appends the same entries again.
 */
package raltetec.framework.app.pluginframework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 插件管理类 主要作用就是搜索安装包中的插件
 */
public class PluginManager implements PluginHost {
	public final static String PLUGINS_TYPE_CONFIGURATION = "Configuration";// 配置
	public final static String PLUGINS_TYPE_FUNCTION = "Function";// 功能
	public final static String PLUGINS_DEFINE_XML_FILE = "plugins.xml";

	private static final String XML_TAG_PLUGINS = "plugins";
	private static final String XML_TAG_PLUGIN = "plugin";
	private static final String XML_TAG_EXTRA_ATTRIBUTES = "extra-attributes";
	private static final String XML_ATTR_PLUGIN_CLASSNAME = "classname";
	private static final String XML_ATTR_PLUGIN_CATEGORY = "category";
	private static final String XML_ATTR_PLUGIN_ORDER = "order";
	private static final String XML_ATTR_PLUGIN_ID = "id";

    protected Context context;
    /**
     * Indexed by category number; each inner list holds that category's plugins, sorted by order
     * once searchPlugins has run.
     */
    protected List<List<PluginSpecification>> pluginLists;//存放插件的列表List
    protected int categoryCount;//插件类别数，也是插件列表的数量，有多少种插件 就建立多少个列表List
    protected PluginHost pluginHost;//持有宿主信息，比如Notification等交互 一般是宿主活动传来

    /**
	 * 初始化插件管理类 主要是初始化插件列表
	 *
	 * @param context
	 *            例如一个Application
	 * @param categoryCount
	 *            插件目录数量
	 * @param pluginHost
	 *            宿主，为null时使用管理类自身
	 */
	public PluginManager(Context context,int categoryCount, PluginHost pluginHost) {
		this.context = context;
        this.categoryCount = categoryCount;
        if (pluginHost != null) {
            this.pluginHost = pluginHost;
        } else {
            this.pluginHost = this;
        }
		// Exactly categoryCount lists are created, so valid categories run from 0 to categoryCount
		// - 1; with 3, a plugin whose category is 3 makes get throw IndexOutOfBoundsException
		// while parsing.
		this.pluginLists = new ArrayList<List<PluginSpecification>>(categoryCount);
        for(int i = 0; i < categoryCount;i++){
            pluginLists.add(new ArrayList<PluginSpecification>());
        }
	}

	/**
	 * 搜索可用的插件 插件必须使用与主程序相同的sharedUserId
	 *
	 * @throws PackageManager.NameNotFoundException 获取自身包信息失败时
	 */
	public void searchPlugins() throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		final String ownPackageName = context.getPackageName();
		// If this lookup throws NameNotFoundException, the method ends before anything is loaded.
		final PackageInfo ownPackageInfo = pm.getPackageInfo(ownPackageName,
				PackageManager.GET_UNINSTALLED_PACKAGES);
		final String ownSharedUserId = ownPackageInfo.sharedUserId;
		List<PackageInfo> allPackages = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// The installed list includes this app's own package, which matches its own sharedUserId
		// and so is scanned too; if this app has no sharedUserId, nothing is loaded.
		for (PackageInfo packageInfo : allPackages) {
			// 只有存在共享用户ID时才加载同一ID下的插件
			if (ownSharedUserId != null && ownSharedUserId.equals(packageInfo.sharedUserId)) {
				loadPluginsFromPackage(context, packageInfo);
			}
		}
        // Sorting runs once, after all packages are loaded, so entries from different packages
        // interleave by order within a category.
        sortPluginLists(pluginLists);
	}

    /**
     * 获取插件列表的方法 给予用户根据插件目录来取得插件列表的方法 主宿体中插件一般会给出一定范围内的调用方法
     * @param category  插件分类用于分类获得插件
     * @return 根据插件分类获得所有插件后返回插件列表
     */
	public List<PluginSpecification> getPluginListByCategory(int category) {
		// With categoryCount 2, a category of 2 or -1 gives null rather than an empty list.
		if (category < 0 || category >= categoryCount) {
			return null;
		}
        List<PluginSpecification> plugins =  pluginLists.get(category);
        for (PluginSpecification pluginSpecification:plugins){
            pluginSpecification.initPlugin(context, pluginHost);
        }
		return plugins;
	}

    /**
     * 获取所有插件，不按目录分类了，直接获取所有插件列表的总方法
     * @return 所有取得的插件列表
     */
	public List<PluginSpecification> getAllPluginList() {
	    // Categories are appended in index order and each is already sorted, so the result is
	    // ordered by category and then by order.
	    List<PluginSpecification> pluginSpecifications = new ArrayList<PluginSpecification>();
		for (List<PluginSpecification> pluginList : pluginLists) {
            for (PluginSpecification pluginSpecification:pluginList){
                pluginSpecification.initPlugin(context, pluginHost);
            }
			pluginSpecifications.addAll(pluginList);
		}
        return pluginSpecifications;
	}

    /**
     * 使用选择器来筛选插件
     * @param picker 写一个接口由用户来定义挑什么样的插件，需要什么条件,
     *               插件分区分级什么什么的，这个picker需要你们去定制
     * @return 筛选后的插件列表
     */
	public List<PluginSpecification> getPluginList(PluginPicker picker) {
		List<PluginSpecification> pluginSpecifications = new ArrayList<PluginSpecification>();
		for (List<PluginSpecification> pluginList : pluginLists) {
            for (PluginSpecification pluginSpecification:pluginList){
                pluginSpecification.initPlugin(context, pluginHost);
                // initPlugin runs before pick, so every entry is initialised, including any the
                // picker rejects; a null picker throws NullPointerException as soon as one plugin
                // exists.
                if(picker.pick(pluginSpecification)) {
                    pluginSpecifications.add(pluginSpecification);
                }
            }
		}
		return pluginSpecifications;
	}

	/**
	 * 通过分析xml文件来加载插件列表
	 *
	 * @param context
	 *            上下文
	 * @param packageInfo
	 *            目标程序包信息
	 */
	protected void loadPluginsFromPackage(Context context,
			PackageInfo packageInfo) {
		try {
			// The plugin package's own context is what exposes its assets; any failure for this
			// package is printed and the search continues with the next package.
			Context pluginContext = context.createPackageContext(
					packageInfo.packageName,
					Context.CONTEXT_IGNORE_SECURITY
							| Context.CONTEXT_INCLUDE_CODE);
			AssetManager am = pluginContext.getAssets();
			InputStream in = am.open(PLUGINS_DEFINE_XML_FILE);
			try {
				parsePluginXML(in, packageInfo);
			} finally {
				in.close();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解析插件配置文档
	 */
	protected void parsePluginXML(InputStream in, PackageInfo packageInfo)
			throws IOException, XmlPullParserException {
		// Expected shape: a plugins root holding one or more plugin elements with classname,
		// category, order and id attributes; each may wrap one empty extra-attributes element,
		// whose attributes are copied as key-value pairs.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "utf-8");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, XML_TAG_PLUGINS);
		parser.nextTag();
		// A do-while needs at least one plugin element, so an empty plugins root fails the require
		// below with XmlPullParserException.
		do {
			parser.require(XmlPullParser.START_TAG, null, XML_TAG_PLUGIN);
			String pluginImplementClassName = parser.getAttributeValue(null,
					XML_ATTR_PLUGIN_CLASSNAME);
			// A missing or non-numeric category or order attribute throws NumberFormatException
			// here, which loadPluginsFromPackage catches.
			int pluginCategory = Integer.parseInt(parser.getAttributeValue(
					null, XML_ATTR_PLUGIN_CATEGORY));
			int pluginOrder = Integer.parseInt(parser.getAttributeValue(
                    null, XML_ATTR_PLUGIN_ORDER));
			String pluginId = parser.getAttributeValue(null,
					XML_ATTR_PLUGIN_ID);
			PluginSpecification pluginSpecification = new PluginSpecification();
			pluginSpecification.setClassName(pluginImplementClassName);
			pluginSpecification.setOrder(pluginOrder);
			pluginSpecification.setCategory(pluginCategory);
			pluginSpecification.setId(pluginId);
			pluginSpecification.setPackageInfo(packageInfo);
            // parse if there is extra attributes
            parser.nextTag();
            // Without extra-attributes, the nextTag above has already reached the plugin end tag,
            // whose name fails this test.
            if (parser.getName().equals(XML_TAG_EXTRA_ATTRIBUTES)) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    pluginSpecification.putExtraAttribute(
                            parser.getAttributeName(i),
                            parser.getAttributeValue(i));
                }
                // The extra-attributes element must have no children: the next tag has to be its
                // own end tag, and the one after it the plugin end tag.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null,
                        XML_TAG_EXTRA_ATTRIBUTES);
                parser.nextTag();
            }
            pluginLists.get(pluginSpecification.getCategory()).add(
                    pluginSpecification);
            // end tag
			parser.require(XmlPullParser.END_TAG, null, XML_TAG_PLUGIN);
			// After a plugin end tag, the next tag is either another plugin start tag or the
			// closing plugins tag, which ends the loop.
			parser.nextTag();
		} while (!parser.getName().equals(XML_TAG_PLUGINS));
		parser.require(XmlPullParser.END_TAG, null, XML_TAG_PLUGINS);
	}

    @Override
    public void pushNotification(PluginSpecification p, String message, int value) {

    }

    /**
     * 插件列表按顺序排列
     * @param pluginLists 传递总的插件列表进来
     */
    private void sortPluginLists(List<List<PluginSpecification>> pluginLists){
        for(List<PluginSpecification> pluginList :pluginLists){
            Collections.sort(pluginList, new Comparator<PluginSpecification>() {
                @Override
                public int compare(PluginSpecification object1, PluginSpecification object2) {
                    // Sorts ascending by order, so orders 3, 1, 2 become 1, 2, 3; equal orders
                    // keep their load order because Collections.sort is stable.
                    return object1.getOrder() - object2.getOrder();
                }
            });
        }
    }
}
