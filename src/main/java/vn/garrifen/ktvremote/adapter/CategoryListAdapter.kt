/*
 * Follows the same flow as a plain category list: setCategories replaces the whole list and
 * triggers a full redraw, and getItemCount follows the list size, so an empty list shows no rows.
 * The listener is read at bind time, so a listener set later reaches only rows bound after the
 * call.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.viewholder.CategoryTitleViewHolder

/**
 * Shows categories in CategoryTitleViewHolder rows. The CategoryListListener is handed to each row
 * when it is bound.
 */
class CategoryListAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var categories: List<Category> = listOf()
    private var listener: CategoryListListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryTitleViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Only CategoryTitleViewHolder holders are bound; that is the sole type onCreateViewHolder
     * makes, so viewType is ignored.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is CategoryTitleViewHolder) {
            val item = categories[position]
            holder.bind(item, listener)
        }
    }

    fun setCategories(listCategory: List<Category>) {
        synchronized(listCategory) {
            categories = listCategory
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: CategoryListListener?) {
        this.listener = listener
    }

    interface CategoryListListener {
        fun onCategoryClick(category: Category)
    }
}
