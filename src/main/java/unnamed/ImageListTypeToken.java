package unnamed;

import com.dalmemex.client.app.fragment.dialog.ImageDialogFragment;
import com.dalmemex.client.forums.data.ForumTopic;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** The images argument's type. */
public class ImageListTypeToken extends TypeToken<ArrayList<ForumTopic.Content>> {
    public ImageListTypeToken(ImageDialogFragment fragment) {
    }
}
