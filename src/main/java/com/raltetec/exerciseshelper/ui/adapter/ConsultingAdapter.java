/*
 * Fills the news list rows through a holder attached to each reused view. A tap on a row opens the
 * detail screen and passes the item id as text in the "id" extra.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Consulting;
import com.raltetec.exerciseshelper.ui.ConsultingActivity;

/**
 * 资讯列表，点击一行打开该资讯的详情
 */
public class ConsultingAdapter extends BaseListAdapter<Consulting> {

	public ConsultingAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, and the holder is attached as the tag, so later reuse skips
			// inflating and view lookups.
			convertView = inflate.inflate(R.layout.viewholder_consulting, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Consulting cs = getItem(position);
		holder.fillView(cs);
		// A new listener is set on each bind, so a recycled row opens the item now shown, not the
		// one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ConsultingActivity.class);
				// The id is sent as a String, so the receiving screen must read a String extra.
				intent.putExtra("id", String.valueOf(cs.getInformation_id()));
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
