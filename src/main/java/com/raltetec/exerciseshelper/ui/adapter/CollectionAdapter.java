/*
 * Lists favourite exercises, each row showing title, time, thumbnail and a checkbox that appears
 * only in edit mode. Selection lives on each Collection as its delete flag. Row taps and checkbox
 * changes update that flag, then report through OnAllSelectedListener whether every item is now
 * marked. setEdit, selectedAll and cancelSelectedAll change the flags of the whole list and
 * refresh it, while getDeletedCollection and removeDeletedCollection read or drop the marked
 * items. Outside edit mode a row tap opens the exercise detail screen for that exercise id.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Collection;
import com.raltetec.exerciseshelper.ui.ExerciseDetailActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends BaseListAdapter<Collection> {
	private boolean isEdit = false; // 是否是编辑模式
	/**
	 * May be null; every place that reports selection checks it first.
	 */
	private OnAllSelectedListener onAllSelectedListener;
	
	public CollectionAdapter(Context context,OnAllSelectedListener onAllSelectedListener){
		super(context);
		this.onAllSelectedListener = onAllSelectedListener;
	}
	
	private void test(){
		List<Collection> list = new ArrayList<Collection>();
		for(int i = 0;i < 10;i++){
			Collection item = new Collection();
			list.add(item);
			item.setFavorite_id(i);
			item.setTitle("小红可以用同样的钱买到3只蛋糕和4只面包，蛋糕贵（）还是面包贵（）" + i);
			item.setThumbnail("http://192.168.0.1");
		}
		setList(list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and builds a new holder for it, then binds the item at this
		// position.
		View v = LayoutInflater.from(mContext).inflate(R.layout.viewholder_collection, null);
		ViewHolder viewHolder = new ViewHolder(v);
		v.setTag(viewHolder);
		Collection collection = getItem(position);
		viewHolder.fillView(collection);
		return v;
	}
	
	/**
	 * Recomputes the all-selected state from the flags and forwards it to the listener, if there
	 * is one.
	 */
	protected void checkAllSelected(){
		if(onAllSelectedListener != null){
			onAllSelectedListener.onAllSelected(isAllSelected());
		}
	}
	
	public boolean isEdit() {
		return isEdit;
	}
	
	/**
	 * Reports true directly, since every flag has just been set.
	 */
	public void selectedAll(){
		for(Collection item : list){
			item.setDelete(true);
		}
		if(onAllSelectedListener != null){
			onAllSelectedListener.onAllSelected(true);
		}
		notifyDataSetChanged();
	}
	
	public void cancelSelectedAll(){
		for(Collection item : list){
			item.setDelete(false);
		}
		if(onAllSelectedListener != null){
			onAllSelectedListener.onAllSelected(false);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Stops at the first unmarked item. With three items where the second is unmarked, it returns
	 * false at the second. An empty list returns true.
	 */
	public boolean isAllSelected(){
		for(Collection item : list){
			if(!item.isDelete()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only an actual mode change does anything. Leaving edit mode clears every mark, so the next
	 * edit session starts with nothing selected. Entering edit mode keeps the flags as they are.
	 */
	public void setEdit(boolean isEdit) {
		if(this.isEdit != isEdit){
			if(!isEdit){
				for(Collection collection : list){
					collection.setDelete(false);
				}
			}
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}
	}

	/**
	 * Marked items are gathered first and removed in a second loop, because removing from the list
	 * during its own for-each would throw ConcurrentModificationException.
	 */
	public void removeDeletedCollection(){
		List<Collection> resultList = new ArrayList<Collection>();
		for(Collection collection : list){
			if(collection.isDelete()){
				resultList.add(collection);
			}
		}
		synchronized (list) {
			for(Collection collection : resultList){
				list.remove(collection);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list, so the caller can keep it after removeDeletedCollection shrinks the
	 * adapter's list.
	 */
	public List<Collection> getDeletedCollection(){
		List<Collection> resultList = new ArrayList<Collection>();
		for(Collection collection : list){
			if(collection.isDelete()){
				resultList.add(collection);
			}
		}
		return resultList;
	}
	/**
	 * Looks up the row's child views once at construction and binds one Collection to them in
	 * fillView.
	 */
	class ViewHolder {
		private TextView contentTv;
		private TextView dateTv;
		private ImageView imageview;
		private CheckBox deleteCb;
		private View view;
		public ViewHolder(View view) {
			this.view = view;
			this.contentTv = (TextView) view.findViewById(R.id.content_tv);
			this.dateTv = (TextView) view.findViewById(R.id.date_tv);
			this.imageview = (ImageView) view.findViewById(R.id.imageview);
			this.deleteCb = (CheckBox) view.findViewById(R.id.delete_cb);
		}

		public void fillView(final Collection collection) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isEdit){
						// Toggling the box also fires the change listener set further down, which
						// stores the same flag and reports again.
						collection.setDelete(!deleteCb.isChecked());
						deleteCb.setChecked(!deleteCb.isChecked());
						checkAllSelected();
					}else{
						Intent intent = new Intent(mContext,ExerciseDetailActivity.class);
						intent.putExtra("id",collection.getExercises_id());
						mContext.startActivity(intent);
						
					}
				}
			});
			
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnFail(R.drawable.banner_default);
			builder.showStubImage(R.drawable.banner_default);
			String imageSrc = collection.getThumbnail();
			//如果没有图片,隐藏
			if(TextUtils.isEmpty(imageSrc)){
				imageview.setVisibility(View.GONE);
				ImageLoader.getInstance().loadImage(collection.getThumbnail(),new MyImageBackGroundListener(builder.build(),imageview));
				
			}else{
				imageview.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().loadImage(collection.getThumbnail(),new MyImageBackGroundListener(builder.build(),imageview));
			}
			 ImageLoader.getInstance().loadImage(collection.getThumbnail(),new MyImageBackGroundListener(builder.build(),imageview));
			contentTv.setText( collection.getTitle());
			// The checkbox follows the adapter's current mode, so the refresh in setEdit shows or
			// hides it on every row.
			if(isEdit){
				deleteCb.setVisibility(View.VISIBLE);
			}else{
				deleteCb.setVisibility(View.GONE);
			}
			dateTv.setText(collection.getTime());
			// The box is checked from the stored flag before any listener is attached, so
			// restoring the state does not call checkAllSelected.
			deleteCb.setChecked(collection.isDelete());
			deleteCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					collection.setDelete(isChecked);
					checkAllSelected();
				}
			});
		}
	}
	
	/**
	 * Implemented by the screen that owns the list, to learn the all-selected state after each
	 * change.
	 */
	public interface OnAllSelectedListener{
		/**
		 * 通知是否所有的项都已经选中
		 */
		public void onAllSelected(boolean isAllSelected);
	}
	
}
