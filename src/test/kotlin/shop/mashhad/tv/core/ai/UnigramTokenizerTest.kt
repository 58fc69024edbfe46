/*
 * Builds a small tokenizer in memory from gzipped lines of piece, tab and score, where a piece's
 * id is its line position: ▁un is 3, fold 4, ▁ 5 and ▁it 12. The tests check that the split with
 * the best total score wins, that whitespace only separates words, that an unknown run becomes one
 * id and that the token limit cuts the output.
 */
package shop.mashhad.tv.core.ai

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class UnigramTokenizerTest {
    private val pieces = listOf(
        "<unk>" to 0f, "▁unf" to -2f, "old" to -8f, "▁un" to -2f, "fold" to -2f,
        "▁" to -6f, "u" to -9f, "n" to -9f, "f" to -9f, "o" to -9f, "l" to -9f, "d" to -9f, "▁it" to -3f,
    )

    private val tokenizer = ByteArrayOutputStream().also { bytes ->
        GZIPOutputStream(bytes).use { gz ->
            gz.write(pieces.joinToString("") { "${it.first}\t${it.second}\n" }.toByteArray())
        }
    }.let { UnigramTokenizer.load(it.toByteArray().inputStream()) }

    @Test
    fun picksTheMostProbableSplitNotTheLongestFirstPiece() {
        // "▁unf" + "old" = -10 loses to "▁un" + "fold" = -4.
        assertArrayEquals(intArrayOf(3, 4, 12), tokenizer.encode("  unfold\tit ", 16))
    }

    @Test
    fun unknownRunsFoldIntoOneIdAndMaxTokensCuts() {
        assertArrayEquals(intArrayOf(12, 5, 0), tokenizer.encode("it ☃☃x", 16))
        assertArrayEquals(intArrayOf(3, 4), tokenizer.encode("unfold it", 2))
    }
}
