/*
 * Gson model of a video entry with an id, a title and a thumb, all defaulting to empty strings.
 */
package vn.garrifen.ktvremote.model2

import com.google.gson.annotations.SerializedName

data class Youtube(
  @SerializedName("id")
  val id: String = "",
  @SerializedName("title")
  val title: String = "",
  @SerializedName("thumb")
  val thumb: String = ""
)
