package com.wd.wd_one_release

import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.presenter.BundlePresenter
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.IBundleDataView
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.PropertiesPresenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The presenters, ApiServer and its callbacks against the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
class ServerLayerTest {
    private val server = standIn()

    /** The app's last answers reach its screens within the test, not the next one's. */
    @After fun quiet() = settle()

    @Before
    fun account() {
        server.addUser("amy@example.com", "Secret123")
    }

    private fun ownDevice() = server.addDevice("AC000W000000001", "Kitchen", "AA:BB:CC:DD:EE:01", mapOf(
            "SITUAT_1" to ("string" to "250/90/熱水"), "FAST_0" to ("string" to "200/45"),
            "FAST_1" to ("string" to "300/60/茶"), "UNIT_SET" to ("string" to "0/0"), "OP_SCH" to ("string" to "")
    )).also {
        it.owner = "amy@example.com"
        prefs().saveAccessToken(server.signIn("amy@example.com"))
        prefs().saveDeviceId(it.key.toString())
    }

    @Test
    fun deviceListIsParsedAndABadTokenIsATokenFailure() {
        ownDevice()
        val view = Recorder(IDeviceDataView::class.java)
        DevicePresenter(view.view).getDeviceList()
        val devices = view.next("getDeviceListSuccess")[0] as List<*>
        assertEquals("Kitchen", (devices.single() as DeviceListInfo).device.product_name)

        prefs().saveAccessToken("expired")
        DevicePresenter(view.view).getDeviceList()
        view.next("getTokenFail")
    }

    @Test
    fun propertiesAreSortedIntoSituationsAndPresets() {
        ownDevice()
        val view = Recorder(IPropertiesDataView::class.java)
        PropertiesPresenter(view.view).getProperties()
        val (situations, presets, unit, direct) = view.next("getDevicePropertiesSuccess")
        assertEquals(listOf("SITUAT_1"), (situations as List<*>).map { (it as PropertieListInfo).property.name })
        assertEquals(listOf("FAST_0", "FAST_1"), (presets as List<*>).map { (it as PropertieListInfo).property.name })
        assertEquals("0/0", unit)
        assertEquals("200/45", (direct as PropertieListInfo).property.value)
    }

    @Test
    fun propertyUpdateReachesTheDatapoint() {
        val device = ownDevice()
        val key = device.properties.first { it.name == "FAST_1" }.key.toString()
        val view = Recorder(ICommonSetDataView::class.java)
        CommonSetPresenter(view.view).getPropertyUpdate(key, "70/350/茶")
        view.next("getPropertyUpdateSuccess")
        assertEquals("70/350/茶", server.property(device, "FAST_1"))
    }

    @Test
    fun aScanStartThatTheDeviceApRefusesIsAFailure() {
        val view = Recorder(IBundleDataView::class.java)
        BundlePresenter(view.view).getWifiScanStart()
        view.next("getWifiScanListFail")
        server.apDevice = server.addDevice("AC000W000000099", "WD-ONE", "AA:BB:CC:DD:EE:99", mapOf())
        BundlePresenter(view.view).getWifiScanStart()
        view.next("getWifiScanStartSuccess")
    }
}
