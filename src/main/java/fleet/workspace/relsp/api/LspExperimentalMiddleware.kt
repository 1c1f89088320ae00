package fleet.workspace.relsp.api

import com.google.gson.Gson
import fleet.api.HostId
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position

/** Turns what a server offers into what the host runs. */
interface LspExperimentalMiddleware {
  /** A run task for each code lens that carries a command, keyed by the lens start. */
  fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, codeLenses: List<CodeLens>): Map<Position, RunTask> =
    codeLenses.filter { it.command != null }.associate { lens ->
      val arguments = lens.command.arguments.orEmpty().map { json.parseToJsonElement(Gson().toJson(it)) }
      lens.range.start to RunTask(lens.command.title, lens.command.command, arguments, hostId)
    }

  companion object {
    const val id = "experimental"

    val Default = object : LspExperimentalMiddleware {}
  }
}
