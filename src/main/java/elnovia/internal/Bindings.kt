package elnovia.internal

import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import kotlinx.collections.immutable.persistentHashMapOf
import elnovia.ElnoviaKey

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
         * Shared empty instance, already wrapped as CapturedBindings: an OptimizedBindings with 12
         * unset slots, the same count as OPTIMIZED_ENTRIES_ARRAY_SIZE, and an empty persistent
         * map.
         */
        val Empty: CapturedBindings =
            CapturedBindings(OptimizedBindings(arrayOfNulls(12), persistentHashMapOf()))
    }
}
