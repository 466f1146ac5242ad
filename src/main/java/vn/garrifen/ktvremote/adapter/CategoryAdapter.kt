/*
 * Feeds a RecyclerView with Category rows: setCategories swaps in a new list and redraws
 * everything, onBindViewHolder hands each CategoryViewHolder its Category and the current
 * listener, and setListener only affects rows bound after it is called.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.viewholder.CategoryViewHolder

class CategoryAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var categories: List<Category> = listOf()
    private var listener: CategoryListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return CategoryViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is CategoryViewHolder) {
            val item = categories[position]
            holder.bind(item, listener)
        }
    }

    /**
     * Stores the caller's list by reference, then calls notifyDataSetChanged, so every visible row
     * is rebound at once with no per-item animation.
     */
    fun setCategories(listCategory: List<Category>) {
        synchronized(listCategory) {
            categories = listCategory
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: CategoryListener?) {
        this.listener = listener
    }

    interface CategoryListener {
        fun onCategoryClick(category: Category)
    }
}
