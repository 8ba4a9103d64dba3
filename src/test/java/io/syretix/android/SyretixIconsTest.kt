/*
 * Registers the SyretixIcons font with Iconics and checks that its typeface loads. It checks that
 * a key resolves both through IconicsDrawable and through {key} text, with dashes in keys matching
 * underscores in icon names. It also checks that getIcon throws IllegalArgumentException for an
 * unknown name.
 */
package io.syretix.android

import com.mikepenz.iconics.Iconics
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.utils.buildIconics
import com.mikepenz.iconics.utils.icon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyretixIconsTest {
    @Test
    fun keysResolveInTheZksFontAndUnknownKeysThrow() {
        Iconics.registerFont(SyretixIcons)
        assertNotNull(SyretixIcons.rawTypeface)
        val drawable = IconicsDrawable(RuntimeEnvironment.getApplication()).icon("zks-sound-wave-on")
        assertEquals(SyretixIcons.Icon.zks_sound_wave_on, drawable.icon)
        assertEquals("\uE81A", "{zks-mic-on}".buildIconics().toString())
        assertThrows(IllegalArgumentException::class.java) { SyretixIcons.getIcon("zks_no_such_icon") }
    }
}
