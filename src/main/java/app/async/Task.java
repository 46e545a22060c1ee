/*
 * A named, tagged unit of work whose start method returns a string.
 */
package app.async;

public interface Task {

    String start();
    String getTag();
    String getName();
}
