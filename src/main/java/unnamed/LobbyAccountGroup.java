package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A primary account of the lobby drawer with the sub-accounts it owns. */
public class LobbyAccountGroup {
    public String uuid;
    public final List<String> subUuids = new ArrayList<String>();

    public LobbyAccountGroup(Object unused) {
    }
}
