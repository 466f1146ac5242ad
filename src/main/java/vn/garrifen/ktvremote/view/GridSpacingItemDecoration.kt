/*
 * Adds even gaps between RecyclerView grid cells by working out each item's column from its
 * adapter position and sharing the spacing between the two sides of each cell. When includeEdge is
 * set, the outer border gets a full gap as well.
 */
package vn.garrifen.ktvremote.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(spanCount: Int, spacing: Int, includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {
    private var spanCount: Int
    private var spacing: Int
    private var includeEdge: Boolean

    init {
        this.spanCount = spanCount
        this.spacing = spacing
        this.includeEdge = includeEdge
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position: Int = parent.getChildAdapterPosition(view)
        val column = position % spanCount

        if (includeEdge) {
            // Example with spanCount 3 and spacing 30. Left is 30, 20, 10 and right is 10, 20, 30
            // for columns 0, 1 and 2. Each inner gap is therefore 10+20=30, the same as the outer
            // edges.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount

            if (position < spanCount) { // top edge
                outRect.top = spacing
            }
            outRect.bottom = spacing // item bottom
        } else {
            // With the same numbers, left is 0, 10, 20 and right is 20, 10, 0. The outer edges get
            // nothing and each inner gap is still 30. Only rows after the first get a top gap.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}
