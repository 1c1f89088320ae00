/*
 * Checks the client's requests against two servers. The first test serves a real TypeScript server
 * through serve and asks it for a hover and the document symbols of an open file. The second wires
 * an in-process LanguageServer to the client over two pipes. Its hover answers come from a queue,
 * and each request pops one function. So the answers left after a call show how many attempts
 * sendRequest made, and the order of the queue sets what each attempt gets.
 */
package fleet.workspace.relsp

import example.ExampleConfiguration
import fleet.api.HostId
import fleet.api.Location
import fleet.api.exec.Process
import fleet.common.topology.Host
import fleet.workspace.relsp.lsp4jhacks.FleetLauncherBuilder
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CompletableFuture.failedFuture
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DefaultApiTest {
  @Test
  fun `position and document requests reach the server`() {
    serve(project("a.ts" to "const obj = { width: 3 };\nobj.width;\n"), typescriptServer) { host, _ ->
      val id = host.open(this, "a.ts")
      eventually { host.api().markup(id)!!.semanticTokens != null } // the server has the document
      // Offset 7 is the b of obj in the first line, so the hover shows obj's type with its width
      // field.
      val hover = host.api().hover(Location(id, "const o".length)).toString()
      assertTrue("width: number" in hover, hover)
      // Only the top-level constant is a symbol; right is the DocumentSymbol side of lsp4j's
      // Either.
      assertEquals(listOf("obj"), host.api().documentSymbol(id)!!.map { it.right.name })
    }
  }

  @Test
  fun `sendRequest retries content modified and timeouts, and fails other errors at once`() = runBlocking<Unit>(Dispatchers.Default) {
    val answers = ArrayDeque<() -> CompletableFuture<Hover>>()
    val server = object : LanguageServer {
      override fun initialize(params: InitializeParams) = completedFuture(InitializeResult())
      override fun shutdown() = completedFuture<Any>(null)
      override fun exit() {}
      override fun getWorkspaceService() = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
      }
      override fun getTextDocumentService() = object : TextDocumentService {
        override fun hover(params: HoverParams) = answers.removeFirst()()
        override fun didOpen(params: DidOpenTextDocumentParams) {}
        override fun didChange(params: DidChangeTextDocumentParams) {}
        override fun didClose(params: DidCloseTextDocumentParams) {}
        override fun didSave(params: DidSaveTextDocumentParams) {}
      }
    }
    // The client writes into toServer, which the server reads, and the server writes into
    // toClient, which the client reads.
    val (toServer, toClient) = PipedOutputStream() to PipedOutputStream()
    LSPLauncher.createServerLauncher(server, PipedInputStream(toServer), toClient).startListening()
    val registry = Lsp4jServiceRegistry()
    val launcher = FleetLauncherBuilder(registry).setLocalServices(listOf<Any>(registry)).setRemoteInterface(LanguageServer::class.java)
      .setInput(PipedInputStream(toClient)).setOutput(toServer).create().also { it.startListening() }
    val connection = LspConnection(launcher, registry, Process(ProcessBuilder("true").start()), Channel())
    val config = ExampleConfiguration(listOf("server"), null)
    val client = LspLanguageClient(this, connection, config, Host(HostId("h")), emptyList(), LspProgressReporter("test"), DocumentStates())
    val hover = LspRequests.hover(HoverParams(TextDocumentIdentifier("file:///a.ts"), Position()))
    // Builds an answer that fails with a response error of this code.
    fun error(code: ResponseErrorCode) = { failedFuture<Hover>(ResponseErrorException(ResponseError(code, code.name, null))) }

    answers.addAll(listOf(error(ResponseErrorCode.ContentModified), error(ResponseErrorCode.ContentModified), { completedFuture(Hover(MarkupContent(MarkupKind.PLAINTEXT, "obj"))) }))
    // Two ContentModified failures are retried even with maxRetries 0, and the third answer
    // succeeds.
    assertTrue(client.sendRequest(hover, maxRetries = 0).isSuccess)

    answers.addAll(listOf(error(ResponseErrorCode.InvalidParams), { completedFuture(Hover(MarkupContent(MarkupKind.PLAINTEXT, "obj"))) }))
    val failure = client.sendRequest(hover).exceptionOrNull() as ResponseErrorException
    assertEquals(ResponseErrorCode.InvalidParams.value, failure.responseError.code)
    // InvalidParams fails at once: the success behind it is still queued.
    assertEquals(1, answers.size)

    // Drops the success left from the case above, so it cannot answer first.
    answers.clear()
    answers.addAll(List(2) { { CompletableFuture<Hover>() } } + { completedFuture(Hover(MarkupContent(MarkupKind.PLAINTEXT, "obj"))) })
    // Both futures never complete, so each attempt times out after 300 ms. One retry makes two
    // attempts, then the call fails and the third answer stays queued.
    assertTrue(client.sendRequest(hover, timeout = 300.milliseconds, maxRetries = 1).isFailure)
    assertEquals(1, answers.size)
  }
}
