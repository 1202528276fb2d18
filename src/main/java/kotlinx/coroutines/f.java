/*
 * Each static method hands its arguments unchanged to the same-named method of g_2 and returns
 * what it returns; no checks or defaults are added here.
 */
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public final class f {
   /**
    * The typed and untyped pairs differ only in their generic signatures and in the extra int and
    * Object arguments of b and d, which are forwarded untouched.
    */
   public static final <T> g0_2<T> a(b0_2 $this$async, CoroutineContext context, CoroutineStart start, g8.p_2<? super b0_2, ? super kotlin.coroutines.c<? super T>, ? extends Object> block) {
      return g_2.a($this$async, context, start, block);
   }

   public static g0_2 b(b0_2 $this$async, CoroutineContext context, CoroutineStart start, g8.p_2 block, int mask, Object ignored) {
      return g_2.b($this$async, context, start, block, mask, ignored);
   }

   public static final b1_2 c(b0_2 $this$launch, CoroutineContext context, CoroutineStart start, g8.p_2<? super b0_2, ? super kotlin.coroutines.c<? super x7.i_2>, ? extends Object> block) {
      return g_2.c($this$launch, context, start, block);
   }

   public static b1_2 d(b0_2 $this$launch, CoroutineContext context, CoroutineStart start, g8.p_2 block, int mask, Object ignored) {
      return g_2.d($this$launch, context, start, block, mask, ignored);
   }

   /**
    * The continuation goes through as the third argument, and g_2.e's Object result is returned as
    * is, without conversion.
    */
   public static final <T> Object e(CoroutineContext context, g8.p_2<? super b0_2, ? super kotlin.coroutines.c<? super T>, ? extends Object> block, kotlin.coroutines.c<? super T> tContinuation) {
      return g_2.e(context, block, tContinuation);
   }
}
