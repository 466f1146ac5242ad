/*
 * Binds one Category to a list row with a drawable picked from the category id and the category's
 * name. A click forwards that category to an optional CategoryListener.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.CategoryAdapter
import vn.garrifen.ktvremote.model.Category

class CategoryViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)) {

    private val avatar: ImageView = itemView.findViewById(R.id.imv_avatar)
    private val nameText: TextView = itemView.findViewById(R.id.tv_name)

    /**
     * A null category hides the row with GONE and returns early, leaving its image, text and click
     * listener as they were. A non-null category makes the row VISIBLE again.
     */
    fun bind(category: Category?, listener: CategoryAdapter.CategoryListener?) {
        if (category == null) {
            itemView.visibility = View.GONE
            return
        } else {
            itemView.visibility = View.VISIBLE
        }
        // Only ids 1–9 and 100–103 have their own drawable; any other id, such as 10 or 0, falls
        // back to category_default.
        val resId = when(category.id) {
            1 -> R.drawable.category_1
            2 -> R.drawable.category_2
            3 -> R.drawable.category_3
            4 -> R.drawable.category_4
            5 -> R.drawable.category_5
            6 -> R.drawable.category_6
            7 -> R.drawable.category_7
            8 -> R.drawable.category_8
            9 -> R.drawable.category_9
            100 -> R.drawable.category_100
            101 -> R.drawable.category_101
            102 -> R.drawable.category_102
            103 -> R.drawable.category_103
            else -> R.drawable.category_default
        }
        avatar.setImageResource(resId)
        nameText.text = category.name
        // With a null listener the row still takes clicks, but they do nothing.
        itemView.setOnClickListener(CategoryClickListener(listener, category))
    }

    class CategoryClickListener(private val listener: CategoryAdapter.CategoryListener?, private val category: Category): View.OnClickListener {
        override fun onClick(view: View?) {
            listener?.onCategoryClick(category)
        }

    }
}
