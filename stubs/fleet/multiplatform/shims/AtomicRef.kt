// Stand-in for fleet's multiplatform atomic reference, handing on to the JDK's.
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
