/*
 * Lists SoundCloud items returned by SoundCloudSearchViewModel in a RecyclerView and sends a
 * tapped item to App.sendMediaCommand. A query goes out through viewModel.search. The reply
 * arrives as a Command113Event on the EventBus and is passed to viewModel.onSearchResult, and
 * resultsLiveData then fills the adapter and hides the loading panel. The llLoading panel's
 * visibility works as the in-flight flag: showLoading(true) is called before each search call, and
 * scroll paging waits until a result hides the panel again. Searching needs App.connectedState to
 * be true; until then a connect button and a message are shown, and a switch to true runs a search
 * for the current text.
 */
package vn.garrifen.ktvremote.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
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
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.SoundCloudAdapter
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.event.Command113Event
import vn.garrifen.ktvremote.model2.FooterInfo
import vn.garrifen.ktvremote.model2.MediaInfo
import vn.garrifen.ktvremote.model2.SoundCloud
import vn.garrifen.ktvremote.viewmodel.SoundCloudSearchViewModel

/**
 * Serves as the adapter's item-click listener and as the click listener for btnSearch; both are
 * registered in setupListeners and initAdapter.
 */
class SoundCloudFragment : Fragment(), SoundCloudAdapter.OnItemClickListener, View.OnClickListener {
    private lateinit var viewModel: SoundCloudSearchViewModel
    private lateinit var soundCloudAdapter: SoundCloudAdapter

    /**
     * Showing the panel also hides the no-data panel and clears its message. Hiding the panel
     * leaves the no-data panel as it was, so the result observer must set that panel itself.
     */
    private fun showLoading(loading: Boolean) {
        requireView().findViewById<LinearLayout>(ViewIds.llLoading).visibility =
            if (loading) View.VISIBLE else View.GONE
        if (loading) {
            showNoData(false, "")
        }
    }

    /**
     * Takes the window token of the focused view, or of a new View when nothing has focus.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
    }

    /**
     * Runs before initAdapter in onViewCreated. The observers here use soundCloudAdapter, which
     * works because LiveData only delivers to viewLifecycleOwner once it is started, and by then
     * initAdapter has assigned the adapter.
     */
    private fun setupListeners() {
        // A result replaces the adapter items and hides the loading panel. An empty list shows the
        // no-data panel with its message; a non-empty one hides it.
        viewModel.resultsLiveData.observe(viewLifecycleOwner, object : Observer<List<SoundCloud>> {
            override fun onChanged(songs: List<SoundCloud>) {
                soundCloudAdapter.setItems(songs)
                showLoading(false)
                showNoData(songs.isEmpty(), getString(R.string.no_song_data))
            }
        })
        EventBus.getInstance().observe(Command113Event::class.java)
            .observe(viewLifecycleOwner, object : Observer<Command113Event> {
                override fun onChanged(event: Command113Event) {
                    // The raw code and result go to the view model; the parsed list comes back
                    // through resultsLiveData above.
                    viewModel.onSearchResult(event.code, event.result)
                }
            })
        requireView().findViewById<RecyclerView>(ViewIds.rcv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An empty list has nothing to page through, and this check keeps itemCount - 1
                // from reaching -1.
                if (recyclerView.adapter!!.itemCount == 0) {
                    return
                }
                val layoutManager: LinearLayoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                val positionView = layoutManager.findLastVisibleItemPosition()
                // Load the next page once the last item is visible and nothing is loading
                if (positionView != RecyclerView.NO_POSITION) {
                    // Uses >= rather than ==. For example, with 20 items and position 19 visible,
                    // 19 >= 19 sends a request with the current text and true as the second
                    // argument.
                    if (positionView >= recyclerView.adapter!!.itemCount - 1) {
                        val loading =
                            requireView().findViewById<LinearLayout>(ViewIds.llLoading).visibility == View.VISIBLE
                        if (!loading) {
                            showLoading(true)
                            viewModel.search(
                                requireView().findViewById<EditText>(ViewIds.edtSearch)
                                    .text.toString(),
                                true
                            )
                        }
                    }
                }
            }
        })
        requireView().findViewById<ImageButton>(ViewIds.btnSearch).setOnClickListener(this)
        requireView().findViewById<EditText>(ViewIds.edtSearch)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search()
                    }
                    // Returning false lets the editor's default action handling run after
                    // search().
                    return false
                }
            })
        requireView().findViewById<EditText>(ViewIds.edtSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Reads the field itself rather than s. The clear icon shows only while the
                    // text is non-empty; for example, it hides again after imvClearSearch empties
                    // the field.
                    if (requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString().length == 0) {
                        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).visibility =
                            View.VISIBLE
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })
        requireView().findViewById<RecyclerView>(ViewIds.rcv).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false leaves the touch to the RecyclerView, so scrolling and item
                // clicks still work after the keyboard is hidden.
                hideKeyboard()
                return false
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showKeyboard(requireView().findViewById<EditText>(ViewIds.edtSearch))
            }
        })
        requireView().findViewById<ImageView>(ViewIds.imvClearSearch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Emptying the field fires onTextChanged, which hides this icon; the keyboard then
                // reopens on the empty field.
                requireView().findViewById<EditText>(ViewIds.edtSearch).setText("")
                showKeyboard(requireView().findViewById<EditText>(ViewIds.edtSearch))
            }
        })
        App.getInstance().mediaListLive.observe(viewLifecycleOwner, object : Observer<List<MediaInfo>> {
            override fun onChanged(t: List<MediaInfo>?) {
                // The new value is ignored; any change to the media list or footer info just calls
                // notifyDataSetChanged() on the adapter.
                soundCloudAdapter.notifyDataSetChanged()
            }
        })
        App.getInstance().footerInfoLive.observe(viewLifecycleOwner, object : Observer<FooterInfo> {
            override fun onChanged(t: FooterInfo?) {
                soundCloudAdapter.notifyDataSetChanged()
            }
        })
        // Once the box is reachable, hide the connect button and run the current search
        App.getInstance().connectedState.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                // Only a true value acts, and a later false changes nothing here. LiveData gives a
                // new observer its latest value, so a box that is already connected triggers this
                // search as soon as the view starts. The call passes false as its second argument,
                // unlike the paging call.
                if(t){
                    requireView().findViewById<Button>(ViewIds.btnConnect).visibility = View.GONE
                    showLoading(true)
                    viewModel.search(requireView().findViewById<EditText>(ViewIds.edtSearch).text.toString(), false)
                }
            }
        })
        requireView().findViewById<Button>(ViewIds.btnConnect).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                openWifiPicker()
            }
        })
    }

    private fun openWifiPicker(){
        // Starts the system Wi-Fi picker through its action string, with three boolean extras set
        // to true.
        val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK").apply {
            putExtra("only_access_points", true)
            putExtra("extra_prefs_show_button_bar", true)
            putExtra("wifi_enable_next_on_connect", true)
        }
        startActivity(intent)
    }

    private fun search() {
        hideKeyboard()
        val edtSearch: EditText = requireView().findViewById<EditText>(ViewIds.edtSearch)
        val keyword: String = edtSearch.text.toString()
        // The search is skipped when the text equals viewModel.keyword, so resubmitting the same
        // query does nothing. It is also skipped when connectedState is false or has no value yet,
        // because null == true is false.
        if (keyword != viewModel.keyword && App.getInstance().connectedState.value == true) {
            showLoading(true)
            viewModel.search(keyword, false)
        }
    }

    private fun initAdapter() {
        // activity!! relies on the fragment being attached, which holds while onViewCreated runs.
        soundCloudAdapter = SoundCloudAdapter(activity!!.applicationContext)
        soundCloudAdapter.setOnItemClickListener(this)
        val rcv = requireView().findViewById<RecyclerView>(ViewIds.rcv)
        rcv.setAdapter(soundCloudAdapter)
        // "Not connected" covers both false and no value yet. The connect button and message stay
        // until connectedState turns true, since only that branch of the observer hides the
        // button.
        if(App.getInstance().connectedState.value != true){
            requireView().findViewById<Button>(ViewIds.btnConnect).visibility = View.VISIBLE
            showNoData(true, getString(R.string.not_connect_to_kara_box_yet))
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btnSearch) {
            search()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sound_cloud, container, false)
    }

    /**
     * The layout manager is set first because the scroll listener in setupListeners casts it to
     * LinearLayoutManager. viewModel is assigned before both calls because both use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.rcv)
            .setLayoutManager(LinearLayoutManager(activity))
        viewModel =
            ViewModelProvider(this).get(SoundCloudSearchViewModel::class.java)
        setupListeners()
        initAdapter()
    }

    override fun onItemClick(soundCloud: SoundCloud) {
        hideKeyboard()
        // The item's id, turned into a string, fills both the second and fifth arguments. The
        // fourth argument is empty, and the uploader's username comes last.
        val info =
            MediaInfo(7, soundCloud.id.toString(), soundCloud.title, "", soundCloud.id.toString(), soundCloud.user.username)
        App.getInstance().sendMediaCommand(info)
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
        // Moves the caret to the end so typing continues after the existing text.
        editText.setSelection(editText.text.length)
    }

    private fun showNoData(show: Boolean, reason: String){
        requireView().findViewById<LinearLayout>(ViewIds.llNoData).visibility = if(show) View.VISIBLE else View.GONE
        // The message is set even when the panel is hidden; showLoading(true) passes an empty
        // string and so clears it.
        requireView().findViewById<TextView>(ViewIds.tvNoData).setText(reason)
    }
}
