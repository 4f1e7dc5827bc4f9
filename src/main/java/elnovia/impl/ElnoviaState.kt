/*
 * Re-runs a tree of Lambda nodes incrementally, and serves as the bridge that Compose's remember
 * and side-effect calls go through. elnoviaImpl runs the root lambda once. On each later update it
 * re-enters the root, where executeOrSkip either re-runs a lambda whose block, locals or schedule
 * changed, or skips it and runs only its scheduled descendants, taken from a heap ordered by path.
 * Executing a lambda installs a Mutation whose reader replays the previous trace and whose writer
 * records the new one, so remember and the load/store helpers work only while a mutation is
 * active. Each pass ends by clearing the heap, incrementing epoch and running the queued side
 * effects.
 */
package elnovia.impl

import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.NoriaComposerBridge
import androidx.compose.runtime.RecomposeScope
import fleet.util.PriorityQueue
import kotlin.coroutines.CoroutineContext
import elnovia.UpdateQueue
import elnovia.callbackInterceptorCompositionLocal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticOptimizedCompositionLocalOf
import fleet.multiplatform.shims.AtomicRef
import kotlin.coroutines.EmptyCoroutineContext
import elnovia.Cell
import elnovia.DrainableUpdateQueue
import elnovia.ID
import elnovia.LambdaInterceptor
import elnovia.Elnovia
import elnovia.ElnoviaContext
import elnovia.LocalElnoviaThrowExceptions
import elnovia.protectingScopes
import elnovia.internal.Bindings
import elnovia.internal.SnapshotStateCell
import elnovia.internal.Trace
import elnovia.internal.TraceWriter
import elnovia.internal.reader

class ElnoviaState(val updateQueue: UpdateQueue) : AutoCloseable, NoriaComposerBridge {
  internal val snapshotObserver = ElnoviaStateSnapshotObserver(this)
  /**
   * Ordered by comparePaths, so an ancestor is polled before its descendants and earlier siblings
   * before later ones; skip depends on this order to stop early.
   */
  internal val heap: PriorityQueue<LambdaWithPath> = PriorityQueue { o1, o2 -> comparePaths(o1.path, o2.path) }
  /**
   * Pass counter: a lambda whose scheduleEpoch or validationEpoch equals it has been scheduled or
   * validated in the current pass. Lambdas start at -1, so nothing matches before the first pass.
   */
  internal var epoch: Int = 0
  /**
   * Filled by Lambda.onRemembered and emptied by onForgotten; update schedules every member at the
   * start of each pass.
   */
  internal val alwaysDirtySet: HashSet<Lambda> = HashSet()

  /**
   * Filled during a pass and run, then cleared, only after the pass's withDrainedUpdates block
   * returns.
   */
  internal val sideEffects: MutableList<() -> Unit> = ArrayList()
  internal var _mutation: Mutation? = null
  /**
   * While true, trace reads and writes throw and scope enter/exit calls do nothing; set only by
   * protectingScopes.
   */
  var scopesProtected = false

  override val recomposeScope: RecomposeScope?
    get() = _mutation?.currentLambda

  override fun close() {
    snapshotObserver.close()
    snapshotObserver.clear()
  }

  override val applyCoroutineContext: CoroutineContext
    get() {
      return currentCompositionLocalMap[EffectCoroutineContextCompositionLocal]
    }

  override fun recordSideEffect(effect: () -> Unit) {
    // The interceptor is read now, while the current lambda's locals are active, because the
    // effect runs after the pass when there is no mutation.
    val callbackInterceptor = currentCompositionLocalMap[callbackInterceptorCompositionLocal]

    sideEffects += { callbackInterceptor.execute(effect) }
  }

  override val currentCompositionLocalMap: CompositionLocalMap
    get() {
      return mutation.currentLambda.compositionLocalMap!!
    }

  override fun <T> remember(calculation: () -> T): T {
    // Returns null on a lambda's first run (no trace reader), and then the calculation runs.
    val oldValue: Any? = loadAny()
    // The calculation runs under protectingScopes, so any trace access inside it throws instead of
    // shifting the slot positions.
    val value = oldValue ?: protectingScopes { calculation() }.also {
      // Observers get notified once the side effects are applied
      if (it is RememberObserver) recordSideEffect { it.onRemembered() }
    }
    // Writing the value back, even a reused one, keeps the new trace's slots aligned with the next
    // replay.
    storeAny(value as Any)
    return uncheckedCast(value)
  }
}


val EffectCoroutineContextCompositionLocal: ProvidableCompositionLocal<CoroutineContext> =
  staticOptimizedCompositionLocalOf<CoroutineContext>(11) { EmptyCoroutineContext }

private inline fun IntArray.fastReversedForEach(block: (Int) -> Unit) {
  (lastIndex downTo 0).forEach { block(get(it)) }
}

/**
 * Adds the lambda to the heap at most once per epoch; a second call in the same epoch keeps the
 * first reason.
 */
internal fun Lambda.schedule(reason: Any?) {
  if (scheduleEpoch != elnoviaState.epoch) {
    elnoviaState.heap.add(resolvePath(this))
    scheduleEpoch = elnoviaState.epoch
    scheduleReason = reason
  }
}

internal fun Lambda.executeOrSkip(
  elnoviaContext: ElnoviaContext,
  compositionLocalMap: CompositionLocalMap = elnoviaState.currentCompositionLocalMap,
  block: (ElnoviaContext) -> Unit
) {
  // A lambda already validated in this pass is neither run nor skipped again.
  if (this.validationEpoch != elnoviaState.epoch) {
    val previousBlock = this.block
    val previousCompositionLocalMap = this.compositionLocalMap
    // Clean only if the lambda has run before (validationEpoch not -1), is not always dirty, was
    // not scheduled this pass, and got the same block and locals as last time. Otherwise it runs
    // with the new block and map stored.
    val clean = !(alwaysDirty || validationEpoch == -1 || scheduleEpoch == elnoviaState.epoch || previousBlock != block || previousCompositionLocalMap != compositionLocalMap)
    if (clean) {
      elnoviaState.skip(elnoviaContext, this)
    } else {
      this.compositionLocalMap = compositionLocalMap
      this.block = block
      elnoviaState.executeLambda(elnoviaContext, this)
    }
  }
  val mut = elnoviaState._mutation
  // Order is the number of children already in the enclosing lambda's trace, so it gives the
  // lambda's position for path comparison. The root runs with no mutation, so its order stays -1.
  if (mut != null) {
    this.order = mut.traceWriter.childrenCount()
  }
}

@Composable
fun ElnoviaContext.lambdaImpl(alwaysDirty: Boolean = false, block: (ElnoviaContext) -> Unit) {
  val elnoviaState = this.elnoviaState
  // Without a ElnoviaState the block runs directly every time, with no memoization.
  if (elnoviaState == null) {
    block(this)
  } else {
    val lambdaInterceptor =
      LambdaInterceptor.compositionLocal.current
    // The Lambda is stored in the trace, so the same node comes back on every replay; its parent
    // is whichever lambda is executing when it is first created.
    val c = remember {
      Lambda(
        ID.nextIdDoNotUse(), alwaysDirty, elnoviaState.mutation.currentLambda, elnoviaState,
        lambdaInterceptor
      )
    }
    c.executeOrSkip(this, block = block)
  }
}

@Composable
fun <T> ElnoviaContext.lambdaCell(alwaysDirty: Boolean = false, block: (ElnoviaContext) -> T): Cell<T> {
  val elnoviaState = this.elnoviaState
  return if (elnoviaState == null) {
    // Without state the block runs once per call, and the result is wrapped with nothing tracked.
    Cell.Constant(block(this))
  } else {
    val callbackInterceptor = callbackInterceptorCompositionLocal.current
    val lambdaInterceptor =
      LambdaInterceptor.compositionLocal.current
    val cell = remember {
      val lambda = Lambda(
        ID.nextIdDoNotUse(), alwaysDirty, elnoviaState.mutation.currentLambda, elnoviaState,
        lambdaInterceptor
      )

      LambdaCell(lambda, SnapshotStateCell.empty<T>(elnoviaState.updateQueue, callbackInterceptor))
    }
    val (lambda, state) = cell
    // cellBlock is a new function on each call; executeOrSkip compares, with !=, the Closure built
    // from it and the user's block against the previous one.
    val cellBlock: @Composable ElnoviaContext.() -> Unit = {
      try {
        state.setValue(elnoviaState, block(this))
      } catch (e: Throwable) {
        ElnoviaLogger.logger.error(e, "cell failed")
        // A failing block poisons the cell before rethrowing, so readers of the cell see the
        // failure rather than a stale value.
        state.poison(e)
        throw e
      }
    }
    lambda.executeOrSkip(this, block = uncheckedCast(Closure(arrayOf(block), cellBlock)))
    return state
  }
}

/**
 * Runs the scheduled lambdas inside c's subtree while skipping c itself. Example with c at path
 * [0,2]: an entry at [0,2,1] runs, [0] and [0,1,5] are set aside, and [0,3] stops the scan.
 */
internal fun ElnoviaState.skip(elnoviaContext: ElnoviaContext, c: Lambda) {
  val cellPath = resolvePath(c)
  val sink = ArrayList<LambdaWithPath>()
  while (heap.isNotEmpty()) {
    val peek = heap.peek()!!
    // Stale entries are dropped: those already validated this pass and destroyed lambdas.
    if (peek.lambda.validationEpoch == epoch || peek.lambda.destroyed) {
      heap.poll()
    } else {
      when (checkPath(cellPath, peek)) {
        // Entries set aside here and under YOUNGER_OLDER go back into the heap after the loop.
        // Those under PARENT_CHILD and EQUAL run now, and OLDER_YOUNGER stops the scan with the
        // rest left queued.
        CHILD_PARENT -> {
          heap.poll()
          sink.add(peek)
        }
        PARENT_CHILD, EQUAL -> {
          heap.poll()
          executeLambda(elnoviaContext, peek.lambda)
        }
        YOUNGER_OLDER -> {
          heap.poll()
          sink.add(peek)
        }
        OLDER_YOUNGER -> {
          break
        }
      }
    }
  }
  // Marking c validated makes any later executeOrSkip on it in this pass a no-op.
  c.validationEpoch = epoch
  // Set-aside entries return so that an ancestor's or earlier branch's own skip can reach them.
  heap.addAll(sink)
}

internal fun ElnoviaState.executeLambda(elnoviaContext: ElnoviaContext, lambda: Lambda) {
  // Counting the lambda as scheduled this pass turns any later schedule call in this pass into a
  // no-op.
  lambda.scheduleEpoch = epoch
  val oldTrace = lambda.trace
  val traceReader = oldTrace?.reader()
  val traceWriter = TraceWriter.alloc()
  val mut = Mutation(lambda, traceReader, traceWriter)
  val newTrace = withMutation(mut) {
    try {
      // The interceptor receives lambda::invalidate, which defers rescheduling to the update
      // queue.
      lambda.lambdaInterceptor.execute(lambda.id, lambda::invalidate) {
        lambda.block!!(elnoviaContext)
      }
      if (traceWriter.balance() > 0) {
        ElnoviaLogger.logger.error { "lambda ${lambda.block} has left the trace unbalanced" }
        // A positive balance means scopes were entered and not exited; it is reset so that the
        // writer can close.
        traceWriter.balance(0)
      }
    } catch (e: Throwable) {
      ElnoviaLogger.logger.error(e)
      // The exception is rethrown only when LocalElnoviaThrowExceptions is true; otherwise the
      // lambda keeps the partial trace recorded so far.
      if (with(elnoviaContext) { LocalElnoviaThrowExceptions.current }) throw e
    } finally {
      traceWriter.balance(0)
    }
    snapshotObserver.clearObsoleteStateReadsForCurrentLambda()
  }
  traceWriter.recycle()
  if (oldTrace != null) {
    traceReader!!
    // Each remember observer in the old trace that the replay did not reuse gets onForgotten, in
    // reverse order. Reads are not observed while it runs, and its failures are logged so the
    // remaining observers are still notified.
    oldTrace.rememberObserverIndices.fastReversedForEach { i ->
      if (!traceReader.usedChildren.get(i)) {
        val child = traceReader.objects[i] as RememberObserver
        elnoviaContext.protectingScopes {
          try {
            Snapshot.withoutReadObservation {
              child.onForgotten()
            }
          } catch (e: Throwable) {
            ElnoviaLogger.logger.error(e, "Failed to call onForgotten on $child")
          }
        }
      }
    }
  }
  // The new trace and the validation mark are set last, so the next replay reads what this run
  // wrote.
  lambda.trace = newTrace
  lambda.validationEpoch = epoch
}

/**
 * Installs the mutation and the bridge for the duration of block, restores the previous pair to
 * allow nesting, and then closes the writer to produce the new trace.
 */
internal inline fun ElnoviaState.withMutation(
  mutation: Mutation,
  block: () -> Unit
): Trace {
  val oldMutation = _mutation
  val oldBridge = NoriaComposerBridge.current
  _mutation = mutation
  NoriaComposerBridge.current = this
  block()
  _mutation = oldMutation
  NoriaComposerBridge.current = oldBridge
  return mutation.traceWriter.close()
}

/**
 * Saves and restores the previous flag, so nested calls leave it set until the outermost call
 * exits.
 */
internal inline fun <T> ElnoviaState.protectingScopes(f: () -> T): T {
  val oldValue = scopesProtected
  this.scopesProtected = true
  try {
    return f()
  } finally {
    this.scopesProtected = oldValue
  }
}

internal fun ElnoviaState.storeAny(a: Any) {
  guardScopes()
  mutation.traceWriter.child(a)
}

internal fun ElnoviaState.loadAny(): Any? {
  guardScopes()
  return mutation.traceReader?.child()
}

internal fun ElnoviaState.storeId(id: ID) {
  guardScopes()
  mutation.traceWriter.id(id.value)
}

internal fun ElnoviaState.loadId(): ID {
  guardScopes()
  // With no previous trace there is nothing to replay, and the result is ID.NULL.
  val v = mutation.traceReader?.id() ?: return ID.NULL
  return ID(v)
}

@PublishedApi
internal fun ElnoviaState.exitScope() {
  // The reader and the writer enter and exit the same scopes together, so that replay stays
  // aligned with recording; under protectingScopes both are left untouched.
  if (scopesProtected) return
  val mut = mutation
  mut.traceReader?.exitScope()
  mut.traceWriter.exitScope()
}

val ElnoviaState.balance: Int
  get() = mutation.traceWriter.balance()

fun ElnoviaState.balance(b: Int) {
  mutation.traceWriter.balance(b)
}

@PublishedApi
internal fun ElnoviaState.enterScope(key: Any) {
  if (scopesProtected) return
  val mut = mutation
  mut.traceReader?.enterKeyScope(key)
  mut.traceWriter.enterKeyScope(key)
}

@PublishedApi
internal fun ElnoviaState.enterScope(key: Int) {
  if (scopesProtected) return
  val mut = mutation
  mut.traceReader?.enterIntScope(key)
  mut.traceWriter.enterIntScope(key)
}

private fun ElnoviaState.guardScopes() {
  require(!scopesProtected) { "trying to read or write to elnovia in remember, don't do that" }
}

/**
 * Throws when called outside executeLambda, that is, when no mutation is installed.
 */
internal val ElnoviaState.mutation: Mutation
  get() = requireNotNull(_mutation) { "using elnovia out of its context" }

/**
 * Creates the engine and runs content once, synchronously, before returning the handle.
 */
fun elnoviaImpl(
  compositionLocalMap: CompositionLocalMap,
  updateQueue: DrainableUpdateQueue,
  content: @Composable (ElnoviaContext) -> Unit
): Elnovia {
  // Coalesces snapshot writes: only the first write after each apply enqueues
  // sendApplyNotifications. The flag is cleared before sending, so writes made during the send
  // enqueue a new one.
  val applyNotificationsScheduled = AtomicRef(false)
  val snapshotWriteObserverHandle =
    Snapshot.registerGlobalWriteObserver(object : ((Any) -> Unit) {
      override fun invoke(any: Any) {
        if (!applyNotificationsScheduled.getAndSet(true))
          updateQueue.enqueue {
            applyNotificationsScheduled.set(false)
            Snapshot.sendApplyNotifications()
          }
      }
    })
  val state = ElnoviaState(updateQueue)
  val context = object : ElnoviaContext {
    override val elnoviaState = state
    override val bindings: Bindings
      get() = state.mutation.currentLambda.compositionLocalMap as Bindings
  }
  // The root has no parent, so its depth is 0 and every path starts at its order.
  val rootLambda = Lambda(
    ID.nextIdDoNotUse(), false, null, state, compositionLocalMap.get(LambdaInterceptor.compositionLocal)
  ).apply {
    onRemembered()
  }
  updateQueue.withDrainedUpdates {
    state.snapshotObserver.withObservedMutableSnapshot {
      // The root's validationEpoch is -1 here, so this first call always executes the content.
      rootLambda.executeOrSkip(context, compositionLocalMap, content)
    }
    state.ensureHeapEmpty()
    // Incrementing after the pass makes lambdas scheduled between passes carry the new epoch
    // value.
    state.epoch++
  }
  if (state.sideEffects.isNotEmpty()) {
    for (index in state.sideEffects.indices) {
      state.sideEffects[index]()
    }
    state.sideEffects.clear()
  }
  return object : Elnovia {
    override fun update() {
      // A pass runs only if something is already scheduled, so always-dirty lambdas alone never
      // trigger one.
      if (state.heap.isNotEmpty()) {
        updateQueue.withDrainedUpdates {
          state.snapshotObserver.withObservedMutableSnapshot {
            for (dirtyLambda in state.alwaysDirtySet) {
              if (dirtyLambda.scheduleEpoch != state.epoch) {
                dirtyLambda.schedule("always dirty")
              }
            }
            // The root is usually clean here, so skip drives the pass and runs only the scheduled
            // lambdas, in path order.
            rootLambda.executeOrSkip(context, compositionLocalMap, content)
          }
          state.ensureHeapEmpty()
          state.epoch++
        }
        if (state.sideEffects.isNotEmpty()) {
          for (index in state.sideEffects.indices) {
            state.sideEffects[index]()
          }
          state.sideEffects.clear()
        }
      }
    }

    override fun destroy() {
      // Forgetting the root notifies the remember observers in its trace, in reverse order, before
      // the write observer is disposed.
      rootLambda.onForgotten()
      snapshotWriteObserverHandle.dispose()
      state.close()
    }
  }
}

/**
 * Logs any entry left neither validated this pass nor destroyed, and then clears the heap so that
 * the next pass starts empty.
 */
internal fun ElnoviaState.ensureHeapEmpty() {
  val nonReconciledLambdas = heap.mapNotNull {
    if (it.lambda.validationEpoch < epoch && !it.lambda.destroyed) {
      it.lambda
    } else null
  }
  if (nonReconciledLambdas.isNotEmpty()) {
    ElnoviaLogger.logger.error {
      "not all lambdas have been reconciled: $nonReconciledLambdas"
    }
  }
  heap.clear()
}
