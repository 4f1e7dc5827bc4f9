/*
 * Defines two hooks a caller can bind: CallbackInterceptor wraps recorded side effects, and
 * LambdaInterceptor wraps each lambda's run and destroy. Each companion is the pass-through
 * default, and each static composition local defaults to it, so a tree whose bindings set neither
 * hook runs its work unwrapped.
 */
package elnovia

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Wraps the side effects recorded in a pass; the companion runs them as they are. */
public interface CallbackInterceptor {
  public fun execute(body: () -> Unit)

  public companion object : CallbackInterceptor {
    override fun execute(body: () -> Unit): Unit = body()
  }
}

public val callbackInterceptorCompositionLocal: ProvidableCompositionLocal<CallbackInterceptor> =
  staticCompositionLocalOf { CallbackInterceptor }

/** Wraps every run and destroy of a lambda; the companion runs them as they are. */
public interface LambdaInterceptor {
  public fun execute(id: Int, invalidate: (Any) -> Unit, body: () -> Unit)
  public fun destroy(id: Int, body: () -> Unit)

  public companion object : LambdaInterceptor {
    public val compositionLocal: ProvidableCompositionLocal<LambdaInterceptor> =
      staticCompositionLocalOf { LambdaInterceptor }

    override fun execute(id: Int, invalidate: (Any) -> Unit, body: () -> Unit): Unit = body()
    override fun destroy(id: Int, body: () -> Unit): Unit = body()
  }
}
