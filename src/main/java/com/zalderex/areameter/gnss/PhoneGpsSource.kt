/*
 * Turns the phone's GPS provider into a PositionSource. start registers one listener, each
 * incoming Location is converted to a GnssFix and published through the fix StateFlow, and stop
 * removes that same listener. Updates arrive on the main looper, so the flow is written from the
 * main thread.
 */
package com.zalderex.areameter.gnss

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.zalderex.areameter.geo.PointSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 휴대폰 내장 GPS ([LocationManager.GPS_PROVIDER]) 를 위치 소스로 쓴다.
 */
class PhoneGpsSource(context: Context) : PositionSource {

    /**
     * The system location service backs both the provider check and the update registration.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Starts null and is only ever replaced, never reset, so after stop it still holds the last
     * fix.
     */
    private val _fix = MutableStateFlow<GnssFix?>(null)
    override val fix: StateFlow<GnssFix?> = _fix.asStateFlow()

    /** 설정에서 GPS 가 켜져 있는지. */
    val isGpsEnabled: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Kept as a single field so that stop unregisters exactly the instance that start registered.
     */
    private val listener = LocationListener { location ->
        // Location 은 사용 위성 수만 주므로 가시 위성 수도 같은 값으로 둔다. 휴대폰 GPS 는 단독측위(1)다.
        val satellites = location.extras?.getInt("satellites") ?: 0
        _fix.value = GnssFix(
            lat = location.latitude,
            lon = location.longitude,
            alt = location.altitude,
            accuracyM = location.accuracy,
            quality = 1,
            satellitesUsed = satellites,
            satellitesVisible = satellites,
            source = PointSource.PHONE,
            timeMs = location.time,
        )
    }

    // AreaMeterApp starts positioning only after location permission is granted.
    @SuppressLint("MissingPermission")
    override fun start() =
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())

    /**
     * A one-second minimum interval with zero minimum distance means every new fix is delivered,
     * even when the phone has not moved.
     */
    override fun stop() = locationManager.removeUpdates(listener)
}
