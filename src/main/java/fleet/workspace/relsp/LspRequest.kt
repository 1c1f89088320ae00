/*
 * Pairs an LSP method name with a function that sends it through an lsp4j launcher, as a request
 * answered by a future or as a notification; toLsp copies line and column into a Position.
 */
package fleet.workspace.relsp

import andel.text.LineColumn
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

class LspRequest<T>(val methodName: String, val send: (Launcher<out LanguageServer>) -> CompletableFuture<T>)

class LspNotification(val methodName: String, val send: (Launcher<out LanguageServer>) -> Unit)

fun LineColumn.toLsp() = Position(line, column)
