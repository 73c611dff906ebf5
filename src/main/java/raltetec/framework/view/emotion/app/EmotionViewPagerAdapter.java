/*
 * A pager adapter holding one inflated GridView page per emotion page of the current group, with a
 * parallel list of EmotionGridViewAdapter, both indexed by page. Pages are built once and kept,
 * and instantiateItem and destroyItem only attach and detach the stored views. adapterChanged
 * grows both lists when the new group needs more pages and repoints every adapter in range, while
 * getCount limits the pager to fullPage. A grid click inserts the chosen emotion into the bound
 * EmotionEditText at its cursor.
 */
package raltetec.framework.view.emotion.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mstpad.R;

import java.util.ArrayList;
import java.util.List;

import raltetec.framework.view.emotion.EmotionEditText;

public class EmotionViewPagerAdapter extends PagerAdapter {
	private Context context; 
	private int groupId; //组id
	private int fullPage; //分页数
	private List<View> pageViews;  
	/**
	 * Entry i is the adapter for pageViews entry i; initPageView adds to both lists together so
	 * the indices stay aligned.
	 */
	private List<EmotionGridViewAdapter> adapters;
	private EmotionEditText editText;

	public EmotionViewPagerAdapter(Context context,int groupId, int fullPage) {
		this.context = context;
		this.groupId = groupId;
		this.fullPage = fullPage;
		initPageViews();
	}

	@Override
	public int getCount() {
		return fullPage;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity check is enough.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// 移除页面
		((ViewPager) container).removeView(pageViews.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// 添加页面
		((ViewPager) container).addView(pageViews.get(position));
		return pageViews.get(position);
	}
	
	public void bindingEditText(EmotionEditText editText){
		this.editText = editText;
	}
	
	public void adapterChanged(int groupId, int fullPage){
		this.groupId = groupId;
		// groupId is set first because initPageView reads it for any pages added here.
		gridViewAdapterChenged(fullPage);
		this.fullPage = fullPage;
		this.notifyDataSetChanged();
	}
	
	private void gridViewAdapterChenged(int fullPage){
		this.fullPage = fullPage; // initPageView builds each new page for the new count
		// Starting at the current size adds only the missing pages: going from 2 to 4 pages builds
		// pages 2 and 3 and reuses 0 and 1. When the count shrinks, nothing is removed; the extra
		// pages stay in the lists but getCount hides them.
		for(int i = pageViews.size();i<fullPage;i++){
			pageViews.add(LayoutInflater.from(context).inflate(R.layout.emo_gridview, null));
			initPageView(pageViews.get(i), i);
		}
		
		for(int i=0;i<fullPage;i++){
			// Page numbers passed to the grid adapters are 1-based, so index 0 asks for page 1.
			adapters.get(i).adapterChanged(fullPage, groupId, i+1);
		}
	}

	private void initPageViews() {
		// 初始化界面 默认加载界面为第一组
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pageViews = new ArrayList<View>();
		adapters = new ArrayList<EmotionGridViewAdapter>();

		for (int i = 0; i < fullPage; i++) {
			pageViews.add(mInflater.inflate(R.layout.emo_gridview, null));
			initPageView(pageViews.get(i),i);
		}
	}

	private void initPageView(View pageView, int i) {
		// Must be called in index order, since adapters.get(i) relies on this add landing at index
		// i.
		adapters.add(new EmotionGridViewAdapter(context, groupId, fullPage, i+1));
		GridView gridView = (GridView) pageView.findViewById(R.id.emo_gridview);
		gridView.setAdapter(adapters.get(i));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With no edit text bound, clicks do nothing.
				if(editText != null){
					// 回调
					editText.insertedEmotion(((EmotionGridViewAdapter)parent.getAdapter()).getEmotionByPosition(position), editText.getSelectionStart());
				}
			}
		});
	}

}
