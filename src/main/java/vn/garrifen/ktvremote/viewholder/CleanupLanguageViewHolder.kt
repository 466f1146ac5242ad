/*
 * Shows one language with its song count and a checkbox in a cleanup list. The checkbox state
 * comes from CheckListListener.isChecked, and user toggles go back through onCheckChanged.
 */
package vn.garrifen.ktvremote.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CheckListAdapter
import vn.garrifen.ktvremote.model2.LanguageCountSong

class CleanupLanguageViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_clean_up_hdd_language, parent, false)) {
    private val checkBox: CheckBox = itemView.findViewById(R.id.cbSelect)
    private val nameText: TextView = itemView.findViewById(R.id.tvName)

    fun bind(language: LanguageCountSong?, listener: CheckListAdapter.CheckListener?) {
        // A null entry hides the row and skips all binding; a non-null one restores visibility.
        if (language == null) {
            itemView.visibility = View.GONE
            return
        } else {
            itemView.visibility = View.VISIBLE
        }
        // For example, name "English" with countSong 120 shows "English (120)".
        nameText.text = language.name + " (" + language.countSong + ")"
        // A recycled holder shows this language's own state; it is set with no listener, so
        // nothing is reported.
        checkBox.setOnCheckedChangeListener(null)
        // With no listener the box shows unchecked, since null is not equal to true.
        checkBox.isChecked = listener?.isChecked(language) == true
        checkBox.setOnCheckedChangeListener(CleanupCheckedChangeListener(listener, language))
    }

    class CleanupCheckedChangeListener(private val listener: CheckListAdapter.CheckListener?, private val language: LanguageCountSong): CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            listener?.onCheckChanged(language, isChecked)
        }

    }
}
