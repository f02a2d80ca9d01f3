package app.core

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock

/**
 * Mocks the device location through LocationManager test providers for GPS and network.
 */
class MockLocationController(context: Context) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var lat = 0.0
    private var lng = 0.0

    /** Adds and enables both test providers; false when this app may not mock locations. */
    fun setupTestProviders(): Boolean = try {
        for (provider in PROVIDERS) {
            locationManager.addTestProvider(
                provider, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE
            )
            locationManager.setTestProviderEnabled(provider, true)
        }
        true
    } catch (e: SecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }

    /** Sets the current coordinates as the location of [provider]. */
    fun pushLocation(provider: String) {
        val location = Location(provider).apply {
            latitude = lat
            longitude = lng
            accuracy = 1f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locationManager.setTestProviderLocation(provider, location)
    }

    /** Pushes [lat], [lng] to the test providers set up before and marks mocking active. */
    fun start(lat: Double, lng: Double) {
        update(lat, lng)
        mockActive = true
    }

    fun update(lat: Double, lng: Double) {
        this.lat = lat
        this.lng = lng
        PROVIDERS.forEach(::pushLocation)
    }

    /** Removes both test providers; never throws. */
    fun stopMocking() {
        mockActive = false
        mockPending = false
        for (provider in PROVIDERS) {
            runCatching { locationManager.removeTestProvider(provider) }
        }
    }

    fun isGpsEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    companion object {
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        /** A location is being mocked. */
        @Volatile
        @JvmStatic
        var mockActive = false

        /** Test providers are set up for a probe, without a mocking session. */
        @Volatile
        @JvmStatic
        var mockPending = false

        /** Sets up the test providers unless already mocking, and starts mocking at [lat], [lng]. */
        @JvmStatic
        fun start(helper: MockLocationController, lat: Double, lng: Double) {
            if (mockActive || mockPending || helper.setupTestProviders()) helper.start(lat, lng)
        }

        /** Moves the mocked location, starting mocking first when it is not active. */
        @JvmStatic
        fun update(helper: MockLocationController, lat: Double, lng: Double) {
            if (mockActive) helper.update(lat, lng) else start(helper, lat, lng)
        }
    }
}
