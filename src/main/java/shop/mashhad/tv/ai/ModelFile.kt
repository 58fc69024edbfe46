/*
 * One file's url, lowercased SHA-256 string and byte size, built by ModelManifest.
 */
package shop.mashhad.tv.ai

data class ModelFile(
    val url: String,
    val sha256: String,
    val size: Long,
)
