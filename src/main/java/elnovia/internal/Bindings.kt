package elnovia.internal

import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import kotlinx.collections.immutable.persistentHashMapOf
import elnovia.ElnoviaKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger
import elnovia.ElnoviaContext
import elnovia.OptOutFromScopes
import elnovia.impl.ElnoviaState
import elnovia.impl.balance
import elnovia.impl.loadAny
import elnovia.impl.mutation
import elnovia.impl.storeAny

/**
 * A map of key-value associations used by Elnovia.
 *
 * [Bindings] instances can be retrieved from a [elnovia.ElnoviaContext].
 *
 * @see withBindings
 */
sealed interface Bindings : CompositionLocalMap {

    /**
     * Retrieves the value associated with the given [key], or `null` if [key] is not
     * mapped to any value.
     */
    operator fun <T> get(key: ElnoviaKey<in T>): T?

    /**
     * Retrieves the value of the given composition local [key] as seen from these bindings.
     */
    override operator fun <T> get(key: CompositionLocal<T>): T =
        key.get(this)

    /**
     * Returns an instance of [Bindings] that contains the mappings of this
     * [Bindings] instance as well as the mappings from [other].
     *
     * @param other The [Bindings] to be plus'd to this binding.
     */
    operator fun plus(other: Bindings): Bindings

    /**
     * Returns an instance of this [Bindings] with mappings updated using the given [block].
     */
    fun update(block: Builder.() -> Unit): Bindings

    /**
     * Returns a [CapturedBindings] instance wrapping this [Bindings] instance.
     */
    fun capture(): CapturedBindings

    /**
     * Builder receiving the updates made through [update].
     */
    interface Builder {
        /**
         * Returns null for an unmapped key; set below only accepts non-null values.
         */
        fun <T> get(key: ElnoviaKey<in T>): T?
        fun <T : Any> set(key: ElnoviaKey<in T>, value: T)
        fun build(): Bindings
    }

    companion object {
        /**
         * Shared empty instance, already wrapped as CapturedBindings: an OptimizedBindings with
         * OPTIMIZED_ENTRIES_ARRAY_SIZE unset slots and an empty persistent map.
         */
        val Empty: CapturedBindings =
            CapturedBindings(OptimizedBindings(arrayOfNulls(OPTIMIZED_ENTRIES_ARRAY_SIZE), persistentHashMapOf()))
    }
}

private const val OPTIMIZED_ENTRIES_ARRAY_SIZE = 12
internal val emptyOptimizedEntries: Array<OptimizedBindings.OptimizedEntry<Any?>?> =
    arrayOfNulls(OPTIMIZED_ENTRIES_ARRAY_SIZE)

@OptOutFromScopes
@Composable
public fun <T : ElnoviaContext, R> T.withBindings(
    bindings: Bindings,
    block: (ElnoviaContext) -> R
): R {
    // Same instance already in effect: run block directly, with no swap and no balance
    // bookkeeping.
    return if (this.bindings === bindings) {
        block(this)
    } else {
        val state = elnoviaState
        if (state != null) {
            val mutation = state.mutation
            val currentLambda = mutation.currentLambda
            val previousBindings = currentLambda.compositionLocalMap
            currentLambda.compositionLocalMap = bindings

            val previousBalance = state.balance
            return try {
                block(this)
            } finally {
                // Runs even if block throws: the balance taken before block is handed back and the
                // previous map restored.
                state.balance(previousBalance)
                currentLambda.compositionLocalMap = previousBindings
            }
        } else {
            val toConfigure = bindings
            return block(object : ElnoviaContext {
                override val elnoviaState: ElnoviaState? get() = null
                override val bindings: Bindings = toConfigure
            })
        }
    }
}

@Composable
public fun <T : ElnoviaContext, R> T.withMergedBindings(
    bindingsToPut: Bindings?,
    block: (ElnoviaContext) -> R
): R {
    val previous = bindings
    val m = bindingsToPut?.let { newBinding ->
        // Remember the merged bindings, keyed by the pair of current and provided bindings.
        val cacheKey = previous to newBinding
        // Slot order is fixed: old key, new key, old value, keeping key and value slots aligned
        // across passes.
        val oldKey = elnoviaState?.loadAny()
        elnoviaState?.storeAny(cacheKey)
        val oldValue = elnoviaState?.loadAny()

        // Reuse needs an equal pair of bindings and a non-null stored value.
        val remembered = if (oldKey == cacheKey && oldValue != null) {
            oldValue
        } else {
            // The stale value is being replaced, so it is forgotten first.
            if (oldValue is RememberObserver) {
                val state = elnoviaState
                val wasProtected = state?.scopesProtected ?: false
                state?.scopesProtected = true
                try {
                    try {
                        oldValue.onForgotten()
                    } catch (t: Throwable) {
                        // A failing onForgotten is logged, not rethrown, so the merge below still
                        // runs.
                        RuntimeLogger.logger.error(t, "Failed to call onForgotten on $oldValue")
                    }
                } finally {
                    state?.scopesProtected = wasProtected
                }
            }

            val state = elnoviaState
            val wasProtected = state?.scopesProtected ?: false
            state?.scopesProtected = true
            try {
                val newBindings = previous + newBinding
                if (newBindings is RememberObserver && elnoviaState != null) {
                    // onRemembered is deferred as a side effect instead of running during the
                    // merge.
                    elnoviaState!!.recordSideEffect { newBindings.onRemembered() }
                }
                newBindings
            } finally {
                state?.scopesProtected = wasProtected
            }
        }
        elnoviaState?.storeAny(remembered)
        remembered as Bindings
    }

    // A null bindingsToPut keeps the current bindings and touches no slots.
    val localBindings = m ?: previous
    return withBindings(localBindings, block)
}
