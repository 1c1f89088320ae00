// Stand-in for the IDE host's process execution: a java.lang.Process behind byte channels.
package fleet.api.exec

import fleet.api.ExitStatus
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking

/**
 * Turns a java.lang.Process's streams into byte channels: daemon threads write each stdin chunk to
 * the process and pump stdout and stderr into unlimited channels, and wait() returns after exit
 * and both pumps finish. ChannelInputStream and ChannelOutputStream adapt channels to blocking
 * streams.
 */
class Process(private val process: java.lang.Process) {
  val processId: Long get() = process.pid()
  private val input = Channel<ByteArray>(Channel.UNLIMITED)
  val stdin: SendChannel<ByteArray> = input
  private val pumped = mutableListOf<CompletableFuture<Unit>>()
  val stdout: ReceiveChannel<ByteArray> = pump(process.inputStream)
  val stderr: ReceiveChannel<ByteArray> = pump(process.errorStream)

  init {
    thread(isDaemon = true) {
      runCatching {
        runBlocking {
          for (bytes in input) {
            process.outputStream.write(bytes)
            process.outputStream.flush()
          }
        }
      }
      runCatching { process.outputStream.close() }
    }
  }

  val exitStatus: ExitStatus get() = if (process.isAlive) ExitStatus.Running else ExitStatus.ExitCode(process.exitValue())

  /** Waits until the process has exited and all it wrote is in its channels. */
  suspend fun wait(): ExitStatus {
    process.onExit().await()
    pumped.forEach { it.await() }
    return exitStatus
  }

  fun terminate() {
    process.destroy()
  }

  fun kill() {
    process.destroyForcibly()
  }

  private fun pump(input: InputStream): ReceiveChannel<ByteArray> {
    val channel = Channel<ByteArray>(Channel.UNLIMITED)
    val done = CompletableFuture<Unit>().also { pumped.add(it) }
    thread(isDaemon = true) {
      val buffer = ByteArray(8192)
      runCatching {
        while (true) {
          val n = input.read(buffer)
          if (n < 0) break
          channel.trySendBlocking(buffer.copyOf(n))
        }
      }
      channel.close()
      done.complete(Unit)
    }
    return channel
  }
}

class ChannelInputStream(private val channel: ReceiveChannel<ByteArray>) : InputStream() {
  private var current = ByteArray(0)
  private var position = 0

  override fun read(): Int {
    val b = ByteArray(1)
    return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (position == current.size) {
      current = runBlocking { channel.receiveCatching().getOrNull() } ?: return -1
      position = 0
    }
    val n = minOf(len, current.size - position)
    System.arraycopy(current, position, b, off, n)
    position += n
    return n
  }
}

class ChannelOutputStream(private val channel: SendChannel<ByteArray>) : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  override fun write(b: ByteArray, off: Int, len: Int) {
    channel.trySendBlocking(b.copyOfRange(off, off + len))
  }
}
