package unnamed;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;
import com.dalmemex.client.model.response.error.GoApiErrorResponse;
import com.google.gson.reflect.TypeToken;

/** The type of the Go API's error body. */
public class ErrorResponseTypeToken extends TypeToken<GoApiErrorResponse> {
    public ErrorResponseTypeToken(FreeSmsInviteFragment fragment) {
    }
}
