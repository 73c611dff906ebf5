/*
 * Turns two-digit codes such as #05# in text into animated emotion spans.
 * findEmotionListByCodeInText locates the codes that EmotionInfoManager knows and records their
 * offsets. The span methods then fetch the shared EmotionAnimation for each code from the LRU
 * cache, creating and caching it on a miss. They attach a new span per occurrence and, while that
 * animation is still loading, register a listener that calls the view's update. A single instance,
 * obtained through getInstance, owns the cache.
 */
package raltetec.framework.view.emotion.lib;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import raltetec.framework.view.emotion.lib.EmotionAnimation.EmotionAnimationSpan;
import raltetec.framework.view.emotion.lib.EmotionAnimation.OnEmAnimaLoadSuccessListener;

/**
 * @ClassName: EmotionAnimationManager
 * @Description: 负责动态表情的Gif解码，以及一些列相关的显示操作
 */
public class EmotionAnimationManager {
    private static EmotionAnimationManager instance;//单例
    //正则表达式
    private final String regex = "#\\d{2}#";

    private final EmotionAnimationCache cache;//缓冲池

    /**
     * When false, findEmotionListByCodeInText returns null, so callers attach no spans.
     */
    private boolean isOpenEmotionAnimation = true;//是否设置动态表情到文本中

    private EmotionAnimationManager() {
        cache = new EmotionAnimationCache();
    }

    public static synchronized EmotionAnimationManager getInstance() {
        if (instance == null) {
            instance = new EmotionAnimationManager();
        }

        return instance;
    }

    /**
     * @return the cache
     */
    public EmotionAnimationCache getCache() {
        return cache;
    }

    public void setOpenEmotionAnimation(boolean isOpenEmotionAnimation) {
        this.isOpenEmotionAnimation = isOpenEmotionAnimation;
    }

    /***
     * 查找文本中的说有表情
     *
     * @param text
     * @return List<EmotionInText> 只包含表情库中存在的表情
     * 当text为null 或者 isOpenEmotionAnimation是false时会返回null
     */
    public List<EmotionInText> findEmotionListByCodeInText(CharSequence text) {
        if (text == null || !isOpenEmotionAnimation)
            return null;

        List<EmotionInText> list = new ArrayList<EmotionInText>();

        Pattern pt = Pattern.compile(regex);
        Matcher mc = pt.matcher(text);

        Emotion emotion;
        while (mc.find()) {
            // Codes with no entry, such as #99#, which EmotionInfoManager's table lacks, are
            // dropped; text with no known code yields an empty list.
            emotion = findEmotionByCode(mc.group());
            if (emotion != null) {
                list.add(new EmotionInText(emotion, mc.start(), mc.end()));
            }
        }

        return list;
    }

    /***
     * 通过code查找表情数据
     *
     * @param code
     * @return
     */
    public Emotion findEmotionByCode(String code) {
        return code != null ? EmotionInfoManager.getInstance().getEmotionForCode(code) : null;
    }

    /***
     * 查找文本中的所有本地表情，并生成表情动画，并与文本绑定
     *
     * @param belongsView
     * @param text
     * @return
     */
    public List<EmotionAnimationSpan> parserEmotion2EmotionAnimationInText(EmotionObserver belongsView, Spannable text, List<EmotionInText> emotionInTexts) {
        List<EmotionAnimationSpan> eSpans = null;

        if (emotionInTexts == null)
            return eSpans;

        eSpans = new ArrayList<EmotionAnimationSpan>();
        for (EmotionInText emotionInText : emotionInTexts) {
            EmotionAnimationSpan eSpan = parserEmotion2EmotionAnimationInText(belongsView, text, emotionInText);

            if (eSpan != null)
                eSpans.add(eSpan);
        }

        return eSpans;
    }

    /**
     * 创建工具在文本中添加表情动画
     *
     * @param text
     * @param emotionInText
     * @return
     */
    public EmotionAnimationSpan parserEmotion2EmotionAnimationInText(final EmotionObserver belongsView, Spannable text, EmotionInText emotionInText) {
        EmotionAnimationSpan eSpan = null;

        if (text != null && emotionInText != null) {
            // belongsView is dereferenced here, so it must be non-null whenever text and
            // emotionInText are.
            EmotionAnimation eAnimation = getEmotionAnimation(belongsView.getViewContext(), emotionInText.getEmotion());
            eSpan = eAnimation.getNewEAnimaSpan(belongsView.getViewContext());

            if (eAnimation.isDefaultEmotionToShow()) {
                // A new anonymous listener is created on each call, so the duplicate check in
                // addOnEmAnimaLoadSuccessListener never merges them, and each span attached during
                // loading adds one more update call.
                eAnimation.addOnEmAnimaLoadSuccessListener(new OnEmAnimaLoadSuccessListener() {

                    @Override
                    public void onLoadSuccess() {
                        belongsView.update(null, null);
                    }
                });
            }
            // Offsets come from the matcher, with end exclusive; SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text typed at either edge outside the span.
            text.setSpan(eSpan, emotionInText.getStart(), emotionInText.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return eSpan;
    }

    /***
     * 获取emotion代表的表情动画。在没有缓冲数据时返回一个新的，并放入缓冲池
     *
     * @param context
     * @param emotion
     * @return
     */
    public EmotionAnimation getEmotionAnimation(final Context context, Emotion emotion) {
        EmotionAnimation emotionAnimation = cache.get(emotion.getCode());

        if (emotionAnimation == null) {
            // LruCache.put calls sizeOf at once, which fixes this entry's size from the frames
            // decoded at that moment; the put may also evict older entries, and the cache recycles
            // those.
            emotionAnimation = new EmotionAnimation(context, emotion);

            cache.put(emotion.getCode(), emotionAnimation);
        }

        return emotionAnimation;
    }

    /**
     * @ClassName: EmotionInText
     * @Description: 封装了Emotion 和 emotion在文本中所处的位置
     */
    public static class EmotionInText {
        private Emotion emotion;
        private int start;
        private int end;

        public EmotionInText(Emotion emotion, int start, int end) {
            this.emotion = emotion;
            this.start = start;
            this.end = end;
        }

        public Emotion getEmotion() {
            return emotion;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

    }

}
