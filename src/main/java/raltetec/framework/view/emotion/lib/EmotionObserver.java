/*
 * A view that shows emotion spans, polled by the refresh thread and asked for its context.
 */
package raltetec.framework.view.emotion.lib;

import android.content.Context;

import java.util.Observer;

/**
 * @ClassName: EmotionObserver 
 * @Description: 表情代理者 
 */
public interface EmotionObserver extends Observer{
	public void refreshEmotionObserverView();
	
	public Context getViewContext();
}
