package fleet.workspace.relsp

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import example.ExampleConfiguration
import example.ExampleHost
import fleet.api.HostId
import fleet.util.UID
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

internal val typescriptServer = listOf("node", File("node_modules/typescript-language-server/lib/cli.mjs").absolutePath, "--stdio")
internal val cssServer = listOf("node", File("node_modules/vscode-langservers-extracted/bin/vscode-css-language-server").absolutePath, "--stdio")
internal val typescriptSettings: JsonElement = JsonParser.parseString(File("example/typescript-settings.json").readText())

/** A new project root holding [files]. */
internal fun project(vararg files: Pair<String, String>): File =
  Files.createTempDirectory("relsp").toFile().canonicalFile.also { root -> files.forEach { (name, text) -> File(root, name).writeText(text) } }

/** Serves [command] for [root] through the example host, a host of its own; stops serving after [body]. */
internal fun serve(root: File, command: List<String>, settings: JsonElement? = null, body: suspend CoroutineScope.(ExampleHost, Job) -> Unit) =
  runBlocking(Dispatchers.Default) {
    val host = ExampleHost(root, ExampleConfiguration(command, settings), HostId(UID.random().id))
    val serving = host.start(this)
    try {
      // The body launches into this scope, which the timeout's scope would wait for.
      withTimeout(120.seconds) { this@runBlocking.body(host, serving) }
    }
    finally {
      host.stop.complete(Unit)
      withTimeout(30.seconds) { serving.join() }
      coroutineContext.cancelChildren()
    }
  }

internal suspend fun eventually(condition: suspend () -> Boolean) {
  withTimeoutOrNull(30.seconds) { while (!condition()) delay(100) } ?: throw AssertionError("the condition did not come true")
}

/** The language servers this test process runs now. */
internal fun serverProcesses() = ProcessHandle.current().children().filter { it.isAlive }.toList()
