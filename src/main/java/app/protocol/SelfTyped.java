package app.protocol;

/**
 * Marker interface parameterised with the implementing type.
 * @param <T> the implementing type
 */
public interface SelfTyped<T> {
}
