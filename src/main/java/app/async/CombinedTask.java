/*
 * Joins a startable task and its lifecycle callbacks in one type.
 */
package app.async;

interface CombinedTask extends Task, TaskCallback {}
