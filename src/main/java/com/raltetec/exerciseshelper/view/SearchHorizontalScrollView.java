/*
 * Shows a row of tappable text buttons inside a horizontal scroll view and tracks at most one
 * chosen button. setList inflates one button per SearchItem, gives the first, middle and last
 * buttons different backgrounds, tags each button with its item and picks the first. Taps,
 * setSelectedByIndex, setSelectedById and clearSelected then move the single selection, which they
 * all keep in selectedView. getSearchId reads the id back through the chosen button's tag, and
 * setSource must come before setList for custom backgrounds to apply.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;

import java.util.List;

public class SearchHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener{

	private Context context;
    private LinearLayout linearlayout;
    private LayoutInflater inflate;
    private List<SearchItem> list;
    /**
     * The button currently shown as chosen, or null when none is; kept in step with each child's
     * selected state.
     */
    private View selectedView;
    /**
     * -1 means no background chosen yet; setList replaces it with the default drawable on first
     * use, and after that the default sticks.
     */
    private int sourceLeft = -1;
    private int sourceMiddle = -1;
    private int sourceRight = -1;
    
    public SearchHorizontalScrollView(Context context) {
		super(context);
        init(context);
	}
    
	public SearchHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}

	public SearchHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
	/**
	 * Only affects buttons built by later setList calls; buttons already on screen keep their
	 * backgrounds.
	 */
	public void setSource(int leftResId,int middleResId,int rightResId)
	{
		this.sourceLeft = leftResId;
		this.sourceMiddle = middleResId;
		this.sourceRight = rightResId;
	}

	private void init(Context context)
	{
		this.context = context;
		inflate = LayoutInflater.from(context);
		// All buttons go into this one LinearLayout, which is the scroll view's single child.
		linearlayout = new LinearLayout(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		linearlayout.setLayoutParams(params);
		linearlayout.setGravity(Gravity.CENTER);
        this.addView(linearlayout);
	}
	
	public void clearSelected()
	{
		int count = linearlayout.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View view = linearlayout.getChildAt(i);
            view.setSelected(false);
        }
        selectedView = null;
	}
	
	public void setSelectedByIndex(int index)
	{
		 int count = linearlayout.getChildCount();
		 // An out-of-range index, including any index before setList adds buttons, leaves the
		 // current selection untouched.
		 if(index < 0 || index>=count)
		 {
			 return;
		 }
         for (int i = 0; i < count; i++)
         {
             View view = linearlayout.getChildAt(i);
             view.setSelected(false);
         }
         View tobeselectedview = linearlayout.getChildAt(index);
         tobeselectedview.setSelected(true);
         selectedView = tobeselectedview;
	}
	
	/**
	 * Needs setList to have run first, since it searches the stored list; the first item with a
	 * matching id wins, and an unknown id changes nothing.
	 */
	public void setSelectedById(int id)
	{
		 int count = list.size();

         for (int i = 0; i < count; i++)
         {
             SearchItem item = list.get(i);
             if(item.id == id)
             {
            	 setSelectedByIndex(i);
            	 break;
             }
         }
	}

	public void setList(List<SearchItem> list)
	{
		this.list = list;
		linearlayout.removeAllViews();
		for(int i=0;i<list.size();i++)
		{
			View view = inflate.inflate(R.layout.view_search_btn, null);
			SearchItem item = list.get(i);
			TextView tv = (TextView)view.findViewById(R.id.textview);
			tv.setText(item.getName());
			linearlayout.addView(view);
			// A lone item gets the middle background; with several items, index 0 gets the left
			// one, the last index the right one and all others the middle, e.g. 3 items give left,
			// middle, right.
			if((i==0 && list.size()-1 == 0) || 
				(i!=0 && i!=list.size()-1))
			{
				if(sourceMiddle == -1)
				{
					sourceMiddle = R.drawable.popwindow_button_middle;
				}
				view.setBackgroundResource(sourceMiddle);
			}
			else if(i==0)
			{
				if(sourceLeft == -1)
				{
					sourceLeft = R.drawable.popwindow_button_left;
				}
				view.setBackgroundResource(sourceLeft);
			}
			else if(i==list.size()-1)
			{
				if(sourceRight == -1)
				{
					sourceRight = R.drawable.popwindow_button_right;
				}
				view.setBackgroundResource(sourceRight);
			}
			
			// The first button starts chosen, so getSearchId returns its id until the user changes
			// it.
			if(i==0)
			{
				view.setSelected(true);
				selectedView = view;
			}
			
			view.setOnClickListener(this);
			// The tag carries the item so getSearchId can map the chosen button back to its id.
			view.setTag(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Every button is cleared first, so at most one stays chosen after the tap.
		int count = linearlayout.getChildCount();
         for (int i = 0; i < count; i++)
         {
             View view = linearlayout.getChildAt(i);
             view.setSelected(false);
         }
         if(selectedView != v)
         {
        	 selectedView = v;
        	 v.setSelected(true);
         }
         else
         {
        	 // Tapping the chosen button again deselects it, so no item is chosen.
        	 selectedView = null;
         }
	}
	
	/**
	 * 
	 * @return 选中Id
	 */
	public int getSearchId()
	{
		// Returns 0 when nothing is chosen, e.g. after clearSelected or after tapping the chosen
		// button again.
		if(selectedView == null)
		{
			return 0;
		}
		SearchItem item = (SearchItem)selectedView.getTag();
		return item.getId();
	}

	public static class SearchItem
	{
		private int id;
		private String name;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}
}
