package fleet.workspace.relsp

import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressNotification

/** The work-done progress that the server reports now, by token. */
class LspProgressReporter(val lspName: String) {
  private val running = ConcurrentHashMap<String, String>()

  fun isProgressActive(): Boolean = running.isNotEmpty()

  /** Records one progress notification; returns whether any progress runs after it. */
  fun onProgress(token: String, notification: WorkDoneProgressNotification): Boolean {
    when (notification) {
      is WorkDoneProgressBegin -> running[token] = notification.title
      is WorkDoneProgressEnd -> running.remove(token)
      else -> {}
    }
    logger.debug { "$lspName progress: ${running.values}" }
    return isProgressActive()
  }

  fun clear() = running.clear()
}
