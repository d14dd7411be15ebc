/*
 * An immutable key and value pair; Maps.mapOf turns a run of them into an ordered map.
 */
package outcome;

/**
 * One key and its value, an entry of the maps sent over the channels.
 */
public final class JsonField {
    public final String key;
    public final Object value;

    public JsonField(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
