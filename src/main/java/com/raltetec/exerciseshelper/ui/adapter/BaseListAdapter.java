/*
 * Base adapter for list screens that keeps the list and the inflater. Subclasses write only
 * getView. The list may stay null until data arrives; the counting and adding methods handle that
 * case, and they create an ArrayList when they first need one.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类: 持有数据 list(可为 null), 子类只需实现 getView。
 * setList、addList、add 会刷新列表; addAll、removeAll 不刷新, 由调用者刷新。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater inflate;
	protected List<T> list;

	public BaseListAdapter(Context context) {
		mContext = context;
		inflate = LayoutInflater.from(context);
	}

	/** 直接使用传入的 list(不复制) */
	public void setList(List<T> list) {
		// Later changes made to the caller's list show up in the adapter, but the view refreshes
		// only when notified.
		this.list = list;
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return list;
	}

	/** 追加到末尾 */
	public void addList(List<T> list) {
		// Reuses addAll, which ignores a null argument, and then refreshes.
		addAll(list);
		notifyDataSetChanged();
	}

	/** 插入到 index 位置 */
	public void addList(List<T> list, int index) {
		if (list != null) {
			if (this.list == null) {
				this.list = new ArrayList<T>();
			}
			// index must lie between 0 and the current size, or addAll throws
			// IndexOutOfBoundsException. For example, on an empty list only 0 is valid.
			this.list.addAll(index, list);
		}
		// The refresh runs even when the argument is null and nothing changed.
		notifyDataSetChanged();
	}

	public void add(T item) {
		if (list == null) {
			list = new ArrayList<T>();
		}
		list.add(item);
		notifyDataSetChanged();
	}

	public void addAll(List<T> list) {
		if (list != null) {
			if (this.list == null) {
				this.list = new ArrayList<T>();
			}
			// No refresh here; the caller calls notifyDataSetChanged after its changes.
			this.list.addAll(list);
		}
	}

	public void removeAll() {
		if (list != null) {
			// The list is cleared in place, so a list passed to setList is emptied too.
			list.clear();
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		// Called only for positions below getCount, so the list is non-null whenever this runs.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when items move.
		return position;
	}
}
