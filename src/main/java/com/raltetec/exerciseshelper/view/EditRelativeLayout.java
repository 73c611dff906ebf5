/*
 * Inflates an input row that holds an EditText (content_et) and a clear button (remove_iv), then
 * applies the styled attributes. The layout registers itself as the field's focus and text
 * listener and as the button's click listener. The button is shown only while the field has focus
 * and contains text, and a click on it empties the field. The container's selected state follows
 * the field's focus, so a selector background can mark the active field.
 */
package com.raltetec.exerciseshelper.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltetec.exerciseshelper.R;

public class EditRelativeLayout extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher {
	private ImageView imageview;
	private Context context;
	private EditText editText;
	public EditRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	public EditRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}
	public EditRelativeLayout(Context context) {
		super(context);
		init(context,null);
	}
	@SuppressLint("Recycle")
	private void init(Context context,AttributeSet attrs) {
		this.context = context;
		TypedArray typedArray = null;
		if(attrs!=null){
			// Attributes are read only when an AttributeSet is given; the plain-context
			// constructor always uses view_edit_input.
			typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditRelativeLayout);
		}
		if(typedArray==null){
			LayoutInflater.from(context).inflate(R.layout.view_edit_input, this);
		}else{
			// Any layout chosen through erl_a_layout must contain content_et and remove_iv.
			// Otherwise the lookups below return null and the listener setup throws.
			int layoutid = typedArray.getResourceId(R.styleable.EditRelativeLayout_erl_a_layout, R.layout.view_edit_input);
			LayoutInflater.from(context).inflate(layoutid, this);
		}
		this.editText = (EditText) findViewById(R.id.content_et);
		this.imageview = (ImageView) findViewById(R.id.remove_iv);
		
		// The default background is set before the attributes are read, so a drawable in
		// erl_b_background replaces it.
		imageview.setVisibility(View.INVISIBLE);
		setBackgroundResource(R.drawable.input_edit_bg);
		if(typedArray!=null){
			// Only the attributes that are actually set are visited, so each case runs just for
			// values present in the XML.
			int count = typedArray.getIndexCount();
			for(int i=0;i<count;i++){
				int index = typedArray.getIndex(i);
				switch (index) {
				case R.styleable.EditRelativeLayout_erl_b_background:
					Drawable select_drawable = typedArray.getDrawable(R.styleable.EditRelativeLayout_erl_b_background);
					this.setBackgroundDrawable(select_drawable);
					break;
				case R.styleable.EditRelativeLayout_erl_c_hint:
					CharSequence hint = typedArray.getText(R.styleable.EditRelativeLayout_erl_c_hint);
					editText.setHint(hint);
					break;
				case R.styleable.EditRelativeLayout_erl_d_textColor:
					int textColor = typedArray.getColor(R.styleable.EditRelativeLayout_erl_d_textColor, android.R.color.black);
					editText.setTextColor(textColor);
					break;
				case R.styleable.EditRelativeLayout_erl_e_inputType:
					//默认是普通字符串，1是表示密码模式
					int inputType = typedArray.getInt(R.styleable.EditRelativeLayout_erl_e_inputType, 0);
					// Only the value 1 switches the field to password text. Any other value keeps
					// the input type from the inflated layout.
					if(inputType==1){
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					break;
				default:
					break;
				}
			}
			// Recycled only after every value has been read, since the array cannot be used after
			// this call.
			typedArray.recycle();
		}
		
		editText.setOnFocusChangeListener(this);
		editText.addTextChangedListener(this);
		imageview.setOnClickListener(this);
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus shows the button only if there is text already. Losing focus hides it even
		// when text remains.
		if(hasFocus){
			this.setSelected(true);
			//显示X按钮
			if(editText.getText().length()>0){
				imageview.setVisibility(View.VISIBLE);
			}
		}else{
			this.setSelected(false);
			imageview.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		// Emptying the text fires onTextChanged with length 0, which hides the button.
		editText.setText("");
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text changes show or hide the button without checking focus, so typing while another
		// view has focus can still show it.
		if(s.length()==0){
			imageview.setVisibility(View.INVISIBLE);
		}else{
			imageview.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	public EditText getEditText() {
		return editText;
	}
	
}
