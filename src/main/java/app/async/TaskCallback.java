/*
 * Hooks for a task's lifecycle, with onExecute producing the result.
 */
package app.async;

interface TaskCallback {

    void onStart();

    void onComplete();

    void onSuccess(Object result);

    void onFailure(Throwable e);

    void onFinally();

    void onPrepare();

    Object onExecute();
}
