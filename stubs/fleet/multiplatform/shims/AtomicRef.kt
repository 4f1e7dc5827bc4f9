// Stand-in for the atomic reference in fleet.multiplatform.shims, handing on to the JDK's.
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
