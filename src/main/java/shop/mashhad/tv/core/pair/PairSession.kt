package shop.mashhad.tv.core.pair

import java.security.SecureRandom

/**
 * One pairing attempt: the code a screen displays, validation of what a phone
 * submits, and a lockout after too many wrong guesses.
 */
class PairSession(
    val code: String,
    private val maxWrong: Int = 10,
) {
    var used = false
        private set
    var wrongTries = 0
        private set

    /**
     * Closed after one accepted login, or once wrong codes reach maxWrong. With the default of 10,
     * the tenth wrong code locks the session.
     */
    val closed: Boolean get() = used || wrongTries >= maxWrong

    /** What the phone handed over, already checked against the code. */
    data class Login(val server: String, val user: String, val pass: String)

    fun accept(fields: Map<String, String>): Result<Login> {
        if (closed) return Result.failure(PairError("closed"))
        /**
         * A missing code counts as a wrong guess. Later failures for missing fields neither count
         * toward the lockout nor close the session, so the phone can send again.
         */
        if (fields["code"]?.trim() != code) {
            wrongTries += 1
            return Result.failure(PairError("code"))
        }
        val server = fields["server"]?.trim().orEmpty()
        val user = fields["user"]?.trim().orEmpty()
        /**
         * Unlike server and user, the password is not trimmed, so leading and trailing spaces are
         * kept.
         */
        val pass = fields["pass"].orEmpty()
        if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            return Result.failure(PairError("missing"))
        }
        used = true
        return Result.success(Login(server, user, pass))
    }

    companion object {
        /** Six digits, from 100000 to 999999. */
        fun newCode(random: SecureRandom = SecureRandom()): String =
            (100_000 + random.nextInt(900_000)).toString()
    }

    class PairError(val reason: String) : Exception(reason)
}
