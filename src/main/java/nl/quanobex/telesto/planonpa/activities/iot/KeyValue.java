package nl.quanobex.telesto.planonpa.activities.iot;

/**
 * A configuration option: the key that is stored and the text that is shown.
 */
public class KeyValue
{
    private final String key;
    private final String value;

    /**
     * @param key   The stored key; may be null for an empty choice.
     * @param value The display text.
     */
    public KeyValue(final String key, final String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns the display text, which is what spinners and lists show.
     */
    @Override
    public String toString()
    {
        return value;
    }
}
