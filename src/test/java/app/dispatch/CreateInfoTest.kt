/*
 * Checks two ways DispatchHandler builds info from a Container. Given a name, a number and an
 * InfoExtractor, it yields a LibraryVersion read from the app and the device. Given a trace name
 * and a ComponentSpec, it runs the spec's factory inside a Trace section of that name.
 */
package app.dispatch

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import components.ComponentSpec
import info.InfoExtractor
import library.LibraryVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers
import runtime.Container

@RunWith(RobolectricTestRunner::class)
class CreateInfoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val container = Container(mapOf(Context::class.java to context))

    private fun version(type: Int) = DispatchHandler("lib", 3, InfoExtractor(type)).createInfo(container)

    @Test
    fun libraryVersionReadsTheAppAndDevice() {
        // Versions come back as strings: "34" for the target SDK and "21" for the min SDK, as the
        // test app reports them.
        assertEquals(LibraryVersion("lib", "34"), version(20))
        assertEquals(LibraryVersion("lib", "21"), version(21))
        // With no watch or TV feature and no installer set, the form factor and the installer both
        // come back as "".
        assertEquals(LibraryVersion("lib", ""), version(22))
        assertEquals(LibraryVersion("lib", ""), version(23))
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        assertEquals("watch", (version(22) as LibraryVersion).version)
        // With both features set, "tv" is expected, so TV wins over watch.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEVISION, true)
        assertEquals("tv", (version(22) as LibraryVersion).version)
        context.packageManager.setInstallerPackageName(context.packageName, "store app/2")
        // A space or slash in the installer name becomes an underscore: "store app/2" gives
        // "store_app_2".
        assertEquals("store_app_2", (version(23) as LibraryVersion).version)
        // minSdkVersion only exists from API 24; below that, type 21 has no value to read.
        val sdkInt = Build.VERSION.SDK_INT
        // SDK_INT is forced to M (23) and restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            assertEquals(LibraryVersion("lib", ""), version(21))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt)
        }
    }

    @Test
    fun componentIsCreatedInATraceSection() {
        val spec = ComponentSpec(DispatchHandler("lib", 3, InfoExtractor(20)))
        // The inner handler's LibraryVersion comes back unchanged, and exactly one section,
        // "create lib", has closed.
        assertEquals(LibraryVersion("lib", "34"), DispatchHandler(0, "create lib", spec).createInfo(container))
        assertEquals(listOf("create lib"), ShadowTrace.getPreviousSections().toList())
        val failing = DispatchHandler(0, "fails", ComponentSpec { throw IllegalStateException() })
        // runCatching swallows the factory's exception, so the trace state can be checked
        // afterwards; no section may stay open.
        runCatching { failing.createInfo(container) }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        assertEquals("fails", ShadowTrace.getPreviousSections().last())
    }
}
