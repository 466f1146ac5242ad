/*
 * Binds Language items, held as genres, into LanguageViewHolder rows and passes each row the
 * current GenreListener; setGenres replaces the list and redraws all rows.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.viewholder.LanguageViewHolder

class GenreAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var genres: List<Language> = listOf()
    private var listener: GenreListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LanguageViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is LanguageViewHolder) {
            val item = genres[position]
            holder.bind(item, listener)
        }
    }

    /**
     * The list is stored by reference and then notifyDataSetChanged runs, so the row count and
     * every visible row come from the new list at once.
     */
    fun setGenres(listCategory: List<Language>) {
        synchronized(listCategory) {
            genres = listCategory
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: GenreListener?) {
        this.listener = listener
    }

    interface GenreListener {
        fun onGenreClick(language: Language)
    }
}
