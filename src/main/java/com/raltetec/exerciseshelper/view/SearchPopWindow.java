/*
 * Shows a drop-down popup with three rows and reports which row the user tapped as a
 * SearchItemType. The constructor reports the default First to the listener at once, before any
 * view exists, then inflates the layout. Each row tap stores the matching type, passes it to the
 * listener and closes the popup.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.raltetec.exerciseshelper.R;

public class SearchPopWindow implements View.OnClickListener{

	private Context context;
	private PopupWindow popwindow;
	private View view;
	private OnSelectedListener onSelectedListener;
	
	private RelativeLayout firstRl;
	private RelativeLayout secendRl;
	private RelativeLayout thirdRl;
	
	
	private SearchItemType itemType = SearchItemType.First;
	
	@SuppressWarnings("deprecation")
	public SearchPopWindow(Context context,OnSelectedListener listener)
	{
		this.context = context;
		this.onSelectedListener = listener;
		// The listener must be ready to handle a call during construction, since it receives First
		// here.
		onSelectedListener.onSearch(itemType);
		view = LayoutInflater.from(context).inflate(R.layout.popwindow_search, null);
		popwindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popwindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.serch_popwindow_bg));
		// With the background set above, a touch outside the popup closes it.
		popwindow.setOutsideTouchable(true);

		initView();
	}
	
	private void initView()
	{
		firstRl = (RelativeLayout)findViewById(R.id.first_rl);
		secendRl = (RelativeLayout)findViewById(R.id.secend_rl);
		thirdRl = (RelativeLayout)findViewById(R.id.third_rl);

		firstRl.setOnClickListener(this);
		secendRl.setOnClickListener(this);
		thirdRl.setOnClickListener(this);
	}
	
	private View findViewById(int id)
	{
		return view.findViewById(id);
	}
	
	public void show(View anchor)
	{
		popwindow.showAsDropDown(anchor);
	}
	
	public void dismiss()
	{
		popwindow.dismiss();
	}
	
	public boolean isShow()
	{
		return popwindow.isShowing();
	}

	@Override
	public void onClick(View v) {
		if(v == firstRl)
		{
			itemType = SearchItemType.First;
		}
		else if(v == secendRl)
		{
			itemType = SearchItemType.Secend;
		}
		else if(v == thirdRl)
		{
			itemType = SearchItemType.Third;
		}
		// A view other than the three rows would leave itemType at its last value, which is then
		// reported again.
		onSelectedListener.onSearch(itemType);
		dismiss();
	}

	public static interface OnSelectedListener
	{
		public void onSearch(SearchItemType searchItemType);
	}

	/**
	 * Each type carries a numeric id and a display label; some labels are padded with spaces.
	 */
	public static enum SearchItemType
	{
		First(2,"习题   "),
		Secend(1,"习题书"),
		Third(3,"视频   ");
		
		public int id;
		public String name;
		
		private SearchItemType(int id,String name)
		{
			this.id = id;
			this.name = name;
		}
	}
}
