/*
 * Gathers device, SIM and locale details and cleans up or checks phone numbers for the rest of the
 * app. Identity getters return fixed fallback strings when a service, a permission or a value is
 * missing, and the token methods hash those values together with SHA-1. Phone number methods share
 * one lazily created PhoneNumberUtil and either strip and prefix digits by hand or let that
 * library parse them. The remaining methods map locale, time zone, memory, brand, screen size and
 * root indicators to simple values, and look up the first Google account and its contact name.
 */
package com.dalmemex.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalmemex.SharedPrefs;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.request.Token;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPhoneUtils {
  /**
   * Created on first use by whichever parsing method runs first, then shared by all of them.
   */
  static PhoneNumberUtil phoneNumberUtil = null;

  /**
   * Does not check READ_PHONE_STATE itself; returns the supplied default when there is no
   * telephony service or no SIM.
   */
  public static String getImsi(Context context, String defaultImsi) {
    String imsi;
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null && (TelephonyManager.SIM_STATE_ABSENT != telephonyManager.getSimState())) {
      imsi = telephonyManager.getSubscriberId();
    } else {
      imsi = defaultImsi;
    }
    return imsi;
  }

  /**
   * Returns the same fixed fallback when permission is missing, there is no telephony service or
   * there is no SIM; otherwise returns the subscriber id, which may still be null.
   */
  public static String getImsi(Context context) {
    String imsi;
    int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        imsi = "000000000000000";
      } else if ((TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState())) {
        imsi = "000000000000000";
      } else {
        imsi = telephonyManager.getSubscriberId();
      }
    } else {
      imsi = "000000000000000";
    }
    return imsi;
  }

  /**
   * An empty device id is replaced with a fallback string, so callers that concatenate this value
   * never see null from that branch.
   */
  public static String getImei(Context context) {
    String imei;
    int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager == null) {
        imei = "000000000000000";
      } else {
        imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei)) {
          imei = "0000000000000000";
        }
      }
    } else {
      imei = "000000000000000";
    }
    return imei;
  }

  /**
   * Falls back to fixed strings when Wi-Fi service or connection info is missing or the reported
   * address is empty.
   */
  public static String getMacAddress(Context context) {
    String mac_address;
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifi == null) {
      mac_address = "000000000000000";
    } else {
      WifiInfo info = wifi.getConnectionInfo();
      if (info == null) {
        mac_address = "000000000000000";
      } else {
        mac_address = TextUtils.isEmpty(info.getMacAddress()) ? "0000000000000000" : info.getMacAddress();
      }
    }
    return mac_address;
  }

  public static String getAndroidId(Context context) {
    return TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)) ? "0000000000000000" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  //MixPanel Unique Token
  public static String getDeviceUniqueTokenForMixPanel() {
      // The token is generated once and stored in preferences; later calls return the stored
      // value.
      Prefs prefs = MainApplication.getInstance().getConfig();
    String androidDeviceID = prefs.getStringPrefs(SharedPrefs.MIX_PANEL_UNIQUE_TOKEN, null);
    if (TextUtils.isEmpty(androidDeviceID)) {
      // Adding the current time makes each generated token differ even on the same device, so it
      // is the stored value, not the inputs, that keeps it stable.
      String totalID = MyPhoneUtils.getImei(MainApplication.getInstance()) +
              MyPhoneUtils.getMacAddress(MainApplication.getInstance()) +
              MyPhoneUtils.getAndroidId(MainApplication.getInstance()) +
              System.currentTimeMillis();
      String tokenID = Token.getHash("SHA-1", totalID);
      androidDeviceID = "android-" + tokenID;
      prefs.putStringPrefs(SharedPrefs.MIX_PANEL_UNIQUE_TOKEN, androidDeviceID);
    }
    return androidDeviceID;
  }

  /**
   * Unlike the cached token, this hash has no time component and is recomputed on each call from
   * the current identity values.
   */
  public static String getDeviceUniqueToken(Context context) {
    return Token.getHash("SHA-1", getImei(context)
            + getMacAddress(context)
            + getAndroidId(context));
  }

  public static String getOpCode(Context context) {
    String opCode;
    TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      opCode = "";
    } else if (TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState()) {
      opCode = "";
    } else {
      opCode = telephonyManager.getSimOperator();

      // Keeps the first entry when the operator string lists several separated by commas, e.g.
      // "12345,67890" becomes "12345".
      if (!TextUtils.isEmpty(opCode) && opCode.length() > 6 && opCode.indexOf(',') > 0) {
        String[] opCodes = opCode.split(",");
        opCode = opCodes[0];
      }
    }
    return opCode;
  }

  /**
   * Prefers the network country ISO and falls back to the SIM country when that is empty; the
   * empty if-branch only keeps the assigned network value.
   */
  public static String getOpCountry(Context context) {

    String country;

    TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager == null) {
      country = "";
    } else {
      if (!TextUtils.isEmpty(country = telephonyManager.getNetworkCountryIso())) {
      } else {
        country = telephonyManager.getSimCountryIso();
      }
    }
    return country;
  }

  public static String getDefaultIso(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
            SharedPrefs.DEFAULT_COUNTRY, null);
  }

  public static String getDefaultCcc(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(
            SharedPrefs.DEFAULT_CCC, null);
  }

  /**
   * A value starting with "*" is returned unchanged. Otherwise leading zeros are stripped one at a
   * time until a non-zero digit starts the string, then the default country calling code is
   * applied; an all-zero input ends as an empty string.
   */
  @Deprecated
  public static String getDefaultIsoPhoneNumber(Context context,
                                                String phoneNumber) {
    if (phoneNumber.startsWith("*")) {
    } else {
      do {
        if (!phoneNumber.startsWith("0")) {
          phoneNumber = normalizePhoneNumber(context,
                  MyPhoneUtils.getDefaultCcc(context), phoneNumber);
          return phoneNumber;
        }
        // Since the string starts with "0" here, replaceFirst removes exactly that leading zero.
        phoneNumber = phoneNumber.replaceFirst("0", "");
      } while (!TextUtils.isEmpty(phoneNumber));
      phoneNumber = "";
    }

    return phoneNumber;
  }

  @Deprecated
  public static String getIsoPhoneNumber(Context context, String phoneNumber) {
    return normalizePhoneNumber(context, null, phoneNumber);
  }

  /**
   * A number starting with "+" only loses dashes, parentheses, plus signs and whitespace. Any
   * other number keeps only 12-key characters and gets the calling code prepended unless it
   * already starts with it and is longer, or the app runs on an emulator. For example, with code
   * "62", "0812 345" becomes "620812345".
   */
  @Deprecated
  static String normalizePhoneNumber(Context context, String ccc,
                                     String phoneNumber) {
    boolean completeNumber = phoneNumber.startsWith("+");

    phoneNumber = phoneNumber.replaceAll("\\-", "");
    phoneNumber = phoneNumber.replaceAll("\\(", "");
    phoneNumber = phoneNumber.replaceAll("\\)", "");
    phoneNumber = phoneNumber.replaceAll("\\+", "");
    phoneNumber = phoneNumber.replaceAll("\\s+", "");

    if (completeNumber) {

    } else {
      String normalizedPhoneNumber = "";
      for (int i = 0; i < phoneNumber.length(); i++) {
        char c = phoneNumber.charAt(i);
        if (PhoneNumberUtils.is12Key(c))
          normalizedPhoneNumber += c;
      }

      // An empty code is looked up from the operator country.
      if (TextUtils.isEmpty(ccc)) {
        ccc = CountryUtils.getCccByIsoName(MyPhoneUtils.getOpCountry(context));
      }

      if (((normalizedPhoneNumber.length() > ccc.length() && normalizedPhoneNumber
              .startsWith(ccc)) || Helper.isRunningOnEmulator())) {
      } else {
        normalizedPhoneNumber = ccc + normalizedPhoneNumber;
      }
      phoneNumber = normalizedPhoneNumber;
    }
    return phoneNumber;
  }

  public static boolean isValidPhoneNumber(String mobile) {
    boolean isValid = false;
    try {
      if (phoneNumberUtil == null)
        phoneNumberUtil = PhoneNumberUtil.getInstance();

      // The empty region makes the library require an international number with a leading plus, so
      // local numbers fail to parse and count as invalid.
      Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mobile, "");
      isValid = phoneNumberUtil.isValidNumber(phoneNumber);
    } catch (NumberParseException e) {
    }
    return isValid;
  }

  /**
   * Returns the international form only for a valid number; unparsable or invalid input comes back
   * unchanged.
   */
  public static String formatPhoneNumber(String mobile) {
    try {
      if (phoneNumberUtil == null)
        phoneNumberUtil = PhoneNumberUtil.getInstance();

      Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mobile, "");

      if (phoneNumberUtil.isValidNumber(phoneNumber)) {
        mobile = phoneNumberUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
      }
    } catch (NumberParseException e) {
    }
    return mobile;
  }

  /**
   * Returns the country calling code of a valid number, or -1 when parsing fails or the number is
   * invalid.
   */
  public static int getCountryFromPhoneNumber(String mobile) {
    try {
      if (phoneNumberUtil == null)
        phoneNumberUtil = PhoneNumberUtil.getInstance();

      Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mobile, "");

      if (phoneNumberUtil.isValidNumber(phoneNumber)) {
        String formatedPhoneNo = phoneNumberUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        return phoneNumber.getCountryCode();
      }
    } catch (NumberParseException e) {
    }
    return -1;
  }

  /**
   * For a valid number returns the national significant number digits without the country code;
   * otherwise the input is returned unchanged.
   */
  public static String getPhoneNumberFromInternationalFromat(String mobile) {
    try {
      if (phoneNumberUtil == null)
        phoneNumberUtil = PhoneNumberUtil.getInstance();

      Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mobile, "");

      if (phoneNumberUtil.isValidNumber(phoneNumber)) {
        String formatedPhoneNo = phoneNumberUtil.format(phoneNumber,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        mobile = String.valueOf(phoneNumber.getNationalNumber());
      }
    } catch (NumberParseException e) {
    }
    return mobile;
  }

  @SuppressLint("DefaultLocale")
  public static String getDeviceLanguage() {
    String language;
    String deviceLocale = Locale.getDefault().toString().toUpperCase();

    if (deviceLocale.startsWith("AR")) {
      language = "ar";
    } else if (deviceLocale.startsWith("EN")) {
      language = "en";
    } else if (deviceLocale.startsWith("DE")) {
      language = "de";
    } else if (deviceLocale.startsWith("IN")) {
      language = "id";
    } else if (deviceLocale.startsWith("JA")) {
      language = "ja";
    } else if (deviceLocale.startsWith("KO")) {
      language = "ko";
    } else if (deviceLocale.startsWith("MS")) {
      language = "ms";
    } else if (deviceLocale.startsWith("PT")) {
      language = "pt";
    } else if (deviceLocale.startsWith("RU")) {
      language = "ru";
    } else if (deviceLocale.startsWith("ES")) {
      language = "es";
    } else if (deviceLocale.startsWith("TH")) {
      language = "th";
    } else if (deviceLocale.startsWith("ZH")) {
      // Checks the whole locale string, so any occurrence of "CN" or "SG" selects the simplified
      // code.
      language = (deviceLocale.contains("CN") || deviceLocale.contains("SG")) ? "zh-Hans" : "zh-Hant";
    } else if (deviceLocale.startsWith("TR")) {
      language = "tr";
    } else if (deviceLocale.startsWith("VI")) {
      language = "vn";
    } else {
      language = "en";
    }

    return language.toLowerCase();
  }

  /**
   * Uses the offset at the current instant, so daylight saving is included; integer division
   * truncates toward zero, e.g. +5:30 gives 5 and -3:30 gives -3.
   */
  public static int getDeviceTimeZone() {
    final Date date = new Date();

    TimeZone tz = TimeZone.getDefault();
    int offset = tz.getOffset(date.getTime());

    int hours = offset / 1000 / 60 / 60;

    return hours;
  }

  /**
   * Reads the first line of /proc/meminfo, keeps the last run of digits and converts kB to MB,
   * e.g. 2048000 kB gives 2000.0; returns 0 if the file cannot be read.
   */
  public static double getTotalRAM() {

    RandomAccessFile reader = null;
    String load = null;
    double totRam = 0;
    double value = 0;
    try {
      reader = new RandomAccessFile("/proc/meminfo", "r");
      load = reader.readLine();

      // Get the Number value from the string
      Pattern p = Pattern.compile("(\\d+)");
      Matcher m = p.matcher(load);
      String totalKbText = "";
      while (m.find()) {
        totalKbText = m.group(1);
      }
      reader.close();

      totRam = Double.parseDouble(totalKbText);

      // kB to MB
      value = totRam / 1024.0;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return value;
  }

  @SuppressLint("NewApi")
  public static boolean isLowRamDevice(Context context) {

    boolean lowRamDevice = false;

    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);


    // For kitkat we can directly use the isLowRamDevice method
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      lowRamDevice = activityManager.isLowRamDevice();
    }
    // Lesser than Kitkat
    else {

      // Uses the MemoryInfo class
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

        // Get a MemoryInfo object and get the MemoryInfo from the
        // activityManager
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Get the totalMemory. It is divided by 1048576L to convert from octet to Mo
        long totalMemo = memoryInfo.totalMem / 1048576L;

        // If the totalMemo is below the limit, it is a low ram device
        if (totalMemo < 512) {
          lowRamDevice = true;
        }
      }
      // Doesnt use the MemoryInfo class
      else {

        if (getTotalRAM() < 512) {
          lowRamDevice = true;
        }
      }
    }



    return lowRamDevice;

  }

  /**
   * Maps the upper-cased Build.BRAND to a fixed label, returning "UNKNOWN" for any brand not
   * listed.
   */
  public static String getBrandName() {
    // Nexus, samsung, sony, htc, lg, huawei, ZTE, MMX, LENOVO, TCL, MOTO, MICROMAX, xiaomi
    Log.i("Phone Brand", Build.BRAND.toUpperCase());
    if ("SAMSUNG".equals(Build.BRAND.toUpperCase())) {
      //this is samsung Mobile, handle samsung only scenarios
      return "SAMSUNG";
    } else if ("MOTO".contains(Build.BRAND.toUpperCase())) {
      return "MOTO";
    } else if ("LENOVO".equals(Build.BRAND.toUpperCase())) {
      return "LENOVO";
    } else if ("SONY".equals(Build.BRAND.toUpperCase())) {
      return "SONY";
    } else if ("LGE".equals(Build.BRAND.toUpperCase())) {
      return "LGE";
    } else if ("HTC".equals(Build.BRAND.toUpperCase())) {
      return "HTC";
    } else if ("TCL".equals(Build.BRAND.toUpperCase())) {
      return "TCL";
    } else if ("ZTE".equals(Build.BRAND.toUpperCase())) {
      return "ZTE";
    } else if ("MMX".equals(Build.BRAND.toUpperCase())) {
      return "MMX";
    } else if ("MICROMAX".equals(Build.BRAND.toUpperCase())) {
      return "MICROMAX";
    } else if ("SPRD".equals(Build.BRAND.toUpperCase())) {
      return "SPRD";
    } else if ("XIAOMI".equals(Build.BRAND.toUpperCase())) {
      return "XIAOMI";
    } else if ("GOOGLE".equals(Build.BRAND.toUpperCase()) ) {
      return "GOOGLE";
    } else {
      //this is UNKNOWN Mobile, handle by default
      return  "UNKNOWN";
    }

  }

  /**
   * Returns a comma for three brands and a semicolon for all others.
   */
  public static String getSmsSign() {
    //Nexus, samsung, sony, htc, lg, huawei, ZTE, MMX, LENOVO, TCL, MOTO, MICROMAX, xiaomi
    Log.i("Phone Brand", Build.BRAND.toUpperCase());
    if ("SAMSUNG".equals(Build.BRAND.toUpperCase())) {
      //this is samsung Mobile, handle samsung only scenarios
      return ",";
    } else if ("MOTO".equals(Build.BRAND.toUpperCase())) {
      return ",";
    } else if ("LENOVO".equals(Build.BRAND.toUpperCase())) {
      return ",";
    } else {
      return ";";
    }

  }

  /**
   * True for large and extra-large screen layouts, based on the application's configuration rather
   * than a passed context.
   */
  public static boolean isTablet() {
    return (MainApplication.getInstance().getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Checks three signals in order and stops at the first hit: test-keys in the build tags, a su
   * binary or Superuser package at known paths, then whether a which su command exits with status
   * 0.
   */
  public static boolean isRooted() {
    boolean isRootedStatus = false;
    // get from build info
    String buildTags = Build.TAGS;
    if (buildTags != null && buildTags.contains("test-keys")) {
      isRootedStatus = true;
    } else {
      // check if Superuser.apk or a su binary is present
      try {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
          File file = new File(path);
          if (file.exists()) {
            isRootedStatus = true;
            break;
          }
        }
      } catch (Exception e1) {
        // ignore
      }
    }

    if (!isRootedStatus) {
      // try executing commands
      isRootedStatus = canRunCommand("/system/xbin/which su")
              || canRunCommand("/system/bin/which su")
              || canRunCommand("which su");
    }

    return isRootedStatus;
  }

  /**
   * True only when the command runs and exits with status 0. Its output is not read.
   */
  private static boolean canRunCommand(String command) {
    boolean retval = false;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(command);
      retval = process.waitFor() == 0;
    } catch (Exception ignored) {
    } finally {
      if (process != null) {
        process.destroy();
      }
    }
    return retval;
  }

  public static String getCarrier(Context context) {
    TelephonyManager telephonyManager = ((TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE));

    if (telephonyManager == null) {
      return "";
    } else {
      return telephonyManager.getNetworkOperatorName();
    }
  }

  /**
   * From Android M on it returns an empty string without querying; earlier versions return the
   * line number, which may be null.
   */
  public static String getDevicePhonNumber(Context context) {
    String phonNumber = "";

    // Android 6.0 requires permission to get PHONE_NUMBER
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    } else {

      TelephonyManager phoneMgr = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      if (phoneMgr == null) {
        phonNumber = "";
      } else {
        phonNumber = phoneMgr.getLine1Number();
      }
    }

    return phonNumber;
  }

  /**
   * For example, manufacturer "samsung" and model "SM-G900" give "Samsung SM-G900". A model that
   * already starts with the manufacturer (case-sensitive) is only capitalized, and HTC gets an
   * upper-case prefix.
   */
  public static String getDeviceModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    return model.startsWith(manufacturer) ? capitalizeWords(model) : (manufacturer.equalsIgnoreCase("HTC") ? "HTC " + model : capitalizeWords(manufacturer) + " " + model);
  }

  /**
   * Upper-cases the first letter after the start or after whitespace; leading non-letters do not
   * reset that, so "3g phone" becomes "3G Phone".
   */
  private static String capitalizeWords(String s) {
    if(TextUtils.isEmpty(s)) {
      return s;
    } else {
      boolean isFirstLetter = true;
      char[] chars = s.toCharArray();
      String phrase = "";

      for(char c : chars) {
        if(isFirstLetter == true && Character.isLetter(c)) {
          phrase = phrase + Character.toUpperCase(c);
          isFirstLetter = false;
        } else {
          if(Character.isWhitespace(c)) {
            isFirstLetter = true;
          }

          phrase = phrase + c;
        }
      }

      return phrase;
    }
  }

  /**
   * Returns the name of the first account of type com.google, or an empty string when there is
   * none.
   */
  public static String getGmailAccount(){
    Account[] accounts = AccountManager.get(MainApplication.getInstance()).getAccountsByType("com.google");
    int gmailCount = 0;
    int count = 0;
    for (Account ac : accounts) {
      gmailCount++;
    }
    String[] gmailId = new String[gmailCount];
    for (Account ac : accounts){
      gmailId[count++] = ac.name;
    }
    if(gmailId.length > 0) {
      return gmailId[0];
    }
    return "";
  }

  /**
   * Takes the display name of the first contact row whose email data equals the given address; a
   * name containing "@" is cut at the first one, e.g. "name@host" gives "name".
   */
  public static  String getOwnerName(String emailId)
  {
    Cursor cursor = MainApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.DATA + " =?", new String[]{emailId}, null);
    String ownerName = "";
    if (cursor!=null){
      if (cursor.moveToFirst()) {
        ownerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        if(TextUtils.isEmpty(ownerName))
          ownerName = "";
      }
      cursor.close();
    }

    if(!TextUtils.isEmpty(ownerName)&&ownerName.contains("@"))
      ownerName = ownerName.split("@")[0];
    return ownerName ;
  }

  /**
   * Multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px; convertPixelToDp
   * divides by it.
   */
  public static float convertDpToPixel(float dp, Context context){
    return dp * getDensity(context);
  }

  public static float convertPixelToDp(float px, Context context) {
    return px / getDensity(context);
  }

  public static float getDensity(Context context) {
    return context.getResources().getDisplayMetrics().density ;
  }



}
