/*
 * A single-method contract: perform does the work and returns its result as an Object.
 */
package work;

/** Work run on a background thread. */
public interface BackgroundWork {
    Object perform();
}
