/*
 * A predicate that decides whether a given string key is accepted.
 */
package app.async;

interface StringFilter {
    boolean accept(String key);
}
