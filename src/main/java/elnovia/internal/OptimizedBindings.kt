/*
 * Keeps bound values in two places. A composition local with a non-negative index goes in a fixed
 * array slot, and every other key goes in a persistent map; both reads and writes pick the place
 * from the key's index. Both plus and update build new arrays and maps, so an existing Bindings is
 * never changed. A CapturedBindings is unwrapped to its inner bindings before merging.
 */
package elnovia.internal

import androidx.compose.runtime.CompositionLocal
import elnovia.ElnoviaKey
import elnovia.impl.uncheckedCast
import kotlinx.collections.immutable.PersistentMap

/**
 * Optimized composition locals live in [entries] at their index, every other key in [map].
 */
internal class OptimizedBindings(
    val entries: Array<OptimizedEntry<Any?>?>,
    val map: PersistentMap<ElnoviaKey<*>, Any>
) : Bindings {
    class OptimizedEntry<T>(val value: T)

    override fun <T> get(key: ElnoviaKey<in T>): T? = lookup(entries, map, key)

    override fun plus(other: Bindings): Bindings {
        val right = other.optimized()
        /**
         * A right-side entry wins even when it wraps null, because only a missing entry falls back
         * to the left; the right map's entries replace equal keys on the left.
         */
        return OptimizedBindings(
            Array(entries.size) { right.entries[it] ?: entries[it] },
            map.putAll(right.map)
        )
    }

    override fun update(block: Bindings.Builder.() -> Unit): Bindings {
        val newEntries = entries.copyOf()
        val newMap = map.builder()
        val builder = object : Bindings.Builder {
            override fun <T> get(key: ElnoviaKey<in T>): T? = lookup(newEntries, newMap, key)

            override fun <T : Any> set(key: ElnoviaKey<in T>, value: T) {
                val index = key.optimizedIndex
                if (index >= 0) newEntries[index] = OptimizedEntry(value) else newMap[key] = value
            }

            override fun build(): Bindings = OptimizedBindings(newEntries, newMap.build())
        }
        builder.block()
        return builder.build()
    }

    override fun capture(): CapturedBindings = CapturedBindings(this)
}

private val ElnoviaKey<*>.optimizedIndex: Int
    get() = (this as? CompositionLocal<*>)?.index ?: -1

private fun <T> lookup(
    entries: Array<OptimizedBindings.OptimizedEntry<Any?>?>,
    map: Map<ElnoviaKey<*>, Any>,
    key: ElnoviaKey<in T>
): T? {
    val index = key.optimizedIndex
    // A local made with index 3 reads entries[3]; a plain key, or a local with index -1, reads the
    // map.
    return uncheckedCast(if (index >= 0) entries[index]?.value else map[key])
}

private fun Bindings.optimized(): OptimizedBindings = when (this) {
    is OptimizedBindings -> this
    is CapturedBindings -> bindings.optimized()
}

/**
 * The value bound to this composition local in [bindings], else its default.
 */
internal fun <T> CompositionLocal<T>.get(bindings: Bindings): T {
    // A CompositionLocal is itself an ElnoviaKey, so it serves as its own key.
    val key: ElnoviaKey<T> = this
    // A local bound to null also reads as its default, because the elvis cannot tell that apart
    // from an unbound local.
    return bindings[key] ?: defaultValue
}
