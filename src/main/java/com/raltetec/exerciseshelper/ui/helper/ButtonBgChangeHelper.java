/*
 * Keeps a group of buttons in which only one is selected at a time, like a tab bar. Each added
 * button gets this helper as its click listener. onClick clears the selection on every listed
 * button, selects the clicked one and tells the optional listener. getSelectButton reads the
 * selection back by scanning the list.
 */
package com.raltetec.exerciseshelper.ui.helper;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是按钮切换的帮助
 */
public class ButtonBgChangeHelper implements View.OnClickListener{
	/** 按钮选中监听器 */
	public interface OnButtonSelectedListener {
		public void onButtonSelected(Button button);
	}

	/**
	 * Buttons are scanned in insertion order, and duplicates are not filtered out.
	 */
	List<Button> btnList = new ArrayList<Button>();
	private OnButtonSelectedListener onButtonSelectedListener;

	public ButtonBgChangeHelper() {
	}

	public ButtonBgChangeHelper(OnButtonSelectedListener onButtonSelectedListener, Button... buttonArray) {
		setOnButtonSelectedListener(onButtonSelectedListener);
		addBtnList(buttonArray);
	}
	
	/** 添加一组按钮, 此时第一个按钮为默认选中按钮 */
	public void addBtnList(Button... buttonArray) {
		for (int i = 0; i < buttonArray.length; i++) {
			Button button = buttonArray[i];
			// The first button is selected automatically only when the list was empty and a
			// listener is already set. Without a listener no button starts selected, and
			// getSelectButton throws until a button is clicked.
			if (i == 0 && onButtonSelectedListener !=null && btnList.size() == 0) {
				onClick(button);
			}
			btnList.add(button);
			button.setOnClickListener(this);
		}
	}

	/** 设置一组按钮, 先清空原有按钮 */
	public void setBtnList(Button... buttonArray) {
		// Buttons removed here keep this click listener and their selected state.
		btnList.clear();
		addBtnList(buttonArray);
	}
	
	/** 按钮单击 */
	@Override
	public void onClick(View v) {
		for (Button button : btnList) {
			if (button.isSelected()) {
				button.setSelected(false);
			}
		}
		v.setSelected(true);
		if (onButtonSelectedListener !=null) {
			onButtonSelectedListener.onButtonSelected((Button) v);
		}
	}
	
	/** 获取已选中的按钮 */
	public Button getSelectButton() {
		for (Button button : btnList) {
			if (button.isSelected()) {
				return button;
			}
		}
		throw new RuntimeException("must have one button selected!");
	}

	/** 获取按钮选项监听器 */
	public OnButtonSelectedListener getOnButtonSelectedListener() {
		return onButtonSelectedListener;
	}

	/** 设置按钮选项监听器 */
	public void setOnButtonSelectedListener(OnButtonSelectedListener onButtonSelectedListener) {
		this.onButtonSelectedListener = onButtonSelectedListener;
	}
	
}
