/*
 * Immutable pair of an emoticon's code in text and the resource id of its animated image.
 */
package raltetec.framework.view.emotion.lib;

/**
 * @ClassName: Emotion
 * @Description: 一个表情 code是文本中的表情代码(如#01#)，sourceId是表情GIF的资源id
 */
public class Emotion {
    private String code;
    private int sourceId;

    public Emotion(String code, int sourceId) {
        this.code = code;
        this.sourceId = sourceId;
    }

    public String getCode() {
        return code;
    }

    public int getSourceId() {
        return sourceId;
    }
}
