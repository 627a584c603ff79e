package com.dalmemex.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.model.response.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge operators: the "recharge_operators" of the app config that AppConfigManager stores.
 */
public class TelecomUtils {

    /** Filled in place by init, so lists handed out earlier stay current. */
    public static final List<TelecomData> TELECOM_LIST = new ArrayList<>();

    public static class TelecomData {
        public String operator;
        public String operator_code;
    }

    public static void init(Context context) {
        String config = PreferenceManager.getDefaultSharedPreferences(context).getString("com.dalmemex.app.config", "");
        TELECOM_LIST.clear();
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            AppConfig appConfig = new Gson().fromJson(config, AppConfig.class);
            if (appConfig != null && appConfig.getAvaliableOperators() != null) {
                TELECOM_LIST.addAll(appConfig.getAvaliableOperators());
            }
        } catch (JsonParseException e) {
            Log.e("TelecomUtils", "bad app config", e);
        }
    }

    /** The operator's name for its code; the code itself when no operator has it. */
    public static String getTelecomName(String operatorCode) {
        for (TelecomData data : TELECOM_LIST) {
            if (TextUtils.equals(data.operator_code, operatorCode)) {
                return data.operator;
            }
        }
        return operatorCode;
    }
}
