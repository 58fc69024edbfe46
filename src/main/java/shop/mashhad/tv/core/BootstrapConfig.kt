/*
 * Holds the bootstrap JSON fields under snake_case keys, with defaults for each field except the
 * schema version and the service status.
 */
package shop.mashhad.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A document that lacks schema_version or service_status fails to decode, and the parser reports
 * that as invalid_json.
 */
@Serializable
data class BootstrapConfig(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("service_status") val serviceStatus: String,
    @SerialName("message_ar") val messageAr: String = "",
    @SerialName("primary_base_url") val primaryBaseUrl: String = "",
    @SerialName("backup_base_url") val backupBaseUrl: String = "",
    @SerialName("refresh_interval_seconds") val refreshIntervalSeconds: Int = 21600,
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 1,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("update_url") val updateUrl: String = "",
    val features: FeatureFlags = FeatureFlags(),
)
