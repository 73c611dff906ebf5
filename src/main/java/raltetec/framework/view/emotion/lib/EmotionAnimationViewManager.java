/*
 * Keeps the set of observers that show emotion animations and one background Refresh thread. Every
 * 200 ms the thread calls refreshEmotionObserverView on a snapshot of that set. It starts when an
 * observer is added while none is running and stops once the set becomes empty.
 */
package raltetec.framework.view.emotion.lib;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Iterator;

/**
 * @ClassName: EmotionAnimationViewManager 
 * @Description: 表情动画绘图管理 
 *
 */
public class EmotionAnimationViewManager {
	private static Refresh refresh;//刷新器
	/**
	 * Guarded by the class lock, which addWidget, removeWidget and Refresh's copy all take.
	 */
	static HashSet<EmotionObserver> textSet = new HashSet<EmotionObserver>();
	
	/**
	 * 将需要更新表情的TextView添加进来
	 * @param text
	 */
	public synchronized static void addWidget(EmotionObserver text){
		if(!textSet.contains(text)){			
			textSet.add(text);
			
	        // A Thread can be started only once, so a stopped Refresh is replaced by a new one.
	        if(refresh==null||!refresh.isRun()){
	        	refresh=new Refresh();
	        	refresh.setPower(true);
	        }        
		}
	}
	
	/**
	 * 将指定的TextView移除该更新表情的队列
	 * @param text
	 */
	public synchronized static void removeWidget(EmotionObserver text){
		if(textSet.contains(text)){
			textSet.remove(text);
			
			//没有需要更新动画表情的TextView时，退出刷新线程
			if(textSet.size()==0&&refresh!=null){
				refresh.setPower(false);
			}
		}		
	}
	
	/**
	 * @ClassName: Refresh 
	 * @Description: 负责刷新手动设置为需要监控表情动画更新的控件
	 *
	 */
	static class Refresh extends Thread{
		private volatile boolean power=false;
		
		public Refresh(){			
		}
		
		@Override
		public void run() {
			while(power){
				SystemClock.sleep(EmotionAnimation.EMOTION_ANIMATION_INTERVAL);
				
				HashSet<EmotionObserver> textSetClone;
				// Copying under the class lock lets addWidget and removeWidget run while the loop
				// calls observers.
				synchronized (EmotionAnimationViewManager.class) {
					textSetClone=(HashSet<EmotionObserver>) textSet.clone();
				}
				
				Iterator<EmotionObserver> iterator=textSetClone.iterator();
				while(iterator.hasNext()){
					// Runs on the Refresh thread, not the UI thread.
					iterator.next().refreshEmotionObserverView();
				}
			}
		}

		/**
		 * @return the power
		 */
		public boolean isRun() {
			return power;
		}

		/**
		 * @param power 是否开启，设为false会停止刷新
		 */
		public void setPower(boolean power) {
			this.power = power;
			
			if(this.power)
				this.start();
		}		
	}
}
