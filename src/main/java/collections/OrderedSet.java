package collections;

import java.util.LinkedHashSet;

/**
 * A set that iterates in insertion order.
 */
public class OrderedSet<E> extends LinkedHashSet<E> {
}
