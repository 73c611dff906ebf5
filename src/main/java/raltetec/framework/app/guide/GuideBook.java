package raltetec.framework.app.guide;

import android.app.Activity;
import android.util.SparseArray;

/**
 * 指导对象登记表
 *
 */
public class GuideBook {
	private GuideBook(){}
	private static GuideBook guideBook = new GuideBook();
	private SparseArray<GuidePage> guidePages;

	/**
	 * Must be called before show or hide, or guidePages.get throws NullPointerException. Pages are looked
	 * up by their getId value, so ids must not repeat.
	 */
	public void init(SparseArray<GuidePage> guidePages){
		this.guidePages = guidePages;
	}

	public static GuideBook getInstance(){
		return guideBook;
	}
	/**
	 * An unknown id, or a page whose canShow returns false, is ignored. init runs again on every
	 * show, before the displayer is fetched.
	 */
	public void show(Activity activity,int id){
		GuidePage guidePage = guidePages.get(id);
		if(guidePage != null && guidePage.canShow()){
			guidePage.init(activity);
			PageDisplay pageDisplay = guidePage.getDisplayer();
			pageDisplay.show(activity,guidePage);
		}
	}
	/**
	 * Unlike show, this does not check canShow, so hide also works for a page that is no longer
	 * allowed to show.
	 */
	public void hide(int id){
		GuidePage guidePage = guidePages.get(id);
		if(guidePage != null){
			PageDisplay pageDisplay = guidePage.getDisplayer();
			pageDisplay.hide();
		}
	}
}
