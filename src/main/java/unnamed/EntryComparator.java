package unnamed;

import java.util.Comparator;
import java.util.Map;

/** Orders revoked floors for trimming: lowest floor first, ties by owner id. */
public final class EntryComparator implements Comparator<Map.Entry<String, Long>> {
    @Override
    public int compare(Map.Entry<String, Long> left, Map.Entry<String, Long> right) {
        int byFloor = Long.compare(left.getValue(), right.getValue());
        return byFloor != 0 ? byFloor : left.getKey().compareTo(right.getKey());
    }
}
