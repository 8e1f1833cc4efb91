/*
 * Holds app-wide values, each worked out on first read and then kept: the header colour text and
 * app id from resources, the app colour, and the device's ANDROID_ID.
 */
package de.lorvenix.gba

import android.app.Application
import android.provider.Settings
import androidx.core.content.ContextCompat
import de.lorvenix.R

class AppColorDTO(var aos_headerBgColor: String?)

class GbaApplication : Application() {
    val appColorDTO by lazy { AppColorDTO(getString(R.string.aos_headerBgColor)) }
    val appColor by lazy { ContextCompat.getColor(this, R.color.app_color) }
    val deviceId: String? by lazy { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) }
    val appId by lazy { getString(R.string.app_id) }
}
