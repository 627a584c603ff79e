package unnamed;

import com.dalmemex.client.forums.ForumSchoolListActivity;
import com.dalmemex.client.forums.data.ForumSchool;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** The cached school list's type. */
public class SchoolListLoadType extends TypeToken<List<ForumSchool>> {
    public SchoolListLoadType(ForumSchoolListActivity activity) {
    }
}
