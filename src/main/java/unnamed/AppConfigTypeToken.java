package unnamed;

import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.client.model.response.config.AppConfig;
import com.google.gson.reflect.TypeToken;

/** Gson type of the stored app config. */
public class AppConfigTypeToken extends TypeToken<AppConfig> {
    public AppConfigTypeToken(AppConfigManager manager) {
    }
}
