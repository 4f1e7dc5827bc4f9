/*
 * Checks the core loop of a tree: the first pass and its side effects, which lambdas an update
 * re-runs, skipping and destroying children, cells, updaters, remember and destroy, and the calls
 * that are refused or logged. Each test builds a tree with Run, writes mutableStateOf values,
 * calls update, and then checks the names appended to ran or events. The order of those lists is
 * what the assertions pin down.
 */
package elnovia

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import elnovia.example.ExampleQueue
import elnovia.impl.ElnoviaState
import elnovia.impl.Lambda
import elnovia.impl.LambdaWithPath
import elnovia.impl.RTclosure
import elnovia.impl.RTenterScope
import elnovia.impl.RTexitScope
import elnovia.impl.checkPath
import elnovia.impl.comparePaths
import elnovia.impl.lambdaCell
import elnovia.internal.Bindings
import java.util.PriorityQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ReactiveCoreTest {
  private val ran = mutableListOf<String>()
  private val events = mutableListOf<String>()

  @Test
  fun `start runs the content once, then the side effects of the pass`() {
    val run = Run {
      ran += "content"
      remember { Observer("o", events) }
      // While the content runs, the observer has not been told anything yet; onRemembered arrives
      // only after the pass.
      assertEquals(emptyList(), events)
    }
    assertEquals(listOf("content"), ran)
    assertEquals(listOf("remembered o"), events)
  }

  @Test
  fun `update re-runs exactly the lambdas that read the written state`() {
    val a = mutableStateOf(1)
    val b = mutableStateOf(1)
    val run = Run {
      lambda { ran += "a${a.value}" }
      lambda { ran += "b${b.value}" }
    }
    // The first pass ran both lambdas, so clearing ran leaves only what the update re-runs.
    ran.clear()
    a.value = 2
    run.update()
    assertEquals(listOf("a2"), ran)
    // A second update with nothing written is expected to re-run nothing, so ran still holds only
    // "a2".
    run.update()
    assertEquals(listOf("a2"), ran)
  }

  @Test
  fun `a derived state re-runs its readers only when its value changes`() {
    val n = mutableStateOf(2)
    // The first pass logs "even true". When n goes from 2 to 4, even stays true, so no entry is
    // added. When n goes from 4 to 5, even turns false and the reader re-runs.
    val even = derivedStateOf { n.value % 2 == 0 }
    val run = Run { lambda { ran += "even ${even.value}" } }
    n.value = 4
    run.update()
    n.value = 5
    run.update()
    assertEquals(listOf("even true", "even false"), ran)
  }

  @Test
  fun `a clean child is skipped and a child no longer called is destroyed`() {
    val parent = mutableStateOf(0)
    val show = mutableStateOf(true)
    val child = mutableStateOf(0)
    val childBlock: ElnoviaContext.() -> Unit = {
      remember { Observer("child", events) }
      ran += "child ${child.value}"
    }
    val run = Run {
      lambda {
        ran += "parent ${parent.value}"
        if (show.value) lambda(block = childBlock)
      }
    }
    // The parent re-runs and calls lambda with the same childBlock. The child is expected to be
    // skipped, so ran gets "parent 1" but no second "child 0".
    parent.value = 1
    run.update()
    assertEquals(listOf("parent 0", "child 0", "parent 1"), ran)
    show.value = false
    run.update()
    // With show false, the parent's run no longer calls the child, so its remembered observer is
    // forgotten.
    assertEquals(listOf("remembered child", "forgotten child"), events)
    child.value = 1
    run.update()
    assertEquals("parent 1", ran.last())
    // Once the destroyed child stops reading the state, the test expects the state's reference to
    // be an empty set.
    assertTrue((child.reference as Set<*>).isEmpty())
  }

  @Test
  fun `always-dirty lambdas and wrap re-run on each update with dirty work`() {
    val s = mutableStateOf(0)
    val run = Run {
      lambda(alwaysDirty = true) { ran += "always" }
      wrap({ ran += "body" }) { body -> ran += "wrap"; body() }
      lambda { ran += "reads ${s.value}" }
    }
    ran.clear()
    // With nothing written, not even the always-dirty lambda or wrap runs; after s is written, all
    // three run.
    run.update()
    assertEquals(emptyList(), ran)
    s.value = 1
    run.update()
    assertTrue(ran.containsAll(listOf("always", "wrap", "reads 1")))
  }

  @Test
  fun `a lambdaCell is recomputed and its readers see the new value in the same update`() {
    val n = mutableStateOf(1)
    val run = Run {
      // The cell is recomputed before its reader in the same update, so the reader logs 20 (2 *
      // 10), not the old 10.
      val cell = lambdaCell { ran += "cell"; n.value * 10 }
      lambda { ran += "reader ${cell.value}" }
    }
    ran.clear()
    n.value = 2
    run.update()
    assertEquals(listOf("cell", "reader 20"), ran)
  }

  @Test
  fun `a failing cell block is logged and poisons the cell`() {
    val fail = mutableStateOf(false)
    lateinit var cell: Cell<Int>
    // The first pass computes 1. After fail is set, the update logs "cell failed", and reading the
    // cell rethrows the IllegalStateException raised by error.
    val run = Run { cell = lambdaCell { if (fail.value) error("boom") else 1 } }
    assertEquals(1, cell.value)
    fail.value = true
    val errors = loggedErrors { run.update() }
    assertTrue("cell failed" in errors)
    assertEquals("boom", assertFailsWith<IllegalStateException> { cell.value }.message)
  }

  @Test
  fun `an updater makes the next update re-run its lambda`() {
    lateinit var invalidate: (Any) -> Unit
    // The first update has nothing dirty and adds nothing. Calling the updater with any value
    // marks the lambda, so the second update gives the second "lambda".
    val run = Run { lambda { ran += "lambda"; invalidate = updater() } }
    run.update()
    invalidate("again")
    run.update()
    assertEquals(listOf("lambda", "lambda"), ran)
  }

  @Test
  fun `remember keeps its value per call site and forgets an observer its lambda drops`() {
    val tick = mutableStateOf(0)
    val keep = mutableStateOf(true)
    val values = mutableListOf<Pair<Any, Any>>()
    val run = Run {
      lambda {
        tick.value
        // Two remember calls in one expression each keep their own value across the re-run, and
        // the two values are different objects.
        values += remember { Any() } to remember { Any() }
        if (keep.value) remember<Observer> { Observer("kept", events) }
      }
    }
    tick.value = 1
    run.update()
    assertEquals(2, values.size)
    assertSame(values[0].first, values[1].first)
    assertSame(values[0].second, values[1].second)
    assertNotSame(values[0].first, values[0].second)
    keep.value = false
    run.update()
    assertEquals(listOf("remembered kept", "forgotten kept"), events)
  }

  @Test
  fun `destroy forgets the whole tree and stops observing state`() {
    val s = mutableStateOf(0)
    // The observer sits two lambdas deep. destroy forgets it without any update, and a later write
    // of s re-runs nothing.
    val run = Run { lambda { lambda { remember { Observer("deep", events) }; ran += "read ${s.value}" } } }
    run.tree.destroy()
    assertEquals(listOf("remembered deep", "forgotten deep"), events)
    s.value = 1
    run.update()
    assertEquals(listOf("read 0"), ran)
    assertTrue((s.reference as Set<*>).isEmpty())
  }

  @Test
  fun `RT calls enter an int scope and an equal closure skips its lambda`() {
    val tick = mutableStateOf(0)
    val input = mutableStateOf("x")
    val ids = mutableListOf<ID>()
    val block: (ElnoviaContext) -> Unit = { ran += "closure" }
    val run = Run {
      tick.value
      // RTclosure pairs block with input's value. While input stays "x", the re-run content hands
      // lambda an equal closure and the block does not run; "y" makes it run again.
      @Suppress("UNCHECKED_CAST")
      lambda(block = RTclosure(arrayOf(input.value), block) as ElnoviaContext.() -> Unit)
      // Inside scope 7, the first pass loads ID.NULL and stores ID(42), which the second pass
      // loads back. After the scope exits, both passes load ID.NULL.
      RTenterScope(this, 7)
      ids += loadId()
      storeId(ID(42))
      RTexitScope(this)
      ids += loadId()
    }
    tick.value = 1
    run.update()
    assertEquals(listOf("closure"), ran)
    assertEquals(listOf(ID.NULL, ID.NULL, ID(42), ID.NULL), ids)
    input.value = "y"
    run.update()
    assertEquals(listOf("closure", "closure"), ran)
  }

  @Test
  fun `the heap runs parents before children and earlier siblings first`() {
    val paths = listOf(intArrayOf(0, 2), intArrayOf(0, 1, 5), intArrayOf(0), intArrayOf(0, 1))
    // The expected order is [0] < [0, 1] < [0, 1, 5] < [0, 2]: a parent comes before its children,
    // and a lower sibling index comes first.
    val heap = PriorityQueue<IntArray> { a, b -> comparePaths(a, b) }
    heap.addAll(paths)
    val order = generateSequence { heap.poll()?.toList() }.toList()
    assertEquals(listOf(listOf(0), listOf(0, 1), listOf(0, 1, 5), listOf(0, 2)), order)

    val state = ElnoviaState(ExampleQueue())
    fun at(vararg path: Int) = LambdaWithPath(path, Lambda(0, false, null, state, LambdaInterceptor))
    val parent = at(0, 1)
    // checkPath returns 0 when the second path is under the first and 1 when the first is under
    // the second. It returns 2 for the same path, 3 when the first is a later sibling branch, and
    // 4 when it is an earlier one.
    assertEquals(0, checkPath(parent, at(0, 1, 3)))
    assertEquals(1, checkPath(at(0, 1, 3), parent))
    assertEquals(2, checkPath(parent, parent))
    assertEquals(3, checkPath(at(0, 2), parent))
    assertEquals(4, checkPath(parent, at(0, 2)))
    // Closes the ElnoviaState that was made only to build these Lambda objects.
    state.close()
  }

  @Test
  fun `a failing lambda is logged and the pass goes on, unless exceptions are to be thrown`() {
    val content: ElnoviaContext.() -> Unit = {
      lambda { error("lambda failed") }
      lambda { ran += "next" }
    }
    // Run's constructor runs the first pass, so the failure is logged during construction and the
    // second lambda still runs.
    val errors = loggedErrors { Run(content = content) }
    assertTrue(errors.any { "lambda failed" in it })
    assertEquals(listOf("next"), ran)

    // With LocalElnoviaThrowExceptions bound to true, the same failure escapes from Run instead of
    // being logged.
    val throwing = Bindings.Empty.update { set(LocalElnoviaThrowExceptions, true) }
    assertFailsWith<IllegalStateException> { Run(throwing, content) }
  }

  @Test
  fun `slot reads and writes inside remember are refused`() {
    val failures = mutableListOf<Throwable?>()
    Run {
      assertEquals(false, isReadOnly)
      // isReadOnly is false in the pass but true inside a remember calculation. There, loadId and
      // storage each throw an IllegalArgumentException whose message mentions remember.
      assertEquals(true, remember { isReadOnly })
      failures += runCatching { remember { loadId() } }.exceptionOrNull()
      failures += runCatching { remember { storage<Int>() } }.exceptionOrNull()
    }
    assertEquals(2, failures.size)
    failures.forEach { assertTrue(it is IllegalArgumentException && "in remember" in it.message!!) }
  }

  @Test
  fun `elnovia calls are refused outside a pass`() {
    lateinit var context: ElnoviaContext
    Run { context = this }
    // context outlives Run's pass, so these calls come when no pass is running and are refused
    // with this message.
    val failure = assertFailsWith<IllegalArgumentException> { context.storage<Int>() }
    assertEquals("using elnovia out of its context", failure.message)
    assertFailsWith<IllegalArgumentException> { context.loadId() }
  }
}
