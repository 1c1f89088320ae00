/*
 * Waits for the LSP process to exit and logs its status.
 */
package fleet.workspace.relsp

import fleet.api.ExitStatus
import fleet.api.exec.Process

internal class AwaitExit(
  private val process: Process,
  private val config: LspConfiguration,
) {
  suspend operator fun invoke() {
    val exitStatus = process.wait()
    if (logger.isDebugEnabled) {
      logger.debug { "LSP process has exited with status code $exitStatus" }
    }
    // Any status not equal to exit code 0 is reported to the configuration as an unexpected close.
    if (exitStatus != ExitStatus.ExitCode(0)) {
      if (logger.isDebugEnabled) {
        logger.debug { "LSP process exited abnormally. Restarting." }
      }
      config.onConnectionClosedUnexpectedly()
    }
  }
}
