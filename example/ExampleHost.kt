// The host's part and no more: creates the stand-in host, serves one language server for a
// project root and turns typed commands into what the IDE would ask of it.
package example

import andel.text.Text
import andel.text.textLines
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.jetbrains.rhizomedb.all
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Location
import fleet.api.ProjectRoot
import fleet.api.UserId
import fleet.common.document.DocumentEntity
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.plugins.smartMode.common.SmartModeProblem
import fleet.util.UID
import fleet.workspace.relsp.DocumentState
import fleet.workspace.relsp.LspConfiguration
import fleet.workspace.relsp.LspDefaultApi
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProjectRootsHookApi
import fleet.workspace.relsp.serveLspInternal
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer

/** Runs the server [command]; [settings] go to it with workspace/didChangeConfiguration. */
class ExampleConfiguration(private val command: List<String>, private val settings: JsonElement?) : LspConfiguration {
  /**
   * Takes the directory right after the first "node_modules/" found in any command word, else the
   * file name of the first word: ["node", "/x/node_modules/pkg/bin/cli.js"] gives "pkg",
   * ["/usr/bin/server"] gives "server". An empty command throws on first().
   */
  override val identifier = command.firstOrNull { "node_modules/" in it }?.substringAfter("node_modules/")?.substringBefore('/') ?: File(command.first()).name

  /**
   * The launcher gets the whole command and every project root; the host argument is not used.
   */
  override fun getExecutableLauncher(host: Host, roots: List<ProjectRoot>) = LspExecutableLauncher(command, roots)

  /**
   * Sends the settings once, as a single workspace/didChangeConfiguration, when the initialize
   * result arrives; with null settings nothing is sent.
   */
  override fun onInitializeResult(fs: Fsdaemon?, server: LanguageServer, result: InitializeResult) {
    settings?.let { server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(it)) }
  }
}

/** The semantic tokens as (text, type) pairs, decoded through the legend. */
fun DocumentState.decodedSemanticTokens(text: String): List<Pair<String, String>> {
  // A document with no semantic tokens fetched yet decodes to an empty list.
  val tokens = semanticTokens ?: return emptyList()
  val lines = text.textLines()
  var line = 0
  var column = 0
  return tokens.data.chunked(5).map { (deltaLine, deltaStart, length, type) ->
    column = if (deltaLine == 0) column + deltaStart else deltaStart
    line += deltaLine
    // Turns line and column into a character offset into text; the substring below needs the token
    // to lie within text.
    val start = lines.lineStartOffset(line) + column
    text.substring(start, start + length) to tokens.legend.tokenTypes[type]
  }
}

/**
 * One host with one language server for one project root. Files are named relative to root, and
 * documents opened through open are tracked by canonical path.
 */
class ExampleHost(private val root: File, private val config: LspConfiguration, val hostId: HostId = HostId("local")) {
  /**
   * start, hook and provider find the server's endpoint by comparing each presentableName with
   * this string, built from the configuration identifier and the host id.
   */
  val endpointName = "${config.identifier}@$hostId"
  val projectRoot = ProjectRoot(FileAddress(root.canonicalPath))
  /**
   * The serve block launched by start waits on this; main completes it to let the server shut
   * down.
   */
  val stop = CompletableDeferred<Unit>()
  /**
   * Canonical file path to document UID. An entry outlives close, so reopening a file reuses its
   * id; only renameFile removes entries.
   */
  private val documents = mutableMapOf<String, UID>()
  private val user = UserId("example")
  /**
   * Serializes command results with the Gson built by lsp4j's message handler, so lsp4j types
   * print in their protocol form. The empty map is the handler's method table; nothing is parsed
   * through it here.
   */
  private val gson = MessageJsonHandler(emptyMap()).gson

  /** Creates the host, serves the server and hands the project root over. */
  suspend fun start(scope: CoroutineScope): Job {
    // The host and its Fsdaemon go in as one change before serving begins, so they exist when
    // serveLspInternal runs for this host id.
    change {
      add(Host(hostId))
      add(Fsdaemon(hostId))
    }
    // Serving runs in the caller's scope until stop completes; the returned Job lets main wait for
    // the shutdown.
    val serving = scope.launch { serveLspInternal(hostId, "example", config) { stop.await() } }
    // Waits until an endpoint with this name offers LspProjectRootsHookApi; a null result, with
    // nothing found in time, ends start with an error.
    val hook = waitForNotNullWithTimeoutOrNull {
      TopologyEndpointEntity.all().firstOrNull { it.presentableName == endpointName }?.apis?.filterIsInstance<LspProjectRootsHookApi>()?.firstOrNull()
    } ?: error("no topology endpoint $endpointName")
    println("endpoint $endpointName offers ${hook.apis()}")
    // Prints every status change of the project root; this collector runs until main cancels the
    // scope's children.
    scope.launch { projectRoot.status.collect { println("roots: $it") } }
    // The root is handed over only once the hook exists, which is why start waits for the endpoint
    // above.
    hook.setProjectRoots(listOf(projectRoot))
    return serving
  }

  /**
   * Unlike start, this does not wait: first() throws NoSuchElementException when the endpoint or
   * its hook API is absent. open and close call it.
   */
  private fun hook() = TopologyEndpointEntity.all().first { it.presentableName == endpointName }.apis.filterIsInstance<LspProjectRootsHookApi>().first()

  /** The default API of the server that runs now. */
  suspend fun api(): LspDefaultApi = waitForNotNullWithTimeoutOrNull(30.seconds) { provider() } ?: error("the language server is not running")

  /**
   * Gives the LspDefaultApi of the last matching service provider in the order all() yields them,
   * or null when none matches. api() polls this for up to 30 seconds, and open follows its changes
   * through a query.
   */
  private fun provider() = all<ServiceProviderEntity>().lastOrNull { it.endpoint.presentableName == endpointName }?.api<LspDefaultApi>()

  /**
   * canonicalFile resolves "..", "." and symlinks before the check, which needs the path to start
   * with the root plus a separator. For root /p, "a/../b.ts" gives /p/b.ts and passes. "../q.ts"
   * gives /q.ts and "." gives /p itself, and both fail.
   */
  private fun file(name: String): File = File(root, name).canonicalFile.also {
    require(it.path.startsWith(root.canonicalPath + File.separator)) { "$name is outside the project root" }
  }

  /**
   * Finds the entity of a file opened through open; a file never opened, or whose entity no longer
   * exists, errors as not open.
   */
  private fun document(name: String): DocumentEntity =
    documents[file(name).path]?.let { byUidOrNull<DocumentEntity>(it) } ?: error("$name is not open")

  /**
   * Parses a decimal offset, with the end of the text (charCount) allowed; a non-number throws
   * NumberFormatException before the range check.
   */
  private fun offset(document: DocumentEntity, text: String): Int =
    text.toInt().also { require(it in 0..document.text.charCount) { "offset $it is past the end" } }

  /**
   * Reuses or creates the file's UID, creates the entity from disk if none exists, reports the
   * document open and starts printing its markup updates.
   */
  suspend fun open(scope: CoroutineScope, name: String): UID {
    val file = file(name)
    // getOrPut keeps the UID across close and reopen, so a reopened file keeps the entity and text
    // it had.
    val id = documents.getOrPut(file.path) { UID.random() }
    // The file is read from disk only when the entity is missing, so a reopen keeps edits made
    // since.
    if (byUidOrNull<DocumentEntity>(id) == null) change { add(DocumentEntity(id, Text(file.readText()))) }
    // Tells the roots hook that the document is open in a single editor named "editor".
    hook().documentReported(id, FileAddress(file.path), open = true, editors = setOf("editor"))
    // Subscribes anew on each server's provider, as a restart brings a new one.
    scope.launch {
      // collectLatest cancels the subscription to the previous provider's API when the provider
      // changes; filterNotNull skips any time with no provider.
      query { provider() }.asValuesFlow().filterNotNull().collectLatest { api ->
        api.subscribe(id).distinctUntilChanged().collect { println("$name: $it") }
      }
    }
    return id
  }

  /**
   * Replaces the whole text of the document; the sync job sees the new text, and the server gets
   * it as a full-content didChange.
   */
  suspend fun edit(name: String, offset: Int, deleted: Int, inserted: String) {
    val document = document(name)
    val text = document.text.view().toString()
    // Both the start and the end of the deleted span must lie within the text. For "hello", offset
    // 3 with 2 deleted passes; with 3 deleted it fails.
    require(offset in 0..text.length && offset + deleted <= text.length) { "offset past the end" }
    change { document.text = Text(text.replaceRange(offset, offset + deleted, inserted)) }
  }

  /**
   * Reports the document closed with no editors. Its UID stays in documents and its entity stays,
   * so a later open resumes it.
   */
  fun close(name: String) {
    val file = file(name)
    hook().documentReported(documents[file.path] ?: error("$name is not open"), FileAddress(file.path), open = false, editors = emptySet())
  }

  private fun json(value: Any?): String = gson.toJson(value)

  /** Runs one typed command and returns what to print. */
  suspend fun command(scope: CoroutineScope, line: String): String {
    // limit = 4 leaves the rest of the line, spaces included, in the fourth word. "edit a.ts 10 3
    // foo bar" gives [edit, a.ts, 10, "3 foo bar"], so edit deletes 3 chars at offset 10 and
    // inserts "foo bar", with any literal \n turned into a newline. A blank line gives [""].
    val words = line.trim().split(Regex("\\s+"), limit = 4)
    // Arguments are counted from 1 after the command word; a missing one ends the command with an
    // error.
    fun arg(i: Int) = words.getOrNull(i) ?: error("missing argument ${i}: see the README for the commands")
    // Builds a Location from a file name in the second word and an offset in the third; every
    // position command below uses this form.
    suspend fun at() = document(arg(1)).let { Location(it.id, offset(it, arg(2))) }
    // Commands that need no server skip api() and so work while it is down. Every other command
    // first waits up to 30 seconds for the server, which is why the branches below can use api!!.
    // Among them, save writes the editor text to disk before sending didSave.
    val api = if (words[0] in setOf("open", "close", "status", "quit", "edit", "")) null else api()
    return when (words[0]) {
      "" -> ""
      "open" -> open(scope, arg(1)).let { "opened ${arg(1)}" }
      "edit" -> edit(arg(1), arg(2).toInt(), arg(3).substringBefore(' ').toInt(), arg(3).substringAfter(' ', "").replace("\\n", "\n")).let { "edited" }
      "save" -> document(arg(1)).let { file(arg(1)).writeText(it.text.view().toString()); api!!.save(it.id); "saved" }
      "close" -> close(arg(1)).let { "closed ${arg(1)}" }
      "markup" -> markup(api!!, arg(1))
      "completion" -> api!!.completion(at())?.let { result ->
        val items = if (result.isLeft) result.left else result.right.items
        // Completion answers with a plain list or a CompletionList. Up to 30 labels are shown,
        // then the first item is sent to completionItem/resolve. A null completion result prints
        // as "null".
        items.take(30).joinToString(" ") { it.label } + "\nfirst resolved: " + items.firstOrNull()?.let { json(api.resolveCompletionItem(it)) }
      }.toString()
      "hover" -> json(api!!.hover(at()))
      "definition" -> json(api!!.definition(at()))
      "typedefinition" -> json(api!!.typeDefinition(at()))
      "implementation" -> json(api!!.implementation(at()))
      "references" -> json(api!!.references(at()))
      "highlight" -> json(api!!.documentHighlight(at()))
      "signature" -> json(api!!.signatureHelp(at()))
      "selection" -> json(api!!.selectionRange(at()))
      "preparerename" -> json(api!!.prepareRename(at()))
      "rename" -> json(api!!.rename(at(), arg(3)))
      "symbols" -> json(api!!.documentSymbol(document(arg(1)).id))
      "format" -> json(api!!.formatting(document(arg(1)).id))
      "rangeformat" -> document(arg(1)).let { json(api!!.rangeFormatting(it.id, offset(it, arg(2)), offset(it, arg(3)))) }
      "actions" -> document(arg(1)).let { doc ->
        val actions = api!!.codeAction(doc.id, offset(doc, arg(2)), offset(doc, arg(3))).orEmpty()
        // Each entry is a command or a code action; only the first code action is resolved.
        actions.joinToString("\n") { if (it.isLeft) "command ${it.left.title}" else "action ${it.right.title}" } +
        "\nfirst resolved: " + actions.firstOrNull { it.isRight }?.let { json(api.resolveCodeAction(it.right)) }
      }
      "wsymbols" -> api!!.workspaceSymbol(arg(1))?.let { result ->
        if (result.isLeft) json(result.left) else json(result.right) + "\nfirst resolved: " + json(result.right.firstOrNull()?.let { api.resolveWorkspaceSymbol(it) })
      }.toString()
      "exec" -> json(api!!.executeCommand(user, arg(1), words.drop(2).joinToString(" ").takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonArray.toList() }.orEmpty()))
      "run" -> document(arg(1)).let { doc ->
        val (line, column) = arg(2).split(":").map { it.toInt() - 1 }
        val offset = doc.text.view().textLines().lineStartOffset(line) + column
        // The offset goes back through offset() as text, so the same end-of-text range check
        // applies.
        json(api!!.runConfiguration(user, doc.id, offset(doc, offset.toString())))
      }
      "newfile" -> file(arg(1)).let {
        // Writes the words after the name, joined by single spaces, with literal \n turned into
        // newlines; the name must resolve inside the root.
        it.writeText(words.drop(2).joinToString(" ").replace("\\n", "\n"))
        // Announces the new file twice: as a workspace/didCreateFiles notification and as a
        // Created watched-file event.
        api!!.didCreateFiles(listOf(FileAddress(it.path)))
        api.didChangeWatchedFiles(listOf(FileEvent(FileAddress(it.path).uri, FileChangeType.Created)))
        "created ${arg(1)}"
      }
      "renamefile" -> renameFile(scope, api!!, arg(1), arg(2))
      "cancel" -> json(api!!.cancelProgress(arg(1)))
      "status" -> "roots: ${projectRoot.status.value}\nproblems: " +
                  all<SmartModeProblem>().joinToString("; ") { "${it.title} (${it.severity}): ${it.message}" }
      "dump" -> api!!.dumpDocumentState(document(arg(1)).id)
      "quit" -> "quit"
      else -> error("unknown command ${words[0]}: see the README for the commands")
    }
  }

  /**
   * Reads the markup the client already holds for the document, without a request to the server; a
   * document without state errors.
   */
  private fun markup(api: LspDefaultApi, name: String): String {
    val document = document(name)
    val state = api.markup(document.id) ?: error("$name has no markup")
    val text = document.text.view().toString()
    fun Position.show() = "${line + 1}:${character + 1}"
    return buildString {
      appendLine("lenses: " + state.lenses.items().joinToString("; ") { "${it.range.start.show()} ${it.command?.title}" })
      // An inlay hint label is either a string or a list of parts, whose values are joined.
      appendLine("inlay hints: " + state.inlayHints.items().joinToString("; ") { "${it.position.show()} ${if (it.label.isLeft) it.label.left else it.label.right.joinToString("") { p -> p.value }}" })
      // Tokens are decoded against the current editor text.
      appendLine("semantic tokens: " + state.decodedSemanticTokens(text).joinToString(" ") { (word, type) -> "$word:$type" })
      appendLine("colors: " + state.colors.items().joinToString("; ") { "${it.range.start.show()} rgba(${it.color.red}, ${it.color.green}, ${it.color.blue}, ${it.color.alpha})" })
      appendLine("diagnostics: " + state.diagnostics.items().joinToString("; ") { "${it.range.start.show()} ${it.message}" })
      // Run configurations are keyed by the position they start at.
      append("run configurations: " + state.runTasks.entries.joinToString("; ") { (position, task) -> "${position.show()} ${task.name} (${task.command})" })
    }
  }

  /**
   * The server is asked for rename edits while the file still has its old name. An open document
   * is written to disk and closed before the file moves. didRenameFiles is sent only after the
   * move succeeds.
   */
  private suspend fun renameFile(scope: CoroutineScope, api: LspDefaultApi, from: String, to: String): String {
    val (source, target) = file(from) to file(to)
    // willRenameFiles applies the returned edit before giving it back.
    val edit = api.willRenameFiles(FileAddress(source.path), FileAddress(target.path))
    val wasOpen = documents.containsKey(source.path)
    if (wasOpen) {
      // Writes the editor text, with any edits made so far, over the old file so that the moved
      // file carries it.
      document(from).let { source.writeText(it.text.view().toString()) }
      close(from)
      // Dropping the entry makes the reopen under the new name get a fresh UID and read the moved
      // file.
      documents.remove(source.path)
    }
    // On failure the command ends with an error; by then an open source document is already
    // closed.
    check(source.renameTo(target)) { "cannot rename $from" }
    api.didRenameFiles(FileAddress(source.path), FileAddress(target.path))
    if (wasOpen) open(scope, to)
    return "renamed; edits: ${json(edit)}"
  }
}

/**
 * Takes ROOT, an optional settings JSON file, "--", then the server command.
 */
fun main(args: Array<String>) = runBlocking(Dispatchers.Default) {
  val separator = args.indexOf("--")
  // indexOf gives -1 without "--", and 0 means there is no root before it; both cases print the
  // usage.
  if (separator < 1) {
    System.err.println("usage: ROOT [SETTINGS.json] -- SERVER COMMAND...")
    return@runBlocking
  }
  // Settings are read only when "--" comes after a second argument: "root s.json -- srv" reads
  // s.json, while "root -- srv" reads none. The file must hold JSON.
  val settings = args.getOrNull(1)?.takeIf { separator > 1 }?.let { JsonParser.parseString(File(it).readText()) }
  val host = ExampleHost(File(args[0]), ExampleConfiguration(args.drop(separator + 1), settings))
  val serving = host.start(this)
  while (true) {
    // The blocking stdin read runs on the IO dispatcher so it holds no Default thread; end of
    // input acts as quit.
    val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: "quit"
    // A failing command prints its message, and the loop goes on.
    val output = try {
      host.command(this, line)
    }
    catch (e: Exception) {
      "error: ${e.message}"
    }
    // An output of exactly "quit" ends the loop; an empty one prints nothing.
    if (output == "quit") break
    if (output.isNotEmpty()) println(output)
  }
  // Completing stop ends the serve block, and join waits for serving to finish. The remaining
  // collectors, such as root status and markup subscriptions, are then cancelled so runBlocking
  // can return.
  host.stop.complete(Unit)
  serving.join()
  println("the language server has shut down")
  coroutineContext.cancelChildren()
}
