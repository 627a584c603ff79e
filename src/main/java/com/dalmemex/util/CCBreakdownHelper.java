/*
 * Gathers profile suggestions from server results, or from a bundled preview asset, into one
 * cached list. processResult decodes each profile's URL-encoded fields and locks onto the first
 * DIGEST it sees. It rejects later results whose digest differs, and appends profiles whose uuid
 * is neither filtered out nor already cached. needRequest stays true until the first processResult
 * call; reset clears the cache, digest and filter and sets it true again. getCachedData returns
 * the live list rather than a copy.
 */
package com.dalmemex.util;

import java.io.Serializable;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCBreakdownHelper {

	private final String logTag = "CCBreakdownHelper";

	private final String digestKey = "DIGEST";
	private final String profilesKey = "PROFILES";
	private final String dalmemexKey = "DALMEMEX";
	private final String nameKey = "NAME";
	private final String statusKey = "STATUS";
	private final String iconKey = "ICON";
	private final String thumbnailKey = "THUMBNAIL";
    private final String countryKey = "COUNTRY";
	private final String voiceIntroKey = "V_INTRO";

	// Current location of the profile
	private final String locCountryKey = "LOC_COUNTRY";
	private final String locCityKey = "LOC_CITY";

	/**
	 * True from construction, and after reset, until processResult runs.
	 */
	private boolean requestPending;

	/**
	 * Digest of the first accepted result; null or empty means none has been seen yet.
	 */
	private String digest;
	private List<DalmemexConnectUuid> cachedData;

	/**
	 * Profiles with these uuids are never added to the cache.
	 */
	private List<String> filterOutUuids;

	public CCBreakdownHelper() {
		requestPending = true;
		cachedData = new ArrayList<DalmemexConnectUuid>();
		filterOutUuids = new ArrayList<String>();
	}

	public boolean needRequest() {
		return requestPending;
	}

	public synchronized List<DalmemexConnectUuid> getCachedData() {
		return cachedData;
	}

	/**
	 * Keeps the caller's list itself, so reset's clear empties that list too. The argument must
	 * not be null, since reset and processResult use it.
	 */
	public void setFilterOutAccountUuid(List<String> uuids) {
		filterOutUuids = uuids;
	}

	/**
	 * The filter is cleared as well, so setFilterOutAccountUuid must be called again after reset
	 * if filtering is still wanted.
	 */
	public synchronized void reset() {
		requestPending = true;
		filterOutUuids.clear();
		cachedData.clear();
		digest = null;
	}

	// Parses the profiles of a result and adds the ones not filtered out to the cache;
	// returns null when the digest differs from the first one seen
	public synchronized List<DalmemexConnectUuid> processResult(String result) {
		// Cleared before parsing, so even a rejected result ends the pending state.
		requestPending = false;
		Log.d(logTag, "processResult(", result, ")");
		JSONObject json = JsonHelper.stringToJSONObject(result);
		String digestStr = JsonHelper.getStringFromJson(json, digestKey);
		// Example: the first result's digest "d1" is stored. A later "d1" merges; a later "d2"
		// returns null and leaves the cache untouched. An empty first digest leaves the field
		// empty, so the next result sets it.
		if (TextUtils.isEmpty(digest)) {
			digest = digestStr;
		} else {
			if (!digestStr.equals(digest)) {
				return null;
			}
		}
		JSONArray profilesArray = JsonHelper.getJSONArrayFromJson(json, profilesKey);
		if (profilesArray != null) {
			for (int i = 0, size = profilesArray.length(); i < size; ++i) {
				try {
					JSONObject profile = profilesArray.getJSONObject(i);
					DalmemexConnectUuid cc = new DalmemexConnectUuid();
					if (profile.has(dalmemexKey)) {
						cc.profileUuid = profile.getString(dalmemexKey);
					}
					if (profile.has(nameKey)) {
						cc.profileName = Helper.decodeURL(profile.getString(nameKey));
					}
					if (profile.has(statusKey)) {
						cc.profileStatus = Helper.decodeURL(profile.getString(statusKey));
					}
                    if (profile.has(iconKey)) {
                        String val = Helper.decodeURL(Helper.decodeURL(profile.getString(iconKey)));
                        if (!TextUtils.isEmpty(val) && val.contains("facebook") && !val.startsWith("https")) {
                            val = val.replace("http", "https");
                        }
                        cc.profileIconUrl = val;
                    }
                    if (profile.has(thumbnailKey)) {
                        String val = Helper.decodeURL(Helper.decodeURL(profile.getString(thumbnailKey)));
                        if (!TextUtils.isEmpty(val) && val.contains("facebook") && !val.startsWith("https")) {
                            val = val.replace("http", "https");
                        }
                        cc.profileIconTnUrl = val;
                    }
                    if (profile.has(countryKey)) {
                        String shortName = Helper.decodeURL(profile.getString(countryKey));
                        // The ISO code is turned into a country name for display.
                        cc.profileCountry = CountryUtils.getCountryNameByIsoName(MainApplication.getInstance(), shortName);
                    }
					if (profile.has(voiceIntroKey)) {
						String val = Helper.decodeURL(Helper.decodeURL(profile.getString(voiceIntroKey)));
						cc.profileVoiceUrl = val;
					}
					if (profile.has(locCountryKey)) {
						String val = Helper.decodeURL(Helper.decodeURL(profile.getString(locCountryKey)));
						cc.profileCurrentCountry = val;
					}
					if (profile.has(locCityKey)) {
						String val = Helper.decodeURL(Helper.decodeURL(profile.getString(locCityKey)));
						cc.profileCurrentCity = val;
					}


					boolean skip = false;
					for (String u : filterOutUuids) {
						if (u.equals(cc.profileUuid)) {
							skip = true;
						}
					}
					// contains relies on equals, which compares profileUuid. A uuid repeated
					// across results is added once, and the first copy is kept.
					if (!skip && !cachedData.contains(cc)) {
						cachedData.add(cc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The whole accumulated cache comes back, not just this result's profiles.
		return cachedData;
	}

    // Loads the preview profiles bundled in the assets
    public List<DalmemexConnectUuid> getPreViewData() {

		StringBuilder builder = new StringBuilder();
		try {
			// Lines are joined without newlines. If reading fails, the partial text usually fails
			// to parse below, and the cache is returned unchanged.
			InputStream raw = MainApplication.getInstance().getAssets().open("CCData.json");
			BufferedReader in = new BufferedReader(new InputStreamReader(raw));
			String line;
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        try {
            JSONArray profilesArray = new JSONArray(builder.toString());

            for (int i = 0, size = profilesArray.length(); i < size; ++i) {
                if (profilesArray.getJSONObject(i) != null) {

                    JSONObject profile = profilesArray.getJSONObject(i);
                    DalmemexConnectUuid cc = new DalmemexConnectUuid();

                    // Preview entries skip the location fields and the https rewrite that
                    // processResult applies.
                    cc.isPreviewlocalData = true;

                    if (profile.has(dalmemexKey)) {
                        cc.profileUuid = profile.getString(dalmemexKey);
                    }
                    if (profile.has(nameKey)) {
                        cc.profileName = Helper.decodeURL(profile.getString(nameKey));
                    }
                    if (profile.has(statusKey)) {
                        cc.profileStatus = Helper.decodeURL(profile.getString(statusKey));
                    }
                    if (profile.has(iconKey)) {
                        String val = Helper.decodeURL(Helper.decodeURL(profile.getString(iconKey)));
                        cc.profileIconUrl = val;
                    }
                    if (profile.has(thumbnailKey)) {
                        String val = Helper.decodeURL(Helper.decodeURL(profile.getString(thumbnailKey)));
                        cc.profileIconTnUrl = val;
                    }
                    if (profile.has(countryKey)) {
                        String shortName = Helper.decodeURL(profile.getString(countryKey));
                        cc.profileCountry = CountryUtils.getCountryNameByIsoName(MainApplication.getInstance(), shortName);
                    }
                    if (profile.has(voiceIntroKey)) {
                        String val = Helper.decodeURL(Helper.decodeURL(profile.getString(voiceIntroKey)));
                        cc.profileVoiceUrl = val;
                    }


                    boolean skip = false;
                    for (String u : filterOutUuids) {
                        if (u.equals(cc.profileUuid)) {
                            skip = true;
                        }
                    }
                    if (!skip && !cachedData.contains(cc)) {
                        cachedData.add(cc);
                    }
                }
            }
        }catch (Exception e) {
            Log.e(logTag, "getKeyValueAll Error: ", e.getMessage());
            e.printStackTrace();
        }

        return cachedData;
    }

    /**
     * Two entries are equal when their profileUuid strings are equal; the cache's duplicate check
     * depends on this.
     */
    public static class DalmemexConnectUuid implements Serializable {    private static final long serialVersionUID = 679815477271690195L;
        public String profileUuid;
        public String profileName;
        public String profileStatus;
        public String profileIconUrl;
        public String profileIconTnUrl;
        public String profileCountry;
        public String profileVoiceUrl;
        public String profileCurrentCountry;
        public String profileCurrentCity;
        /**
         * Set only by getPreViewData.
         */
        public boolean isPreviewlocalData = false;

        @Override
        public boolean equals(Object o) {
            if (o instanceof DalmemexConnectUuid && o != null) {
                return profileUuid.equals(((DalmemexConnectUuid) o).profileUuid);
            }
            return false;
        }
    }
}
