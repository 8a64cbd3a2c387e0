package nl.quanobex.telesto.planonpa.utilities.Interfaces;

/**
 * Receives the result of a cache task as an untyped Object; implementers must cast it themselves.
 */
public interface ICacheCallback {

    /**
     * Execute callback
     *
     * @param object
     *            Resulting object
     */
    void onTaskCompleted(Object object);
}
