/*
 * A Button that implements Checkable by storing its checked state in View's selected flag, so
 * selector drawables keyed on state_selected follow it. The initial state comes from an XML
 * attribute. Every call to setChecked reports to the listener, including calls that do not change
 * the state.
 */
package vn.garrifen.ktvremote.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.Checkable
import vn.garrifen.ktvremote.StyleableIds

class ToggleImageButton : Button, Checkable {
    private var checkedChangeListener: OnCheckedChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setChecked(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setChecked(attrs)
    }

    private fun setChecked(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.ToggleImageButton)
        // This reads index 0 of the styleable array and defaults to false. No listener is set yet,
        // so this call reports to no one.
        setChecked(ta.getBoolean(0, false))
        ta.recycle()
    }

    fun getOnCheckedChangeListener(): OnCheckedChangeListener? {
        return checkedChangeListener
    }

    fun setOnCheckedChangeListener(checkedChangeListener: OnCheckedChangeListener) {
        this.checkedChangeListener = checkedChangeListener
    }

    override fun isChecked(): Boolean {
        return isSelected
    }

    /**
     * A click does not toggle the button; callers must call toggle or setChecked.
     */
    override fun performClick(): Boolean {
        return super.performClick()
    }

    override fun toggle() {
        // This goes through setChecked, so the listener is notified.
        isChecked = !isChecked
    }

    override fun setChecked(newState: Boolean) {
        isSelected = newState
        if (checkedChangeListener != null) {
            checkedChangeListener!!.onCheckedChanged(this, newState)
        }
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: ToggleImageButton?, value: Boolean)
    }
}
