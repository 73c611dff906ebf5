/*
 * Shows search results as single-line titles, formatted according to the search type set on the
 * adapter.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.SearchAnswer;
import com.raltetec.exerciseshelper.ui.helper.ExerciseHelper;
import com.raltetec.exerciseshelper.view.SearchPopWindow;

public class SearchAnswerAdapter extends BaseListAdapter<SearchAnswer> {

	/**
	 * Must be set before rows are bound, because fillView reads its id. setSearchType does not
	 * refresh the list, so visible rows change only when they are next bound.
	 */
	private SearchPopWindow.SearchItemType searchType;
	
	public SearchPopWindow.SearchItemType getSearchType() {
		return searchType;
	}

	public void setSearchType(SearchPopWindow.SearchItemType searchType) {
		this.searchType = searchType;
	}
	
	public SearchAnswerAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  inflate.inflate(R.layout.viewholder_search_answer, null);
			viewHolder = new ViewHolder();
			viewHolder.init(convertView);
			convertView.setTag(viewHolder);
		}
		viewHolder.fillView(getList().get(position));
		return convertView;
	}

	class ViewHolder {
		TextView textview;
		
		void init(View view) {
			textview = (TextView) view.findViewById(R.id.textview);
		}
		
		void fillView(SearchAnswer answer) {
			String title = answer.getContent_name();
			// For search type id 2, the content name is passed through ExerciseHelper.getTitle
			// with question type "3". Other types show the name unchanged.
			if(searchType.id == 2){
				title = ExerciseHelper.getTitle(title, "3");
			}
			textview.setText(title);
		}
	}
}
