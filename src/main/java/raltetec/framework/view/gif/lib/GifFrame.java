/*
 * Holds one decoded GIF frame: its composed bitmap, its display time and its position in the
 * sequence.
 */
package raltetec.framework.view.gif.lib;

import android.graphics.Bitmap;

/**
 * GIF的一帧 image是合成好的整幅画面
 */
public class GifFrame {
	public Bitmap image;
	/** 帧号，从1开始 */
	public int frameIndex;
	/** 本帧的显示时间，毫秒 */
	public int delay;

	public GifFrame(Bitmap image, int delay, int frameIndex) {
		this.image = image;
		this.delay = delay;
		this.frameIndex = frameIndex;
	}
}
