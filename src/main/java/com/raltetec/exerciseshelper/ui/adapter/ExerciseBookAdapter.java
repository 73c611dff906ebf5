/*
 * Lays out exercise books three to a row in a list. getCount turns the book count into a row
 * count, getView picks up to three books for a row, and the inner ViewHolder binds each book's
 * cover and name into one of three cells. Each cell's layout carries its book as a tag, and the
 * adapter itself is every cell's click listener, opening the section screen for that book. Covers
 * load asynchronously and are matched to cells through the URL stored as the image view's tag.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.ExerciseBook;
import com.raltetec.exerciseshelper.ui.ExerciseSectionActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import raltetec.framework.tools.StringUtil;

/**
 * Rows come from BaseListAdapter's list. This class only regroups that list into triples and
 * handles cell clicks.
 */
public class ExerciseBookAdapter extends BaseListAdapter<ExerciseBook> implements View.OnClickListener{

	public ExerciseBookAdapter(Context context) {
		super(context);
	}
	
	@Override
	public int getCount() {
		int size = 0;
		if (list == null){
			size = 0;
		} else {
			// The row count is the book count divided by three, rounded up: 7 books give 7/3 = 2,
			// plus one for the remainder, so 3 rows.
			size = list.size()/3; 
			if (list.size() % 3 != 0){
				size += 1;
			}
		}
		return size;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  inflate.inflate(R.layout.viewholder_exercise_book, null);
			viewHolder = new ViewHolder();
			viewHolder.init(convertView);
			convertView.setTag(viewHolder);
		}
		int listSize = list.size();
		// Row p shows list indexes 3p, 3p+1 and 3p+2, and the size checks pass null for slots past
		// the end. With 7 books, row 2 gets index 6 and two nulls.
		int listPos = position*3;
		viewHolder.fillView(list.get(listPos), listSize > listPos+1?list.get(listPos+1):null, listSize > position*3+2?list.get(position*3+2):null);
		return convertView;
	}

	class ViewHolder {
		LinearLayout book_ll1, book_ll2,book_ll3;
		ImageView imageview1, imageview2, imageview3;
		TextView textview1, textview2, textview3;

		void init(View view) {
			book_ll1 = (LinearLayout) view.findViewById(R.id.book_ll1);
			imageview1 = (ImageView) view.findViewById(R.id.imageview1);
			textview1 = (TextView) view.findViewById(R.id.textview1);
			book_ll2 = (LinearLayout) view.findViewById(R.id.book_ll2);
			imageview2 = (ImageView) view.findViewById(R.id.imageview2);
			textview2 = (TextView) view.findViewById(R.id.textview2);
			book_ll3 = (LinearLayout) view.findViewById(R.id.book_ll3);
			imageview3 = (ImageView) view.findViewById(R.id.imageview3);
			textview3 = (TextView) view.findViewById(R.id.textview3);
		}

		/**
		 * The first slot is filled on every row getCount creates. Only the second and third slots
		 * can be null, and only on the last row.
		 */
		void fillView(ExerciseBook exercise1, ExerciseBook exercise2, ExerciseBook exercise3) {
			// The failure image and the placeholder image are both the book background drawable,
			// and all three cells of the row share this builder.
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnFail(R.drawable.book_bg);
			builder.showStubImage(R.drawable.book_bg);
			
			book_ll1.setTag(exercise1);
			// The cover is reloaded only when the cell has no URL tag yet or holds a different
			// URL, so rebinding the same book to a recycled row does not restart the load.
			if(imageview1.getTag() == null || !StringUtil.isEquals((String)imageview1.getTag(), exercise1.getCover_picture())){
				displayImageView(imageview1, exercise1, builder); 
			}
			textview1.setText(exercise1.getBook_name());
			// The adapter handles the click and reads the book back from the layout's tag in
			// onClick.
			book_ll1.setOnClickListener(ExerciseBookAdapter.this);
			book_ll1.setTag(exercise1);
			
			if(exercise2 != null){
				book_ll2.setVisibility(View.VISIBLE);
				if(imageview2.getTag() == null || !StringUtil.isEquals((String)imageview2.getTag(), exercise2.getCover_picture())){
					displayImageView(imageview2, exercise2, builder); 
				}
				textview2.setText(exercise2.getBook_name());
				book_ll2.setOnClickListener(ExerciseBookAdapter.this);
				book_ll2.setTag(exercise2);
			}else{
				// INVISIBLE rather than GONE keeps the empty cell's space, so the remaining cells
				// of a short last row stay in their columns.
				book_ll2.setVisibility(View.INVISIBLE);
			}
			
			if(exercise3 != null){
				book_ll3.setVisibility(View.VISIBLE);
				if(imageview3.getTag() == null || !StringUtil.isEquals((String)imageview3.getTag(), exercise3.getCover_picture())){
					displayImageView(imageview3, exercise3, builder); 
				}
				textview3.setText(exercise3.getBook_name());
				book_ll3.setOnClickListener(ExerciseBookAdapter.this);
				book_ll3.setTag(exercise3);
			}else{
				book_ll3.setVisibility(View.INVISIBLE);
			}
		}
		
		//加载书本封面
		private void displayImageView(ImageView imageview, ExerciseBook exercise, DisplayImageOptions.Builder builder){
			// Every cover is forced to GlobalVars.book_width by GlobalVars.book_height, and a view
			// without layout params gets new ones of that size.
			ViewGroup.LayoutParams params = imageview.getLayoutParams();  
			if (params == null) {
				params = new ViewGroup.LayoutParams(GlobalVars.book_width, GlobalVars.book_height);
			} else {
				params.width= GlobalVars.book_width;
				params.height = GlobalVars.book_height;
			}
			imageview.setLayoutParams(params);
			// The URL is tagged before loading so the next fillView can compare against it, and a
			// late load for a book the recycled view no longer shows is not drawn.
			imageview.setTag(exercise.getCover_picture());
			// This anonymous subclass overrides onLoadingComplete, so the bitmap is applied only
			// while the tag still matches the loaded URI.
			ImageLoader.getInstance().loadImage(exercise.getCover_picture(), new MyImageBackGroundListener(builder.build(), imageview){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (StringUtil.isEquals((String) imageview.getTag(), imageUri)) {
						imageview.setImageBitmap(loadedImage);
						// FIT_XY stretches the bitmap to exactly the fixed cover size, ignoring
						// its aspect ratio.
						imageview.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mContext, ExerciseSectionActivity.class);
		intent.putExtra("id", ((ExerciseBook)v.getTag()).getBook_id());
		mContext.startActivity(intent);
	}
}
