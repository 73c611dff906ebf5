/*
 * The test builds plugin packages as apk zips holding only assets/plugins.xml and registers them
 * with the shadow package manager. PluginManager then searches the packages that share the host's
 * sharedUserId, reads each plugins.xml, loads and initialises the named classes, and sorts the
 * entries by category and order. The checks cover ordering across packages, the context each
 * plugin is given, packages skipped for a bad category or another shared user, entries left
 * without a plugin when their class is missing, lookups by category, and filtering with a picker.
 */
package raltetec.framework.app.pluginframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

/**
 * Plugin packages installed beside the host with its sharedUserId, each an apk whose assets hold
 * plugins.xml. Robolectric's createPackageContext reads the assets from the package's sourceDir and
 * loads classes through the test's class loader, so the plugin class lives here as a third party's would.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	/** A plugin as a third party writes one. */
	public static class Plugin extends BasePlugin {
		public String getActivityActionString() { return null; }
		/**
		 * The display name is the id from the plugin's specification, and call returns the package
		 * name of the context the plugin was given, so the test can tell where each instance was
		 * initialised.
		 */
		public String getDisplayName() { return pluginSpecification.getId(); }
		public String getDescription() { return null; }
		public Drawable getPluginIcon() { return null; }
		public Fragment getFragment(int n) { return null; }
		public void checkUpdate() { }
		public boolean checkMethodPermission(int id) { return true; }
		public Object call(int code, Object a, Object b) { return context.getPackageName(); }
		public String getDefaultMethodName(int code) { return null; }
		public Drawable getDefaultMethodIcon1(int code) { return null; }
		public Drawable getDefaultMethodIcon2(int code) { return null; }
		public void callDefaultMethod(int code) { }
	}

	private static void install(Application app, String packageName, String sharedUserId, String pluginsXml) throws Exception {
		// Each fake apk is written to the cache folder under its package name.
		File apk = new File(app.getCacheDir(), packageName + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/plugins.xml"));
			zip.write(pluginsXml.getBytes("UTF-8"));
		}
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.sharedUserId = sharedUserId;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Both source paths point at the zip, because the package context reads its assets from
		// there.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void findsListsAndInitsPluginsOfTheSharedUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The host's own sharedUserId must match the packages' value before searchPlugins runs, or
		// none of them would count as its plugins.
		pm.getInternalMutablePackageInfo(app.getPackageName()).sharedUserId = "raltetec.plugins";
		String plugin = Plugin.class.getName();
		// This package declares three plugins: share in category 1 with a color extra attribute,
		// notes in category 0 with order 5, and missing in category 1 with a class that does not
		// exist.
		install(app, "org.example.tools", "raltetec.plugins", "<plugins>"
				+ "<plugin classname=\"" + plugin + "\" category=\"1\" order=\"9\" id=\"share\">"
				+ "<extra-attributes color=\"red\"/></plugin>"
				+ "<plugin classname=\"" + plugin + "\" category=\"0\" order=\"5\" id=\"notes\"/>"
				+ "<plugin classname=\"org.example.Missing\" category=\"1\" order=\"1\" id=\"missing\"/></plugins>");
		install(app, "org.example.more", "raltetec.plugins",
				"<plugins><plugin classname=\"" + plugin + "\" category=\"0\" order=\"2\" id=\"clock\"/></plugins>");
		// a package whose plugins.xml lacks a category, or names one out of range, is skipped alone
		install(app, "org.example.broken", "raltetec.plugins",
				"<plugins><plugin classname=\"" + plugin + "\" order=\"1\" id=\"nocategory\"/></plugins>");
		install(app, "org.example.wide", "raltetec.plugins",
				"<plugins><plugin classname=\"" + plugin + "\" category=\"5\" order=\"1\" id=\"wide\"/></plugins>");
		// A different sharedUserId keeps this package out of every list.
		install(app, "org.example.stranger", "someone.else",
				"<plugins><plugin classname=\"" + plugin + "\" category=\"0\" order=\"1\" id=\"stranger\"/></plugins>");

		final PluginHost host = (p, message, value) -> { };
		// With 2 passed here, plugins fill categories 0 and 1, a lookup of category 2 returns
		// null, and the package naming category 5 is skipped.
		PluginManager manager = new PluginManager(app, 2, host);
		manager.searchPlugins();

		// by category, sorted by order across packages; each inited in its own package's context
		List<PluginSpecification> tools = manager.getPluginListByCategory(0);
		// Category 0 holds clock (order 2, from another package) before notes (order 5).
		assertEquals(2, tools.size());
		Plugin clock = (Plugin) tools.get(0).getPlugin();
		assertEquals("clock", clock.getDisplayName());
		// The clock plugin answers with org.example.more, so it was initialised in its own
		// package's context, not the host's.
		assertEquals("org.example.more", clock.call(1, null, null));
		assertSame(host, clock.pluginHost);
		assertEquals("org.example.tools", tools.get(1).getPlugin().call(1, null, null));
		assertNull(manager.getPluginListByCategory(2));

		// all, and by picker; a class that can't be loaded leaves its entry without a plugin
		List<PluginSpecification> all = manager.getAllPluginList();
		assertEquals(4, all.size());
		// Index 0 being clock and index 2 being missing fits category 0 first (clock, notes),
		// followed by category 1 in order (missing, share).
		assertEquals("missing", all.get(2).getId());
		assertNull(all.get(2).getPlugin());
		assertSame(clock, all.get(0).getPlugin());
		// The picker sees each specification and keeps only those whose extra attribute color is
		// red.
		List<PluginSpecification> red = manager.getPluginList(p -> "red".equals(p.getExtraAttribute("color")));
		assertEquals(1, red.size());
		assertEquals("share", red.get(0).getPlugin().getDisplayName());
	}
}
