/*
 * Registers an icon font with the Iconics library. The object supplies the font resource and its
 * descriptive metadata, and the nested enum maps each icon name to its glyph character. The
 * character map, icon count and icon list are all derived from the enum values, so adding an entry
 * updates all three. getIcon resolves a key back into the enum, and each entry returns this object
 * as its typeface.
 */
package io.syretix.android

import android.graphics.Typeface
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface
import java.util.LinkedList

@Suppress("EnumEntryName")
object SyretixIcons: ITypeface {
    override val fontRes: Int
        get() = R.font.zocksiconfont
    /**
     * Built once on first access; each key is an enum entry name exactly as written, prefix
     * included, such as "zks_close".
     */
    override val characters: Map<String, Char> by lazy {
        Icon.values().associate { it.name to it.character }
    }

    /**
     * Every enum entry name starts with this prefix followed by an underscore.
     */
    override val mappingPrefix: String
        get() = "zks"
    override val fontName: String
        get() = "Example Icons"
    override val version: String
        get() = "1.0.0"

    /**
     * Follows the enum automatically; with the entries shown this is 46.
     */
    override val iconCount: Int
        get() = characters.size

    /**
     * A new list is built on each read, in enum declaration order.
     */
    override val icons: List<String>
        get() = characters.keys.toCollection(LinkedList())
    override val author: String
        get() = "Example Vendor"
    override val url: String
        get() = ""
    override val description: String
        get() = ""
    override val license: String
        get() = ""
    override val licenseUrl: String
        get() = ""

    override fun getIcon(key: String): IIcon {
        // valueOf throws IllegalArgumentException when the key matches no entry name, so callers
        // must pass the full name, for example "zks_arrow_up".
        return Icon.valueOf(key)
    }

    @Suppress("EnumEntryName")
    enum class Icon constructor(override val character: Char) : IIcon {
        zks_apple_logo('\uE82A'),
        zks_arrow_down('\uE800'),
        zks_arrow_left('\uE801'),
        zks_arrow_right('\uE802'),
        zks_arrow_up('\uE803'),
        zks_audio('\uE805'),
        zks_audio_device_bluetooth('\uE830'),
        zks_audio_device_earpiece('\uE832'),
        zks_audio_device_speaker('\uE831'),
        zks_call_end('\uE806'),
        zks_camera_off('\uE807'),
        zks_camera_on('\uE808'),
        zks_camera_switch('\uE809'),
        zks_chevron_down('\uE80B'),
        zks_chevron_left('\uE80C'),
        zks_chevron_right('\uE80D'),
        zks_chevron_up('\uE80E'),
        zks_close('\uE80F'),
        zks_emoji('\uE810'),
        zks_expand('\uE811'),
        zks_facebook_logo('\uE82E'),
        zks_google_logo('\uE82F'),
        zks_grid_off('\uE812'),
        zks_grid_on('\uE813'),
        zks_hamburger('\uE814'),
        zks_landscape('\uE815'),
        zks_log_out('\uE816'),
        zks_message('\uE818'),
        zks_message_with_dot('\uE817'),
        zks_mic_off('\uE819'),
        zks_mic_on('\uE81A'),
        zks_others('\uE81B'),
        zks_paper_clip('\uE804'),
        zks_participants('\uE81C'),
        zks_portrait('\uE81D'),
        zks_raised_hand('\uE81E'),
        zks_screen_share('\uE81F'),
        zks_send('\uE820'),
        zks_share('\uE821'),
        zks_shrink('\uE823'),
        zks_sound_wave_off('\uE824'),
        zks_sound_wave_on('\uE825'),
        zks_speaker_view_off('\uE826'),
        zks_speaker_view_on('\uE827'),
        zks_wifi('\uE828'),
        zks_syretix('\uE829');
        /**
         * Resolved on first read and returns the enclosing object, so every icon reports this
         * typeface.
         */
        override val typeface: ITypeface by lazy { SyretixIcons }
    }
}
