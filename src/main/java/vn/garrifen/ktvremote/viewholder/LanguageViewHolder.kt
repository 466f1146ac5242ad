/*
 * Binds a Language to a row with an avatar and a name. The avatar is a drawable resource looked up
 * by a name built from the language id, with a fallback image when none exists. Taps on the row go
 * to a GenreListener.
 */
package vn.garrifen.ktvremote.viewholder

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.GenreAdapter.GenreListener
import vn.garrifen.ktvremote.model.Language

internal class LanguageViewHolder(private val context: Context, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
    ) {
    private val nameText: TextView
    private val avatarImage: ImageView

    init {
        avatarImage = itemView.findViewById(R.id.imv_avatar)
        nameText = itemView.findViewById(R.id.tv_name)
    }

    /**
     * A null genre hides the row with GONE and returns early. A non-null one sets the row back to
     * VISIBLE, which a reused holder hidden by an earlier null bind needs.
     */
    fun bind(genre: Language?, listener: GenreListener?) {
        if (genre == null) {
            itemView.setVisibility(View.GONE)
            return
        } else {
            itemView.setVisibility(View.VISIBLE)

            // For an id of 7 this looks up the drawable named language_7. getIdentifier returns 0
            // when no such resource exists, which selects category_default below.
            val id: String = "language_" + genre.id
            var imageResource: Int =
                context.getResources().getIdentifier(id, "drawable", context.getPackageName())
            Log.d("SMCLog", "----- " + "imageName $id  - imageResource: $imageResource")
            if (imageResource > 0) {
                avatarImage.setImageResource(imageResource)
            } else {
                avatarImage.setImageResource(R.drawable.category_default)
            }
            nameText.setText(genre.name)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onGenreClick(genre)
                }
            })

        }
    }
}
