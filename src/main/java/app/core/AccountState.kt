/*
 * Works out which numbered profile levels an account may open from its login, verification flag,
 * per-level entitlements and an account-wide expiry, all measured against an estimated server
 * time. Free levels come from unlockedRange, while paid levels need an entry not marked "locked"
 * and a future expiry from earliestExpiresAt. canAccessLevel feeds availableLevels, and
 * daysUntilExpiry reuses earliestExpiresAt. A suspicious clock blocks every paid level but never a
 * free one.
 */
package app.core

/**
 * Единая модель состояния аккаунта.
 * Вычисленная сущность для всех проверок доступа к профилям.
 */
data class AccountState(
    // Идентификация
    val username: String?,
    val phone: String?,
    val verified: Boolean,
    val isAdmin: Boolean,

    // Лицензирование
    val profiles: List<ProfileEntitlement>,
    val allProfilesExpiresAt: Long?,

    // Время
    val estimatedServerNow: Long,
    val hasVerifiedStatus: Boolean,
    val clockSuspicious: Boolean
) {
    companion object {
        /** Диапазон бесплатных уровней для обычных пользователей */
        val defaultRange: IntRange = 1..2

        /** Диапазон уровней, проверяемых при составлении списка доступных платных уровней */
        val extendedRange: IntRange = 3..10
    }

    /**
     * Возвращает текущий диапазон бесплатных уровней:
     * - defaultRange (1..2) для обычных пользователей
     * - 1..3 для верифицированных
     */
    val unlockedRange: IntRange
        get() = if (verified) 1..3 else defaultRange

    /**
     * Возвращает запись о правах доступа для указанного профиля.
     * Если запись не найдена — возвращает дефолтную (free/locked).
     */
    fun getLevelStatus(level: Int): ProfileEntitlement {
        // The first entry with a matching index wins if several exist; with none, the state comes
        // from unlockedRange, so level 3 reads "free" for a verified account and "locked"
        // otherwise.
        return profiles.find { it.index == level } ?: ProfileEntitlement(
            index = level,
            state = if (level in unlockedRange) "free" else "locked",
            expiresAt = null,
            source = null
        )
    }

    /**
     * Проверяет, есть ли доступ к указанному профилю.
     * Проверяет: username != null, level in unlockedRange, clockSuspicious == false, state из списка.
     */
    fun canAccessLevel(level: Int): Boolean {
        if (!hasUsername()) return false
        // Free levels are checked before the clock flag, so they stay open even when the clock is
        // suspicious.
        if (level in unlockedRange) return true
        if (clockSuspicious) return false

        val status = profiles.find { it.index == level }
        // With no entry the state is null and the comparison is false, so only an explicit
        // "locked" entry rejects here and a missing one falls through to the expiry check.
        if (status?.state.equals("locked")) return false

        // Если есть активное поле expiresAt (профиль или глобальный)
        return earliestExpiresAt(level) != null
    }

    /** Проверяет, что глобальная подписка задана и её срок ещё не истёк */
    fun isNotExpired(): Boolean {
        if (clockSuspicious) return false
        val expiresAt = allProfilesExpiresAt ?: return false
        // Strict comparison: an expiry equal to the current time already counts as expired.
        return estimatedServerNow < expiresAt
    }

    /** Проверяет, указан ли username */
    fun hasUsername(): Boolean = !username.isNullOrBlank()

    /**
     * Возвращает актуальное время истечения доступа к уровню.
     * Учитывает как персональные, так и глобальные сроки (coalesce логика).
     */
    fun earliestExpiresAt(level: Int): Long? {
        // Уровни в defaultRange бесплатны и не имеют срока действия
        if (level in defaultRange) return null

        // 1. Получаем персональный срок (приоритет)
        val personalExpires = getLevelStatus(level).expiresAt

        // 2. Если персонального нет, берем глобальный
        // 3. Если всё null — вернет null
        return listOfNotNull(personalExpires, allProfilesExpiresAt)
            .filter { it > estimatedServerNow } // берем только те, что еще в будущем
            .firstOrNull() // если оба в будущем, возьмем персональный (logic: coalesce)
    }

    /**
     * Возвращает количество дней до истечения срока для уровня.
     * Возвращает 0, если срок истёк или не задан.
     */
    fun daysUntilExpiry(level: Int): Int {
        // A null result covers levels 1..2, which have no expiry, and levels whose dates are all
        // in the past.
        val expiresAt = earliestExpiresAt(level) ?: return 0

        val diffMillis = expiresAt - estimatedServerNow
        if (diffMillis <= 0) return 0

        // Округляем в большую сторону, чтобы "1 день 1 минута" считалось как 2 дня
        val millisInDay = 24L * 60L * 60L * 1000L
        // Rounds up: one day plus 1 ms gives (86400001 + 86399999) / 86400000 = 2, while exactly
        // one day gives 1.
        return ((diffMillis + millisInDay - 1) / millisInDay).toInt()
    }

    /**
     * Возвращает список номеров доступных уровней из extendedRange.
     * Бесплатные уровни (unlockedRange) не включаются, только доступные платные.
     */
    fun availableLevels(): List<Int> {
        // For a verified account level 3 is skipped as free, so the candidates are 4..10.
        return extendedRange.filter { lvl ->
            // Уровни из бесплатного диапазона в список не входят
            if (lvl in unlockedRange) return@filter false

            canAccessLevel(lvl)
        }
    }

}
