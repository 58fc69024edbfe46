package shop.mashhad.tv.core.ai

/**
 * Request pacing and stop rules for automated page views.
 * Pure and clock-free: the caller passes the current time.
 *
 * Every request waits. Once today's budget is used up, too many
 * failures pile up in a row, or the day's failures reach three
 * times that limit, it refuses further requests until the next day.
 */
class CrawlPolicy(
    /** Minimum spacing between two requests. */
    private val baseDelayMs: Long = 4_000L,
    /** Plus 0..this of random jitter so the cadence isn't fixed. */
    private val jitterMs: Long = 3_000L,
    /** Budget per day (real views). */
    val dailyLimit: Int = 1_000,
    /** Backoff ceiling: never sleep longer than this after a failure. */
    private val maxBackoffMs: Long = 30 * 60_000L,
    /** After this many consecutive failures, stop for the day. */
    private val stopAfterFailures: Int = 5,
    private val random: () -> Double = Math::random,
) {
    var usedToday = 0; private set
    var failuresToday = 0; private set
    var failuresInARow = 0; private set
    /**
     * -1 matches no real day, so the first call always starts a fresh budget.
     */
    var day = -1L; private set

    /** Restores previously saved state. */
    fun restore(day: Long, usedToday: Int, failuresToday: Int) {
        // If the saved day is not today, the next call rolls over and discards these counts.
        // failuresInARow is left as it is.
        this.day = day
        this.usedToday = usedToday
        this.failuresToday = failuresToday
    }

    /** Day rolls at UTC midnight; a new day is a fresh budget. */
    private fun roll(nowMs: Long) {
        val today = nowMs / DAY_MS
        if (today != day) {
            day = today
            usedToday = 0
            failuresToday = 0
            failuresInARow = 0
        }
    }

    /** May another request be made right now? */
    fun mayRequest(nowMs: Long): Boolean {
        roll(nowMs)
        // With the default of 5, the day also stops at 15 failures, even if they never come five
        // in a row.
        return usedToday < dailyLimit &&
            failuresToday < stopAfterFailures * 3 &&
            failuresInARow < stopAfterFailures
    }

    /**
     * A view completed. Returns ms until the next request is
     * allowed: the base delay plus jitter, and never less than
     * 3x the time this one took.
     */
    fun afterSuccess(nowMs: Long, tookMs: Long): Long {
        roll(nowMs)
        usedToday++
        failuresInARow = 0
        val jitter = (random() * jitterMs).toLong()
        // Example: a view that took 5,000 ms waits 15,000 ms, which is above the base range of
        // 4,000..7,000 ms.
        return maxOf(baseDelayMs + jitter, tookMs * 3)
    }

    /**
     * A view failed (timeout, block, error). Exponential
     * backoff capped at [maxBackoffMs]; a retry-after hint,
     * when given, is honoured as a floor.
     */
    fun afterFailure(nowMs: Long, retryAfterMs: Long? = null): Long {
        roll(nowMs)
        // Failures spend budget too, so they count against dailyLimit.
        usedToday++
        failuresInARow++
        failuresToday++
        val exp = baseDelayMs shl minOf(failuresInARow, 12)
        // A retry-after hint can raise the wait, but the cap still wins: a one-hour hint yields 30
        // minutes.
        return minOf(maxOf(exp, retryAfterMs ?: 0), maxBackoffMs)
    }

    companion object {
        const val DAY_MS = 86_400_000L
    }
}
