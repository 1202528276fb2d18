/*
 * Each static method passes its arguments unchanged to the same-named method of f1_2 and returns
 * its result where there is one, adding no checks of its own.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

public final class e1_2 {
   public static final s_2 a(b1_2 parentJob) {
      return f1_2.a(parentJob);
   }

   /**
    * The extra int and Object arguments are passed through as given; nothing here reads them.
    */
   public static s_2 b(b1_2 parentJob, int mask, Object ignored) {
      return f1_2.b(parentJob, mask, ignored);
   }

   public static final void c(CoroutineContext $this$cancelContext, CancellationException cancellationException) {
      f1_2.c($this$cancelContext, cancellationException);
   }

   public static void d(CoroutineContext $this$cancelContext, CancellationException cancellationException, int mask, Object ignored) {
      f1_2.d($this$cancelContext, cancellationException, mask, ignored);
   }

   public static final void e(CoroutineContext $this$ensureActive) {
      f1_2.e($this$ensureActive);
   }

   public static final void f(b1_2 $this$ensureActive) {
      f1_2.f($this$ensureActive);
   }
}
