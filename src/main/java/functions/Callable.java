/*
 * Returns Object, so any result, a VoidValue included, fits one shape.
 */
package functions;

/** Work that runs once and returns a value. */
public interface Callable {
    Object run();
}
