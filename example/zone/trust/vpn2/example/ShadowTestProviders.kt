package zone.trust.vpn2.example

import android.location.Location
import android.location.LocationManager
import android.location.provider.ProviderProperties
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** The host's test location providers, which Robolectric's LocationManager leaves out. */
@Implements(LocationManager::class)
class ShadowTestProviders : ShadowLocationManager() {
    @Implementation
    protected fun addTestProvider(provider: String, properties: ProviderProperties) = setProviderEnabled(provider, false)

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) = setProviderEnabled(provider, enabled)

    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) =
        setLastKnownLocation(provider, Location(location).apply { isMock = true })

    @Implementation
    protected fun removeTestProvider(provider: String) = setLastKnownLocation(provider, null)
}
