/*
 * A TextView that renders emotion codes as animated spans and advances their frames whenever the
 * animation manager calls refreshEmotionObserverView. setText clears previous state, finds codes
 * through EmotionAnimationManager, wraps the text in a SpannableString with spans attached, and
 * registers with EmotionAnimationViewManager if the view is visible. The visibility callbacks add
 * or remove that registration, so only shown views that contain emotions are refreshed.
 */
package raltetec.framework.view.emotion;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Observable;

import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.emotion.lib.EmotionAnimation;
import raltetec.framework.view.emotion.lib.EmotionAnimationManager;
import raltetec.framework.view.emotion.lib.EmotionAnimationViewManager;
import raltetec.framework.view.emotion.lib.EmotionInfoManager;
import raltetec.framework.view.emotion.lib.EmotionObserver;

public class EmotionTextView extends TextView implements EmotionObserver{

	private List<EmotionAnimation.EmotionAnimationSpan> eSpans;
	/**
	 * A SpannableString suffices because this text is replaced whole, never edited in place.
	 */
	private SpannableString emotionTextBuilder; // 存储表情文字
	private boolean existenceEmotion = false; // 是否存在表情
	
	public EmotionTextView(Context context) {
		super(context);
	}

	public EmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmotionTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Reset first, so text without codes leaves no stale spans or registration.
		clearEmotionInfo();
		//1.判断表情管理器里是否存在表情资源
		if(EmotionInfoManager.getInstance().isHaveEmotionInfo() && text != null && !StringUtil.isEmpty(text.toString())){
			//2.判断传入的数据里是否存在表情列表
			List<EmotionAnimationManager.EmotionInText> list = EmotionAnimationManager.getInstance()
				.findEmotionListByCodeInText(text);
			if(list != null && list.size() > 0){
				existenceEmotion = true;
				emotionTextBuilder = new SpannableString(text);
				//3.处理表情
				eSpans = EmotionAnimationManager.getInstance().parserEmotion2EmotionAnimationInText(this, emotionTextBuilder, list);
				//4.刷新数据
				super.setText(emotionTextBuilder, type);
				// Both window and view must be visible; otherwise the visibility callbacks
				// register the view later.
				if(this.getWindowVisibility() == VISIBLE && this.getVisibility() == VISIBLE){
					EmotionAnimationViewManager.addWidget(this);
				}
				return;
			}
		}
		//如果 没有表情或者是有管理器里面有表情 后来被刷成了null ，则按原来的插入
		super.setText(text, type);
	}
	
	protected void clearEmotionInfo(){
		eSpans = null;
		existenceEmotion = false;
		emotionTextBuilder = null;
		EmotionAnimationViewManager.removeWidget(this);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Views without emotions never touch the manager on visibility changes.
		if(existenceEmotion){
			//控制动画播放
			if(visibility == View.VISIBLE){
				EmotionAnimationViewManager.addWidget(this);
			}else{
				EmotionAnimationViewManager.removeWidget(this);
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if(existenceEmotion){
			//控制动画播放
			if(visibility == View.VISIBLE){
				EmotionAnimationViewManager.addWidget(this);
			}else{
				EmotionAnimationViewManager.removeWidget(this);
			}
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Re-parses the current text so codes that the manager has just learned become emotions.
	 */
	@Override
	public void update(Observable observable, Object data) {
		//当表情管理器里添加表情时，则刷新一遍数据
		setText(this.getText());
	}

	@Override
	public Context getViewContext() {
		return getContext();
	}

	@Override
	public void refreshEmotionObserverView() {
		//刷新view视图
		if(existenceEmotion && eSpans!=null){
			
			// Each span steps to its next frame; postInvalidate then schedules a redraw and may be
			// called off the UI thread.
			for(EmotionAnimation.EmotionAnimationSpan eSpan : eSpans){
				eSpan.nextDrawable();
			}
			postInvalidate();			
		}else{
			// A view without emotion spans unregisters itself, so the manager stops calling it.
			EmotionAnimationViewManager.removeWidget(this);
		}
	}
}
