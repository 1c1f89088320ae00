// Stand-in for the IDE host's text model: a text, its lines and line/column positions.
package andel.text

class Text(private val string: String) {
  val charCount: Int get() = string.length

  fun view(): CharSequence = string

  override fun toString() = string
}

data class LineColumn(val line: Int, val column: Int)

class TextLines(private val text: CharSequence) {
  private val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  fun offsetToColumnPosition(offset: Int): LineColumn {
    require(offset in 0..text.length) { "offset $offset is outside the text" }
    val line = starts.indexOfLast { it <= offset }
    return LineColumn(line, offset - starts[line])
  }

  fun lineStartOffset(line: Int): Int = starts.getOrElse(line) { text.length }
}

fun CharSequence.textLines() = TextLines(this)
