/*
 * Delivers posted objects through one MutableLiveData per class name, created on the first observe
 * call, so a post for a never-observed class is dropped.
 */
package vn.garrifen.ktvremote.p

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Collections

object EventBus {
  val instance: EventBus
    @JvmName("instance") get() = this

  fun getInstance(): EventBus = this

  private val publishers =
      Collections.synchronizedMap<String, MutableLiveData<Any>>(mutableMapOf())
  /**
   * Keyed by the exact runtime class, so supertype observers miss it; postValue may merge rapid
   * posts.
   */
  fun post(event: Any) {
    publishers[event.javaClass.name]?.postValue(event)
  }

  @Synchronized
  fun <T> observe(eventType: Class<T>): LiveData<T> {
    var publisher = publishers.get(eventType.name)
    if (publisher == null) {
      publisher = MutableLiveData()
      publishers[eventType.name] = publisher
    }
    @Suppress("UNCHECKED_CAST") return publisher as LiveData<T>
  }
}
