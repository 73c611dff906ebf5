/*
 * Shows a two-level catalog as one flat list, where each Directory takes a header row followed by
 * one row per child SubDirectory. setList walks the list once to record each directory's first and
 * last row index and the total row count. getDirectory maps a row index back to a header or a
 * child by scanning those ranges. Rows are bound from the MyDirectory value that getDirectory
 * builds, not from getItem.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Directory;
import com.raltetec.exerciseshelper.bean.SubDirectory;

import java.util.List;

public class ExerciseDirectoryAdapter extends BaseAdapter {

	/**
	 * Total rows, headers plus children, recomputed by setList and returned by getCount.
	 */
	int count = 0;
	protected List<Directory> list;
	protected LayoutInflater inflate;
	protected Context mContext;
	
	public ExerciseDirectoryAdapter(Context context){
		mContext = context;
		if (mContext != null) {
			inflate = LayoutInflater.from(mContext);
		}
	}
	
	/**
	 * The list must be non-null, because the for-each loop dereferences it. Example: directory A
	 * with two children and directory B with none give A rows 0 to 2, B row 3, and a count of 4.
	 */
	public void setList(List<Directory> list) {
		this.list = list;
		count = 0;
		for (Directory directory : list) {
			directory.setMyPosition(count);
			count+=1;
			if (directory.getChild_list() != null && directory.getChild_list().size() != 0) {
				count+=directory.getChild_list().size();
				List<SubDirectory> childList = directory.getChild_list();
				for(SubDirectory subDirectory : childList){
					// Children get their parent's catalog id here, and getDirectory later copies
					// it into child items.
					subDirectory.setParentId(directory.getCatalog_id());
				}
			}
			// When the directory has no children, its last row is the header row itself.
			directory.setMyLastPosition(count-1);
		}
		this.notifyDataSetChanged();
				
	}
	
	@Override
	public int getCount() {
		return count;
	}
	@Override
	public Object getItem(int position) {
		// Always returns null. Callers that need a row's data use getDirectory instead.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  inflate.inflate(R.layout.viewholder_directory, null);
			viewHolder = new ViewHolder();
			viewHolder.init(convertView);
			convertView.setTag(viewHolder);
		}
		viewHolder.fillView(getDirectory(position));
		return convertView;
	}

	public class MyDirectory {
		private long id;
		private long parentId;
		private String name;
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public long getParentId() {
			return parentId;
		}
		public void setParentId(long parentId) {
			this.parentId = parentId;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
	}
	
	/**
	 * Scans the list in order for the directory whose row range holds the position. A header row
	 * copies the directory's own fields. A child row uses child index position minus the header
	 * row minus one, so row 2 in the setList example is A's second child, and its name is indented
	 * by four spaces. A position that falls in no range returns an item with no fields set.
	 */
	public MyDirectory getDirectory(int position){
		MyDirectory item = new MyDirectory();
		for(Directory directory : list){
			if(directory.getMyPosition() <= position && directory.getMyLastPosition()>= position){
				if(directory.getMyPosition() == position){
						item.setParentId(directory.getParentId());
						item.setId(directory.getCatalog_id());
						item.setName(directory.getCatalog_name());
				}else{
					int pos = position-directory.getMyPosition();
					item.setParentId(directory.getChild_list().get(pos-1).getParentId());
					item.setId(directory.getChild_list().get(pos-1).getCatalog_id());
					item.setName("    "+directory.getChild_list().get(pos-1).getCatalog_name());
				}
				break;
			}
		}
		return item;
	}
	
	class ViewHolder {
		TextView textview;
		
		void init(View view) {
			textview = (TextView) view.findViewById(R.id.textview);
		}
	
		void fillView(MyDirectory item) {
			textview.setText(item.getName());
		}
	}
}
