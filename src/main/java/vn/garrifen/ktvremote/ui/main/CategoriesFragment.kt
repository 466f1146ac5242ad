package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.sendSocketGetCategory
import vn.garrifen.ktvremote.adapter.CategoryAdapter
import vn.garrifen.ktvremote.model.Category
import vn.garrifen.ktvremote.event.Command118Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration
import java.util.Date

/**
 * Shows categories in a 4-column grid. The list is requested when the view is created, and the
 * reply arrives on the EventBus as a Command118Event.
 */
class CategoriesFragment : Fragment(), CategoryAdapter.CategoryListener {

    private val logTag = "CategoriesFragment"

    private var adapter: CategoryAdapter? = null

    /**
     * Epoch millis sent with the last category request. A reply is parsed only if it echoes this
     * same value, so replies to earlier requests are dropped.
     */
    private var searchRequestTime = 0L
    private fun parseCategoryResult(data: String) {
        try {
            val listCategory: ArrayList<Category> = ArrayList()
            val result = JsonParser().parse(data).asJsonArray
            // Reply layout: [0] request time, [1] status, [3] array of [id, name] rows. Index 2 is
            // not read.
            val requestTime = result[0].asLong
            // Only accept the answer to the latest request. An earlier one (the bus replays the
            // last reply to a new screen) neither clears the grid nor hides the spinner.
            if (requestTime != searchRequestTime) return
            val status = result[1].asInt
            if (status == 1) {
                val array = result[3].asJsonArray
                for (element in array) {
                    val row = element.asJsonArray
                    val id = row[0].asInt
                    val name = row[1].asString
                    listCategory.add(Category(id, name))
                }
            }
            // A reply whose status is not 1 posts an empty list, which clears the adapter.
            lifecycleScope.launch(Dispatchers.Main) {
                adapter?.setCategories(listCategory)
            }
        } catch (e: Exception) {
            Log.e(
                logTag,
                "----- " + "result error",
                e
            )
        }
        // Runs after the try/catch, so the spinner is hidden even when the reply fails to parse.
        setLoading(false)
    }

    private fun setLoading(loading: Boolean) {
        val progressBar = requireView().findViewById<ProgressBar>(ViewIds.prgLoading)
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }
    private fun setupRecyclerView() {
        adapter = CategoryAdapter(context!!)
        adapter?.setListener(this)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.adapter = adapter
        setLoading(true)
        // The request is stamped with the time so the reply can be matched to it.
        searchRequestTime = Date().time
        App.instance.sendSocketGetCategory(searchRequestTime)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.layoutManager = GridLayoutManager(activity, 4)
        requireView().findViewById<RecyclerView>(ViewIds.rcv)
            .addItemDecoration(GridSpacingItemDecoration(4, 50, false))

        val remoteResultObserver = Observer<Command118Event> { t ->
            parseCategoryResult(t.body)
        }
        // Bound to viewLifecycleOwner so replies stop arriving once the view is destroyed. This is
        // registered before setupRecyclerView sends the request.
        EventBus.instance.observe(Command118Event::class.java).observe(viewLifecycleOwner, remoteResultObserver)

        setupRecyclerView()

    }

    /**
     * Navigates by posting the destination id, with the category in the bundle under the key
     * "category".
     */
    override fun onCategoryClick(category: Category) {
        val args = Bundle()
        args.putParcelable("category", category)
        EventBus.instance.post(BundleEvent(R.id.songsByCategoryFragment, args))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
