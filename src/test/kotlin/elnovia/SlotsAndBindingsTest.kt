/*
 * Checks how slots keep values across passes (storage, sideEffect, keyed scopes and IDs), and how
 * bindings are merged and read. It also covers interceptors, trace printing, the trace reader and
 * writer, balance checks and failing observers. Content that reads tick re-runs on next, which
 * gives the tests a shared way to force a pass.
 */
package elnovia

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.staticOptimizedCompositionLocalOf
import elnovia.impl.Lambda
import elnovia.impl.RTenterScope
import elnovia.impl.balance
import elnovia.internal.Bindings
import elnovia.internal.NULL_ID
import elnovia.internal.TraceWriter
import elnovia.internal.reader
import elnovia.internal.withBindings
import elnovia.internal.withMergedBindings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SlotsAndBindingsTest {
  private val tick = mutableStateOf(0)
  private val events = mutableListOf<String>()

  /**
   * Incrementing tick re-runs, once, whatever reads tick.value.
   */
  private fun Run.next() {
    tick.value++
    update()
  }

  @Test
  fun `storage is kept across passes and a keyed one is renewed only when its keys change`() {
    val key = mutableStateOf(1)
    val plain = mutableListOf<Storage<Int>>()
    val keyed = mutableListOf<Storage<Int>>()
    val run = Run {
      tick.value
      plain += storage<Int>()
      keyed += storage<Int>(key.value, "k")
    }
    // There are three passes: the first, one after next with key 1, and one after key 2. Plain
    // storage is the same object all three times. The keyed storage holds over the first two and
    // is renewed when the key goes from 1 to 2.
    run.next()
    key.value = 2
    run.update()
    assertSame(plain[0], plain[1])
    assertSame(plain[0], plain[2])
    assertSame(keyed[0], keyed[1])
    assertNotSame(keyed[1], keyed[2])
  }

  @Test
  fun `sideEffect runs on the first pass and again only when its keys change`() {
    val key = mutableStateOf("a")
    val run = Run {
      tick.value
      // The next() pass keeps key "a" and adds nothing, so events holds "a" from the first pass
      // and "b" from after the change.
      sideEffect(arrayOf(key.value)) { events += key.value }
    }
    run.next()
    key.value = "b"
    run.update()
    assertEquals(listOf("a", "b"), events)
  }

  @Test
  fun `scope slots follow their keys and the lambdas under a removed key are destroyed`() {
    val items = mutableStateOf(listOf(1, 2, 3))
    val storages = mutableListOf<Map<String, Storage<Int>>>()
    val run = Run {
      val seen = mutableMapOf<String, Storage<Int>>()
      // Each item opens four scopes, keyed by a string, an Int, a Long and an ID. Reordering to 3,
      // 1, 2 is expected to give each key back its storage, so the maps stay equal.
      for (i in items.value) {
        scope("any $i") { seen["any $i"] = storage() }
        scope(i) { seen["int $i"] = storage() }
        scope(i.toLong()) { seen["long $i"] = storage() }
        scope(ID(i)) {
          seen["id $i"] = storage()
          lambda { remember<Observer> { Observer("$i", events) } }
        }
      }
      storages += seen
    }
    items.value = listOf(3, 1, 2)
    run.update()
    assertEquals(storages[0], storages[1])
    // Dropping 2 removes "any 2", "int 2", "long 2" and "id 2", and destroys the lambda under
    // ID(2), so only observer 2 is forgotten.
    items.value = listOf(3, 1)
    run.update()
    assertEquals(storages[0] - storages[0].keys.filter { it.endsWith("2") }, storages[2])
    assertEquals(listOf("remembered 1", "remembered 2", "remembered 3", "forgotten 2"), events)
  }

  @Test
  fun `catching returns a failure from nested scopes, restores the balance and the pass goes on`() {
    val results = mutableListOf<Any>()
    Run {
      val before = elnoviaState!!.balance
      // The error thrown two scopes deep comes back as a failed Result, and the balance matches
      // its value from before the call. The later storage is new and holds null, so the elvis adds
      // "went on".
      val result = catching { scope("outer") { scope(2) { error("inner") } } }
      results += result.exceptionOrNull()!!.message!!
      results += (elnoviaState!!.balance == before)
      results += storage<Int>().value ?: "went on"
    }
    assertEquals(listOf<Any>("inner", true, "went on"), results)
  }

  @Test
  fun `loadId reads back the ID stored in the previous pass`() {
    val loaded = mutableListOf<ID>()
    val run = Run {
      tick.value
      // Pass 1 loads NULL and stores ID(1). Pass 2 loads ID(1) and stores ID(2). Pass 3 loads
      // ID(2).
      loaded += loadId()
      storeId(ID(loaded.size))
    }
    run.next()
    run.next()
    assertEquals(listOf(ID.NULL, ID(1), ID(2)), loaded)
  }

  @Test
  fun `bindings map keys, merge with the right side winning and are read in a pass`() {
    val key = object : ElnoviaKey<String> {}
    val other = object : ElnoviaKey<Int> {}
    val local = staticCompositionLocalOf { "default" }
    // Index 3 puts this local in an entry slot; local, with index -1, goes in the map.
    val optimized = staticOptimizedCompositionLocalOf(3) { "default" }
    val base = Bindings.Empty.update { set(key, "base"); set(local, "bound"); set(optimized, "left") }
    assertEquals("base", base.capture()[key])
    assertNull(base[other])
    assertEquals("default", Bindings.Empty[local])
    // In merged, key and optimized come from the right ("right", "optimized") and local comes from
    // base ("bound"); base itself still reads "left".
    val merged = base + Bindings.Empty.update { set(key, "right"); set(optimized, "optimized") }
    assertEquals("left", base[optimized])

    val seen = mutableListOf<String>()
    val mergedSeen = mutableListOf<Bindings>()
    val toPut = Bindings.Empty.update { set(other, 2) }
    val run = Run(merged) {
      tick.value
      seen += "${bindings[key]} ${local.current} ${optimized.current}"
      // withBindings replaces the bindings for its block, so key reads "inner". withMergedBindings
      // adds toPut onto the current bindings, so key stays "right" and other reads 2. Afterwards
      // key reads "right" again.
      seen += withBindings(Bindings.Empty.update { set(key, "inner") }) { "${it.bindings[key]}" }
      seen += withMergedBindings(toPut) { mergedSeen += it.bindings; "${it.bindings[key]} ${it.bindings[other]}" }
      seen += "${bindings[key]}"
    }
    assertEquals(listOf("right bound optimized", "inner", "right 2", "right"), seen)
    run.next()
    // On the re-run, withMergedBindings hands back the very same Bindings object, not just an
    // equal one.
    assertSame(mergedSeen[0], mergedSeen[1])
  }

  @Test
  fun `interceptors in the root bindings wrap lambda runs, destroys and side effects`() {
    val show = mutableStateOf(true)
    val lambdas = object : LambdaInterceptor {
      override fun execute(id: Int, invalidate: (Any) -> Unit, body: () -> Unit) { events += "run"; body() }
      override fun destroy(id: Int, body: () -> Unit) { events += "destroy"; body() }
    }
    val callbacks = object : CallbackInterceptor {
      override fun execute(body: () -> Unit) { events += "callback"; body() }
    }
    val bindings = Bindings.Empty.update {
      set(LambdaInterceptor.compositionLocal, lambdas)
      set(callbackInterceptorCompositionLocal, callbacks)
    }
    val run = Run(bindings) { if (show.value) lambda { remember<Observer> { Observer("o", events) } } }
    show.value = false
    run.update()
    // The expected order shows two callback wraps before onRemembered, and the destroy wrap on the
    // update before onForgotten.
    assertEquals(listOf("run", "run", "callback", "callback", "remembered o", "run", "destroy", "forgotten o"), events)
  }

  @Test
  fun `a trace prints its scopes, objects and IDs`() {
    lateinit var lambda: Lambda
    Run {
      lambda = elnoviaState!!.recomposeScope as Lambda
      scope("k") { storeId(ID(3)) }
      scope(5) { remember<String> { "x" } }
    }
    // Each scope prints as its key followed by braces, an ID as ID(n) and a remembered value as
    // Object(value), each after a space.
    assertEquals(" k { ID(3) } 5 { Object(x) }", lambda.trace.toString())
  }

  @Test
  fun `the trace reader matches a repeated key to the next unvisited scope and reads nothing in an unmatched one`() {
    val writer = TraceWriter(8)
    writer.enterKeyScope("a"); writer.id(1); writer.exitScope()
    writer.enterKeyScope("a"); writer.id(2); writer.exitScope()
    writer.child("last")
    val reader = writer.close().reader()
    // The first two "a" scopes match the two written ones in order, reading 1 and then 2. A third
    // finds none left and reads NULL_ID.
    reader.enterKeyScope("a"); assertEquals(1, reader.id()); reader.exitScope()
    reader.enterKeyScope("a"); assertEquals(2, reader.id()); reader.exitScope()
    reader.enterKeyScope("a"); assertEquals(NULL_ID, reader.id()); reader.exitScope()
    reader.enterKeyScope("missing")
    reader.enterIntScope(4)
    reader.exitScope()
    assertEquals(NULL_ID, reader.id())
    assertNull(reader.child())
    reader.exitScope()
    assertEquals("last", reader.child())
  }

  @Test
  fun `the trace writer checks its balance and an unbalanced lambda is logged and reset`() {
    val writer = TraceWriter(4)
    writer.enterIntScope(1)
    writer.enterIntScope(2)
    // Two scopes are open, so 3 is above them and -1 is below zero, and both are refused; 0 is
    // accepted and reads back.
    assertFailsWith<IllegalArgumentException> { writer.balance(3) }
    assertFailsWith<IllegalArgumentException> { writer.balance(-1) }
    writer.balance(0)
    assertEquals(0, writer.balance())

    val balances = mutableListOf<Int>()
    val errors = loggedErrors {
      Run {
        // The scope "left open" closes itself but leaves the RTenterScope inside it open. The pass
        // logs this as unbalanced and resets, so the content after it reads balance 0.
        lambda { scope("left open") { RTenterScope(this, 1) } }
        balances += elnoviaState!!.balance
      }
    }
    assertTrue(errors.any { "unbalanced" in it })
    assertEquals(listOf(0), balances)
  }

  @Test
  fun `a failing onForgotten is logged and the other observers are still forgotten`() {
    val show = mutableStateOf(true)
    val failing = object : RememberObserver {
      override fun onRemembered() {}
      override fun onForgotten() = error("cannot forget")
      override fun onAbandoned() {}
    }
    val run = Run {
      if (show.value) lambda {
        remember { Observer("first", events) }
        remember { failing }
        remember<Observer> { Observer("last", events) }
      }
    }
    show.value = false
    val errors = loggedErrors { run.update() }
    assertTrue(errors.any { "onForgotten" in it })
    // Observers are forgotten last first. The middle one's failure is logged, and "first" is still
    // forgotten after it.
    assertEquals(listOf("forgotten last", "forgotten first"), events.filter { it.startsWith("forgotten") })
  }
}
