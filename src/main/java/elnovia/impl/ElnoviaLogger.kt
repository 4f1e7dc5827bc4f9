/*
 * Holds the single logger shared by the engine's error reports.
 */
package elnovia.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object ElnoviaLogger {
  val logger: KLogger = KLoggers.logger(ElnoviaLogger::class)
}
