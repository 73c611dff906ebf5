/*
 * Builds a full-screen popup with three selectable rows: grades, subjects and publishers, each
 * taken from ClientInfoManager when the popup is created. Confirm dismisses the popup, copies the
 * three selected ids into one ExerciseSearch and hands it to the listener. Cancel dismisses it and
 * clears all three selections. A tap on the popup's root view also dismisses it, with the
 * selections kept.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Grade;
import com.raltetec.exerciseshelper.bean.Publisher;
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.view.SearchHorizontalScrollView.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class ExercisePopWindow {
	public interface OnSearchListener{
		/**
		 * 当用户点击了查询按钮时触发的回调接口
		 * @param exerciseSearch
		 */
		public void onSearch(ExerciseSearch exerciseSearch);
	}
	/**
	 * The ids start at 0 and are overwritten on each confirm.
	 */
	public class ExerciseSearch{
		public int grade=0;
		public int subject=0;
		public int press=0;
	}
	private PopupWindow popwindow;
	private View view;
	private Context context;
	private SearchHorizontalScrollView gradeSearchView;
	private SearchHorizontalScrollView subjectSearchView;
	private SearchHorizontalScrollView pressSearchView;
	private Button cancel_btn;
	private Button confirm_btn;
	/**
	 * A single instance is reused, so the listener gets the same object on every confirm. A later
	 * confirm changes what an earlier caller still holds.
	 */
	private ExerciseSearch exerciseSearch = new ExerciseSearch();
	/*
	 * 定义监听事件
	 */
	private OnSearchListener onSearchListener;
	public boolean isShown(){
		return popwindow.isShowing();
	}
	public void resetChecked(){
	}
	public ExercisePopWindow(Context context, OnSearchListener onSearchListener){
		this.context = context;
		this.onSearchListener = onSearchListener;
		view = LayoutInflater.from(context).inflate(R.layout.popwindow_exercise, null);
		// Because both sizes are MATCH_PARENT, the root view covers the whole area, and its click
		// listener below serves as the tap-outside dismissal.
		popwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// An empty drawable gives the window a background. On older platform versions PopupWindow
		// needs one for outside touches and the back key to dismiss it.
		popwindow.setBackgroundDrawable(new BitmapDrawable());
		popwindow.setOutsideTouchable(true);  
		popwindow.setAnimationStyle(0);
		view.setOnClickListener(new View.OnClickListener() {//点击外边空白也会消失
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
			}
		});
		initView();
	}
	private void initView(){
		// The rows must be looked up before fillSearchView fills them.
		gradeSearchView = (SearchHorizontalScrollView) findViewById(R.id.grade_searchview);
		subjectSearchView = (SearchHorizontalScrollView) findViewById(R.id.subject_searchview);
		pressSearchView = (SearchHorizontalScrollView) findViewById(R.id.press_searchview);
		
		fillSearchView();
		
		//初始化按钮
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Selections are cleared after dismissing, so the next show starts with nothing
				// picked.
				gradeSearchView.clearSelected();
				subjectSearchView.clearSelected();
				pressSearchView.clearSelected();
			}
		});
		confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				exerciseSearch.grade = gradeSearchView.getSearchId();
				exerciseSearch.subject = subjectSearchView.getSearchId();
				exerciseSearch.press = pressSearchView.getSearchId();
				// The listener passed to the constructor must be non-null, or confirm throws here.
				onSearchListener.onSearch(exerciseSearch);
			}
		});
	}
	/**
	 * Turns each bean list into id/name SearchItem pairs, keeping the manager's order. An empty
	 * list gives an empty row.
	 */
	private void fillSearchView(){
		List<SearchItem> gradeList = new ArrayList<SearchHorizontalScrollView.SearchItem>();
		List<Grade> grades = ClientInfoManager.getInstance().getGradeList();
		for(int i=0;i<grades.size();i++){
			SearchItem searchItem = new SearchItem();
			searchItem.setId(grades.get(i).getGrade_id());
			searchItem.setName(grades.get(i).getGrade());
			gradeList.add(searchItem);
		}
		
		List<SearchItem> subjectList = new ArrayList<SearchHorizontalScrollView.SearchItem>();
		List<Subject> subjects = ClientInfoManager.getInstance().getSubjectList();
		for(int i=0;i<subjects.size();i++){
			SearchItem searchItem = new SearchItem();
			searchItem.setId(subjects.get(i).getSubject_id());
			searchItem.setName(subjects.get(i).getSubject());
			subjectList.add(searchItem);
		}
		
		List<SearchItem> press = new ArrayList<SearchHorizontalScrollView.SearchItem>();
		List<Publisher> presses = ClientInfoManager.getInstance().getPublisherList();
		for(int i=0;i<presses.size();i++){
			SearchItem searchItem = new SearchItem();
			searchItem.setId(presses.get(i).getPublisher_id());
			searchItem.setName(presses.get(i).getPublisher());
			press.add(searchItem);
		}
		
		gradeSearchView.setList(gradeList);
		subjectSearchView.setList(subjectList);
		pressSearchView.setSource(R.drawable.popwindow_button_middle, R.drawable.popwindow_button_middle, R.drawable.popwindow_button_middle);
		pressSearchView.setList(press);
	}
	/**
	 * Looks up ids inside the inflated popup view, not in any Activity.
	 */
	private View findViewById(int id){
		return view.findViewById(id);
	}
	public void show(View parentView){
		// Anchors the popup just below parentView.
		popwindow.showAsDropDown(parentView);
	}
	public void dismiss(){
		popwindow.dismiss();
	}
}
