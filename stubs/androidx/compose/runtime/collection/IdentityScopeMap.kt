// Stand-in for the Compose runtime's IdentityScopeMap: values, compared by identity, each with the
// set of scopes added for it.
package androidx.compose.runtime.collection

import java.util.Collections
import java.util.IdentityHashMap

class IdentityScopeMap<T : Any> {
  private val scopes = IdentityHashMap<Any, MutableSet<T>>()

  fun add(value: Any, scope: T): Boolean =
    scopes.getOrPut(value) { Collections.newSetFromMap(IdentityHashMap()) }.add(scope)

  fun contains(element: Any): Boolean = scopes.containsKey(element)

  fun forEachScopeOf(value: Any, block: (scope: T) -> Unit) {
    scopes[value]?.toList()?.forEach(block)
  }

  fun removeScope(scope: T) {
    scopes.values.removeIf { it.remove(scope); it.isEmpty() }
  }

  fun clear() = scopes.clear()
}
