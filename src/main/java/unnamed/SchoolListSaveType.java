package unnamed;

import com.dalmemex.client.forums.ForumSchoolListActivity;
import com.dalmemex.client.forums.data.ForumSchool;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** The cached school list's type. */
public class SchoolListSaveType extends TypeToken<List<ForumSchool>> {
    public SchoolListSaveType(ForumSchoolListActivity activity) {
    }
}
