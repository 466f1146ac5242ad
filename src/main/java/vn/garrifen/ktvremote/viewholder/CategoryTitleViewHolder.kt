/*
 * Shows one category as a title row in a RecyclerView and reports taps anywhere on the row to a
 * CategoryListListener, passing the category that was bound.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CategoryListAdapter.CategoryListListener
import vn.garrifen.ktvremote.model.Category

internal class CategoryTitleViewHolder(context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.m_item_category, parent, false)
    ) {
    private val titleText: TextView

    init {
        titleText = itemView.findViewById(R.id.tvTitle)
    }

    /**
     * A null category changes nothing, so the row keeps its earlier text and listener; otherwise
     * each bind replaces the row click listener with one that captures this category.
     */
    fun bind(category: Category?, listener: CategoryListListener?) {
        if (category != null) {
            titleText.setText(category.name)

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onCategoryClick(category)
                }
            })

        }
    }
}
