/*
 * A TextView that always reports itself focused so its marquee keeps scrolling, since TextView
 * animates a marquee only while it is focused or selected.
 */
package vn.garrifen.ktvremote.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

class MarqueeTextView : TextView {
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  /**
   * Losses of view focus here, and of window focus below, are swallowed, so the base class only
   * ever handles gaining focus.
   */
  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect)
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus)
  }

  override fun isFocused(): Boolean {
    return true
  }
}
