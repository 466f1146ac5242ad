/*
 * Switches the language of a context's resources by building a Locale from the given language
 * code, setting it on the resource configuration and applying that configuration in place.
 */
package vn.garrifen.ktvremote.util

import android.content.Context
import java.util.Locale

class LocaleHelper {
    companion object {
        fun setAppLanguage(
            context: Context,
            language: String
        ) {
            val resources = context.resources
            val displayMetrics = resources.displayMetrics
            val config = resources.configuration
            val locale = Locale(language)
            config.setLocale(locale)
            resources.updateConfiguration(config, displayMetrics)
            context.createConfigurationContext(config)
        }
    }
}
