/*
 * Decodes one emotion's GIF raw resource and hands its frames to text spans. The constructor
 * starts a GifDecoder that reports back through parseOk. Until it reports completion with
 * frameIndex -1, each span made by getNewEAnimaSpan shows the launcher icon as a single
 * placeholder frame. On completion the handler runs animationLoadAtReadSuccess, which rebuilds
 * every span handed out so far and then fires the load listeners. EmotionAnimationCache reads
 * getSize, cacheSize and isRecycle, and calls recycle when it evicts an instance.
 */
package raltetec.framework.view.emotion.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.style.DynamicDrawableSpan;

import com.mstpad.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import raltetec.framework.view.gif.lib.GifAction;
import raltetec.framework.view.gif.lib.GifDecoder;
import raltetec.framework.view.gif.lib.GifFrame;

/**
 * @ClassName: EmotionAnimation
 * @Description: 表情的Gif动画,已设置的表情动画会被缓冲起来
 */
public class EmotionAnimation implements GifAction {

    //动画每帧的间隔时间
    public final static int EMOTION_ANIMATION_INTERVAL = 200;

    //绑定到文本中的动画表情的宽
    private static int EMOTION_DISPLAY_WIDTH_SIZE_PX = 16;
    //绑定到文本中的动画表情的高
    private static int EMOTION_DISPLAY_HEIGHT_SIZE_PX = 16;

    private Emotion emotion;
    private Context mContext;

    private GifDecoder decoder;
    /**
     * Every span handed out, kept so each can be rebuilt when decoding finishes; it stays null
     * until the first span is made.
     */
    private List<EmotionAnimationSpan> eAnimationSpans;//记录该动画被存放的所有位置
    private List<OnEmAnimaLoadSuccessListener> listeners;//相关监听器
    private boolean isRecycle = false;//是否释放了
    /**
     * Read by getNewEAnimaSpan and by the manager to decide whether a load listener is needed;
     * parseOk sets it to false just before the handler message is sent.
     */
    private boolean isDefaultEmotionToShow = true;//是否显示默认的表情
    /**
     * -1 means not measured yet; EmotionAnimationCache stores getSize here on its first sizeOf
     * call and reuses that value afterwards.
     */
    int cacheSize = -1;//EmotionAnimationCache记下的大小

    /**
     * @param context
     * @param emotion
     * @throws NullPointerException 当context或emotion为null时
     */
    public EmotionAnimation(Context context, Emotion emotion) {
        if (context == null)
            throw new NullPointerException("Context is null");
        if (emotion == null)
            throw new NullPointerException("Emotion is null");

        this.emotion = emotion;
        this.mContext = context;

        // Runs after the field initializers, so handler already exists when the decoder calls
        // parseOk.
        loadAnimationEmotion();
    }

    /**
     * @return the emotion
     */
    public Emotion getEmotion() {
        return emotion;
    }

    public Bitmap getDefaultBitmap() {
        return decoder.getImage();
    }

    /***
     * 加载该表情的动画
     */
    private void loadAnimationEmotion() {
        InputStream is = mContext.getResources().openRawResource(emotion.getSourceId());
        decoder = new GifDecoder(is, this);
        decoder.start();
    }

    /**
     * Spans are rebuilt before listeners fire, so a redraw triggered by a listener already sees
     * the decoded frames instead of the placeholder. Both loops are skipped while their lists are
     * still null.
     */
    public void animationLoadAtReadSuccess() {
        //通知该动画所绑定的所有span更换图片
        if (eAnimationSpans != null) {
            for (EmotionAnimationSpan eSpan : eAnimationSpans) {
                eSpan.replaceDrawables(decoder);
            }
        }

        //成功监听器
        if (listeners != null)
            for (OnEmAnimaLoadSuccessListener listener : listeners) {
                listener.onLoadSuccess();
            }
    }

    /***
     * 添加加载成功监听器
     *
     * @param listener
     */
    public void addOnEmAnimaLoadSuccessListener(OnEmAnimaLoadSuccessListener listener) {
        if (listener != null) {
            if (listeners == null)
                listeners = new ArrayList<EmotionAnimation.OnEmAnimaLoadSuccessListener>();

            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public boolean isDefaultEmotionToShow() {
        return isDefaultEmotionToShow;
    }

    /***
     * 释放资源
     */
    public void recycle() {
        decoder.free();

        isRecycle = true;
    }

    public boolean isRecycle() {
        return isRecycle;
    }

    /**
     * Byte count of the decoded frames still held, which EmotionAnimationCache takes as the entry
     * size when the entry is put. A 16 x 16 ARGB_8888 frame has 64 row bytes, so it adds
     * 16 * 64 = 1024. Missing or recycled bitmaps add 0.
     */
    public int getSize() {
        int size = 0;

        for (int i = 0; i < decoder.getFrameCount(); i++) {
            Bitmap bitmap = decoder.getFrame(i).image;
            if (bitmap != null && !bitmap.isRecycled())
                size += bitmap.getHeight() * bitmap.getRowBytes();
        }

        return size;
    }

    /***
     * 获取一个新的表情动画span的对象
     *
     * @return
     */
    public EmotionAnimationSpan getNewEAnimaSpan(Context context) {
        if (eAnimationSpans == null) {
            eAnimationSpans = new ArrayList<EmotionAnimationSpan>();
        }

        EmotionAnimationSpan eSpan = new EmotionAnimationSpan(context, decoder, isDefaultEmotionToShow);

        eAnimationSpans.add(eSpan);

        return eSpan;
    }

    @Override
    public void parseOk(boolean parseStatus, int frameIndex) {
        // Only the final report counts: a true status with frameIndex -1 marks the end of
        // decoding, and per-frame reports are ignored.
        if (parseStatus && frameIndex == -1) {//表示加载完毕
            isDefaultEmotionToShow = false;
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * builds this object, so the spans and listeners are updated there, not on the thread that
     * calls parseOk.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            animationLoadAtReadSuccess();
        }
    };

    /**
     * @ClassName: OnEmAnimaLoadSuccessListener
     * @Description: 当gif动画加载完成后，会调用该回调方法
     */
    public static interface OnEmAnimaLoadSuccessListener {
        public void onLoadSuccess();

    }

    /**
     * @ClassName: EmotionAnimationSpan
     * @Description: 负责显示表情动画
     */
    public static class EmotionAnimationSpan extends DynamicDrawableSpan {
        private Context mContext;
        private AnimationDrawable animation;

        private int index = 0;

        EmotionAnimationSpan(Context context, GifDecoder decoder, boolean isDefaultEmotionToShow) {
            this.mContext = context;
            animation = new AnimationDrawable();
            // Holds the decoder's monitor while copying, so code that also synchronizes on this
            // decoder cannot interleave.
            synchronized (decoder) {
                if (isDefaultEmotionToShow) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_launcher);// RES 默认显示的图片
                    animation.addFrame(drawable, EMOTION_ANIMATION_INTERVAL);
                } else {
                    decoder.reset();
                    // Null or recycled frames are skipped, so the animation may have fewer frames
                    // than the decoder reports.
                    for (int i = 0; i < decoder.getFrameCount(); i++) {
                        Bitmap bitmap = decoder.getFrameImage(i);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            BitmapDrawable drawable = mContext != null ? new BitmapDrawable(mContext.getResources(), bitmap)
                                    : new BitmapDrawable(bitmap);
                            animation.addFrame(drawable, EMOTION_ANIMATION_INTERVAL);
                        }
                    }
                }

                animation.setBounds(0, 0, EMOTION_DISPLAY_WIDTH_SIZE_PX, EMOTION_DISPLAY_HEIGHT_SIZE_PX);//指定图片大小
            }
        }

        void replaceDrawables(GifDecoder decoder) {
            // A new AnimationDrawable replaces the old one, so getDrawable returns the decoded
            // frames from now on; index is kept, and nextDrawable wraps it back into range.
            animation = new AnimationDrawable();
            decoder.reset();
            GifFrame gf = decoder.next();
            if (gf != null) {
                // Adds frames from next() until it returns a frame whose frameIndex is 1; the
                // first frame is added before that test.
                do {
                    BitmapDrawable drawable = mContext != null ? new BitmapDrawable(mContext.getResources(), gf.image)
                            : new BitmapDrawable(gf.image);
                    animation.addFrame(drawable, EMOTION_ANIMATION_INTERVAL);

                    gf = decoder.next();
                } while (gf.frameIndex != 1);
            }

            animation.setBounds(0, 0, EMOTION_DISPLAY_WIDTH_SIZE_PX, EMOTION_DISPLAY_HEIGHT_SIZE_PX);
        }

        public void nextDrawable() {
            index++;
            // Wraps to 0 past the last frame: with 3 frames, index 2 becomes 3 and resets to 0,
            // and with the single placeholder frame it stays 0.
            if (index < 0 || index >= animation.getNumberOfFrames())
                index = 0;

            animation.selectDrawable(index);
        }

        @Override
        public Drawable getDrawable() {
            return animation;
        }

    }
}
