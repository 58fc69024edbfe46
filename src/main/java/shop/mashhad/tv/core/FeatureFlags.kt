/*
 * Serializable switches for the live TV, movies and series sections.
 */
package shop.mashhad.tv.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as true; live TV is read from the key live_tv.
 */
@Serializable
data class FeatureFlags(
    @SerialName("live_tv") val liveTv: Boolean = true,
    val movies: Boolean = true,
    val series: Boolean = true,
)
