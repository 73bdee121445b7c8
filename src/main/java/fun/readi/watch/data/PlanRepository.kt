/*
 * Fetches a user's active plans and a chosen plan's full view from the API, and provides stateless
 * helpers that choose which sessions a watch should show for a day. Each helper flattens weekly,
 * then days, then sessions, drops sessions whose id starts with "strength-", and matches
 * plannedDate by its leading yyyy-MM-dd text. The only shared state is cachedPlanView, which
 * fetchPlanView fills, so findSessionById and cachedPlanTitle return null until a fetch succeeds.
 * Network calls run on Dispatchers.IO and report errors as a failed Result instead of throwing.
 */
package `fun`.readi.watch.data

import `fun`.readi.watch.data.model.ActivePlanDTO
import `fun`.readi.watch.data.model.ActivePlansResponse
import `fun`.readi.watch.data.model.PlanViewDTO
import `fun`.readi.watch.data.model.PlanViewResponse
import `fun`.readi.watch.data.model.StructuredSessionDTO
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class PlanRepository(private val apiClient: ReadiApiClient) {

    @Volatile
    var cachedPlanView: PlanViewDTO? = null
        private set

    val cachedPlanTitle: String?
        get() = cachedPlanView?.metadata?.title

    companion object {
        /** Resolve the selected plan from a list of active plans. */
        fun resolveSelectedPlan(plans: List<ActivePlanDTO>): ActivePlanDTO? {
            // Return first match or null
            return plans.firstOrNull()
        }

        fun getTodaySession(plan: PlanViewDTO): StructuredSessionDTO? {
            val today = LocalDate.now().toString() // ISO date, yyyy-MM-dd
            return getTodaySession(plan, today)
        }

        /**
         * today is matched as a prefix of plannedDate, so it must be in yyyy-MM-dd form or nothing
         * will match.
         */
        fun getTodaySession(plan: PlanViewDTO, today: String): StructuredSessionDTO? {
            return getTodaySessions(plan, today).firstOrNull()
        }

        fun getTodaySessions(plans: List<PlanViewDTO>, today: String = LocalDate.now().toString()): List<StructuredSessionDTO> {
            val allSessions = plans
                .flatMap { it.weekly }
                .flatMap { week -> week.days }
                .flatMap { day -> day.sessions }
            return getTodaySessionsFromList(allSessions, today)
        }

        fun getTodaySessions(plan: PlanViewDTO, today: String = LocalDate.now().toString()): List<StructuredSessionDTO> {
            val allSessions = plan.weekly
                .flatMap { week -> week.days }
                .flatMap { day -> day.sessions }
                .filter { !it.id.startsWith("strength-") }
            return getTodaySessionsFromList(allSessions, today)
        }

        private fun getTodaySessionsFromList(allSessions: List<StructuredSessionDTO>, today: String): List<StructuredSessionDTO> {
            // Filter out strength sessions from the watch view
            val filteredSessions = allSessions.filter { !it.id.startsWith("strength-") }

            // A session counts as pending only while linkedWorkoutCount is 0; one with a count of
            // 1 is treated as done and skipped.
            val todayPending = filteredSessions.filter { s ->
                s.plannedDate.startsWith(today) && s.linkedWorkoutCount == 0
            }
            if (todayPending.isNotEmpty()) return todayPending
            // Fallback: all pending sessions on the next upcoming day
            val nextDate = filteredSessions
                .filter { it.plannedDate > today && it.linkedWorkoutCount == 0 }
                .minByOrNull { it.plannedDate }
                ?.plannedDate?.substring(0, 10) ?: return emptyList()
            return filteredSessions.filter { it.plannedDate.startsWith(nextDate) && it.linkedWorkoutCount == 0 }
        }

        fun getSessionsForDay(
            plans: List<PlanViewDTO>,
            date: String,
        ): List<StructuredSessionDTO> {
            // take(10) lets callers pass a full timestamp, keeping only its date part.
            val datePrefix = date.take(10) // date part, yyyy-MM-dd
            return plans
                .flatMap { it.weekly }
                .flatMap { it.days }
                .flatMap { it.sessions }
                .filter { !it.id.startsWith("strength-") && it.plannedDate.startsWith(datePrefix) }
                .sortedWith(compareBy({ it.weekIndex }, { it.dayIndex }, { it.id }))
        }

        fun buildDayWindow(today: LocalDate, daysBefore: Int = 7, daysAfter: Int = 7): List<LocalDate> {
            val start = today.minusDays(daysBefore.toLong())
            // The range is inclusive, so the defaults give 15 dates, from seven days before today
            // to seven days after.
            return (0..(daysBefore + daysAfter)).map { start.plusDays(it.toLong()) }
        }
    }

    /**
     * ignoreUnknownKeys stops extra server fields from making decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchActivePlans(): Result<List<ActivePlanDTO>> = withContext(Dispatchers.IO) {
        try {
            apiClient.get("/api/plans/active").use { response ->
                val body = response.body?.string() ?: "{}"
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Failed: ${response.code}"))
                }
                val parsed = json.decodeFromString<ActivePlansResponse>(body)
                Result.success(parsed.data)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchPlanView(planId: String): Result<PlanViewDTO> = withContext(Dispatchers.IO) {
        try {
            // planId is URL-encoded so characters such as & or = cannot break the query string.
            apiClient.get("/api/plans?planId=${URLEncoder.encode(planId, "UTF-8")}").use { response ->
                val body = response.body?.string() ?: "{}"
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("Failed: ${response.code}"))
                }
                val wrapper = json.decodeFromString<PlanViewResponse>(body)
                // A failed fetch returns before this line, so the previously cached view is kept.
                cachedPlanView = wrapper.data
                Result.success(wrapper.data)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Searches only the cached view, in week and day order, and returns the first session whose id
     * matches. Unlike the helpers above, it does not skip strength sessions.
     */
    fun findSessionById(sessionId: String): StructuredSessionDTO? {
        val plan = cachedPlanView ?: return null
        for (week in plan.weekly) {
            for (day in week.days) {
                val found = day.sessions.find { it.id == sessionId }
                if (found != null) return found
            }
        }
        return null
    }
}
