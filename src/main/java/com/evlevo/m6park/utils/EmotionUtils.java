/*
 * Builds emotion lookup tables from the string arrays emoinfo0 and emoinfo1, then uses them to
 * turn bracketed tags in text into image spans or into bracketed info text. initEmoArrays pads
 * each array into pages of PAGE_COUNTS slots, each page closing with the delete entry. It then
 * fills parallel per-page arrays of ids, drawable ids and tags, plus maps keyed by "[tag]".
 * getPattern compiles, on first use, one alternation of every EMOTION_XHTML_MAP key, read from the
 * shared getInstance object. So replace and replaceForChinese depend on that instance's tables
 * being filled.
 */
package com.evlevo.m6park.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.EmoTag;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmotionUtils {

    /**
     * Side length in pixels given to every span drawable; set once in the constructor.
     */
    private int WIDTH = 0;
    //number of slots per emotion page, including the delete button
    public final static int PAGE_COUNTS = 15;
    public final static int GROUP_EMOTIONS = 2;

    /**
     * Same text that initEmoArrays derives as the tag of DEL_STR_RS: the part after its first "_",
     * in brackets.
     */
    public final static String DEL_TAG = "[btn_facecancel]";
    public final static String DEL_STR_RS = "emo_btn_facecancel";

    /**
     * Shared instance created by getInstance on first use.
     */
    static EmotionUtils mInstance = null;

    /**
     * Drawable ids by page and slot, parallel to EMOTION_ID_LIST; padding slots hold 0.
     */
    public int[][] mEmoDrawableIds = null;
    public String[][] EMOTION_ID_LIST; //0_XXXXXX
    public String[][] mTags; //没有[]符号的描述

    public HashMap<String, String> EMOTION_XHTML_MAP; //多加一个[]标志
    /**
     * Maps "[tag]" to its EmoTag, whose info is the text after "|" in the resource entry, or null
     * for the delete entry.
     */
    public HashMap<String, EmoTag> EMOTION_INFO_MAP;
    /**
     * Maps "[tag]" to the drawable id; its keys are the same as those of EMOTION_XHTML_MAP.
     */
    public HashMap<String, Integer> EMOTION_XHTML_MAP_ID;

    /**
     * Compiled on the first getPattern call and kept, so later changes to the maps do not reach
     * it.
     */
    private Pattern mPattern;

    public Pattern getPattern() {
        if (mPattern == null){
            mPattern = buildPattern();
        }
        return mPattern;
    }

    /**
     * A group missing from EMOTION_XHTML_MAP_ID fails on unboxing, and an id of 0 makes
     * getDrawable throw; replace turns either case into returning its input unchanged.
     */
    ImageSpan getLocalEmotionImageSpan(String group){
        Drawable d = MyApp.getContext().getResources().getDrawable(EMOTION_XHTML_MAP_ID.get(group));
        d.setBounds(0, 0, WIDTH, WIDTH);
        ImageSpan span = new ImageSpan(d);
        return span;
    }

    public CharSequence replaceForChinese(final CharSequence text){
        CharSequence ret = text;
        // Text without "[" cannot contain any tag, so it is returned as is and the pattern is
        // never built.
        if (text == null || !text.toString().contains("[")) {
            return ret;
        }
        try {
            String strText = text.toString();
            Pattern pattern = getPattern();
            // Matching runs over the original text, so replacements in strText do not shift later
            // matches. Each found tag is replaced at every occurrence, so two copies of one tag
            // both change on its first match.
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()){
                EmoTag tag = EMOTION_INFO_MAP.get(matcher.group());
                if (tag != null){
                    strText = strText.replace(tag.tag, "[" + tag.info + "]");
                }
            }
            // The result is a plain String, so any spans carried by the input are dropped.
            ret = strText;
        } catch (Exception e) {
            // Any failure returns the input untouched rather than partly replaced text.
            return ret;
        }
        return ret;
    }

    public CharSequence replace(final CharSequence text) {
        CharSequence ret = text;
        if (text == null || !text.toString().contains("[")) {
            return ret;
        }
        try {
            // Spans are set on a copy, so the caller's text is not modified; a failure midway
            // returns the original text with no spans.
            SpannableString spannable = new SpannableString(text);

            Pattern pattern = getPattern();

            int length = text.length();
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                ImageSpan span = getLocalEmotionImageSpan(matcher.group());
                if (matcher.start() < length && matcher.end() <= length) {
                    // INCLUSIVE_EXCLUSIVE lets text inserted right at the tag start join the span,
                    // but not text inserted at its end.
                    spannable.setSpan(span, matcher.start(), matcher.end(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            ret = spannable;
        } catch (Exception e) {
            return ret;
        }

        return ret;
    }
    private Pattern buildPattern() {
        // Keys come from the getInstance singleton, not necessarily from this object.
        Set<String> keys = EmotionUtils
                .getInstance(MyApp.getContext()).EMOTION_XHTML_MAP
                .keySet();
        int size = keys.size();
        StringBuilder patternString = new StringBuilder(size * 3);
        patternString.append('(');
        for (String s : keys) {
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replaces the trailing "|" with ")", so keys "[a]" and "[b]" give "(\Q[a]\E|\Q[b]\E)".
        patternString.replace(patternString.length() - 1,
                patternString.length(), ")");

        return Pattern.compile(patternString.toString());
    }

    public EmotionUtils(Context context) {
        // Converts EMO_WIDTH, taken in dip units, to a pixel size through
        // ResourceImageGetter.getDimension, truncated to int.
        this.WIDTH = (int)ResourceImageGetter.getDimension(context, TypedValue.COMPLEX_UNIT_DIP, ResourceImageGetter.EMO_WIDTH);
        // Tables are built eagerly, so each new instance reads the emotion resources in its
        // constructor.
        initEmoArrays();
    }

    public void initEmoArrays(){
        mEmoDrawableIds = null;

        if(mEmoDrawableIds == null) {
        // Each resource array becomes one group p, whose entries have the form "id|info".
        int[] rsArrayId = new int[]{ R.array.emoinfo0, R.array.emoinfo1};

            final int pages = rsArrayId.length;
            EMOTION_ID_LIST = new String[pages][];
            EMOTION_XHTML_MAP = new HashMap<String, String>();
            EMOTION_XHTML_MAP_ID = new HashMap<String, Integer>();
            EMOTION_INFO_MAP = new HashMap<String, EmoTag>();
            mEmoDrawableIds = new int[pages][];
            mTags = new String[pages][];
            for(int p = 0; p<pages;p++) {
                String[] temps = MyApp
                        .getContext().getResources()
                        .getStringArray(rsArrayId[p]);
                if (temps != null) {
                    int len = temps.length;
                    // Worked sizing for 20 entries: delCount = 20/14 = 1, so resultLen = 21; since
                    // 21 % 15 = 6, it is rounded up to 30, two full pages.
                    int delCount = len/(PAGE_COUNTS-1);
                    int resultLen = len+delCount;
                    if(resultLen%PAGE_COUNTS > 0){
                        resultLen = resultLen+(PAGE_COUNTS-resultLen%PAGE_COUNTS);
                    }
                    String[] temps2 = new String[resultLen];

                    // every page ends with a delete button entry
                    int j = 0;
                    int i=0;
                    for(i=0;i<len;i++){
                        // A delete entry goes in whenever the next write would land on a page's
                        // last slot (14, 29, ...); for 20 entries, temps[14] moves to slot 15 and
                        // temps[19] ends at slot 20.
                        if((i+j+1)%PAGE_COUNTS==0) {
                            temps2[i+j] = DEL_STR_RS + "|";
                            j++;
                        }
                        temps2[i+j] = temps[i];
                    }

                    // For any nonempty array i ends below resultLen, so the final slot gets the
                    // delete entry; for 20 entries, slots 21 to 28 stay null as padding and slot
                    // 29 holds the delete entry.
                    if(i != resultLen){
                        temps2[resultLen-1] = DEL_STR_RS + "|";
                    }

                    temps = temps2;
                    len = resultLen;

                    EMOTION_ID_LIST[p] = new String[resultLen];
                    for (i = 0; i < len; i++) {
                        if (temps[i] != null) {
                            // Split drops the trailing empty string, so "emo_btn_facecancel|"
                            // yields one part and takes the second branch; entries splitting into
                            // other counts leave their slot null.
                            String[] datas = temps[i].split("\\|");
                            if (datas != null && datas.length == 2) {
                                EMOTION_ID_LIST[p][i] = datas[0];
                                // Tag is the text after the first "_", or the whole id when there
                                // is none, since indexOf then gives -1.
                                int lineIndex = datas[0].indexOf("_")+1;
                                //[XXX]
                                EmoTag emoTag = new EmoTag();
                                emoTag.tag = "[" +datas[0].substring(lineIndex)+"]";
                                emoTag.info = datas[1];
                                // A tag seen again replaces the earlier EmoTag.
                                EMOTION_INFO_MAP.put(emoTag.tag, emoTag);
                            }else if(datas != null && datas.length == 1 && DEL_STR_RS.equals(datas[0])){
                                EMOTION_ID_LIST[p][i] = datas[0];
                                int lineIndex = datas[0].indexOf("_")+1;
                                //[XXX]
                                EmoTag emoTag = new EmoTag();
                                // For DEL_STR_RS this gives DEL_TAG, and every page's delete slot
                                // writes the same key.
                                emoTag.tag = "[" +datas[0].substring(lineIndex)+"]";
                                emoTag.info = null;
                                EMOTION_INFO_MAP.put(emoTag.tag, emoTag);
                            }
                        }
                    }
                }
                // Sizes come from EMOTION_ID_LIST[p], so each page array has resultLen slots, a
                // multiple of PAGE_COUNTS.
                mEmoDrawableIds[p] = new int[EMOTION_ID_LIST[p].length];
                mTags[p] = new String[EMOTION_ID_LIST[p].length];
                int len = EMOTION_ID_LIST[p].length;
                for (int i = 0; i < len; i++) {
                    // Padding slots are null and get id 0 from getResId and "" from getEmoTag.
                    mEmoDrawableIds[p][i] = getResId(EMOTION_ID_LIST[p][i]);
                    String tag = getEmoTag(p, i);
                    mTags[p][i] = tag;
                    // A padding slot gets no "[]" entry, so an empty bracket pair stays text.
                    if (EMOTION_ID_LIST[p][i] == null) continue;

                    // Value wraps the id in img tags, e.g. "<img>0_XXXXXX</img>" under key
                    // "[XXXXXX]".
                    EMOTION_XHTML_MAP.put("[" + mTags[p][i] + "]",//[XXX]
                            "<img>" + EMOTION_ID_LIST[p][i] + "</img>");

                    EMOTION_XHTML_MAP_ID.put("[" + mTags[p][i] + "]",
                            mEmoDrawableIds[p][i]);
                }
            }
        }
    }

    /**
     * The context is used only when the instance is first made; later calls return that instance
     * whatever context they pass.
     */
    public static EmotionUtils getInstance(Context cxt) {
        if (mInstance == null) {
            mInstance = new EmotionUtils(cxt);
        }
        return mInstance;
    }

    /**
     * Looks up a public static field of R.drawable by name through reflection.
     */
    public int getResId(String resName) {
        int resId = 0;
        if(resName == null || resName.equals("")){
            // Null or empty names map to 0 without reflection.
            return 0;
        }
        try {
            Field field = R.drawable.class.getField(resName);
            field.setAccessible(true);
            try {
                resId = field.getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            // An unknown name prints the trace and returns 0.
            e.printStackTrace();
        }

        return resId;
    }


    /**
     * 通过 页码，和每页的第几个表情图片来获的相应的标签
     */
    public String getEmoTag(int pagePosition, int index) {
        // Empty string is the result for an out-of-range page or index, or for a padding slot.
        String tag = "";
        if (pagePosition < 0 || pagePosition >= EMOTION_ID_LIST.length) {
            return tag;
        }
        if (index < 0 || index >= EMOTION_ID_LIST[pagePosition].length) {
            return tag;
        }

        String emoInfor = EMOTION_ID_LIST[pagePosition][index];
        if (emoInfor == null) {
            return tag;
        }

        // Same rule as the tag in initEmoArrays: "0_XXXXXX" gives "XXXXXX".
        int lineIndex = emoInfor.indexOf("_")+1;
        tag = emoInfor.substring(lineIndex);
        return tag;
    }
}
