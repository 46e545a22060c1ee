/*
 * Holds one executor, registers it with the executor registry as soon as it is built, and on close
 * shuts it down only when it is an ExecutorService. Equality, hash code and string form all follow
 * the wrapped executor's identity.
 */
package app.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class DirectExecutorHolder extends CloseableHolder {

   private final Executor executor;

   public DirectExecutorHolder(final Executor executorIn) {
      super();
      this.executor = executorIn;
      concurrency.ExecutorRegistry.register(getExecutor());
   }

   public Executor getExecutor() {
      return this.executor;
   }

   @Override
   public void close() {
      var ex = getExecutor();
      ExecutorService e = (ex instanceof ExecutorService) ? (ExecutorService) ex : null;
      if (e != null) e.shutdown();
   }

   @Override
   public boolean equals(final Object other) {
      // Equality is by reference to the same executor, which matches the identity-based hashCode
      // below.
      return (other instanceof DirectExecutorHolder) && ((DirectExecutorHolder) other).getExecutor() == getExecutor();
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(getExecutor());
   }

   @Override
   public String toString() {
      return getExecutor().toString();
   }
}
