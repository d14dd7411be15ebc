/*
 * A single function over Object; predicates answer a Boolean through it.
 */
package functions;

/** Maps one value to another. */
public interface Transform {
    Object apply(Object obj);
}
