/*
 * Rebuilds its children each time a topic list is set: one inflated row per ExerciseTopic, in list
 * order. Tapping a row opens ExerciseTopicActivity with that topic's id in the "id" extra.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseTopic;
import com.raltetec.exerciseshelper.ui.ExerciseTopicActivity;

import java.util.List;

public class RecommendTopicView extends LinearLayout {
	private Context context;
	private List<ExerciseTopic> topicList;
	public RecommendTopicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecommendTopicView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context){
		this.context = context;
	}
	public List<ExerciseTopic> getTopicList() {
		return topicList;
	}
	public void setTopicList(List<ExerciseTopic> topicList) {
		this.topicList = topicList;
		// Old rows are removed first, so a repeated call replaces the rows instead of adding more.
		// A null list throws in addViewByTopic.
		this.removeAllViews();
		addViewByTopic();
	}
	private void addViewByTopic(){
		for(int i=0;i<topicList.size();i++){
			// Declared final so that each row's click listener keeps its own topic.
			final ExerciseTopic topic = topicList.get(i);
			View topicView = LayoutInflater.from(context).inflate(R.layout.viewholder_execies_topic, null);
			topicView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ExerciseTopicActivity.class);
					intent.putExtra("id", topic.getTopic_id());
					context.startActivity(intent);
				}
			});
			this.addView(topicView);
			ViewHolder viewHolder = new ViewHolder(topicView);
			viewHolder.fillView(topic);
		}
	}
}
