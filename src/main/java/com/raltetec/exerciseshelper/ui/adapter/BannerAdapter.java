/*
 * Supplies a ViewPager with one full-size ImageView per banner, loading each picture
 * asynchronously with a default drawable shown while loading and on failure. The banners arrive
 * through setBannerList, which refreshes the pager; until then it has no pages. Tapping a page
 * builds an Intent from the banner's type and associated id and starts the matching screen through
 * the context given to the constructor.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Banner;
import com.raltetec.exerciseshelper.indicator.IndicatorPagerAdapter;
import com.raltetec.exerciseshelper.ui.ExerciseSectionActivity;
import com.raltetec.exerciseshelper.ui.ExerciseTopicActivity;
import com.raltetec.exerciseshelper.ui.VideoPlayingActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import java.util.List;

public class BannerAdapter extends IndicatorPagerAdapter {
	private List<Banner> bannerList;
	private Context context;
	
	public BannerAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager requests no items before setBannerList is
		// called.
		return bannerList == null ? 0 : bannerList.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity check is
		// enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		// The pager only asks for positions below getCount, so the list is non-null here.
		final Banner homeBanner = bannerList.get(position);
		ImageView imageview = new ImageView(context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageview.setLayoutParams(params);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.banner_default);
		builder.showStubImage(R.drawable.banner_default);
			// The listener gets both the built options and the target view, and puts the loaded or
			// default image on that view.
			ImageLoader.getInstance()
					.loadImage(
							homeBanner.getBanner_picture(),
							new MyImageBackGroundListener(builder
									.build(),
									imageview));
		((ViewPager) container).addView(imageview);
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The type arrives as a string and must parse as an integer. 1 opens a section, 2
				// a topic, and 3 and 4 open video playback; any other type opens nothing.
				int type = Integer.parseInt(homeBanner.getBanner_type());
				long id = homeBanner.getAssociate_id();
				Intent intent = new Intent();
				switch(type){
				case  1:{
					intent.putExtra("id", id);
					intent.setClass(context,ExerciseSectionActivity.class);
					break;
				}
					
				case 2:{
					intent.putExtra("id", id);
					intent.setClass(context,ExerciseTopicActivity.class);
					break;
				}
					
				case 3:
					{
						intent.putExtra("id", id);
						// Type 3 sends the associated id as "id" and the album id, parsed as a
						// long, as "type"; a non-numeric album id makes the parse throw.
						intent.putExtra("type", Long.parseLong(homeBanner.getAlbum_id()));
						intent.setClass(context,VideoPlayingActivity.class);
						break;
					}
				case 4: {
					// Type 4 moves the associated id into "type" and sends zero as "id":
					// associated id 7 gives id=0, type=7.
					intent.putExtra("id", 0L);
					intent.putExtra("type", id);
					intent.setClass(context,VideoPlayingActivity.class);
					break;
				}
				default:
					return;
				}
				// Only types 1 to 4 get here, because the default case returns first.
				context.startActivity(intent);
			}
		});
		return imageview;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {

		((ViewPager) container).removeView((ImageView)object);
	}
	
	public List<Banner> getBannerList() {
		return bannerList;
	}
	
	public void setBannerList(List<Banner> bannerList) {
		this.bannerList = bannerList;
		// The refresh makes the pager read getCount again and rebuild its pages.
		notifyDataSetChanged();
	}
}
