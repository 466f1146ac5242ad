/*
 * One row's type key, drawable icon and title, compared by value.
 */
package vn.garrifen.ktvremote.model2

import androidx.annotation.DrawableRes

data class GeneralConfigItem(val type: String, @DrawableRes val icon: Int, val title: String)
