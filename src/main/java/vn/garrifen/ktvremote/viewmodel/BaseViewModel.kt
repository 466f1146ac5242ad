/*
 * An empty open ViewModel that the singer and song search view models extend.
 */
package vn.garrifen.ktvremote.viewmodel

import androidx.lifecycle.ViewModel

open class BaseViewModel: ViewModel() {


}
