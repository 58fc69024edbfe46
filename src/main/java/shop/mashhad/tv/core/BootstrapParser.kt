/*
 * Decodes raw bootstrap JSON into a checked and normalized configuration, and turns each failure
 * into a ConfigException with a short code.
 */
package shop.mashhad.tv.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object BootstrapParser {
    /**
     * Extra keys are skipped, and non-lenient parsing rejects malformed JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }

    @Throws(ConfigException::class)
    fun parse(raw: String): BootstrapConfig {
        val c = try {
            json.decodeFromString<BootstrapConfig>(raw)
        } catch (e: Exception) {
            throw ConfigException("invalid_json")
        }
        if (c.schemaVersion != 1) throw ConfigException("unsupported_schema")
        val status = c.serviceStatus.lowercase()
        // The status check ignores case, so "Active" passes and is stored as "active".
        if (status !in setOf("active", "maintenance", "disabled")) throw ConfigException("invalid_json")
        // The refresh interval is clamped, so 30 becomes 60 and 100000 becomes 86400.
        return c.copy(
            serviceStatus = status,
            messageAr = c.messageAr.take(500),
            primaryBaseUrl = EndpointPolicy.normalize(c.primaryBaseUrl),
            backupBaseUrl = EndpointPolicy.normalize(c.backupBaseUrl),
            refreshIntervalSeconds = c.refreshIntervalSeconds.coerceIn(60, 86400),
            updateUrl = c.updateUrl.trim()
        )
    }
}
