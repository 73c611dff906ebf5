/*
 * Pager adapter for the news-page banners. Each page is a new ImageView, filled asynchronously by
 * ImageLoader and then added to the pager. The view itself is the page key, so destroyItem removes
 * exactly the view that instantiateItem returned. A tap on a banner opens its linked news item and
 * passes the id as text in the "id" extra. The list may be null until setBannerList is called, and
 * the pager then shows no pages.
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
import com.raltetec.exerciseshelper.bean.ConsultingBanner;
import com.raltetec.exerciseshelper.indicator.IndicatorPagerAdapter;
import com.raltetec.exerciseshelper.ui.ConsultingActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import java.util.List;

/**
 * 资讯页的轮播图，点击打开对应的资讯详情
 */
public class ConsultingBannerAdapter extends IndicatorPagerAdapter {
	private List<ConsultingBanner> bannerList;
	private Context context;

	public ConsultingBannerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager is empty before the data arrives.
		return bannerList == null ? 0 : bannerList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches the ImageView returned by instantiateItem, which is the page's key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// The position is always below getCount, so the list is non-null here.
		final ConsultingBanner banner = bannerList.get(position);
		ImageView imageview = new ImageView(context);
		imageview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The default banner shows while loading and when loading fails. The image is loaded
		// without an ImageView target, and the listener gets the view and these options to show
		// the result.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.banner_default);
		builder.showStubImage(R.drawable.banner_default);
		ImageLoader.getInstance().loadImage(banner.getBanner_picture(),
				new MyImageBackGroundListener(builder.build(), imageview));
		((ViewPager) container).addView(imageview);
		// The listener captures this page's banner, so each page opens its own news item.
		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ConsultingActivity.class);
				intent.putExtra("id", String.valueOf(banner.getAssociate_id()));
				context.startActivity(intent);
			}
		});
		// The view is returned as the key, which isViewFromObject and destroyItem both rely on.
		return imageview;
	}

	/**
	 * Removes the same ImageView that instantiateItem added, as the page goes out of the pager's
	 * kept range.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}

	public void setBannerList(List<ConsultingBanner> bannerList) {
		// The caller's list is kept as given; the pager refreshes through notifyDataSetChanged.
		this.bannerList = bannerList;
		notifyDataSetChanged();
	}
}
