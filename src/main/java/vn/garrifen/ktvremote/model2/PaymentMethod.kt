/*
 * Gson model of a payment option. Name, method and logo may be null, but price is a non-null Int.
 */
package vn.garrifen.ktvremote.model2

import com.google.gson.annotations.SerializedName

data class PaymentMethod(
  @SerializedName("name")
  val name: String?,
  @SerializedName("method")
  val method: String?,
  @SerializedName("price")
  val price: Int,
  @SerializedName("logo")
  val logo: String?
)
