package shop.mashhad.tv.core.ai

import java.io.InputStream
import java.text.Normalizer
import java.util.zip.GZIPInputStream

/**
 * Unigram (SentencePiece-style) segmentation: the text, NFKC-normalised, with every word
 * marked by a leading "▁", is split into the vocabulary's pieces so that the sum of their
 * log probabilities is highest. A character no piece covers becomes the unknown id.
 *
 * Pure (no Android, no ONNX).
 */
class UnigramTokenizer private constructor(
    private val ids: Map<String, Int>,
    private val scores: FloatArray,
    private val unknownId: Int,
) {
    private val maxPieceLength = ids.keys.maxOfOrNull { it.length } ?: 1
    /** As SentencePiece does: an unknown character costs 10 below the rarest piece. */
    private val unknownScore = (scores.minOrNull() ?: 0f) - 10f

    fun encode(text: String, maxTokens: Int): IntArray {
        val words = Normalizer.normalize(text, Normalizer.Form.NFKC).split(WHITESPACE).filter { it.isNotEmpty() }
        val s = words.joinToString("") { "▁$it" }
        val n = s.length
        // best[i]: the highest score of a split of s[0, i); from[i] and piece[i]: its last piece.
        val best = DoubleArray(n + 1) { Double.NEGATIVE_INFINITY }
        val from = IntArray(n + 1)
        val piece = IntArray(n + 1)
        best[0] = 0.0
        for (start in 0 until n) {
            if (best[start] == Double.NEGATIVE_INFINITY) continue
            for (end in start + 1..minOf(n, start + maxPieceLength)) {
                val id = ids[s.substring(start, end)] ?: continue
                val score = best[start] + scores[id]
                if (score > best[end]) { best[end] = score; from[end] = start; piece[end] = id }
            }
            // One whole character (a surrogate pair counts as one) may always stand as unknown.
            val end = start + Character.charCount(s.codePointAt(start))
            if (best[start] + unknownScore > best[end] && ids[s.substring(start, end)] == null) {
                best[end] = best[start] + unknownScore; from[end] = start; piece[end] = unknownId
            }
        }
        val out = ArrayList<Int>()
        var end = n
        while (end > 0) {
            // Runs of unknown characters fold into one unknown id.
            if (piece[end] != unknownId || out.lastOrNull() != unknownId) out.add(piece[end])
            end = from[end]
        }
        out.reverse()
        return out.take(maxTokens).toIntArray()
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        /**
         * Reads a gzipped vocabulary: one piece per line as "piece<TAB>logprob", the line number
         * (from 0) being its id; "▁" marks a word start, and the piece "<unk>" (else id 0) is the
         * unknown id.
         */
        fun load(input: InputStream): UnigramTokenizer {
            val ids = HashMap<String, Int>()
            val scores = ArrayList<Float>()
            GZIPInputStream(input).bufferedReader().forEachLine { line ->
                val tab = line.lastIndexOf('\t')
                ids.putIfAbsent(line.substring(0, tab), scores.size)
                scores.add(line.substring(tab + 1).toFloat())
            }
            return UnigramTokenizer(ids, scores.toFloatArray(), ids["<unk>"] ?: 0)
        }
    }
}
