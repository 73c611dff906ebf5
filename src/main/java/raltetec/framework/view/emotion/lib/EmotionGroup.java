package raltetec.framework.view.emotion.lib;

import java.util.List;

/**
 * @ClassName: EmotionGroup
 * @Description: 表示一组表情，现阶段是为表情分页服务的
 */
public class EmotionGroup {
    private int id;
    private String name;//名字
    private List<Emotion> emotionList;//表情

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /***
     * 一组表情的数目
     *
     * @return
     */
    public int getCount() {
        // Same value as getSize. 0 when no list is set.
        return emotionList == null ? 0 : emotionList.size();
    }

    /**
     * @return the emotionList
     */
    public List<Emotion> getEmotionList() {
        // The list itself is returned, so changes made through it change this group.
        return emotionList;
    }

    /**
     * @param emotionList the emotionList to set
     */
    public void setEmotionList(List<Emotion> emotionList) {
        this.emotionList = emotionList;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /***
     * 通过code获取Emotion实体
     *
     * @param code
     * @return
     */
    public Emotion getEmotionForCode(String code) {
        Emotion emotion = null;

        if (emotionList != null && code != null)
            for (Emotion e : emotionList) {
                // Returns the first exact, case-sensitive match. Every entry needs a non-null
                // code.
                if (e.getCode().equals(code)) {
                    emotion = e;
                    break;
                }
            }

        return emotion;
    }

    /***
     * 当前分组的数目
     *
     * @return
     */
    public int getSize() {
        return emotionList != null ? emotionList.size() : 0;
    }
}
