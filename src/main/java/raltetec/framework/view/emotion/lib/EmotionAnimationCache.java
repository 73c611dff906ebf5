package raltetec.framework.view.emotion.lib;

import android.support.v4.util.LruCache;

/**
 * @ClassName: EmotionAnimationCache
 * @Description: 缓冲表情动画
 */
public class EmotionAnimationCache extends LruCache<String, EmotionAnimation> {
    /**
     * Budget in bytes, since sizeOf returns getSize as it was at put. 512 * 1024 = 524288, which holds 512 frames
     * of 1024 bytes.
     */
    static final int DEFAULT_CACHE_SIZE = 512 * 1024;

    public EmotionAnimationCache() {
        super(DEFAULT_CACHE_SIZE);
    }

    @Override
    protected int sizeOf(String key, EmotionAnimation value) {
        // Frames decoded after the put must not change what is taken back at removal.
        if (value.cacheSize < 0) {
            value.cacheSize = value.getSize();
        }
        return value.cacheSize;
    }

    public EmotionAnimation getEmotionAnimation(String code) {
        return this.get(code);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, EmotionAnimation oldValue, EmotionAnimation newValue) {
        // Only evictions free the decoder. Removing an entry or replacing it leaves the old
        // animation as it is.
        if (evicted) {
            if (!oldValue.isRecycle()) {
                oldValue.recycle();
                System.gc();
            }
        }

        super.entryRemoved(evicted, key, oldValue, newValue);
    }
}
