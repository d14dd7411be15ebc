/*
 * Builds ordered maps from JsonField entries; with LinkedHashMap a repeated key keeps the position
 * it first had but the last value given.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import outcome.JsonField;

public final class Maps {
    private Maps() {
    }

    /**
     * A map of the fields in the order given; a repeated key keeps its last value.
     */
    public static Map<String, Object> mapOf(JsonField... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (JsonField field : fields) {
            map.put(field.key, field.value);
        }
        return map;
    }
}
