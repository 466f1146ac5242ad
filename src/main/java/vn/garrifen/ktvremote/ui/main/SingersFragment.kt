/*
 * Shows a searchable grid of singers, six per row, filled from SingerSearchViewModel. Typing, the
 * keyboard search key and scrolling to the last item each call viewModel.search with the current
 * text: false starts a new search and true asks for the next page. Results arrive through
 * singersLiveData, and the isLoading flag decides whether they go into the existing adapter or a
 * newly built one. Bodies of Command117Event from the event bus are passed to viewModel.onResult.
 * Tapping a singer posts a BundleEvent that carries the singer for R.id.songsSingerFragment.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SingerAdapter
import vn.garrifen.ktvremote.model.Singer
import vn.garrifen.ktvremote.event.Command117Event
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration
import vn.garrifen.ktvremote.viewmodel.SingerSearchViewModel

/**
 * Implementing the adapter's click interface lets each SingerAdapter built here take this fragment
 * as its listener.
 */
class SingersFragment : Fragment(), SingerAdapter.OnSingerClickListener {

    private lateinit var viewModel: SingerSearchViewModel
    private lateinit var adapter: SingerAdapter
    /**
     * Both the grid layout manager and the spacing decoration read this value, so the two always
     * agree on the column count.
     */
    private val spanCount = 6

    /**
     * This flag is true only while a next-page request from the scroll listener is pending, and
     * the results observer clears it again.
     */
    private var isLoading = false
    /**
     * This holds the text last submitted with the keyboard search key; typing does not change it.
     */
    private var searchText = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_singers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager =
            GridLayoutManager(activity, spanCount)
        requireView().findViewById<RecyclerView>(ViewIds.rcv)
            .addItemDecoration(GridSpacingItemDecoration(spanCount, 50, false))

        // Because the provider is scoped to this fragment, the view model, and any search results
        // it holds, outlive a recreated view.
        viewModel = ViewModelProvider(this)[SingerSearchViewModel::class.java]

        observeViewModel()
        initAdapter()
    }

    private fun observeViewModel() {
        // The observer is tied to the view's lifecycle, so it runs only while the view is started
        // and stops when the view is destroyed.
        viewModel.singersLiveData.observe(viewLifecycleOwner, Observer { results ->
            if (isLoading) {
                // For a paging response the adapter and its scroll position are kept, so the list
                // grows in place.
                isLoading = false
            } else {
                // Any other response gets a fresh adapter, so a new search shows its results from
                // the top of the list.
                adapter = SingerAdapter(activity!!.applicationContext!!).apply {
                    listener = this@SingersFragment
                }
                requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter
            }
            adapter.singers = results
            showLoading(false)

            // The no-data panel is shown only when a result list arrives empty; showLoading hides
            // it again at the start of the next search.
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility =
                if (results.isNotEmpty()) View.GONE else View.VISIBLE
        })

        // Bodies posted as Command117Event go to the view model; observation stops when this view is
        // destroyed.
        EventBus.instance.observe(Command117Event::class.java)
            .observe(viewLifecycleOwner, Observer { event ->
                viewModel.onResult(event.body)
            })

        requireView().findViewById<EditText>(ViewIds.edtSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // This runs on every edit, including the setText("") from the clear button, so
                // clearing the field also starts a search for empty text.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString()
                            .isEmpty()
                    ) {
                        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility =
                            View.VISIBLE
                    }

                    showLoading(true)
                    viewModel.search(
                        requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(),
                        false
                    )
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        // The cast to LinearLayoutManager works because GridLayoutManager extends it.
        requireView().findViewById<RecyclerView>(ViewIds.rcv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // With an empty list, itemCount - 1 is -1, so the check below could never match;
                // returning early skips it.
                if (recyclerView.adapter!!.itemCount == 0) {
                    return
                }
                val lastVisiblePosition =
                    (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Load the next page once the end of the list is reached and nothing is loading
                if (lastVisiblePosition != RecyclerView.NO_POSITION && lastVisiblePosition == recyclerView.adapter!!.itemCount - 1 && !isLoading) {
                    // Set loading state to true
                    isLoading = true
                    // For example, with 30 items loaded and position 29 visible, one page request
                    // is sent, and isLoading blocks further requests until results arrive.
                    viewModel.search(
                        requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(),
                        true
                    )
                }
            }
        })

        requireView().findViewById<RecyclerView>(ViewIds.rcv)
            .setOnTouchListener { v, event ->
                hideKeyboard()
                // Returning false leaves the touch unconsumed, so the list still scrolls after the
                // keyboard is hidden.
                return@setOnTouchListener false
            }

        requireView().findViewById<LinearLayout>(ViewIds.llSearch).setOnClickListener {
            showKeyboard(requireView().findViewById<EditText>(ViewIds.edtSearch))
        }

        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).setOnClickListener {
            requireView().findViewById<EditText>(ViewIds.edtSearch).setText("")
            showKeyboard(requireView().findViewById<EditText>(ViewIds.edtSearch))
        }

        requireView().findViewById<EditText>(ViewIds.edtSearch).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search key starts a search only when the text differs from the last text
                // submitted with that key, so pressing it twice on the same text sends one
                // request.
                if (searchText != requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString()) {
                    searchText =
                        requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString()
                    hideKeyboard()
                    showLoading(true)
                    viewModel.search(
                        requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(),
                        false
                    )
                }
            }
            // Returning false lets the default handling of the editor action run as well.
            return@setOnEditorActionListener false
        }
    }

    private fun initAdapter() {
        adapter = SingerAdapter(activity!!.applicationContext!!).apply {
            listener = this@SingersFragment
        }
        requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = adapter

        // This first search uses whatever text the field holds, which is empty on a fresh view.
        showLoading(true)
        viewModel.search(
            requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(),
            false
        )
    }

    private fun showKeyboard(edt: EditText) {
        edt.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT)

        // This puts the cursor after the last character, so any new typing is appended to the
        // existing text.
        edt.setSelection(edt.text.length)
    }

    private fun hideKeyboard() {
        val im =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val view = activity?.currentFocus
        // Fall back to a fresh view when nothing has focus
        im.hideSoftInputFromWindow((view ?: View(activity)).windowToken, 0)
    }

    override fun onItemClick(singer: Singer) {
        val bundle = Bundle().apply {
            // The songs screen reads the singer back from this bundle under the key "singer".
            putParcelable("singer", singer)
        }

        EventBus.instance.post(BundleEvent(R.id.songsSingerFragment, bundle));
    }

    private fun showLoading(isShow: Boolean) {
        requireView().findViewById<ProgressBar>(ViewIds.prgLoading).visibility =
            if (isShow) View.VISIBLE else View.GONE

        // The no-data panel is hidden while loading but not shown again here when loading ends;
        // only the results observer decides that.
        if (isShow) {
            requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = View.GONE
        }
    }
}
