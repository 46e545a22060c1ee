/*
 * Holds one process-wide boolean switch, which is false until assigned.
 */
package app.async;

abstract class FeatureFlags {
    public static boolean enabled;
}
