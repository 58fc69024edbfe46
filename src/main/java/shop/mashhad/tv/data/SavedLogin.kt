package shop.mashhad.tv.data

/** A provider login kept by [KeystoreSecretStore]: the base that accepted it, user and password. */
data class SavedLogin(val server: String, val username: String, val password: String)
