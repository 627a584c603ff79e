/*
 * Loads a bundled JSON list of countries into a shared list and an ISO-keyed map, and answers
 * lookups between dialling codes, ISO codes, display names, operator codes and list positions.
 * init has to run first: until then every lookup sees an empty list and returns -1, "" or null. An
 * entry's position in COUNTRY_LIST is also its id, and that position is what the getIndexBy...
 * methods return and the ...ByIndex methods take. The static methods all lock on the class, so one
 * called while init rebuilds the list waits for it.
 */
package com.dalmemex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryUtils {

    public static final String INDONESIA_CC = "62";
    /**
     * These are positions in COUNTRY_LIST, so they depend on the order of entries in the asset;
     * DEFAULT_INDEX has the same value as INDIA_INDEX.
     */
    public static final int INDIA_INDEX = 105;
    public static final int US_INDEX = 3; // United States
    public static final int DEFAULT_INDEX = 105;

    public static List<CountryData> COUNTRY_LIST = new ArrayList<CountryData>();
    /**
     * Holds the same objects as COUNTRY_LIST, keyed by the exact ISO string; a repeated ISO
     * replaces the earlier entry here while the list keeps both.
     */
    public static Map<String, CountryData> COUNTRY_MAP = new HashMap<>();

    @SuppressLint("DefaultLocale")
    public static synchronized void init(Context context) {
        CountryData countryData;

        COUNTRY_LIST.clear();
        COUNTRY_MAP.clear();

        Resources resources = context.getResources();
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // The asset is joined without newlines; if reading fails the text is empty or partial,
            // the JSONArray constructor then throws, and the outer catch leaves both collections
            // empty.
            InputStream inJson = context.getAssets().open("CountryCodeList.json");
            BufferedReader bufferedreader = new BufferedReader(
                    new InputStreamReader(inJson));
            String jsonLine;
            while ((jsonLine = bufferedreader.readLine()) != null) {
                stringBuilder.append(jsonLine);
            }
            bufferedreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Parse the data into jsonobject to get original data in form of json.
        try {
            JSONArray jArray = new JSONArray(stringBuilder.toString());
            JSONObject jsonobject;

            int len = jArray.length();
            String packageName = context.getPackageName();

            for (int i = 0; i < len; i++) {
                jsonobject = jArray.getJSONObject(i);
                // Entries with an empty "Country" are skipped without using up an id. A missing
                // key makes getString throw, which ends the loop in the catch below and keeps only
                // the entries already added.
                if (jsonobject == null || TextUtils.isEmpty(jsonobject.getString("Country"))) {
                    continue;
                }
                countryData = new CountryData();
                countryData.iso = jsonobject.getString("Country Code");
                // The name comes from a string resource named after the ISO code, not from the
                // JSON, so it is "" for a code without such a resource.
                countryData.name = getCountryNameByIsoName(context, countryData.iso);
                countryData.ccc = jsonobject.getString("Dialling Code");
                countryData.mcc = jsonobject.getString("MCC");

                // getIdentifier gives 0 when no drawable named ic_flag_ plus the lower-cased ISO
                // exists, as ic_flag_us for "US", so 0 means either no ISO or no drawable.
                countryData.flag = TextUtils.isEmpty(countryData.iso) ? 0 : resources.getIdentifier("ic_flag_" + countryData.iso.toLowerCase(Locale.ROOT), "drawable", packageName);
                countryData.id = COUNTRY_LIST.size();
                COUNTRY_LIST.add(countryData);

                if (!TextUtils.isEmpty(countryData.iso))
                    COUNTRY_MAP.put(countryData.iso, countryData);
            }
        } catch (Exception e) {
            Log.e("CountryUtils", "getKeyValueAll Error: ", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Получение страны по коду телефонного номера
     */
    public static synchronized int getIndexByCcc(String ccc) {
        // First match wins with a case-sensitive comparison, so when several entries share a
        // dialling code the earliest in the asset is returned; -1 for empty input or no match.
        if (!TextUtils.isEmpty(ccc)) {
            for (int i = 0, count = COUNTRY_LIST.size(); i < count; i++) {
                if (ccc.equals(COUNTRY_LIST.get(i).ccc))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Получение страны по коду iso
     */
    @SuppressLint("unused")
    public static synchronized int getIndexByIsoName(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            for (int i = 0, count = COUNTRY_LIST.size(); i < count; i++) {
                if (countryCode.equals(COUNTRY_LIST.get(i).iso))
                    return i;
            }
        }
        return -1;
    }


    /**
     * Получение кода iso страны (Возвращает iso код страны по переданному названию страны)
     */
    @SuppressLint("unused")
    public static synchronized String getIsoNameByCountryName(String countryName) {
        // Compares with the localized names built in init, so the caller must pass the name in the
        // current resource language.
        if (!TextUtils.isEmpty(countryName)) {
            for (int i = 0, count = COUNTRY_LIST.size(); i < count; i++) {
                if (countryName.equals(COUNTRY_LIST.get(i).name)) {
                    return COUNTRY_LIST.get(i).iso;
                }
            }
        }
        return "";
    }

    /**
     * Получение названия страны ( по переданному индексу массива стран )
     */
    public static synchronized String getCountryNameByIndex(int index) {
        if (index >= 0 && index < COUNTRY_LIST.size()) {
            return COUNTRY_LIST.get(index).name;
        }
        return null;
    }


    /**
     * Получение названия страны (Возвращает название страны по переданному коду страны)
     */
    public static synchronized String getCountryNameByCcc(String ccc) {
        if (!TextUtils.isEmpty(ccc)) {
            for (CountryData data : COUNTRY_LIST) {
                // Unlike getIndexByCcc this ignores case, and it returns "" on no match.
                if (ccc.equalsIgnoreCase(data.ccc)) {
                    return data.name;
                }
            }
        }
        return "";
    }


    /**
     * Получение кода телефонного номера по индексу массива стран
     */
    public static synchronized String getCccByIndex(int index) {
        if (index >= 0 && index < COUNTRY_LIST.size())
            return COUNTRY_LIST.get(index).ccc;

        return null;
    }

    /**
     * Получение кода телефонного номера страны ( по переданному коду iso )
     */
    static synchronized String getCccByIsoName(String isoName) {
        if (!TextUtils.isEmpty(isoName)) {
            for (CountryData data : COUNTRY_LIST) {
                // Ignores case, so "us" finds the entry with iso "US", unlike getIndexByIsoName.
                if (isoName.equalsIgnoreCase(data.iso)) {
                    return data.ccc;
                }
            }
        }
        return "";
    }


    /**
     * Получение кода телефонного номера страны ( по переданному коду оператора )
     */
    public static synchronized String getCccByOPCode(String OPCode) {
        // When no operator code matches, the index is -1 and getCccByIndex returns null, so this
        // gives null for an unmatched code and "" only for empty input; getIsoByOPCode behaves the
        // same.
        if (!TextUtils.isEmpty(OPCode))
            return getCccByIndex(getIndexByOpCode(OPCode));

        return "";
    }

    /**
     * Получение кода iso страны ( по переданному коду оператора )
     */
    public static synchronized String getIsoByOPCode(String OPCode) {
        if (!TextUtils.isEmpty(OPCode))
            return getIsoNameByIndex(getIndexByOpCode(OPCode));

        return "";
    }

    /**
     * Получение кода iso страны (возвращает код iso страны по индексу массива стран)
     */
    public static synchronized String getIsoNameByIndex(int index) {
        if (index >= 0 && index < COUNTRY_LIST.size())
            return COUNTRY_LIST.get(index).iso;

        return null;
    }

    /**
     * Получение кода iso страны (по переданному коду телефонного номера)
     *
     * @param ccc код искомой страны в формате строки
     * @return код искомой страны в формате iso
     */
    public static synchronized String getIsoCodeByCCC(String ccc) {
        String countryIso = "";
        if (!TextUtils.isEmpty(ccc)) {
            int indexOfCountry = getIndexByCcc(ccc);
            if (indexOfCountry >= 0) {
                countryIso = COUNTRY_LIST.get(indexOfCountry).iso;
            }
        }
        return countryIso;
    }

    /**
     * Each mcc is a comma-separated list, and the first entry with any listed code that is a
     * prefix of countryCode wins; set counts the entry index beside the for-each loop. For example
     * "40410" returns the first entry whose list holds "404", "4041" or any other prefix of it.
     * Without a prefix match the result is the last entry listing "310", or -1 if none does.
     */
    public static synchronized int getIndexByOpCode(String countryCode) {
        Log.i("CountryUtils", "getCountryIndexByMcc(", countryCode, ")");

        int indexOfCountryByImsiCode = -1;
        int set = -1;
        if (!TextUtils.isEmpty(countryCode)) {
            indexOfCountryByImsiCode = -1;
            for (CountryData item : COUNTRY_LIST) {
                ++set;
                if (!TextUtils.isEmpty(item.mcc)) {
                    String[] imsiList = item.mcc.split(",");
                    for (String imsi : imsiList) {
                        if (!TextUtils.isEmpty(imsi)) {
                            if (countryCode.indexOf(imsi) == 0)
                                return set;

                            // fall back to the country with MCC 310 when nothing matches
                            if (imsi.equals("310")) {
                                indexOfCountryByImsiCode = set;
                            }
                        }
                    }
                }

            }
        }
        return indexOfCountryByImsiCode;
    }

    /**
     * получение наименования страны (возвращает полное название страны на основе кода iso)
     */
    public static synchronized String getCountryNameByIsoName(Context context, String isoName) {
        if (!TextUtils.isEmpty(isoName) && !"-1".equals(isoName)) {
            int resId = context.getResources().getIdentifier(isoName, "string", context.getPackageName());
            // getIdentifier returns 0 when no string of that name exists; 1 is rejected as well,
            // and "-1" above is treated like an empty code.
            if (0 != resId && 1 != resId) {
                return context.getString(resId);
            }
        }
        return "";
    }

    /**
     * Определение местонахождения пользователя (входит ли пользователь на территорию Индии или нет)
     */
    public static synchronized boolean isIndia(Context context) {
        String op = MyPhoneUtils.getOpCode(context);

        // An empty or null code gives false; otherwise only codes starting with "404" or "405"
        // count.
        return !TextUtils.isEmpty(op) && (op.indexOf("404") == 0 || op.indexOf("405") == 0);
    }

    /**
     * ccc is the dialling code, mcc a comma-separated list of operator code prefixes, name the
     * localized name, flag a drawable id or 0, and id the position in COUNTRY_LIST.
     */
    public static class CountryData {
        public String ccc;
        public String mcc;
        public String name;
        public String iso;
        public int flag;
        public int id;

        @Override
        public String toString() {
            return "[name=" + name +
                    ";ccc=" + ccc +
                    ",mcc=" + mcc +
                    ",iso=" + iso + "]";
        }

        /**
         * True when the dialling code starts with the input, as "9" for "91", or when the
         * lower-cased name contains it; the input itself is not lower-cased, so typed capitals do
         * not match by name.
         */
        @SuppressLint("DefaultLocale")
        public boolean match(String stringUserInput) {
            if (TextUtils.isEmpty(stringUserInput)) {
                return false;
            }

            if (!TextUtils.isEmpty(ccc) && ccc.startsWith(stringUserInput)) {
                return true;
            } else if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(stringUserInput)) {
                return true;
            }
            return false;
        }
    }
}
