/*
 * Holds the fixed emotion table as a lazily created singleton. init builds three groups with ids
 * 0, 1 and 2, holding codes #01# to #30#, #31# to #60# and #61# to #75#, with each code tied to
 * its own drawable. EmotionAnimationManager resolves codes found in text through
 * getEmotionForCode. getGroupById and getPagingEmotionList serve paged display of one group.
 */
package raltetec.framework.view.emotion.lib;

import com.mstpad.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @ClassName: EmotionInfoManager
 * @Description: 负责管理应用的所有静态表情
 */
public class EmotionInfoManager {
    /**
     * Page size for getPagingEmotionList; groups 0 and 1 fill exactly one page of 30, and group 2
     * holds 15.
     */
    private final int EMOTION_PAGINATION_NUMBER = 30;//每页表情数
    private static EmotionInfoManager instance;//单例
    /**
     * Filled by init and never replaced, so getSize and the lookups need no null check.
     */
    private List<EmotionGroup> list = null;//该应用的表情集合

    private EmotionInfoManager() {
        // The table is built once here, so every caller of getInstance shares the same groups and
        // Emotion objects.
        init();
    }

    /**
     * Synchronized, so two threads calling it first at the same time still build only one table.
     */
    public static synchronized EmotionInfoManager getInstance() {
        if (instance == null) {
            instance = new EmotionInfoManager();
        }

        return instance;
    }

    /**
     * Ids equal list positions here (0, 1, 2), which getPagingEmotionList depends on because it
     * indexes the list by groupId.
     */
    private void init() {
        list = new ArrayList<EmotionGroup>();

        //QQ默认------------------------------------------------------------------------
        EmotionGroup eg = new EmotionGroup();
        eg.setId(0);
        eg.setName("qq1");

        List<Emotion> emotionList = new ArrayList<Emotion>();
        // Each code is four characters and matches the pattern EmotionAnimationManager searches
        // for; codes must stay unique across groups because lookup returns the first match.
        emotionList.add(new Emotion("#01#", R.drawable.emotion1));
        emotionList.add(new Emotion("#02#", R.drawable.emotion2));
        emotionList.add(new Emotion("#03#", R.drawable.emotion3));
        emotionList.add(new Emotion("#04#", R.drawable.emotion4));
        emotionList.add(new Emotion("#05#", R.drawable.emotion5));
        emotionList.add(new Emotion("#06#", R.drawable.emotion6));
        emotionList.add(new Emotion("#07#", R.drawable.emotion7));
        emotionList.add(new Emotion("#08#", R.drawable.emotion8));
        emotionList.add(new Emotion("#09#", R.drawable.emotion9));
        emotionList.add(new Emotion("#10#", R.drawable.emotion10));
        emotionList.add(new Emotion("#11#", R.drawable.emotion11));
        emotionList.add(new Emotion("#12#", R.drawable.emotion12));
        emotionList.add(new Emotion("#13#", R.drawable.emotion13));
        emotionList.add(new Emotion("#14#", R.drawable.emotion14));
        emotionList.add(new Emotion("#15#", R.drawable.emotion15));
        emotionList.add(new Emotion("#16#", R.drawable.emotion16));
        emotionList.add(new Emotion("#17#", R.drawable.emotion17));
        emotionList.add(new Emotion("#18#", R.drawable.emotion18));
        emotionList.add(new Emotion("#19#", R.drawable.emotion19));
        emotionList.add(new Emotion("#20#", R.drawable.emotion20));
        emotionList.add(new Emotion("#21#", R.drawable.emotion21));
        emotionList.add(new Emotion("#22#", R.drawable.emotion22));
        emotionList.add(new Emotion("#23#", R.drawable.emotion23));
        emotionList.add(new Emotion("#24#", R.drawable.emotion24));
        emotionList.add(new Emotion("#25#", R.drawable.emotion25));
        emotionList.add(new Emotion("#26#", R.drawable.emotion26));
        emotionList.add(new Emotion("#27#", R.drawable.emotion27));
        emotionList.add(new Emotion("#28#", R.drawable.emotion28));
        emotionList.add(new Emotion("#29#", R.drawable.emotion29));
        emotionList.add(new Emotion("#30#", R.drawable.emotion30));

        eg.setEmotionList(emotionList);

        list.add(eg);

        eg = new EmotionGroup();
        eg.setId(1);
        eg.setName("qq2");

        emotionList = new ArrayList<Emotion>();
        emotionList.add(new Emotion("#31#", R.drawable.emotion31));
        emotionList.add(new Emotion("#32#", R.drawable.emotion32));
        emotionList.add(new Emotion("#33#", R.drawable.emotion33));
        emotionList.add(new Emotion("#34#", R.drawable.emotion34));
        emotionList.add(new Emotion("#35#", R.drawable.emotion35));
        emotionList.add(new Emotion("#36#", R.drawable.emotion36));
        emotionList.add(new Emotion("#37#", R.drawable.emotion37));
        emotionList.add(new Emotion("#38#", R.drawable.emotion38));
        emotionList.add(new Emotion("#39#", R.drawable.emotion39));
        emotionList.add(new Emotion("#40#", R.drawable.emotion40));
        emotionList.add(new Emotion("#41#", R.drawable.emotion41));
        emotionList.add(new Emotion("#42#", R.drawable.emotion42));
        emotionList.add(new Emotion("#43#", R.drawable.emotion43));
        emotionList.add(new Emotion("#44#", R.drawable.emotion44));
        emotionList.add(new Emotion("#45#", R.drawable.emotion45));
        emotionList.add(new Emotion("#46#", R.drawable.emotion46));
        emotionList.add(new Emotion("#47#", R.drawable.emotion47));
        emotionList.add(new Emotion("#48#", R.drawable.emotion48));
        emotionList.add(new Emotion("#49#", R.drawable.emotion49));
        emotionList.add(new Emotion("#50#", R.drawable.emotion50));
        emotionList.add(new Emotion("#51#", R.drawable.emotion51));
        emotionList.add(new Emotion("#52#", R.drawable.emotion52));
        emotionList.add(new Emotion("#53#", R.drawable.emotion53));
        emotionList.add(new Emotion("#54#", R.drawable.emotion54));
        emotionList.add(new Emotion("#55#", R.drawable.emotion55));
        emotionList.add(new Emotion("#56#", R.drawable.emotion56));
        emotionList.add(new Emotion("#57#", R.drawable.emotion57));
        emotionList.add(new Emotion("#58#", R.drawable.emotion58));
        emotionList.add(new Emotion("#59#", R.drawable.emotion59));
        emotionList.add(new Emotion("#60#", R.drawable.emotion60));

        eg.setEmotionList(emotionList);

        list.add(eg);

        eg = new EmotionGroup();
        eg.setId(2);
        eg.setName("qq3");

        emotionList = new ArrayList<Emotion>();
        emotionList.add(new Emotion("#61#", R.drawable.emotion61));
        emotionList.add(new Emotion("#62#", R.drawable.emotion62));
        emotionList.add(new Emotion("#63#", R.drawable.emotion63));
        emotionList.add(new Emotion("#64#", R.drawable.emotion64));
        emotionList.add(new Emotion("#65#", R.drawable.emotion65));
        emotionList.add(new Emotion("#66#", R.drawable.emotion66));
        emotionList.add(new Emotion("#67#", R.drawable.emotion67));
        emotionList.add(new Emotion("#68#", R.drawable.emotion68));
        emotionList.add(new Emotion("#69#", R.drawable.emotion69));
        emotionList.add(new Emotion("#70#", R.drawable.emotion70));
        emotionList.add(new Emotion("#71#", R.drawable.emotion71));
        emotionList.add(new Emotion("#72#", R.drawable.emotion72));
        emotionList.add(new Emotion("#73#", R.drawable.emotion73));
        emotionList.add(new Emotion("#74#", R.drawable.emotion74));
        emotionList.add(new Emotion("#75#", R.drawable.emotion75));

        eg.setEmotionList(emotionList);

        list.add(eg);
    }

    /***
     * 通过code获取Emotion
     *
     * @param code
     * @return
     */
    public Emotion getEmotionForCode(String code) {
        // Searches the groups in order and returns the first match, or null when no group has the
        // code; a null code also gives null because EmotionGroup.getEmotionForCode ignores it.
        Emotion emotion = null;
        for (EmotionGroup emotionGroup : list) {
            emotion = emotionGroup.getEmotionForCode(code);
            if (emotion != null)
                break;
        }

        return emotion;
    }

    /**
     * @return 是否有表情
     */
    public boolean isHaveEmotionInfo() {
        // init always adds three groups, so this returns true.
        return list.size() > 0;
    }

    //表情分组信息

    /**
     * @return 表情分组的数目
     */
    public int getSize() {
        return list.size();
    }

    /**
     * Finds the group by scanning for a matching id, unlike getPagingEmotionList, which uses
     * groupId as a list index; an unknown id gives null.
     */
    public EmotionGroup getGroupById(int groupId) {
        EmotionGroup emotionGroup = null;

        Iterator<EmotionGroup> iterator = list.iterator();
        while (iterator.hasNext()) {
            emotionGroup = iterator.next();
            if (emotionGroup.getId() == groupId)
                return emotionGroup;
        }
        emotionGroup = null;

        return emotionGroup;
    }

    /***
     * 获取第几页的记录
     * <p/>
     * 获取emotionGroup的第page页数据,并且emotionGroup共fullPages页
     * page是从1开始递增
     *
     * @param groupId
     * @param fullPages
     * @param page
     * @return
     */
    public List<Emotion> getPagingEmotionList(int groupId, int fullPages, int page) {
        // page counts from 1, so page 2 starts at 30. The last page (page == fullPages) ends at
        // the group's count, and other pages take a full 30: for a group of 45 with fullPages 2,
        // page 1 is 0 to 30 and page 2 is 30 to 45.
        int start = (page - 1) * EMOTION_PAGINATION_NUMBER;
        int end;

        // fullPages comes from the caller. If a page that is not the last runs past the count, if
        // page is 0 or less, or if groupId is not a list position, an IndexOutOfBoundsException is
        // thrown.
        if (page == fullPages) {
            end = list.get(groupId).getCount();
        } else {
            end = start + EMOTION_PAGINATION_NUMBER;
        }

        // The result is a subList view backed by the group's own list, not a copy.
        return list.get(groupId).getEmotionList().subList(start, end);
    }
}
