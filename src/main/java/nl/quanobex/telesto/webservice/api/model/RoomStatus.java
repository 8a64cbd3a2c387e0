package nl.quanobex.telesto.webservice.api.model;

/**
 * Enum to indicate if a room is FREE or RESERVED
 *
 */
public enum RoomStatus  {
    /**
     * Serialized by constant name, so renaming changes the exchanged JSON.
     */
    FREE,
    RESERVED,
}
