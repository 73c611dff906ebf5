/*
 * Lists account history entries that are either recharge records or payment records. fillView
 * checks the runtime subtype to choose the icon, the title string, a description built from a
 * coded field and the price, and the date, which comes from getCreate_timeFormat. Row views are
 * recycled with their ViewHolder as the tag.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.HistoryRecord;
import com.raltetec.exerciseshelper.bean.PayRecord;
import com.raltetec.exerciseshelper.bean.RechargeRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryRecordAdapter extends BaseListAdapter<HistoryRecord>{

	public HistoryRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  LayoutInflater.from(mContext).inflate(R.layout.viewholder_history_record, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		viewHolder.fillView(getItem(position));
		return convertView;
	}
	class ViewHolder {
		private View view;
		private TextView 
		titleTv,
		contentTv,
		dateTv;
		private ImageView imageview;
		
		public ViewHolder(View view){
			this.view = view;
			titleTv = (TextView) view.findViewById(R.id.title_tv);
			contentTv = (TextView) view.findViewById(R.id.content_tv);
			dateTv = (TextView) view.findViewById(R.id.date_tv);
			imageview = (ImageView) view.findViewById(R.id.imageview);
		}
		
		public void fillView(HistoryRecord record){
			// Only RechargeRecord and PayRecord are handled. Any other HistoryRecord subtype sets
			// nothing, so a recycled row keeps the text it showed last.
			if(record instanceof RechargeRecord){
				RechargeRecord myRecord = (RechargeRecord)record;
				imageview.setBackgroundResource(R.drawable.recharge_history_icon);
				titleTv.setText(R.string.recharge);
				String str = "未知";
				// payWay codes "1" and "2" select fixed labels. Any other value, including null,
				// keeps the default label, because the constant sits on the left of equals.
				if("1".equals(myRecord.payWay)){
					str = "支付宝";
				}else if("2".equals(myRecord.payWay)){
					str = "银联";
				}
				// The price is divided by 100f before printing, so a stored 1250 appears as 12.5.
				contentTv.setText(str+"充值"+myRecord.price/100f+"元");
				dateTv.setText(getCreate_timeFormat(myRecord.createTime));
			}else if( record instanceof PayRecord){
				PayRecord myRecord = (PayRecord)record;
				imageview.setBackgroundResource(R.drawable.pay_history_icon);
				titleTv.setText(R.string.pay);
				String str = "未知消费";
				// orderType codes "1", "3" and "5" map to their labels. Other codes, such as "2"
				// or null, keep the default label.
				if("1".equals(myRecord.orderType)){
					str = "购买文字解析消费";
				}else if("3".equals(myRecord.orderType)){
					str = "购买视频消费";
				}else if("5".equals(myRecord.orderType)){
					str = "开通会员消费";
				}
				contentTv.setText(str+myRecord.price/100f+"元");
				dateTv.setText(getCreate_timeFormat(myRecord.createTime));
			}
		}
	}
	/**
	 * Treats create_time as milliseconds since the epoch and formats it as year-month-day in the
	 * device's default time zone, so 0 gives 1970-01-01 under UTC. A new formatter is created on
	 * each call.
	 */
	public String getCreate_timeFormat(long create_time){
		Date date = new Date(create_time); 
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd");
		return simpleDateFormat.format(date);
	}
}
