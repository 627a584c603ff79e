package unnamed;

import com.dalmemex.util.FaceBookUtils;
import com.dalmemex.util.Log;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;

/** Keeps the uuids ("fb" and the id) of the user's Facebook friends who use the app. */
public class FacebookFriendsCallback implements GraphRequest.GraphJSONArrayCallback {
    @Override
    public void onCompleted(JSONArray friends, GraphResponse response) {
        if (friends == null) {
            Log.w("FaceBookUtils", "no friends: ", response);
            return;
        }
        FaceBookUtils.fbCnList.clear();
        for (int i = 0; i < friends.length(); i++) {
            String id = friends.optJSONObject(i) == null ? null : friends.optJSONObject(i).optString("id", null);
            if (id != null) {
                FaceBookUtils.fbCnList.add("fb" + id);
            }
        }
    }
}
