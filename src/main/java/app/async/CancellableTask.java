/*
 * A runnable that keeps its own Future so it can be cancelled later.
 */
package app.async;

import java.util.concurrent.Future;

interface CancellableTask extends Runnable {

    void setFuture(Future future);

    boolean cancel();
}
