/*
 * Gathers device, locale and build facts into static caches and turns them into strings for the
 * server, and holds string helpers for URL escaping, phone numbers and numeric checks. Each getter
 * fills its static field on first use and returns the cached value afterwards, so values are read
 * once per process. createIqPostBody pulls resolution, language, IMEI and channel through these
 * getters and joins them into one comma-separated body. Channel and patch come from the "channel"
 * asset and shared preferences, while build version and patch also come from the raw build_config
 * resource. The last methods start the chat and push services by intent action and fetch the block
 * list.
 */
package com.dalmemex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.push.PushControlServices;
import com.dalmemex.service.xmpp.ChatService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, so every cache below is shared by all callers in the process and
 * filled by whichever caller comes first.
 */
public class Helper
{
    /** The older permanent-file upload (profile pictures), on the Go server; set with ChatServer.GO_LANG_URL. */
    public static String EJABBERD_PHP_UPLOAD_PERMANENT;
    /** Where the forum screens upload an image (set by ChatServer.init). */
    public static String EJABBERD_PHP_UPLOAD_IMAGE;

    /**
     * Used as the HARDWARE value in getDeviceInfo on platforms below FROYO.
     */
    public static final String UNKNOWN = "unknown";

    public static final String RESOURCE = "android";
    /**
     * Label prefixes that getDeviceInfo puts before each value; each ends with ':' so a value
     * reads as e.g. "MODEL:Pixel".
     */
    public static final String DALMEMEX_VERSION = "DALMEMEX:";
    public static final String OS_VERSION = "OS.VERSION:";
    public static final String MODEL = "MODEL:";
    public static final String BAND = "BAND:";
    public static final String RELEASE = "RELEASE:";
    public static final String DEVICE = "DEVICE:";
    public static final String MANUFACTURER = "MANUFACTURER:";
    public static final String HARDWARE = "HARDWARE:";
    public static final String SEPERATOR = ":";

    /**
     * Null means not read yet; getImei never stores null, so the TelephonyManager lookup happens
     * once.
     */
    private static String imei = null;
    private static String language = null;
    /**
     * An x of 0 marks the size as not measured yet; getResolution fills this Point in place.
     */
    private static Point resolution = new Point(0, 0);
    private static String deviceInfo = null;
    private static String channel = null;
    private static String patch = null;
    /**
     * getBuildVersion re-reads the build config while this is false.
     */
    private static boolean buildConfigLoaded = false;
    private static BUILD_VERSION buildVersion = null;
    public static final boolean FORCE_UPDATE = false;

	/**
	 * Bit flags for isValidNumber, combined with '|': 1 allows a leading '*', 16 a leading '+',
	 * and 17 allows either.
	 */
	public static final int FLAG_DALMEMEX_NUMBER = 1;
    public static final int FLAG_ISO_NUMBER = 1 << 4;

	public static final String XMPP_IDENTITY_NAME = "dalmemex";
    public static final String XMPP_IDENTITY_TYPE = "phone";

    /**
     * readBuildConfig maps the "version" value with valueOf, so the text must match a constant
     * name exactly, e.g. "SLIM".
     */
    public enum BUILD_VERSION {
        ORIGINAL,
        SLIM,
    }

    /**
     * Builds "<w>x<h>,<lang>,<imei>@<channel>" and then appends push token and instance id only
     * when non-empty, e.g. "1080x1920,eng,<imei>@<channel>,tok". An empty push token with an
     * instance id leaves the instance id in the fourth field.
     */
    public static String createIqPostBody(Context context, String pushToken, String instanceId){
        String screenSize = getResolution(context);
        String deviceImei = getImei(context);
        String lang = getLanguage(context);
        // warms up the cached device information
        getDeviceInfo(context);

        String iqBody = screenSize + ","
                + lang + ","
                + deviceImei + "@" + Helper.getChannelId(context);


        if(!TextUtils.isEmpty(pushToken))
            iqBody += "," + pushToken;

        if(!TextUtils.isEmpty(instanceId))
            iqBody += "," + instanceId;

        Log.d("Helper", iqBody);

        return iqBody;
    }

    /**
     * Prefers BRAND over MANUFACTURER, uses "" when both are empty, and adds the model after a
     * space when present: BRAND "google" with MODEL "Pixel" gives "google Pixel".
     */
    public static String getDeviceName(){
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if(TextUtils.isEmpty(brand) == true){
            brand = "";
            if(TextUtils.isEmpty(manufacturer) == true){
                manufacturer = brand;
            }
        }
        else{
            manufacturer = brand;
        }

        if(TextUtils.isEmpty(model) == false){
            return manufacturer + " " + model;
        }

        return manufacturer;
    }

    /**
     * Logs every entry with its runtime class so mixed value types can be told apart.
     */
    public static void printBundleValue(Bundle bundle){
        if(bundle != null){
            Set<String> keys = bundle.keySet();

            for(String key: keys){
                Object value = bundle.get(key);
                Log.d("Helper", String.format("key = %s, value = %s, value type = (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName()));
            }
        }
        else{
            Log.d("Helper", "bundle is null");
        }
    }

    @SuppressLint("NewApi")
    public static String getResolution(Context context){
        // If no WindowManager is available the size stays 0x0 and measuring is retried on the next
        // call.
        if(resolution.x == 0){
            WindowManager wm = ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE)));
            if(wm != null){
                Display display = wm.getDefaultDisplay();
                // Display.getSize exists only from HONEYCOMB_MR2, so older platforms use the width
                // and height getters; the NewApi suppression covers getSize.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
                    resolution.set(display.getWidth(), display.getHeight());
                else
                    display.getSize(resolution);
            }
        }

        return resolution.x + "x" + resolution.y;
    }

	/**
	 * Returns the three-letter ISO 639-2 code of the default locale, e.g. "eng"; it is cached, so
	 * a later locale change is not seen.
	 */
	public static String getLanguage(Context context){
        String ret = language;
		if(ret == null){
			Locale locale = Locale.getDefault();
			language = locale.getISO3Language();

            ret = language;
		}

		return ret;
	}
	
	/**
	 * Reads the device id from TelephonyManager once; the result, or a fixed placeholder when none
	 * is available, is cached in imei.
	 */
	public static String getImei(Context context){
        String rtnImei = imei;
		if(rtnImei == null){
			TelephonyManager tm = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
			if(tm != null){
				rtnImei = tm.getDeviceId();
			}
			
			// check empty
			if(TextUtils.isEmpty(rtnImei) == true){
                rtnImei = "000000000000000";
			}

            imei = rtnImei;
        }
		
		return  rtnImei;
	}
	
	@SuppressLint("InlinedApi")
    public static String getDeviceInfo(Context context){
        String rtn = deviceInfo;
		if(rtn == null){

            // The result is one string of label:value pairs joined by '+', starting with
            // "DALMEMEX:<name>.apk", and cached after the first call.
            rtn = DALMEMEX_VERSION + VersionUtils.getDisplayName(context) + ".apk";
            Log.d("Helper", rtn);

			rtn = rtn + "+" + MODEL + android.os.Build.MODEL;
            Log.d("Helper", MODEL + android.os.Build.MODEL);

			rtn = rtn + "+" + OS_VERSION + System.getProperty("os.version");
            Log.d("Helper", OS_VERSION + System.getProperty("os.version"));

			rtn = rtn + "+" + RELEASE + android.os.Build.VERSION.RELEASE;
            Log.d("Helper", RELEASE + android.os.Build.VERSION.RELEASE);
			
			rtn = rtn + "+" + DEVICE + android.os.Build.DEVICE;
            Log.d("Helper", DEVICE + android.os.Build.DEVICE);
			
			rtn = rtn + "+" + BAND + android.os.Build.BRAND;
            Log.d("Helper", BAND + android.os.Build.BRAND);
			
			rtn = rtn + "+" + MANUFACTURER + android.os.Build.MANUFACTURER;
            Log.d("Helper", MANUFACTURER + android.os.Build.MANUFACTURER);
			
			// Build.HARDWARE exists only from FROYO, so older platforms report UNKNOWN.
			rtn = rtn + "+" + HARDWARE + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? Build.HARDWARE : UNKNOWN);
            Log.d("Helper", HARDWARE + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? Build.HARDWARE : UNKNOWN));
			
			// for debug
			Log.d("Helper", "Device Information = ", rtn);
			
			deviceInfo = rtn;
		}

        return rtn;
	}
	
	/**
	 * Parses "key=value" lines from the "channel" asset with keys compared case-insensitively and
	 * CR removed from values. A line without '=' makes substring throw, the catch ends parsing,
	 * and only the lines before it count.
	 */
	public static void readChannelInfo(Context context){
		// open file
		try(InputStream is = context.getAssets().open("channel")){
			
			int size = is.available();
			byte[] buffer = new byte[size];
			
			is.read(buffer);
			
			// Bytes are decoded with the platform default charset.
			String contents = new String(buffer);
			String[] tokens = contents.split("\n");
			
			String key = null;
			String value = null;
			
			for(int i = 0; i < tokens.length; ++ i){
				key = tokens[i].substring(0, tokens[i].indexOf("="));
				value = tokens[i].substring(tokens[i].indexOf("=") + 1).replaceAll("(\\r|\\n)", "");

				if("channel".equalsIgnoreCase(key) == true){
					channel = value;
				}
				else if("patch".equalsIgnoreCase(key) == true){
					patch = value;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

        // read from shared preferences value, if it is valid
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String channel_sp = pref.getString("channel", null);
        String savedChannel = null;

        if(isValidNumber(channel_sp, 6, 0) == true)
            savedChannel = channel_sp;

        if(TextUtils.isEmpty(savedChannel) == true){
            if(TextUtils.isEmpty(Helper.channel) == false)
                pref.edit().putString("channel", Helper.channel).apply();
        }
        else
            Helper.channel = savedChannel;


        // Fixed defaults apply when neither source gave a value, so channel and patch are always
        // non-empty after this method.
        if(TextUtils.isEmpty(channel) == true)
            channel = "040401";

        if(TextUtils.isEmpty(patch) == true)
            patch = "00";
	}
	
	/**
	 * Reads the channel only when it is still empty; readChannelInfo always leaves it non-empty,
	 * so the read happens once.
	 */
	public static String getChannelId(Context context){
		if(TextUtils.isEmpty(channel) == true)
			readChannelInfo(context);
		
		return channel;
	}
	
	/**
	 * Same "key=value" format as readChannelInfo, read from R.raw.build_config; a patch line here
	 * replaces a patch read earlier from the channel asset.
	 */
	public static void readBuildConfig(Context context){
		// open file
		try(InputStream is = context.getResources().openRawResource(R.raw.build_config)){
			
			int size = is.available();
			byte[] buffer = new byte[size];
			
			is.read(buffer);
			
			String contents = new String(buffer);
			String[] tokens = contents.split("\n");
			
			String key = null;
			String value = null;
			
			for(int i = 0; i < tokens.length; ++ i){
				key = tokens[i].substring(0, tokens[i].indexOf("="));
				value = tokens[i].substring(tokens[i].indexOf("=") + 1).replaceAll("(\\r|\\n)", "");
				
				if("version".equalsIgnoreCase(key) == true){
					buildVersion = Helper.BUILD_VERSION.valueOf(value);
				}
				else if("patch".equalsIgnoreCase(key) == true){
					patch = value;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the config has no valid "version" line.
	 */
	public static BUILD_VERSION getBuildVersion(Context context){
        BUILD_VERSION rtn = null;
        if(buildConfigLoaded == false)
            readBuildConfig(context);

        rtn = buildVersion;
		
		return rtn;
	}
	
	/**
	 * An empty patch triggers readChannelInfo, not readBuildConfig.
	 */
	public static String getPatch(Context context){
		if(TextUtils.isEmpty(patch) == true)
			readChannelInfo(context);
		
		return patch;
	}

	/**
	 * Returns null for null or empty input and the input unchanged if UTF-8 encoding fails. Form
	 * encoding turns "a b&c" into "a+b%26c".
	 */
	public static String encodeURL(String value){
        String rtn = null;

        if(TextUtils.isEmpty(value) == false){
            rtn = value;
            try{
                rtn = URLEncoder.encode(value, SharedConsts.UTF_8);
            }
            catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

		return rtn;
	}

	public static String decodeURL(String value){
        String rtn = null;

        if(TextUtils.isEmpty(value) == false){
            // values without percent-escapes are returned unchanged
            rtn = value;
            // Decoding runs only when an escape with uppercase hex or digits is present: "a+b"
            // stays as is, while "a+b%26" becomes "a b&". "%ZZ" matches, URLDecoder throws, and
            // the original text is returned.
            Pattern encodedPattern = Pattern.compile("%[A-Z0-9]{2}");
            Matcher m = encodedPattern.matcher(value);

            if(m.find()){
                try{
                    rtn = URLDecoder.decode(value, SharedConsts.UTF_8);
                }
                catch(UnsupportedEncodingException ue){
                    ue.printStackTrace();
                }
                catch(IllegalArgumentException ie){
                    ie.printStackTrace();
                }
            }
        }

		return rtn;
	}
	
	/**
	 * Null or empty becomes "[]", which decodeEjabberd maps back to null; a real "[]" value is
	 * escaped to "%5B%5D", so the two stay distinct.
	 */
	public static String encodeEjabberd(String value){
        String rtn = "";

        if(TextUtils.isEmpty(value) == true)
            rtn = "[]";
        else{
            rtn = encodeURL(value);
            if(TextUtils.isEmpty(rtn) == true)
                rtn = "[]";
        }

		return rtn;
	}
	
	public static String decodeEjabberd(String value){
        String rtn = null;

        if(TextUtils.isEmpty(value) == true || "[]".equals(value) == true)
            rtn = null;
        else{
            rtn = decodeURL(value);
        }

		return rtn;
	}

	/**
	 * Returns the default for null, empty, non-numeric or out-of-range text, e.g. "2147483648".
	 */
	public static int tryToParseInt(String text, int defaultValue){
        int rtn = defaultValue;

        if(TextUtils.isEmpty(text) == false){
            try{
                rtn = Integer.parseInt(text);
            }
            catch(NumberFormatException e){
                Log.e("Helper", "Parsing number error! input=", text);
                e.printStackTrace();
            }
        }


		return rtn;
	}

	/**
	 * Matches emulator product names such as "sdk", "google_sdk" or "sdk_gphone".
	 */
	public static boolean isRunningOnEmulator(){
        return TextUtils.isEmpty(android.os.Build.PRODUCT) == false && (android.os.Build.PRODUCT.equals("sdk") || android.os.Build.PRODUCT.contains("_sdk") || android.os.Build.PRODUCT.contains("sdk_"));
	}
	
	/**
	 * True when the length, prefix included, is at least minLen and every character after an
	 * allowed prefix is a digit. With flag 1, "*123" passes and with 0 it fails; "" passes when
	 * minLen is 0.
	 */
	public static boolean isValidNumber(String number, int minLen, int flags){
        boolean rtn = false;

        if(number != null && number.length() >= minLen){
            int len = number.length();

            int i = 0;

            // an optional leading '*' or '+' is skipped, depending on the flags
            if(len > 0 && FLAG_DALMEMEX_NUMBER == (flags & FLAG_DALMEMEX_NUMBER) && '*' == number.charAt(0)){
                ++ i;
            }

            if(len > 0 && FLAG_ISO_NUMBER == (flags & FLAG_ISO_NUMBER) && '+' == number.charAt(0)){
                i = 1;
            }

            for(; i < len; ++ i){
                char c = number.charAt(i);
                if(c < '0' || c > '9')
                    return false;
            }

            rtn = true;
        }

		return rtn;
	}
	
	/**
	 * Since trimming strips every '*', the result must be all digits; null or empty input returns
	 * null.
	 */
	public static String getValidUuid(String src){
		String trimmed = trimPhoneNumber(src);
		
		if(isValidNumber(trimmed, 0, FLAG_DALMEMEX_NUMBER) == false)
			return null;
		
		return trimmed;
	}

	/**
	 * Strips separators but keeps '+': "(02) 555-1234" becomes "025551234". The explicit U+00A0
	 * replace is needed because Java's \s does not match a no-break space.
	 */
	public static String trimPhoneNumber(String src){
        String rtn = null;
        if(TextUtils.isEmpty(src) == false){
            rtn = src.trim();
            rtn = rtn.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").replace("\u00a0", "").replace("\u00a0", "").replaceAll("\\*", "").replaceAll(",", "").replaceAll("\\.", "").replace(";", "").replaceAll("\\s+", "").replaceAll("\\s", "");
        }

        return rtn;
	}

    /**
     * The first replaceAll already keeps only ASCII digits, so unlike trimPhoneNumber a '+' is
     * dropped: "+1 (555)" becomes "1555".
     */
    public static String AddPhoneActivityTrimPhoneNumber(String src) {
        String rtn = null;
        if (TextUtils.isEmpty(src) == false) {
            rtn = src.trim();
            rtn = rtn.replaceAll("[^\\d]", "").replace("-", "").replace(" ", "").replace("(", "").replace(")", "").replace("\u00a0", "").replaceAll("\\*", "").replaceAll(",", "").replaceAll("\\.", "").replace(";", "");
        }

        return rtn;
    }

    /**
     * Uses the application instance, so no Context is needed.
     */
    public static boolean isSlimVersion(){
        return getBuildVersion(MainApplication.getInstance()).equals((BUILD_VERSION.SLIM));
    }

    public static void reconnectXmppConnection(Context context){
        // do reconnection
        Intent service = new Intent(context, ChatService.class);
        service.setAction("COM.DALMEMEX.CHATSERVICE.RECONNECT");
        context.startService(service);
    }

    public static void updatePushToken(Context context){
        // PushControlServices reacts to this action by initialising push registration, which
        // refreshes the token.
        Intent service = new Intent( context, PushControlServices.class );
        service.setAction("com.dalmemex.init_gcm");
        context.startService(service);
    }

    /** Fetches the block list and keeps it for the account in the local table as the action says. */
    public static void getBlockList(final Context context, final String account, final BlockingUtils.Action action)
    {
        // A new manager is made for each call; the callback is registered before queryBlockList so
        // the result has a listener whenever it arrives.
        final com.dalmemex.client.controller.BlockingManager manager = new com.dalmemex.client.controller.BlockingManager(context);
        manager.addCallback(new com.dalmemex.client.controller.BlockingManager.Callback()
        {
            @Override
            public void onBlockResult(int what, Bundle result)
            {
                // The JIDS array from the result is stored for the given account, handled as the
                // action says.
                BlockingUtils.storeBlockListToDB(context, account,
                        java.util.Arrays.asList(result.getStringArray(com.dalmemex.client.controller.BlockingManager.JIDS)), action);
            }

            @Override
            public void onBlockError(int what, int cause)
            {
                // A failure is only logged and the local table is left as it was.
                Log.w("Helper", "getBlockList failed: " + cause);
            }
        });
        manager.queryBlockList();
    }
}
