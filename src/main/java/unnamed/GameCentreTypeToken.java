package unnamed;

import com.dalmemex.client.app.fragment.GameCenterFragment;
import com.dalmemex.client.model.GameCentreModel;
import com.google.gson.reflect.TypeToken;

/** Gson type of one game-centre entry. */
public class GameCentreTypeToken extends TypeToken<GameCentreModel> {
    public GameCentreTypeToken(GameCenterFragment fragment) {
    }
}
