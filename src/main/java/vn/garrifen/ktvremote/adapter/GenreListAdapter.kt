/*
 * Pairs a Language list with LanguageTitleViewHolder rows: setGenres swaps the whole list and
 * forces a full redraw, and getItemCount follows its size. The GenreItemListener is read each time
 * a row binds, so setting it later affects only rows bound afterwards.
 */
package vn.garrifen.ktvremote.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.model.Language
import vn.garrifen.ktvremote.viewholder.LanguageTitleViewHolder

class GenreListAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var genres: List<Language> = listOf()
    private var listener: GenreItemListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LanguageTitleViewHolder(context, parent)
    }

    override fun getItemCount(): Int {
        return genres.size
    }

    /**
     * viewType is ignored, so every row is a LanguageTitleViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is LanguageTitleViewHolder) {
            val item = genres[position]
            holder.bind(item, listener)
        }
    }

    fun setGenres(listCategory: List<Language>) {
        synchronized(listCategory) {
            genres = listCategory
        }
        notifyDataSetChanged()
    }

    fun setListener(listener: GenreItemListener?) {
        this.listener = listener
    }

    interface GenreItemListener {
        fun onGenreClick(language: Language)
    }
}
