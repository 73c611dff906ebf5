/*
 * Shows a full-screen popup in which the user picks a grade and a subject, then hands the chosen
 * ids back through OnSearchListener. Building the popup fills two SearchHorizontalScrollView rows
 * from the grade and subject lists held by ClientInfoManager. Confirm copies each row's selected
 * id into the VideoSearch object and passes it on; cancel closes the popup and clears both
 * selections; a tap on the popup's root view closes it without reporting anything.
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
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;

import java.util.ArrayList;
import java.util.List;

public class VideoPopWindow {

	private Context context;
	private PopupWindow popwindow;
	private View view;
	private OnSearchListener onSearchListener;

	private SearchHorizontalScrollView gradeSearchView;
	private SearchHorizontalScrollView subjectSearchView;
	private Button cancel_btn;
	private Button confirm_btn;

	/**
	 * One instance is reused: every confirm overwrites its fields and passes the same object, so a
	 * listener that keeps it sees later changes.
	 */
	private VideoSearch videoSearch = new VideoSearch();

	@SuppressWarnings("deprecation")
	public VideoPopWindow(Context context, OnSearchListener onSearchListener) {
		this.context = context;
		this.onSearchListener = onSearchListener;
		view = LayoutInflater.from(context).inflate(R.layout.popwindow_video,
				null);
		popwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// An empty drawable gives the window a non-null background, which PopupWindow needs for
		// outside touches to dismiss it.
		popwindow.setBackgroundDrawable(new BitmapDrawable());
		popwindow.setOutsideTouchable(true);
		popwindow.setAnimationStyle(0);
		// Since the popup fills the screen, this root click handler stands in for tapping outside
		// and closes the window.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
			}
		});

		initView();
	}

	public void resetChecked() {
	}

	private void initView() {
		gradeSearchView = (SearchHorizontalScrollView) findViewById(R.id.grade_searchview);
		subjectSearchView = (SearchHorizontalScrollView) findViewById(R.id.subject_searchview);

		fillSearchView();

		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				gradeSearchView.clearSelected();
				subjectSearchView.clearSelected();
			}
		});

		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// getSearchId gives 0 when a row has no choice, so the -1 defaults never reach the
				// listener.
				videoSearch.grade = gradeSearchView.getSearchId();
				videoSearch.subject = subjectSearchView.getSearchId();
				onSearchListener.onSearch(videoSearch);
			}
		});
	}

	/**
	 * Items keep the order of ClientInfoManager's lists, so the item setList preselects at index 0
	 * is the first grade and first subject there.
	 */
	private void fillSearchView() {
		List<SearchHorizontalScrollView.SearchItem> gradeSourceList = new ArrayList<SearchHorizontalScrollView.SearchItem>();
		List<Grade> grades = ClientInfoManager.getInstance().getGradeList();
		for (int i = 0; i < grades.size(); i++) {
			SearchHorizontalScrollView.SearchItem searchItem = new SearchHorizontalScrollView.SearchItem();
			searchItem.setId(grades.get(i).getGrade_id());
			searchItem.setName(grades.get(i).getGrade());
			gradeSourceList.add(searchItem);
		}

		List<SearchHorizontalScrollView.SearchItem> subjectSourceList = new ArrayList<SearchHorizontalScrollView.SearchItem>();
		List<Subject> subjects = ClientInfoManager.getInstance()
				.getSubjectList();
		for (int i = 0; i < subjects.size(); i++) {
			SearchHorizontalScrollView.SearchItem searchItem = new SearchHorizontalScrollView.SearchItem();
			searchItem.setId(subjects.get(i).getSubject_id());
			searchItem.setName(subjects.get(i).getSubject());
			subjectSourceList.add(searchItem);
		}

		gradeSearchView.setList(gradeSourceList);
		subjectSearchView.setList(subjectSourceList);
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	public void show(View anchor) {
		popwindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		popwindow.dismiss();
	}
	
	public class VideoSearch
	{
		public int grade = -1;
		public int subject = -1;
	}
	
	 public interface OnSearchListener
	 {
		 public void onSearch(VideoSearch videoSearch);
	 }
}
