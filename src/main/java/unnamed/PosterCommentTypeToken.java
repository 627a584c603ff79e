package unnamed;

import com.dalmemex.client.app.fragment.dialog.ImageDialogFragment;
import com.dalmemex.client.forums.data.PosterComment;
import com.google.gson.reflect.TypeToken;

/** The poster_comment argument's type. */
public class PosterCommentTypeToken extends TypeToken<PosterComment> {
    public PosterCommentTypeToken(ImageDialogFragment fragment) {
    }
}
