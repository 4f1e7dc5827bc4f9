// Stand-in for the logging package fleet.util.logging that the code imports, handing on to
// java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun error(t: Throwable, message: String? = null) {
    logger.log(Level.SEVERE, message ?: t.toString(), t)
  }

  fun error(message: () -> String) {
    if (logger.isLoggable(Level.SEVERE)) logger.severe(message())
  }
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}
