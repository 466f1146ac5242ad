/*
 * Lists song categories fetched over the app's socket and opens the songs screen for a tapped one.
 * onViewCreated sets up the list and subscribes to Command118Event, then initList sends a request
 * stamped with the current time. Each reply body goes to parseCategories, which keeps the rows
 * only when the reply's first element equals that stamp and its status is 1. The stored
 * requestTime is the state that links a request to its reply, and taps reach onCategoryClick
 * through the adapter listener.
 */
package vn.garrifen.ktvremote.mobile.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.sendSocketGetCategory
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.CategoryListAdapter
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.event.Command118Event
import vn.garrifen.ktvremote.p.EventBus
import java.util.Date

class MCategoriesFragment : Fragment(), CategoryListAdapter.CategoryListListener {

    private val tag = "CategoriesFragment"

    private var categoryAdapter: CategoryListAdapter? = null
    private var requestTime: Long = 0

    /**
     * Puts the tapped category in a Bundle under the key "category" and posts it on the EventBus
     * with the mSongsFragment id as the destination.
     */
    override fun onCategoryClick(category: Category) {
        val bundle = Bundle().apply {
            putParcelable("category", category)
        }
        EventBus.post(BundleEvent(R.id.mSongsFragment, bundle))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.m_fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            layoutManager = LinearLayoutManager(activity)
        }

        // Bound to viewLifecycleOwner, so replies stop being parsed once the view is destroyed; it
        // is registered before initList sends the request.
        EventBus.observe(Command118Event::class.java).observe(viewLifecycleOwner) {
            parseCategories(it.body)
        }

        initList()
    }

    private fun initList() {
        categoryAdapter = CategoryListAdapter(context!!).also {
            it.setListener(this)
        }

        requireView().findViewById<RecyclerView>(ViewIds.rcv).apply {
            adapter = categoryAdapter
        }

        showLoading(true)

        // The millisecond timestamp doubles as the request id: a reply echoing 42 at index 0 is
        // used only if this field still holds 42.
        requestTime = Date().time
        App.getInstance().sendSocketGetCategory(requestTime)
    }

    private fun showLoading(loading: Boolean) {
        requireView().findViewById<ProgressBar>(ViewIds.prgLoading).visibility =
            if (loading) View.VISIBLE else View.GONE
    }

    private fun parseCategories(response: String) {
        try {
            val categories = mutableListOf<Category>()
            // Response: [requestTime, status, ..., [[id, name], ...]]
            val root = JsonParser().parse(response)
            val dataArr = root.asJsonArray
            val reqTime = dataArr[0].asLong

            // Only the answer to the latest request with status 1 is used
            if (reqTime == requestTime) {
                val status = dataArr[1].asInt
                if (status == 1) {
                    // Index 2 is skipped; for [42, 1, x, [[3, "Pop"], [7, "Rock"]]] this yields
                    // Category(3, "Pop") and Category(7, "Rock").
                    val categoryArr = dataArr[3].asJsonArray
                    categoryArr.forEach {
                        val item = it.asJsonArray
                        val id = item[0].asInt
                        val name = item[1].asString
                        categories.add(Category(id, name))
                    }
                }
            }

            // Reached even when the time or status doesn't match, in which case the adapter gets
            // an empty list.
            lifecycleScope.launch(Dispatchers.Main) {
                categoryAdapter?.setCategories(categories)
            }

        } catch (e: java.lang.Exception) {
            Log.e(tag, "----- result error", e)
        }

        // Runs after both a completed parse and a caught exception, so any reply hides the
        // spinner.
        showLoading(false)
    }
}
