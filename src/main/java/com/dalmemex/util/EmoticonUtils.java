/*
 * Holds a fixed table of emoticon records and, once init is given a Context, fills each record's
 * tag text and drawable resource id from the app's resources. It indexes every record by id and
 * builds two lists: one with the records whose tag is non-empty, and one with the selectable
 * records. The getters return those shared static collections directly, so callers see whatever
 * the latest init produced, and before any init they are empty. getDrawable loads a record's
 * drawable on first use and caches it on the record itself. The record objects live in a static
 * array and are mutated in place by both init and getDrawable.
 */
package com.dalmemex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import com.dalmemex.R;

public class EmoticonUtils {
    /**
     * Ids of the records offered for selection, in display order; both 101 and 102 exist in the
     * table below, so each one resolves once init has run.
     */
    private final static int[] defaultSelectableIds = new int[] {101, 102};

    /**
     * Each entry holds an id, a string resource for the tag, a string resource for the display
     * name, and a drawable file name that init resolves to a resource id. Ids run from 1 to 102
     * without gaps or repeats, and emoticonsById is keyed on them. These Emoticon objects are
     * shared: init writes tag and resId into them, and getDrawable stores a Drawable on them.
     */
    private final static Emoticon[] originalEmoticons = new Emoticon[]{
            new Emoticon(1, R.string.emoticon_tag_angry_boy, R.string.emoticon_name_angry_boy, "eic_boy_angry"),
            new Emoticon(2, R.string.emoticon_tag_crying_boy, R.string.emoticon_name_crying_boy, "eic_boy_crying"),
            new Emoticon(3, R.string.emoticon_tag_cunningsmile_boy, R.string.emoticon_name_cunningsmile_boy, "eic_boy_cunningsmile"),
            new Emoticon(4, R.string.emoticon_tag_devillook_boy, R.string.emoticon_name_devillook_boy, "eic_boy_devillook"),
            new Emoticon(5, R.string.emoticon_tag_facewithblackeye_boy, R.string.emoticon_name_facewithblackeye_boy, "eic_boy_facewithblackeye"),
            new Emoticon(6, R.string.emoticon_tag_flyingkiss_boy, R.string.emoticon_name_flyingkiss_boy, "eic_boy_flyingkiss"),
            new Emoticon(7, R.string.emoticon_tag_gettingidea_boy, R.string.emoticon_name_gettingidea_boy, "eic_boy_gettingidea"),
            new Emoticon(8, R.string.emoticon_tag_giggling_boy, R.string.emoticon_name_giggling_boy, "eic_boy_giggling"),
            new Emoticon(9, R.string.emoticon_tag_givinggiftbox_boy, R.string.emoticon_name_givinggiftbox_boy, "eic_boy_givinggiftbox"),
            new Emoticon(10, R.string.emoticon_tag_healthydoinggym_boy, R.string.emoticon_name_healthydoinggym_boy, "eic_boy_healthydoinggym"),
            new Emoticon(11, R.string.emoticon_tag_laughing_boy, R.string.emoticon_name_laughing_boy, "eic_boy_laughing"),
            new Emoticon(12, R.string.emoticon_tag_please_boy, R.string.emoticon_name_please_boy, "eic_boy_please"),
            new Emoticon(13, R.string.emoticon_tag_sad_boy, R.string.emoticon_name_sad_boy, "eic_boy_sad"),
            new Emoticon(14, R.string.emoticon_tag_shocked_boy, R.string.emoticon_name_shocked_boy, "eic_boy_shocked"),
            new Emoticon(15, R.string.emoticon_tag_showoffwithsunglasses_boy, R.string.emoticon_name_showoffwithsunglasses_boy, "eic_boy_showoffwithsunglasses"),
            new Emoticon(16, R.string.emoticon_tag_sleeping_boy, R.string.emoticon_name_sleeping_boy, "eic_boy_sleeping"),
            new Emoticon(17, R.string.emoticon_tag_smile_boy, R.string.emoticon_name_smile_boy, "eic_boy_smile"),
            new Emoticon(18, R.string.emoticon_tag_smilewithbigeyes_boy, R.string.emoticon_name_smilewithbigeyes_boy, "eic_boy_smilewithbigeyes"),
            new Emoticon(19, R.string.emoticon_tag_smilewitheyesclosed_boy, R.string.emoticon_name_smilewitheyesclosed_boy, "eic_boy_smilewitheyesclosed"),
            new Emoticon(20, R.string.emoticon_tag_smilewithhearteyes_boy, R.string.emoticon_name_smilewithhearteyes_boy, "eic_boy_smilewithhearteyes"),
            new Emoticon(21, R.string.emoticon_tag_staring_boy, R.string.emoticon_name_staring_boy, "eic_boy_staring"),
            new Emoticon(22, R.string.emoticon_tag_thinking_boy, R.string.emoticon_name_thinking_boy, "eic_boy_thinking"),
            new Emoticon(23, R.string.emoticon_tag_whistling_boy, R.string.emoticon_name_whistling_boy, "eic_boy_whistling"),
            new Emoticon(24, R.string.emoticon_tag_winkingsmile_boy, R.string.emoticon_name_winkingsmile_boy, "eic_boy_winkingsmile"),
            new Emoticon(25, R.string.emoticon_tag_withredrose_boy, R.string.emoticon_name_withredrose_boy, "eic_boy_withredrose"),
            new Emoticon(26, R.string.emoticon_tag_bomb_cha3, R.string.emoticon_name_bomb_cha3, "eic_cha3_bomb"),
            new Emoticon(27, R.string.emoticon_tag_clap_cha3, R.string.emoticon_name_clap_cha3, "eic_cha3_clap"),
            new Emoticon(28, R.string.emoticon_tag_cold_cha3, R.string.emoticon_name_cold_cha3, "eic_cha3_cold"),
            new Emoticon(29, R.string.emoticon_tag_crying_cha3, R.string.emoticon_name_crying_cha3, "eic_cha3_crying"),
            new Emoticon(30, R.string.emoticon_tag_devillook_cha3, R.string.emoticon_name_devillook_cha3, "eic_cha3_devillook"),
            new Emoticon(31, R.string.emoticon_tag_donttell_cha3, R.string.emoticon_name_donttell_cha3, "eic_cha3_donttell"),
            new Emoticon(32, R.string.emoticon_tag_drooling_cha3, R.string.emoticon_name_drooling_cha3, "eic_cha3_drooling"),
            new Emoticon(33, R.string.emoticon_tag_feelingsleepy_cha3, R.string.emoticon_name_feelingsleepy_cha3, "eic_cha3_feelingsleepy"),
            new Emoticon(34, R.string.emoticon_tag_gettingidea_cha3, R.string.emoticon_name_gettingidea_cha3, "eic_cha3_gettingidea"),
            new Emoticon(35, R.string.emoticon_tag_laughing_cha3, R.string.emoticon_name_laughing_cha3, "eic_cha3_laughing"),
            new Emoticon(36, R.string.emoticon_tag_listeningmusic_cha3, R.string.emoticon_name_listeningmusic_cha3, "eic_cha3_listeningmusic"),
            new Emoticon(37, R.string.emoticon_tag_nottalking_cha3, R.string.emoticon_name_nottalking_cha3, "eic_cha3_nottalking"),
            new Emoticon(38, R.string.emoticon_tag_party_cha3, R.string.emoticon_name_party_cha3, "eic_cha3_party"),
            new Emoticon(39, R.string.emoticon_tag_peace_cha3, R.string.emoticon_name_peace_cha3, "eic_cha3_peace"),
            new Emoticon(40, R.string.emoticon_tag_raining_cha3, R.string.emoticon_name_raining_cha3, "eic_cha3_raining"),
            new Emoticon(41, R.string.emoticon_tag_sick_cha3, R.string.emoticon_name_sick_cha3, "eic_cha3_sick"),
            new Emoticon(42, R.string.emoticon_tag_sleeping_cha3, R.string.emoticon_name_sleeping_cha3, "eic_cha3_sleeping"),
            new Emoticon(43, R.string.emoticon_tag_smile_cha3, R.string.emoticon_name_smile_cha3, "eic_cha3_smile"),
            new Emoticon(44, R.string.emoticon_tag_smilewithbigeyes_cha3, R.string.emoticon_name_smilewithbigeyes_cha3, "eic_cha3_smilewithbigeyes"),
            new Emoticon(45, R.string.emoticon_tag_smoking_cha3, R.string.emoticon_name_smoking_cha3, "eic_cha3_smoking"),
            new Emoticon(46, R.string.emoticon_tag_sohot_cha3, R.string.emoticon_name_sohot_cha3, "eic_cha3_sohot"),
            new Emoticon(47, R.string.emoticon_tag_stop_cha3, R.string.emoticon_name_stop_cha3, "eic_cha3_stop"),
            new Emoticon(48, R.string.emoticon_tag_thumbsdown_cha3, R.string.emoticon_name_thumbsdown_cha3, "eic_cha3_thumbsdown"),
            new Emoticon(49, R.string.emoticon_tag_thumbsup_cha3, R.string.emoticon_name_thumbsup_cha3, "eic_cha3_thumbsup"),
            new Emoticon(50, R.string.emoticon_tag_tongue_cha3, R.string.emoticon_name_tongue_cha3, "eic_cha3_tongue"),
            new Emoticon(51, R.string.emoticon_tag_angry_cha4, R.string.emoticon_name_angry_cha4, "eic_cha4_angry"),
            new Emoticon(52, R.string.emoticon_tag_beer_cha4, R.string.emoticon_name_beer_cha4, "eic_cha4_beer"),
            new Emoticon(53, R.string.emoticon_tag_burger_cha4, R.string.emoticon_name_burger_cha4, "eic_cha4_burger"),
            new Emoticon(54, R.string.emoticon_tag_chickenleg_cha4, R.string.emoticon_name_chickenleg_cha4, "eic_cha4_chickenleg"),
            new Emoticon(55, R.string.emoticon_tag_chocolate_cha4, R.string.emoticon_name_chocolate_cha4, "eic_cha4_chocolate"),
            new Emoticon(56, R.string.emoticon_tag_cola_cha4, R.string.emoticon_name_cola_cha4, "eic_cha4_cola"),
            new Emoticon(57, R.string.emoticon_tag_eatingpopcorn_cha4, R.string.emoticon_name_eatingpopcorn_cha4, "eic_cha4_eatingpopcorn"),
            new Emoticon(58, R.string.emoticon_tag_fries_cha4, R.string.emoticon_name_fries_cha4, "eic_cha4_fries"),
            new Emoticon(59, R.string.emoticon_tag_frowning_cha4, R.string.emoticon_name_frowning_cha4, "eic_cha4_frowning"),
            new Emoticon(60, R.string.emoticon_tag_giggling_cha4, R.string.emoticon_name_giggling_cha4, "eic_cha4_giggling"),
            new Emoticon(61, R.string.emoticon_tag_hotcup_cha4, R.string.emoticon_name_hotcup_cha4, "eic_cha4_hotcup"),
            new Emoticon(62, R.string.emoticon_tag_icecream_cha4, R.string.emoticon_name_icecream_cha4, "eic_cha4_icecream"),
            new Emoticon(63, R.string.emoticon_tag_laughing_cha4, R.string.emoticon_name_laughing_cha4, "eic_cha4_laughing"),
            new Emoticon(64, R.string.emoticon_tag_pizza_cha4, R.string.emoticon_name_pizza_cha4, "eic_cha4_pizza"),
            new Emoticon(65, R.string.emoticon_tag_playingvideogame_cha4, R.string.emoticon_name_playingvideogame_cha4, "eic_cha4_playingvideogame"),
            new Emoticon(66, R.string.emoticon_tag_policeman_cha4, R.string.emoticon_name_policeman_cha4, "eic_cha4_policeman"),
            new Emoticon(67, R.string.emoticon_tag_sad_cha4, R.string.emoticon_name_sad_cha4, "eic_cha4_sad"),
            new Emoticon(68, R.string.emoticon_tag_seeingstars_cha4, R.string.emoticon_name_seeingstars_cha4, "eic_cha4_seeingstars"),
            new Emoticon(69, R.string.emoticon_tag_showoffwithsunglasses_cha4, R.string.emoticon_name_showoffwithsunglasses_cha4, "eic_cha4_showoffwithsunglasses"),
            new Emoticon(70, R.string.emoticon_tag_smile_cha4, R.string.emoticon_name_smile_cha4, "eic_cha4_smile"),
            new Emoticon(71, R.string.emoticon_tag_smilewithbigeyes_cha4, R.string.emoticon_name_smilewithbigeyes_cha4, "eic_cha4_smilewithbigeyes"),
            new Emoticon(72, R.string.emoticon_tag_smilewithhearteyes_cha4, R.string.emoticon_name_smilewithhearteyes_cha4, "eic_cha4_smilewithhearteyes"),
            new Emoticon(73, R.string.emoticon_tag_sobbing_cha4, R.string.emoticon_name_sobbing_cha4, "eic_cha4_sobbing"),
            new Emoticon(74, R.string.emoticon_tag_vomit_cha4, R.string.emoticon_name_vomit_cha4, "eic_cha4_vomit"),
            new Emoticon(75, R.string.emoticon_tag_wine_cha4, R.string.emoticon_name_wine_cha4, "eic_cha4_wine"),
            new Emoticon(76, R.string.emoticon_tag_angel_girl, R.string.emoticon_name_angel_girl, "eic_girl_angel"),
            new Emoticon(77, R.string.emoticon_tag_angry_girl, R.string.emoticon_name_angry_girl, "eic_girl_angry"),
            new Emoticon(78, R.string.emoticon_tag_birthdaycake_girl, R.string.emoticon_name_birthdaycake_girl, "eic_girl_birthdaycake"),
            new Emoticon(79, R.string.emoticon_tag_blastheartswithangryexpression_girl, R.string.emoticon_name_blastheartswithangryexpression_girl, "eic_girl_blastheartswithangryexpression"),
            new Emoticon(80, R.string.emoticon_tag_bunchofflowerswithsmile_girl, R.string.emoticon_name_bunchofflowerswithsmile_girl, "eic_girl_bunchofflowerswithsmile"),
            new Emoticon(81, R.string.emoticon_tag_clap_girl, R.string.emoticon_name_clap_girl, "eic_girl_clap"),
            new Emoticon(82, R.string.emoticon_tag_confused_girl, R.string.emoticon_name_confused_girl, "eic_girl_confused"),
            new Emoticon(83, R.string.emoticon_tag_crying_girl, R.string.emoticon_name_crying_girl, "eic_girl_crying"),
            new Emoticon(84, R.string.emoticon_tag_devillook_girl, R.string.emoticon_name_devillook_girl, "eic_girl_devillook"),
            new Emoticon(85, R.string.emoticon_tag_disappointed_girl, R.string.emoticon_name_disappointed_girl, "eic_girl_disappointed"),
            new Emoticon(86, R.string.emoticon_tag_feelingshy_girl, R.string.emoticon_name_feelingshy_girl, "eic_girl_feelingshy"),
            new Emoticon(87, R.string.emoticon_tag_giggling_girl, R.string.emoticon_name_giggling_girl, "eic_girl_giggling"),
            new Emoticon(88, R.string.emoticon_tag_idontcarelook_girl, R.string.emoticon_name_idontcarelook_girl, "eic_girl_idontcarelook"),
            new Emoticon(89, R.string.emoticon_tag_laughing_girl, R.string.emoticon_name_laughing_girl, "eic_girl_laughing"),
            new Emoticon(90, R.string.emoticon_tag_omg_girl, R.string.emoticon_name_omg_girl, "eic_girl_omg"),
            new Emoticon(91, R.string.emoticon_tag_punch_girl, R.string.emoticon_name_punch_girl, "eic_girl_punch"),
            new Emoticon(92, R.string.emoticon_tag_sad_girl, R.string.emoticon_name_sad_girl, "eic_girl_sad"),
            new Emoticon(93, R.string.emoticon_tag_scared_girl, R.string.emoticon_name_scared_girl, "eic_girl_scared"),
            new Emoticon(94, R.string.emoticon_tag_shocked_girl, R.string.emoticon_name_shocked_girl, "eic_girl_shocked"),
            new Emoticon(95, R.string.emoticon_tag_sleeping_girl, R.string.emoticon_name_sleeping_girl, "eic_girl_sleeping"),
            new Emoticon(96, R.string.emoticon_tag_smile_girl, R.string.emoticon_name_smile_girl, "eic_girl_smile"),
            new Emoticon(97, R.string.emoticon_tag_smilewithbigeyes_girl, R.string.emoticon_name_smilewithbigeyes_girl, "eic_girl_smilewithbigeyes"),
            new Emoticon(98, R.string.emoticon_tag_smilewitheyesclosed_girl, R.string.emoticon_name_smilewitheyesclosed_girl, "eic_girl_smilewitheyesclosed"),
            new Emoticon(99, R.string.emoticon_tag_smilewithhearteyes_girl, R.string.emoticon_name_smilewithhearteyes_girl, "eic_girl_smilewithhearteyes"),
            new Emoticon(100, R.string.emoticon_tag_surprised_girl, R.string.emoticon_name_surprised_girl, "eic_girl_surprised"),
            new Emoticon(101, R.string.emoticon_tag_id, R.string.emoticon_name_id, "id"),
            new Emoticon(102, R.string.emoticon_tag_id_70, R.string.emoticon_name_id_70, "id_70"),
    };
    /**
     * These are plain references to originalEmoticons and defaultSelectableIds, not copies, so the
     * build-version branches in init end up iterating the same arrays either way.
     */
    private final static Emoticon[] emoticons = EmoticonUtils.originalEmoticons;
    private final static int[] selectableIds = EmoticonUtils.defaultSelectableIds;

    /**
     * Rebuilt by init from the selectable ids; the same list object is handed to every caller of
     * getSelectableArray.
     */
    private static List<Emoticon> selectableList = new ArrayList<Emoticon>();
    /**
     * Holds only records with a non-empty tag, in table order; the same list object is returned by
     * getResourceArray.
     */
    private static List<Emoticon> resourceList =  new ArrayList<Emoticon>();
    /**
     * Id-to-record index. A SparseArray append whose key is not larger than every existing key
     * falls back to a normal put, so a second init replaces entries under the same ids rather than
     * adding more.
     */
    private static SparseArray<Emoticon> emoticonsById = new SparseArray<Emoticon>();
    /**
     * Starts at 10 and can only grow. For example, if the longest tag is 7 characters the value
     * stays 10, and if it is 14 it becomes 14. It is never reset, so after a later init with
     * shorter tags (say, from a different locale) the earlier maximum remains.
     */
    private static int maxTagLength = 10;

    /**
     * Must run before getItem or the list getters return anything useful. Tags are read through
     * this Context, so they follow its current resource configuration, and a repeat call
     * overwrites the tags and resIds on the shared records.
     */
    public static void init(Context context) {
        // The selectable and resource lists are rebuilt here. The other collections are added to
        // on each call.
        selectableList.clear();
        resourceList.clear();

        Emoticon emoticon;
        // Used only for the drawable name lookup below; tag text comes from context.getString.
        Resources r = context.getResources();

        Emoticon [] arrayEmoticons = emoticons;
        // Both choices point to the same array, so the result is identical whichever build version
        // is reported.
        if(Helper.getBuildVersion(context).equals(Helper.BUILD_VERSION.ORIGINAL)){
            arrayEmoticons = originalEmoticons;
        }

        for (int ind = 0; ind < arrayEmoticons.length; ind ++) {
            emoticon = arrayEmoticons[ind];

            // Replaces the tag on the shared record each time init runs, so tags from an earlier
            // call do not survive.
            emoticon.tag = context.getString(emoticon.tag_resId);
            // getIdentifier returns 0 when no drawable with this name exists in the package. That
            // leaves resId at 0, and getDrawable then returns null for this record.
            emoticon.resId = r.getIdentifier(emoticon.fileName, "drawable", context.getPackageName());

            // Every record is indexed, including ones with an empty tag, so getItem can still find
            // those.
            emoticonsById.append(emoticon.id, emoticon);

            // Records with an empty tag stay out of resourceList and do not affect maxTagLength.
            if (!TextUtils.isEmpty(emoticon.tag)) {
                EmoticonUtils.resourceList.add(emoticon);
                maxTagLength = Math.max(maxTagLength, emoticon.tag.length());
            }
        }

        int[] selAble = selectableIds;
        // As above, both arrays are the same, so this branch does not change which ids are used.
        if(Helper.getBuildVersion(context).equals(Helper.BUILD_VERSION.ORIGINAL)){
            selAble = defaultSelectableIds;
        }

        // List order follows the id array. An id with no record is skipped without any error, so
        // the list can be shorter than the array.
        for (int id_ : selAble) {
            emoticon = emoticonsById.get(id_);

            if (emoticon != null) {
                selectableList.add(emoticon);
            }
        }
    }

    /**
     * Returns null for an unknown id or when init has not yet run.
     */
    public static Emoticon getItem(int id) {
        return emoticonsById.get(id);
    }

    /**
     * Returns the live shared list rather than a copy; changes made by a caller are visible to
     * everyone, and the next init clears them.
     */
    public static List<Emoticon> getSelectableArray() {
        return selectableList;
    }

    /**
     * Same sharing as the selectable list: it is the live list, emptied and refilled by each init.
     */
    public static List<Emoticon> getResourceArray() {
        return resourceList;
    }

    /**
     * At least 10; see the field for how it grows.
     */
    public static int getMaxTagLength() {
        return maxTagLength;
    }

    /**
     * Returns the cached drawable when one exists. Otherwise it loads from resId, sets square
     * bounds of size by size, and caches the result on the item. The size only takes effect on
     * that first load: a call with 48 followed by one with 64 leaves the bounds at 0, 0, 48, 48.
     * With no cached drawable and resId 0, the method returns null.
     */
    public static Drawable getDrawable(Resources res, Emoticon item, int size) {
        Drawable drawable = item.drawable;

        // The resId check avoids asking Resources for id 0 when the file name was not found.
        if ((item.drawable == null) && (item.resId != 0)) {
            drawable = res.getDrawable(item.resId);
            drawable.setBounds(0, 0, size, size);

            // One Drawable instance is then shared by every caller for this emoticon, including
            // its bounds.
            item.drawable = drawable;
        }

        return drawable;
    }

    /**
     * id, tag_resId, displayName (a string resource id, not text) and fileName are set at
     * construction. tag and resId are filled in by init, and drawable is filled in by getDrawable.
     */
    public static class Emoticon {
        public int id;
        public int tag_resId;
        public String tag;
        public int displayName;
        public String fileName;

        /**
         * 0 means either that init has not run or that no drawable matched fileName.
         */
        public int resId = 0;
        public Drawable drawable = null;

        public Emoticon(int id, int tagResId, int displayName, String fileName) {
            this.id = id;
            this.tag_resId = tagResId;
            this.displayName = displayName;
            this.fileName = fileName;
        }

        /**
         * Leaves every field at its default, so tag and fileName are null until something assigns
         * them.
         */
        public Emoticon() {
        }
    }
}
