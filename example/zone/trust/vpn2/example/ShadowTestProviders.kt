/*
 * Replaces LocationManager's test-provider calls under Robolectric by keeping a set of names and
 * turning each call into the inherited ShadowLocationManager's enabled flag or last known location
 * for that provider.
 */
package zone.trust.vpn2.example

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The host's test location providers, which Robolectric's LocationManager leaves out. As on Android,
 * only a provider added by addTestProvider, until removeTestProvider, takes test locations and states.
 */
@Implements(LocationManager::class)
class ShadowTestProviders : ShadowLocationManager() {
    private val testProviders = HashSet<String>()

    /**
     * Throws IllegalArgumentException for a name never added or already removed.
     */
    private fun requireTestProvider(provider: String) =
        require(provider in testProviders) { "Provider \"$provider\" is not a test provider" }

    @Implementation
    protected fun addTestProvider(provider: String, properties: android.location.provider.ProviderProperties) {
        testProviders += provider
        // A new test provider starts disabled until setTestProviderEnabled turns it on.
        setProviderEnabled(provider, false)
    }

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) {
        requireTestProvider(provider)
        setProviderEnabled(provider, enabled)
    }

    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) {
        requireTestProvider(provider)
        // The caller's Location is copied, and only the copy is flagged as a mock.
        setLastKnownLocation(provider, Location(location).apply { isMock = true })
    }

    @Implementation
    protected fun removeTestProvider(provider: String) {
        testProviders -= provider
        // After removal, the last known location for that provider reads as null.
        setLastKnownLocation(provider, null)
    }
}
