/*
 * Supplies one page of emotion icons to a GridView. The page's Emotion list comes from
 * EmotionInfoManager.getPagingEmotionList(groupId, fullPage, nowPage), and adapterChanged reloads
 * it for another group or page and refreshes the grid. Each cell shows the emotion's default
 * bitmap and carries its code as the view tag, and getEmotionByPosition maps a clicked position
 * back to its Emotion.
 */
package raltetec.framework.view.emotion.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mstpad.R;

import java.util.List;

import raltetec.framework.view.emotion.lib.Emotion;
import raltetec.framework.view.emotion.lib.EmotionAnimation;
import raltetec.framework.view.emotion.lib.EmotionAnimationManager;
import raltetec.framework.view.emotion.lib.EmotionInfoManager;

public class EmotionGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<Emotion> nowPageEmotionList; // 该表情界面需要展示的
	private LayoutInflater layoutInflater;

	public EmotionGridViewAdapter(Context ctx, int groupId, int fullPage,
			int nowPage) {
		context = ctx;
		layoutInflater = LayoutInflater.from(context);
		nowPageEmotionList = EmotionInfoManager.getInstance()
				.getPagingEmotionList(groupId, fullPage, nowPage);
	}
	
	@Override
	public int getCount() {
		return nowPageEmotionList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Emotion; callers needing the Emotion use
		// getEmotionByPosition.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled cells are reused; only a missing convertView is inflated.
			convertView = layoutInflater.inflate(R.layout.emo_row, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.emo_view);

		Emotion emotion = nowPageEmotionList.get(position);
		convertView.setTag(emotion.getCode());
		
		EmotionAnimation eAnimation = EmotionAnimationManager.getInstance().getEmotionAnimation(context,emotion);
		
		// A listener is added on every bind. When loading succeeds, the grid is notified, so cells
		// are bound again and re-read getDefaultBitmap.
		eAnimation.addOnEmAnimaLoadSuccessListener(new EmotionAnimation.OnEmAnimaLoadSuccessListener() {
			
			@Override
			public void onLoadSuccess() {
				notifyDataSetChanged();
			}
		});
		imageView.setImageBitmap(eAnimation.getDefaultBitmap());
		
		return convertView;
	}

	/**
	 * The parameter order differs from the constructor, with fullPage before groupId, while the
	 * paging lookup takes groupId first.
	 */
	public void adapterChanged(int fullPage, int groupId, int nowPage) {
		nowPageEmotionList = EmotionInfoManager.getInstance()
				.getPagingEmotionList(groupId, fullPage, nowPage);
		this.notifyDataSetChanged();
	}

	public Emotion getEmotionByPosition(int position) {
		Emotion emotion = null;
		// Out-of-range positions, including -1, return null instead of throwing.
		if(position>=0 && position<nowPageEmotionList.size()){
			emotion = nowPageEmotionList.get(position);
		}
		return emotion;
	}

}
