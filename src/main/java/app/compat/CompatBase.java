/*
 * An empty public class with no fields, methods or behavior.
 */
package app.compat;

public class CompatBase {
}
