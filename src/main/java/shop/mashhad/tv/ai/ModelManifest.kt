/*
 * Turns a JSON manifest into a version, model and vocab files, and a token limit. Parsing runs
 * inside runCatching, so a missing key, wrong type or non-https url yields null; parseFile signals
 * these by throwing.
 */
package shop.mashhad.tv.ai

import org.json.JSONObject

/** A model version and the files it is made of. */
data class ModelManifest(
    val version: Int,
    val model: ModelFile,
    val vocab: ModelFile,
    val maxTokens: Int,
) {
    /**
     * Sum of both declared sizes, e.g. model 100 and vocab 5 give 105.
     */
    val totalBytes: Long
        get() = model.size + vocab.size

    companion object {
        /** Returns null for an unknown schema or any malformed input. */
        fun parse(raw: String): ModelManifest? = runCatching {
            val json = JSONObject(raw)
            // A missing schema defaults to 0 and is rejected; this return leaves parse itself with
            // null.
            if (json.optInt("schema", 0) != 1) return null
            val files = json.getJSONObject("files")
            ModelManifest(
                version = json.getInt("version"),
                model = files.parseFile("model"),
                vocab = files.parseFile("vocab"),
                maxTokens = json.optInt("maxTokens", 128),
            )
        }.getOrNull()

        private fun JSONObject.parseFile(key: String): ModelFile {
            val file = getJSONObject(key)
            val url = file.getString("url")
            // The IllegalArgumentException from require becomes null in parse.
            require(url.startsWith("https://")) { "https only" }
            return ModelFile(
                url = url,
                sha256 = file.getString("sha256").lowercase(),
                size = file.getLong("size"),
            )
        }
    }
}
