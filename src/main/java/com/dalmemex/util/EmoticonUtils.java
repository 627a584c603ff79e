package com.dalmemex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class EmoticonUtils {
    /**
     * IDs listed here go into the picker in this order; each must match an id in
     * originalEmoticons, or init drops it without warning.
     */
    private final static int[] defaultSelectableIds = new int[] {101, 102};

    /**
     * Each entry is (id, tag string resource, displayName resource, drawable file name). Ids are
     * unique and ascending, which lets init use the cheap append path of SparseArray. The drawable
     * is looked up by fileName at runtime, so renaming a drawable file means changing the name
     * here too.
     */
    private final static Emoticon[] originalEmoticons = new Emoticon[]{
            new Emoticon(1, 2131165699, 2131165698, "eic_boy_angry"),
            new Emoticon(2, 2131165701, 2131165700, "eic_boy_crying"),
            new Emoticon(3, 2131165703, 2131165702, "eic_boy_cunningsmile"),
            new Emoticon(4, 2131165705, 2131165704, "eic_boy_devillook"),
            new Emoticon(5, 2131165707, 2131165706, "eic_boy_facewithblackeye"),
            new Emoticon(6, 2131165709, 2131165708, "eic_boy_flyingkiss"),
            new Emoticon(7, 2131165711, 2131165710, "eic_boy_gettingidea"),
            new Emoticon(8, 2131165713, 2131165712, "eic_boy_giggling"),
            new Emoticon(9, 2131165715, 2131165714, "eic_boy_givinggiftbox"),
            new Emoticon(10, 2131165717, 2131165716, "eic_boy_healthydoinggym"),
            new Emoticon(11, 2131165719, 2131165718, "eic_boy_laughing"),
            new Emoticon(12, 2131165721, 2131165720, "eic_boy_please"),
            new Emoticon(13, 2131165723, 2131165722, "eic_boy_sad"),
            new Emoticon(14, 2131165725, 2131165724, "eic_boy_shocked"),
            new Emoticon(15, 2131165727, 2131165726, "eic_boy_showoffwithsunglasses"),
            new Emoticon(16, 2131165729, 2131165728, "eic_boy_sleeping"),
            new Emoticon(17, 2131165731, 2131165730, "eic_boy_smile"),
            new Emoticon(18, 2131165733, 2131165732, "eic_boy_smilewithbigeyes"),
            new Emoticon(19, 2131165735, 2131165734, "eic_boy_smilewitheyesclosed"),
            new Emoticon(20, 2131165737, 2131165736, "eic_boy_smilewithhearteyes"),
            new Emoticon(21, 2131165739, 2131165738, "eic_boy_staring"),
            new Emoticon(22, 2131165741, 2131165740, "eic_boy_thinking"),
            new Emoticon(23, 2131165743, 2131165742, "eic_boy_whistling"),
            new Emoticon(24, 2131165745, 2131165744, "eic_boy_winkingsmile"),
            new Emoticon(25, 2131165747, 2131165746, "eic_boy_withredrose"),
            new Emoticon(26, 2131165749, 2131165748, "eic_cha3_bomb"),
            new Emoticon(27, 2131165751, 2131165750, "eic_cha3_clap"),
            new Emoticon(28, 2131165753, 2131165752, "eic_cha3_cold"),
            new Emoticon(29, 2131165755, 2131165754, "eic_cha3_crying"),
            new Emoticon(30, 2131165757, 2131165756, "eic_cha3_devillook"),
            new Emoticon(31, 2131165759, 2131165758, "eic_cha3_donttell"),
            new Emoticon(32, 2131165761, 2131165760, "eic_cha3_drooling"),
            new Emoticon(33, 2131165763, 2131165762, "eic_cha3_feelingsleepy"),
            new Emoticon(34, 2131165765, 2131165764, "eic_cha3_gettingidea"),
            new Emoticon(35, 2131165767, 2131165766, "eic_cha3_laughing"),
            new Emoticon(36, 2131165769, 2131165768, "eic_cha3_listeningmusic"),
            new Emoticon(37, 2131165771, 2131165770, "eic_cha3_nottalking"),
            new Emoticon(38, 2131165773, 2131165772, "eic_cha3_party"),
            new Emoticon(39, 2131165775, 2131165774, "eic_cha3_peace"),
            new Emoticon(40, 2131165777, 2131165776, "eic_cha3_raining"),
            new Emoticon(41, 2131165779, 2131165778, "eic_cha3_sick"),
            new Emoticon(42, 2131165781, 2131165780, "eic_cha3_sleeping"),
            new Emoticon(43, 2131165783, 2131165782, "eic_cha3_smile"),
            new Emoticon(44, 2131165785, 2131165784, "eic_cha3_smilewithbigeyes"),
            new Emoticon(45, 2131165787, 2131165786, "eic_cha3_smoking"),
            new Emoticon(46, 2131165789, 2131165788, "eic_cha3_sohot"),
            new Emoticon(47, 2131165791, 2131165790, "eic_cha3_stop"),
            new Emoticon(48, 2131165793, 2131165792, "eic_cha3_thumbsdown"),
            new Emoticon(49, 2131165795, 2131165794, "eic_cha3_thumbsup"),
            new Emoticon(50, 2131165797, 2131165796, "eic_cha3_tongue"),
            new Emoticon(51, 2131165799, 2131165798, "eic_cha4_angry"),
            new Emoticon(52, 2131165801, 2131165800, "eic_cha4_beer"),
            new Emoticon(53, 2131165803, 2131165802, "eic_cha4_burger"),
            new Emoticon(54, 2131165805, 2131165804, "eic_cha4_chickenleg"),
            new Emoticon(55, 2131165807, 2131165806, "eic_cha4_chocolate"),
            new Emoticon(56, 2131165809, 2131165808, "eic_cha4_cola"),
            new Emoticon(57, 2131165811, 2131165810, "eic_cha4_eatingpopcorn"),
            new Emoticon(58, 2131165813, 2131165812, "eic_cha4_fries"),
            new Emoticon(59, 2131165815, 2131165814, "eic_cha4_frowning"),
            new Emoticon(60, 2131165817, 2131165816, "eic_cha4_giggling"),
            new Emoticon(61, 2131165819, 2131165818, "eic_cha4_hotcup"),
            new Emoticon(62, 2131165821, 2131165820, "eic_cha4_icecream"),
            new Emoticon(63, 2131165823, 2131165822, "eic_cha4_laughing"),
            new Emoticon(64, 2131165825, 2131165824, "eic_cha4_pizza"),
            new Emoticon(65, 2131165827, 2131165826, "eic_cha4_playingvideogame"),
            new Emoticon(66, 2131165829, 2131165828, "eic_cha4_policeman"),
            new Emoticon(67, 2131165831, 2131165830, "eic_cha4_sad"),
            new Emoticon(68, 2131165833, 2131165832, "eic_cha4_seeingstars"),
            new Emoticon(69, 2131165835, 2131165834, "eic_cha4_showoffwithsunglasses"),
            new Emoticon(70, 2131165837, 2131165836, "eic_cha4_smile"),
            new Emoticon(71, 2131165839, 2131165838, "eic_cha4_smilewithbigeyes"),
            new Emoticon(72, 2131165841, 2131165840, "eic_cha4_smilewithhearteyes"),
            new Emoticon(73, 2131165843, 2131165842, "eic_cha4_sobbing"),
            new Emoticon(74, 2131165845, 2131165844, "eic_cha4_vomit"),
            new Emoticon(75, 2131165847, 2131165846, "eic_cha4_wine"),
            new Emoticon(76, 2131165849, 2131165848, "eic_girl_angel"),
            new Emoticon(77, 2131165851, 2131165850, "eic_girl_angry"),
            new Emoticon(78, 2131165853, 2131165852, "eic_girl_birthdaycake"),
            new Emoticon(79, 2131165855, 2131165854, "eic_girl_blastheartswithangryexpression"),
            new Emoticon(80, 2131165857, 2131165856, "eic_girl_bunchofflowerswithsmile"),
            new Emoticon(81, 2131165859, 2131165858, "eic_girl_clap"),
            new Emoticon(82, 2131165861, 2131165860, "eic_girl_confused"),
            new Emoticon(83, 2131165863, 2131165862, "eic_girl_crying"),
            new Emoticon(84, 2131165865, 2131165864, "eic_girl_devillook"),
            new Emoticon(85, 2131165867, 2131165866, "eic_girl_disappointed"),
            new Emoticon(86, 2131165869, 2131165868, "eic_girl_feelingshy"),
            new Emoticon(87, 2131165871, 2131165870, "eic_girl_giggling"),
            new Emoticon(88, 2131165873, 2131165872, "eic_girl_idontcarelook"),
            new Emoticon(89, 2131165875, 2131165874, "eic_girl_laughing"),
            new Emoticon(90, 2131165877, 2131165876, "eic_girl_omg"),
            new Emoticon(91, 2131165879, 2131165878, "eic_girl_punch"),
            new Emoticon(92, 2131165881, 2131165880, "eic_girl_sad"),
            new Emoticon(93, 2131165883, 2131165882, "eic_girl_scared"),
            new Emoticon(94, 2131165885, 2131165884, "eic_girl_shocked"),
            new Emoticon(95, 2131165887, 2131165886, "eic_girl_sleeping"),
            new Emoticon(96, 2131165889, 2131165888, "eic_girl_smile"),
            new Emoticon(97, 2131165891, 2131165890, "eic_girl_smilewithbigeyes"),
            new Emoticon(98, 2131165893, 2131165892, "eic_girl_smilewitheyesclosed"),
            new Emoticon(99, 2131165895, 2131165894, "eic_girl_smilewithhearteyes"),
            new Emoticon(100, 2131165897, 2131165896, "eic_girl_surprised"),
            new Emoticon(101, 2131166763, 2131166762, "id"),
            new Emoticon(102, 2131166765, 2131166764, "id_70"),
    };
    /**
     * This names the same array instance, not a copy, so the tag and resId values that init writes
     * into the entries are seen through either field.
     */
    private final static Emoticon[] emoticons = EmoticonUtils.originalEmoticons;
    private final static int[] selectableIds = EmoticonUtils.defaultSelectableIds;

    /**
     * These three collections are filled only by init. Until it runs, the lists are empty and
     * getItem returns null.
     */
    private static List<Emoticon> selectableList = new ArrayList<Emoticon>();
    private static List<Emoticon> resourceList =  new ArrayList<Emoticon>();
    private static SparseArray<Emoticon> emoticonsById = new SparseArray<Emoticon>();
    /**
     * This starts at 10, so getMaxTagLength never reports less than 10, even when every tag is
     * shorter.
     */
    private static int maxTagLength = 10;

    public static void init(Context context) {
        // The selectable and resource lists are rebuilt here. The other collections are added to
        // on each call.
        selectableList.clear();
        resourceList.clear();

        Emoticon emoticon;
        Resources r = context.getResources();

        Emoticon [] arrayEmoticons = emoticons;
        if(Helper.getBuildVersion(context).equals(Helper.BUILD_VERSION.ORIGINAL)){
            arrayEmoticons = originalEmoticons;
        }

        for (int ind = 0; ind < arrayEmoticons.length; ind ++) {
            emoticon = arrayEmoticons[ind];

            // The tag comes from a string resource, so it follows the current locale at the time
            // init is called.
            emoticon.tag = context.getString(emoticon.tag_resId);
            // getIdentifier returns 0 when no drawable has this name. getDrawable then leaves the
            // item without an image.
            emoticon.resId = r.getIdentifier(emoticon.fileName, "drawable", context.getPackageName());

            // If a key is not above the last key appended, SparseArray falls back to an insert. A
            // repeated id replaces the earlier entry.
            emoticonsById.append(emoticon.id, emoticon);

            // Entries whose resolved tag is empty still go into emoticonsById, but not into
            // resourceList, and they do not count toward maxTagLength.
            if (!TextUtils.isEmpty(emoticon.tag)) {
                EmoticonUtils.resourceList.add(emoticon);
                // Example: tags of lengths 6 and 14 give 14, while tags no longer than 10 leave it
                // at 10.
                maxTagLength = Math.max(maxTagLength, emoticon.tag.length());
            }
        }

        int[] selAble = selectableIds;
        if(Helper.getBuildVersion(context).equals(Helper.BUILD_VERSION.ORIGINAL)){
            selAble = defaultSelectableIds;
        }

        // Picker order follows the id array, not the table. An id with no matching entry is
        // skipped.
        for (int id_ : selAble) {
            emoticon = emoticonsById.get(id_);

            if (emoticon != null) {
                selectableList.add(emoticon);
            }
        }
    }

    /**
     * Returns null for an unknown id, or before init has run.
     */
    public static Emoticon getItem(int id) {
        return emoticonsById.get(id);
    }

    /**
     * This returns the live shared list, and the next init clears and refills it.
     */
    public static List<Emoticon> getSelectableArray() {
        return selectableList;
    }

    public static List<Emoticon> getResourceArray() {
        return resourceList;
    }

    public static int getMaxTagLength() {
        return maxTagLength;
    }

    /**
     * The first drawable loaded is cached on the item with size-by-size bounds. Later calls return
     * that cached object whatever size they pass. The result is null when nothing is cached and
     * resId is 0. item must not be null.
     */
    public static Drawable getDrawable(Resources res, Emoticon item, int size) {
        Drawable drawable = item.drawable;

        if ((item.drawable == null) && (item.resId != 0)) {
            drawable = res.getDrawable(item.resId);
            drawable.setBounds(0, 0, size, size);

            item.drawable = drawable;
        }

        return drawable;
    }

    /**
     * tag and resId stay unset until init fills them. displayName holds a resource id, not text.
     */
    public static class Emoticon {
        public int id;
        public int tag_resId;
        public String tag;
        public int displayName;
        public String fileName;

        public int resId = 0;
        public Drawable drawable = null;

        public Emoticon(int id, int tagResId, int displayName, String fileName) {
            this.id = id;
            this.tag_resId = tagResId;
            this.displayName = displayName;
            this.fileName = fileName;
        }

        public Emoticon() {
        }
    }
}
