/*
 * Wraps a preferences-editing block so that each call runs it on the given MutablePreferences and
 * freezes whatever it returns before handing it back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.core

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesUpdateLambda(
    private val block: suspend (MutablePreferences) -> MutablePreferences,
) {
    suspend operator fun invoke(
        prefs: MutablePreferences,
    ): MutablePreferences {
        // The block may return prefs or another instance, and only the returned one gets frozen.
        val transformed = block(prefs)
        // Freeze the result so that later mutations are rejected
        transformed.freeze()
        return transformed
    }
}
