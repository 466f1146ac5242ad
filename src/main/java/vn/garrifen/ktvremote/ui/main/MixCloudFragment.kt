/*
 * Shows a searchable, paged list of MixCloud results and sends the tapped item to App.instance as
 * a media command. A search starts from the search button, the keyboard's search action, a change
 * to connected, or scrolling to the last row, and each one calls viewModel.search. Replies come
 * back as Command114Event on the EventBus and are passed to viewModel.onSearchResult; the view
 * then reads the list from resultsLiveData into the adapter. The loading panel's visibility is the
 * only busy flag: setLoading(true) comes before each search, and setLoading(false) runs when
 * results arrive. The LiveData observers are added before setupRecyclerView assigns
 * mixCloudAdapter, but LiveData only delivers once the view lifecycle is started, so the adapter
 * is set by then.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.adapter.MixCloudAdapter
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command114Event
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.MixCloud
import vn.garrifen.ktvremote.viewmodel.MixCloudSearchViewModel

/**
 * Acts as the adapter's item-click listener and as the click listener for the search button.
 */
class MixCloudFragment : Fragment(), MixCloudAdapter.OnItemClickListener, View.OnClickListener {
    private lateinit var viewModel: MixCloudSearchViewModel
    /**
     * Set in setupRecyclerView; the results, media-list and footer observers all use it.
     */
    private lateinit var mixCloudAdapter: MixCloudAdapter
    private val logTag: String = "MixCloudFragment"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mix_cloud, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager must be a LinearLayoutManager, because the scroll listener casts to
        // it to find the last visible row.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rcv)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // Scoped to the fragment, not its view, so the keyword and loaded pages outlive a rebuilt
        // view.
        viewModel = ViewModelProvider(this).get(MixCloudSearchViewModel::class.java)
        observeViewModel()
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Hides the keyboard first, then passes the item's name, url and user name to App.instance
     * with fixed leading values.
     */
    override fun onItemClick(mixCloud: MixCloud) {
        hideKeyboard()
        App.instance.sendMediaCommand(
            MediaInfo(
                8, "0", mixCloud.name, "", mixCloud.url, mixCloud.user.name
            )
        )
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnSearch -> {
                runSearch()
            }
        }
    }

    /**
     * Showing the loading panel also hides the no-data panel; hiding it leaves the no-data panel
     * for the caller to set.
     */
    private fun setLoading(loading: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility = if (loading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (loading) showNoData(false, "")
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view, a new View created only to supply a window token takes its place.
        val focusedView = activity?.currentFocus ?: View(requireContext())
        inputMethodManager.hideSoftInputFromWindow(
            focusedView.windowToken,
            0
        )
    }

    private fun observeViewModel() {
        // Each result list replaces the adapter's items; an empty list shows the no-song message
        // under the list.
        viewModel.resultsLiveData.observe(viewLifecycleOwner, Observer { results ->
            mixCloudAdapter.items = results
            setLoading(false)
            showNoData(results.isEmpty(), getString(R.string.no_song_data))
        })
        // Search replies come back as this event, and the view model turns its code and result
        // into a new resultsLiveData value.
        EventBus.instance.observe(Command114Event::class.java)
            .observe(viewLifecycleOwner, Observer {
                viewModel.onSearchResult(it.code, it.result)
            })

        // Loads the next page once the list is scrolled to its last item
        requireView().findViewById<RecyclerView>(R.id.rcv).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Never null here, since setupRecyclerView assigns the adapter during
                    // onViewCreated.
                    val adapter = recyclerView.adapter!!
                    if (adapter.itemCount == 0) {
                        return
                    }
                    val layoutManager: LinearLayoutManager =
                        recyclerView.layoutManager as LinearLayoutManager
                    val visibility =
                        requireView().findViewById<LinearLayout>(R.id.llLoading).visibility
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                        return
                    }
                    // With 20 rows, the next page is asked for once row index 19 is visible, as 19
                    // >= 20 - 1.
                    if (lastVisibleItemPosition >= adapter.itemCount - 1) {
                        // While the loading panel is shown a search or page is running, so scrolling
                        // to the end then must not also ask for the next page.
                        if (visibility != View.VISIBLE) {
                            setLoading(true)
                            // isLoadMore asks for the page after the ones already shown, using the
                            // current box text.
                            viewModel.search(
                                requireView().findViewById<EditText>(
                                    R.id.edtSearch
                                ).text.toString(), isLoadMore = true
                            )
                        }
                    }
                }
            }
        )
        requireView().findViewById<ImageButton>(
            R.id.btnSearch
        ).setOnClickListener(this)
        requireView().findViewById<EditText>(
            R.id.edtSearch
        ).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch()
            }
            false
        }
        requireView().findViewById<EditText>(R.id.edtSearch).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int){}

                // The clear icon shows only while the box has text, e.g. GONE for "" and VISIBLE
                // for "a".
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val searchText = requireView().findViewById<EditText>(R.id.edtSearch).text.toString()
                    requireView().findViewById<ImageView>(R.id.imvClearSearch).visibility = if (searchText.isEmpty()) View.GONE else View.VISIBLE
                }

                override fun afterTextChanged(s: Editable?) {

                }


            }
        )
        // Returning false lets the list still scroll and deliver item clicks after the keyboard is
        // hidden.
        requireView().findViewById<RecyclerView>(R.id.rcv).setOnTouchListener(object :View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideKeyboard()
                return false
            }

        })

        // Tapping anywhere on the search bar focuses the text box and opens the keyboard.
        requireView().findViewById<LinearLayout>(R.id.llSearch).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showKeyboard(requireView().findViewById(R.id.edtSearch))
            }

        })

        requireView().findViewById<ImageView>(R.id.imvClearSearch).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Clearing the text only hides the clear icon through the watcher; it does not
                // start a search.
                requireView().findViewById<EditText>(R.id.edtSearch).setText("")
                showKeyboard(requireView().findViewById(R.id.edtSearch))
            }

        })
        // Changes to the App's media list or footer info rebind every visible row.
        App.instance.mediaListLive.observe(viewLifecycleOwner) {
            mixCloudAdapter.notifyDataSetChanged()
        }
        App.instance.footerInfoLive.observe(viewLifecycleOwner) {
            mixCloudAdapter.notifyDataSetChanged()
        }
        // Each true value hides the connect button and reloads the first page for the current
        // text, even an empty one; false changes nothing.
        App.instance.connectedState.observe(viewLifecycleOwner) {
            if (it) {
                Log.d(
                    "SMCLog",
                    "----- " + "App.instance.connectedState.observe(viewLifecycleOwner"
                )
                requireView().findViewById<Button>(R.id.btnConnect).visibility = View.GONE
                setLoading(true)
                viewModel.search(
                    requireView().findViewById<EditText>(
                        R.id.edtSearch
                    ).text.toString(), false
                )
            }
        }
        requireView().findViewById<Button>(R.id.btnConnect).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                openWifiPicker()
            }

        })
    }

    private fun openWifiPicker() {
        // Opens the system Wi-Fi picker by action string, with extras that ask for access points
        // only and a button bar.
        val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")

        intent.putExtra("only_access_points", true)
        intent.putExtra("extra_prefs_show_button_bar", true)
        intent.putExtra("wifi_enable_next_on_connect", true)

        startActivity(intent)
    }

    private fun runSearch() {
        Log.d(logTag, "----- " + "run search")
        hideKeyboard()
        // Runs only when the text differs from viewModel.keyword and the box is connected;
        // pressing search twice on "abc" loads once.
        if (requireView().findViewById<EditText>(R.id.edtSearch).text.toString() != viewModel.keyword
            && App.instance.connectedState.value == true
        ) {
            setLoading(true)
            // false starts from the first page, unlike the scroll listener's load-more call.
            viewModel.search(
                requireView().findViewById<EditText>(R.id.edtSearch).text.toString(), false
            )
        }
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rcv)
        // The adapter gets the application context, so it holds no reference to the activity.
        mixCloudAdapter = MixCloudAdapter(requireActivity().applicationContext)
        mixCloudAdapter.listener = this
        recyclerView.adapter = mixCloudAdapter
        // When connected, the list is filled by the connectedState observer instead.
        if (App.instance.connectedState.value == true) {
            Log.d(
                "SMCLog",
                "----- " + "App.instance.isConnectedKtvBox.value"
            )
        } else {
            // Offline, the connect button and a not-connected message take the place of results.
            requireView().findViewById<Button>(R.id.btnConnect).visibility = View.VISIBLE
            showNoData(true, getString(R.string.not_connect_to_kara_box_yet))
        }
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        // Moves the caret to the end of the text so typing adds to the existing keyword.
        editText.setSelection(editText.text.length)
    }

    private fun showNoData(show: Boolean, message: String) {
        requireView().findViewById<LinearLayout>(R.id.llNoData).visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The message is set even when the panel is hidden; callers pass "" in that case.
        requireView().findViewById<TextView>(R.id.tvNoData).text = message
    }
}
