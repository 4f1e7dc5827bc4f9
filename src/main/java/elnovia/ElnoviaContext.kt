/*
 * Gives code running inside a tree pass access to its slot state and bindings, with every
 * extension doing nothing or returning a default when the state is null. storage and sideEffect
 * use two slots in the same order each call: the previous keys are loaded and the new keys stored,
 * then the previous value is loaded and is either reused or replaced. When a value is replaced, an
 * old RememberObserver is forgotten under protected scopes. The scope overloads wrap content in
 * enterScope and exitScope, and catching puts the balance back after the block runs.
 */
package elnovia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger
import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.impl.ElnoviaState
import elnovia.impl.balance
import elnovia.impl.enterScope
import elnovia.impl.exitScope
import elnovia.impl.lambdaImpl
import elnovia.impl.loadAny
import elnovia.impl.loadId
import elnovia.impl.mutation
import elnovia.impl.elnoviaImpl
import elnovia.impl.storeAny
import elnovia.impl.storeId
import elnovia.internal.Bindings

/**
 * What a pass hands to its blocks: the state of the running tree (null outside one) and the
 * bindings in effect.
 */
public interface ElnoviaContext {
  public val elnoviaState: ElnoviaState?
  public val bindings: Bindings

  /** True while the state's scopes are protected, when slot reads and writes would throw. */
  public val isReadOnly: Boolean get() = elnoviaState?.scopesProtected ?: false

  /**
   * Resolves the local through the bindings, not through the state, so it also works when
   * elnoviaState is null.
   */
  public val <T> CompositionLocal<T>.current: T get() = bindings[this]
}

@OptOutFromScopes
public fun ElnoviaContext.storeId(id: ID) {
  elnoviaState?.storeId(id)
}

@OptOutFromScopes
public fun ElnoviaContext.loadId(): ID {
  // Without a state, there is no slot to read, so ID.NULL stands in.
  return elnoviaState?.loadId() ?: ID.NULL
}

@OptOutFromScopes
@PublishedApi
internal inline fun <T> ElnoviaContext.protectingScopes(f: () -> T): T {
  // Outside a tree there is no flag to set, so f just runs.
  val elnoviaState = elnoviaState ?: return f()
  // The old value is saved and restored rather than cleared, so a nested call leaves an outer
  // protection in place, even if f throws.
  val oldValue = elnoviaState.scopesProtected
  elnoviaState.scopesProtected = true
  try {
    return f()
  } finally {
    elnoviaState.scopesProtected = oldValue
  }
}

@OptOutFromScopes
public fun ElnoviaContext.updater(): (Any) -> Unit {
  // Returns the current lambda's invalidate, or a no-op when there is no state, mutation or
  // current lambda.
  return elnoviaState?.mutation?.currentLambda?.let { lambda ->
    lambda::invalidate
  } ?: {}
}

@Composable
public fun <T> ElnoviaContext.storage(): Storage<T>
  where T : Any {
  // Unit keys compare equal on every later pass, so the storage is only rebuilt when its slot held
  // null or different keys.
  val keys = Unit
  val oldKeys: Any? = elnoviaState?.loadAny()
  elnoviaState?.storeAny(keys)
  val oldStorage: Any? = elnoviaState?.loadAny()
  // For example, storage(1, 2) followed by storage(1, 3) gives unequal ArrayValues, so a new
  // Storage replaces the old one.
  val storage = if (oldKeys == keys && oldStorage != null) {
    oldStorage
  } else {
    if (oldStorage is RememberObserver) {
      protectingScopes {
        // A failing onForgotten is logged and not rethrown, so a new value is still created.
        try {
          oldStorage.onForgotten()
        } catch (e: Throwable) {
          RuntimeLogger.logger.error(e, "Failed to call onForgotten on $oldStorage")
        }
      }
    }

    protectingScopes {
      Storage<T>(null).also {
        val created: Any = it
        // Observers get notified once the side effects are applied
        if (created is RememberObserver && elnoviaState != null) {
          // onRemembered is deferred to the recorded side effects instead of running during the
          // pass.
          elnoviaState!!.recordSideEffect { created.onRemembered() }
        }
      }
    }
  }
  elnoviaState?.storeAny(storage)
  return storage as Storage<T>
}

@Composable
public fun <T> ElnoviaContext.storage(vararg keys: Any?): Storage<T>
  where T : Any {
  // Copying the array keeps later changes to the caller's array out of the stored keys.
  val keys = ArrayValue(keys.copyOf())
  val oldKeys: Any? = elnoviaState?.loadAny()
  elnoviaState?.storeAny(keys)
  val oldStorage: Any? = elnoviaState?.loadAny()
  val storage = if (oldKeys == keys && oldStorage != null) {
    oldStorage
  } else {
    if (oldStorage is RememberObserver) {
      protectingScopes {
        try {
          oldStorage.onForgotten()
        } catch (e: Throwable) {
          RuntimeLogger.logger.error(e, "Failed to call onForgotten on $oldStorage")
        }
      }
    }

    protectingScopes {
      Storage<T>(null).also {
        val created: Any = it
        // Observers get notified once the side effects are applied
        if (created is RememberObserver && elnoviaState != null) {
          elnoviaState!!.recordSideEffect { created.onRemembered() }
        }
      }
    }
  }
  elnoviaState?.storeAny(storage)
  return storage as Storage<T>
}

// Runs the effect again only when the keys change
@Composable
public fun ElnoviaContext.sideEffect(
  keys: Array<out Any>,
  effect: () -> Unit
) {
  // Returns before touching any slot while scopes are protected, since slot access would throw.
  if (isReadOnly) return
  val keys = ArrayValue(keys.copyOf())
  val oldKeys: Any? = elnoviaState?.loadAny()
  elnoviaState?.storeAny(keys)
  val oldValue: Any? = elnoviaState?.loadAny()
  // On a change, the effect runs and the slot receives Unit. On the next pass, that non-null Unit
  // with equal keys skips the effect.
  val value = if (oldKeys == keys && oldValue != null) {
    oldValue
  } else {
    if (oldValue is RememberObserver) {
      protectingScopes {
        try {
          oldValue.onForgotten()
        } catch (e: Throwable) {
          RuntimeLogger.logger.error(e, "Failed to call onForgotten on $oldValue")
        }
      }
    }

    protectingScopes {
      effect()
    }
  }
  elnoviaState?.storeAny(value)
}

@OptOutFromScopes
@Composable
public inline fun <T: ElnoviaContext, R> T.catching(block: T.() -> R): Result<R> {
  // -1 marks "no state", and balance is never called with it because the restoring call is also
  // null-safe.
  val oldBalance = elnoviaState?.balance ?: -1
  val result = runCatching { block() }
  // Restore the state balance whatever the block left behind
  elnoviaState?.balance(oldBalance)
  return result
}

@OptOutFromScopes
@Composable
public inline fun <T: ElnoviaContext, R> T.scope(key: Any, content: T.() -> R): R {
  // exitScope is reached only when content returns normally; catching restores the balance after a
  // throw.
  elnoviaState?.enterScope(key)
  val returnValue: R = content()
  elnoviaState?.exitScope()
  return returnValue
}

@OptOutFromScopes
@Composable
public inline fun <T: ElnoviaContext, R> T.scope(key: Int, content: T.() -> R): R {
  elnoviaState?.enterScope(key)
  val returnValue: R = content()
  elnoviaState?.exitScope()
  return returnValue
}

@OptOutFromScopes
@Composable
public inline fun <T: ElnoviaContext, R> T.scope(id: ID, content: T.() -> R): R {
  elnoviaState?.enterScope(id.value)
  val returnValue: R = content()
  elnoviaState?.exitScope()
  return returnValue
}

@OptOutFromScopes
@Composable
public inline fun <T: ElnoviaContext, R> T.scope(key: Long, content: T.() -> R): R {
  // The Long key enters the scope as its hashCode Int.
  elnoviaState?.enterScope(key.hashCode())
  val returnValue: R = content()
  elnoviaState?.exitScope()
  return returnValue
}

@OptOutFromScopes
@Composable
public fun <T : ElnoviaContext, R> T.scope(
  content: T.() -> R
): R {
  // Enters no scope, so content shares the caller's slots.
  return content()
}

@Composable
public fun ElnoviaContext.lambda(
  alwaysDirty: Boolean = false,
  block: ElnoviaContext.() -> Unit
) {
  lambdaImpl(alwaysDirty, block)
}

@Composable
public fun ElnoviaContext.wrap(
  body: ElnoviaContext.() -> Unit,
  wrap: ElnoviaContext.(ElnoviaContext.() -> Unit) -> Unit
) {
  // The outer lambda is always dirty, so wrap reruns each pass, while body sits in its own lambda
  // with the default flag.
  lambda(alwaysDirty = true) {
    wrap {
      lambda {
        body()
      }
    }
  }
}

/**
 * Static local with a default of false when nothing provides it.
 */
public val LocalElnoviaThrowExceptions: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf { false }

public fun elnovia(
  compositionLocalMap: CompositionLocalMap = Bindings.Empty,
  drainableUpdateQueue: DrainableUpdateQueue,
  content: @Composable ElnoviaContext.() -> Unit
): Elnovia {
  return elnoviaImpl(
    compositionLocalMap = compositionLocalMap,
    updateQueue = drainableUpdateQueue,
    content = content
  )
}
