/*
 * A selector panel with a row of group buttons on top, a ViewPager of emotion grid pages, and a
 * row of page indicator images below. onCreateView inflates the layout, and init reads the group
 * count, computes the page count for group 0 and builds the UI. Clicking another group's button
 * recomputes the page count, passes it to the pager adapter, jumps to page 0 and rebuilds the
 * indicators. setEditText may be called before the view exists and is applied in initUI, while
 * bindingEditText needs the adapter created during onCreateView.
 */
package raltetec.framework.view.emotion.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mstpad.R;

import raltetec.framework.view.emotion.EmotionEditText;
import raltetec.framework.view.emotion.lib.EmotionInfoManager;

public class EmotionSelectorFragment extends Fragment {
	
	/**
	 * Holds each button only while the loop creates it.
	 */
	private Button button; // 临时按钮
	private ImageView imageView; // 临时pageImageView
	private Button[] buttons; // 顶部展示的表情组
	private ImageView[] imageViews; // 表情页(ViewPager)底部导航的页
	private ViewPager emoViewPager;
	private ViewGroup buttonGroup;
	private ViewGroup pageGroup;
	private ViewGroup mainView;
	private EmotionViewPagerAdapter adapter;

	/**
	 * Index of the selected group; it also indexes buttons, since each button's tag equals its
	 * group index.
	 */
	private int groupId; // 组id 即表情来源 组身份header
	private int groupNum; // 组数
	private int fullPage; // 分页数目
	/**
	 * Shared by buttons and indicators; weight 1 splits each row evenly.
	 */
	private LinearLayout.LayoutParams params;

	private final int FIRST_GROUP_ID = 0; // 初始化组ID
	private final int DEFAULT_PAGE = 0; // 初始页
	/**
	 * Emotions per page, used only to compute the page count.
	 */
	private int defaultPageSize = 30; // 默认分页大小
	
	private EmotionEditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = (ViewGroup) inflater.inflate(R.layout.emo_fragment, container, false);

		init();

		return mainView;
	}
	
	public void bindingEditText(EmotionEditText editText){
		adapter.bindingEditText(editText);
	}

	public void setEditText(EmotionEditText editText){
		this.editText= editText;
	}

	private void init() {

		groupId = FIRST_GROUP_ID;
		// Buttons are made for group ids 0 through groupNum - 1, each fetched with getGroupById.
		groupNum = EmotionInfoManager.getInstance().getSize();		
		
		// 根据组id和分页数读取分页
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		
		// Must run before initUI, because the pager adapter and the indicators are sized by
		// fullPage.
		calculateFullpage(FIRST_GROUP_ID);
		
		initUI();

	}

	private void initUI() {
		
		buttonGroup = (ViewGroup) mainView.findViewById(R.id.emo_button_group);
		pageGroup = (ViewGroup) mainView.findViewById(R.id.emo_pageView_group);
		emoViewPager = (ViewPager) mainView.findViewById(R.id.emo_emopage_viewPager);
		adapter = new EmotionViewPagerAdapter(getActivity(), FIRST_GROUP_ID, fullPage);
		
		addButton();
		
		addPageView();

		emoViewPager.setAdapter(adapter);
		// An edit text passed to setEditText before onCreateView gets bound here.
		if(editText != null){
			adapter.bindingEditText(editText);
		}
		emoViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Keeps the indicators in step when the user swipes.
						pageViewBackGroundChang(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

	}

	/**
	 * 组改变后重新计算整体分页数目
	 * */
	private void calculateFullpage(int groupId) {
		
		int emotionCount = EmotionInfoManager.getInstance().getGroupById(groupId).getSize();
		// Ceiling division: 65 emotions gives 65 / 30 = 2, and 2 * 30 < 65 raises it to 3 pages;
		// 60 gives exactly 2; an empty group gives 0.
		fullPage = emotionCount / defaultPageSize;
		if (fullPage * defaultPageSize < emotionCount)
			fullPage++;
	}

	/**
	 * @param clickedButtonId : 传入点击事件被触发的按钮ID
	 */
	private void groupIdChanged(int clickedButtonId) {

		groupId = clickedButtonId;
		calculateFullpage(groupId);
		// The adapter gets the new page count before the indicators are rebuilt from fullPage.
		adapter.adapterChanged(groupId, fullPage);
		emoViewPager.setCurrentItem(DEFAULT_PAGE, true);
		// Old indicators are dropped because the new group may have a different number of pages.
		pageGroup.removeAllViews();
		addPageView();
	}
	
	private void addButton(){
		buttons = new Button[groupNum];
		for (int i = 0; i < groupNum; i++) {
			button = new Button(getActivity());
			
			button.setText(EmotionInfoManager.getInstance().getGroupById(i).getName().toString());
			button.setTag(i);
			buttons[i] = button;
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag set during creation is the group index.
					int clickedButtonId = (Integer) v.getTag();
					//当前按钮与所选按钮不同时触发
					if(clickedButtonId != groupId){
						groupIdChanged(clickedButtonId);
						buttonBackGroundChang();
					}
				}
			});
			buttonGroup.addView(button, params);
		}
		buttonBackGroundChang();
	}

	/**
	 * 当表情顶部Button ID改变后，选择Button背景也同时改变
	 */
	private void buttonBackGroundChang() {
		for (int i = 0; i < buttons.length; i++) {
			// The selected group's button gets emotion_top_num_normal and every other button gets
			// emotion_top_num_focus.
			if (i == groupId) {
				buttons[i]
						.setBackgroundResource(R.drawable.emotion_top_num_normal);
			} else {
				buttons[i]
						.setBackgroundResource(R.drawable.emotion_top_num_focus);
			}
		}
	}

	/**
	 * 向分页组件添加页码指示图
	 */
	private void addPageView() {

		// Rebuilt from the current fullPage, so pageViewBackGroundChang always walks the current
		// indicators.
		imageViews = new ImageView[fullPage];
		
		for (int j = 0; j < fullPage; j++) {
			imageView = new ImageView(getActivity());
			imageView.setTag(j);

			imageViews[j] = imageView;
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The tag is the zero-based page index, matching the pager's item index.
					int thisPage = (Integer) view.getTag();
					emoViewPager.setCurrentItem(thisPage, true);
					pageViewBackGroundChang(thisPage);
				}
			});
			pageGroup.addView(imageView, params);
		}
		// Page 0 is highlighted at first, matching DEFAULT_PAGE.
		pageViewBackGroundChang(DEFAULT_PAGE);

	}

	/**
	 * 当前页面改变时，View页面导航的背景按钮也跟着改变
	 */
	private void pageViewBackGroundChang(int thisPage) {
		for (int i = 0; i < imageViews.length; i++) {

			if (i == thisPage) {
				imageViews[i]
						.setImageResource(R.drawable.emotion_page_indicator_focused);
			} else {
				imageViews[i]
						.setImageResource(R.drawable.emotion_page_indicator);
			}
		}
	}

}
