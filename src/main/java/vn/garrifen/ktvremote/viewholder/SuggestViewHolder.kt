/*
 * Inflates a suggestion row and shows one string in it. Tapping the row passes that same string to
 * the optional select listener, so a row bound with a null listener does nothing on tap.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.StringListAdapter

internal class SuggestViewHolder(context:Context, parent: ViewGroup) : RecyclerView.ViewHolder(
    (
            LayoutInflater.from(parent.context).inflate(R.layout.m_item_youtube_suggestion, parent, false))
) {
    fun bind(suggest: String, listener: StringListAdapter.StringSelectListener?) {
        val tvSuggest: TextView = itemView.findViewById<TextView>(ViewIds.tvSuggest)
        tvSuggest.text = suggest
        // The click listener is replaced on every bind, so a recycled row reports the string it
        // shows now and not an earlier one.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener?.onStringSelected(suggest)
            }
        })
    }
}
