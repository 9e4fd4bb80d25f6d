package unnamed;

import java.util.Comparator;
import java.util.Map;

// orders the app maps by their "name", ignoring case
public final class AppComparator implements Comparator<Map> {
    @Override
    public final int compare(Map a, Map b) {
        return String.CASE_INSENSITIVE_ORDER.compare((String) a.get("name"), (String) b.get("name"));
    }
}
