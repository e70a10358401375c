package com.wd.wd_one_release

import com.wd.wd_one_release.Server.GetDeviceShareCallback
import com.wd.wd_one_release.Server.GetForgotPasswordCallback
import com.wd.wd_one_release.Server.GetRegisterCallback
import com.wd.wd_one_release.Server.GetSignInCallback
import com.wd.wd_one_release.Server.UpdatePasswordCallback
import com.wd.wd_one_release.`object`.DeviceListInfo
import com.wd.wd_one_release.`object`.PropertieListInfo
import com.wd.wd_one_release.presenter.BundlePresenter
import com.wd.wd_one_release.presenter.CommonSetPresenter
import com.wd.wd_one_release.presenter.DevicePresenter
import com.wd.wd_one_release.presenter.IBundleDataView
import com.wd.wd_one_release.presenter.ICommonSetDataView
import com.wd.wd_one_release.presenter.IDeviceDataView
import com.wd.wd_one_release.presenter.IPropertiesDataView
import com.wd.wd_one_release.presenter.IScheduleDataView
import com.wd.wd_one_release.presenter.IServerModelListener
import com.wd.wd_one_release.presenter.PropertiesPresenter
import com.wd.wd_one_release.presenter.SchedulePresenter
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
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
        // Every test starts with this account registered; ownDevice() signs it in.
        server.addUser("amy@example.com", "Secret123")
    }

    /**
     * fast0 = false drops FAST_0 from the properties, to check that the presets still load without
     * it.
     */
    private fun ownDevice(fast0: Boolean = true) = server.addDevice("AC000W000000001", "Kitchen", "AA:BB:CC:DD:EE:01", mapOf(
            "SITUAT_1" to ("string" to "250/90/熱水"), "FAST_0" to ("string" to "200/45"),
            "FAST_1" to ("string" to "300/60/茶"), "UNIT_SET" to ("string" to "0/0"), "OP_SCH" to ("string" to "")
    ).filterKeys { fast0 || it != "FAST_0" }).also {
        it.owner = "amy@example.com"
        // The presenters take the token and device id from prefs, so both are saved before any
        // presenter is created.
        prefs().saveAccessToken(server.signIn("amy@example.com"))
        prefs().saveDeviceId(it.key.toString())
    }

    @Test
    fun deviceListIsParsedAndABadTokenIsATokenFailure() {
        ownDevice()
        val view = Recorder(IDeviceDataView::class.java)
        DevicePresenter(view.view).getDeviceList()
        // The first argument of getDeviceListSuccess is the parsed device list.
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
        // Names decide the sort. SITUAT_ properties go to situations and FAST_ ones to presets.
        // UNIT_SET's value arrives as a plain string, and FAST_0 comes again on its own as the
        // fourth argument.
        val (situations, presets, unit, direct) = view.next("getDevicePropertiesSuccess")
        assertEquals(listOf("SITUAT_1"), (situations as List<*>).map { (it as PropertieListInfo).property.name })
        assertEquals(listOf("FAST_0", "FAST_1"), (presets as List<*>).map { (it as PropertieListInfo).property.name })
        assertEquals("0/0", unit)
        assertEquals("200/45", (direct as PropertieListInfo).property.value)
    }

    @Test
    fun propertiesWithoutFast0StillReachTheView() {
        ownDevice(fast0 = false)
        val view = Recorder(IPropertiesDataView::class.java)
        PropertiesPresenter(view.view).getProperties()
        // The second argument is the preset list; without FAST_0 it simply lacks that entry.
        val presets = view.next("getDevicePropertiesSuccess")[1] as List<*>
        assertEquals(listOf("FAST_1"), presets.map { (it as PropertieListInfo).property.name })
    }

    @Test
    fun propertyUpdateReachesTheDatapoint() {
        val device = ownDevice()
        // Updates are addressed by the property's key, not by its name.
        val key = device.properties.first { it.name == "FAST_1" }.key.toString()
        val view = Recorder(ICommonSetDataView::class.java)
        CommonSetPresenter(view.view).getPropertyUpdate(key, "70/350/茶")
        view.next("getPropertyUpdateSuccess")
        assertEquals("70/350/茶", server.property(device, "FAST_1"))
    }

    @Test
    fun repliesWithoutAJsonBodyReachTheListener() {
        val listener = Recorder(IServerModelListener::class.java)
        val request = Request.Builder().url("http://localhost/").build()
        // Builds a response with the given code and body and hands it to a fresh callback, as
        // OkHttp would after a call. The call object is only passed along and is never executed.
        fun reply(callback: (IServerModelListener) -> Callback, code: Int, body: String) = callback(listener.view).onResponse(
                OkHttpClient().newCall(request), Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                        .code(code).message("").body(ResponseBody.create(null, body)).build())
        // Replies with empty or HTML bodies must still reach the listener: 401 and 422 end in
        // failures, and 201 with no body ends in success.
        reply(::GetSignInCallback, 401, "")
        listener.next("getSignInFail")
        reply(::UpdatePasswordCallback, 201, "")
        listener.next("getUpdatePasswordSuccess")
        reply(::GetRegisterCallback, 422, "<html>Unprocessable Entity</html>")
        listener.next("getRegisterFail")
        reply(::GetForgotPasswordCallback, 422, "<html>Unprocessable Entity</html>")
        listener.next("getForgotPasswordFail")
        reply(::GetDeviceShareCallback, 422, "<html><body>422</body></html>")
        listener.next("getDeviceShareFail")
    }

    @Test
    fun aDeviceWithoutOpSchIsAFailedScheduleLoad() {
        ownDevice()
        // A device with no properties at all, so it has no OP_SCH.
        val bare = server.addDevice("AC000W000000002", "Office", "AA:BB:CC:DD:EE:02", emptyMap()).also { it.owner = "amy@example.com" }
        val view = Recorder(IScheduleDataView::class.java)
        SchedulePresenter(view.view).getScheduleData(bare.key.toString())
        // A missing OP_SCH is reported through getNetworkError.
        view.next("getNetworkError")
    }

    @Test
    fun aScanStartThatTheDeviceApRefusesIsAFailure() {
        val view = Recorder(IBundleDataView::class.java)
        // With no apDevice set, the scan start fails; once one is set, the same call succeeds.
        BundlePresenter(view.view).getWifiScanStart()
        view.next("getWifiScanListFail")
        server.apDevice = server.addDevice("AC000W000000099", "WD-ONE", "AA:BB:CC:DD:EE:99", mapOf())
        BundlePresenter(view.view).getWifiScanStart()
        view.next("getWifiScanStartSuccess")
    }
}
