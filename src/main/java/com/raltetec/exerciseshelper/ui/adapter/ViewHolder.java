/*
 * Binds one Consulting item to a row view, finding the title and content text views once in the
 * constructor so fillView only sets text and visibility.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Consulting;

class ViewHolder {
	
	private View view;
	private TextView titleTv;
	private TextView contentTv;
	
	public ViewHolder(View view) {
		this.view =  view;
		titleTv = (TextView) view.findViewById(R.id.title_tv);
		contentTv = (TextView) view.findViewById(R.id.content_tv);
	}


	public void fillView(Consulting cs) {
		titleTv.setText(cs.getInformation_name());
		// A null or empty description hides the content view with GONE, so the row collapses to
		// its title alone.
		if(TextUtils.isEmpty(cs.getDescription())){
			contentTv.setVisibility(View.GONE);
		}else{
			contentTv.setVisibility(View.VISIBLE);
			contentTv.setText(cs.getDescription());
		}
	}
}
