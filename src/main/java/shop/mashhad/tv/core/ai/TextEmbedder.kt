/*
 * Turns text into a unit-length sentence vector with an ONNX model. open builds one session with
 * the given thread count and full graph optimisation. embed tokenizes the text and feeds the ids,
 * an all-ones mask and zero type ids as 1 x n tensors, then mean-pools and L2-normalises the first
 * output. embed is synchronized so callers share the one session, and close releases it.
 */
package shop.mashhad.tv.core.ai

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.LongBuffer
import kotlin.math.sqrt

/**
 * Sentence embedding via onnxruntime:
 * tokenize -> forward -> mean pool -> L2 normalise.
 *
 * One session, reused until closed.
 */
class TextEmbedder private constructor(
    private val env: OrtEnvironment,
    private val session: OrtSession,
    private val tokenizer: UnigramTokenizer,
    private val maxTokens: Int,
) : AutoCloseable {
    @Synchronized
    fun embed(text: String): FloatArray {
        val ids = tokenizer.encode(text, maxTokens)
        val n = ids.size
        val shape = longArrayOf(1, n.toLong())
        val inputIds = LongArray(n) { ids[it].toLong() }
        // Every token is attended, so the mean pooling below averages over all n tokens with no
        // padding to skip.
        val mask = LongArray(n) { 1L }
        val typeIds = LongArray(n) { 0L }
        // The nested use blocks close all three tensors and the run result once pooling returns,
        // even if the run throws.
        return OnnxTensor.createTensor(env, LongBuffer.wrap(inputIds), shape).use { t1 ->
            OnnxTensor.createTensor(env, LongBuffer.wrap(mask), shape).use { t2 ->
                OnnxTensor.createTensor(env, LongBuffer.wrap(typeIds), shape).use { t3 ->
                    session.run(
                        mapOf("input_ids" to t1, "attention_mask" to t2, "token_type_ids" to t3),
                    ).use { out ->
                        @Suppress("UNCHECKED_CAST")
                        val hidden = out[0].value as Array<Array<FloatArray>> // 1 x n x d
                        // Only batch row 0 exists, matching the batch size of 1 in shape.
                        meanAndNormalize(hidden[0])
                    }
                }
            }
        }
    }

    override fun close() = session.close()

    companion object {
        fun open(
            modelPath: String,
            tokenizer: UnigramTokenizer,
            threads: Int = 2,
            maxTokens: Int = 128,
        ): TextEmbedder {
            val env = OrtEnvironment.getEnvironment()
            val options = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(threads)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
            val session = env.createSession(modelPath, options)
            return TextEmbedder(env, session, tokenizer, maxTokens)
        }

        /** Mean pool over all tokens + L2 normalise. Pure. */
        fun meanAndNormalize(hidden: Array<FloatArray>): FloatArray {
            // hidden needs at least one token row; the width comes from the first row.
            val dim = hidden[0].size
            val sum = FloatArray(dim)
            for (token in hidden) for (i in 0 until dim) sum[i] += token[i]
            var norm = 0.0
            for (i in 0 until dim) {
                sum[i] /= hidden.size
                norm += sum[i] * sum[i]
            }
            // An all-zero mean stays zero instead of dividing by zero; a mean of (3, 4) has norm
            // 25, length 5, giving (0.6, 0.8).
            val scale = if (norm > 0.0) (1.0 / sqrt(norm)).toFloat() else 0f
            for (i in 0 until dim) sum[i] *= scale
            return sum
        }
    }
}
