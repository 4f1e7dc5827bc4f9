/*
 * Wraps a Bindings value and forwards each lookup, merge, update and capture call to it unchanged.
 */
package elnovia.internal

import androidx.compose.runtime.CompositionLocal
import elnovia.ElnoviaKey

@JvmInline
value class CapturedBindings(val bindings: Bindings) : Bindings {
    override fun <T> get(key: ElnoviaKey<in T>): T? = bindings[key]
    override fun <T> get(key: CompositionLocal<T>): T = bindings[key]
    /**
     * The merged result is returned as the wrapped bindings produce it, without a new
     * CapturedBindings around it.
     */
    override fun plus(other: Bindings): Bindings = bindings + other
    override fun update(block: Bindings.Builder.() -> Unit): Bindings = bindings.update(block)
    override fun capture(): CapturedBindings = bindings.capture()
}
