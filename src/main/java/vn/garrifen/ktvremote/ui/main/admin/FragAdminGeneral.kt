/*
 * Shows the admin settings menu as a four-column grid of icon tiles and turns a tile tap into a
 * navigation event on the app's EventBus. onViewCreated rebuilds the item list, gives it to an
 * ItemListAdapter and registers this fragment as the item listener. onItemClick then posts a
 * RouteWithArgs carrying the tile's type string. The diagnostic tile is the exception: it posts a
 * BundleEvent that names a navigation destination id.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.adapter.ItemListAdapter
import vn.garrifen.ktvremote.p.BundleEvent
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.getString2
import vn.garrifen.ktvremote.model2.GeneralConfigItem
import vn.garrifen.ktvremote.view.GridSpacingItemDecoration

class FragAdminGeneral : Fragment(), View.OnClickListener, ItemListAdapter.ItemListener {

    /**
     * The list lives as long as the fragment instance and is reused when the view is rebuilt,
     * which is why onViewCreated clears it first.
     */
    private var items: MutableList<GeneralConfigItem> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_admin_general, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The four columns here must match the span count given to GridSpacingItemDecoration on
        // the next line.
        this.requireView().findViewById<RecyclerView>(ViewIds.rcv).layoutManager = GridLayoutManager(this.activity, 4)
        this.requireView().findViewById<RecyclerView>(ViewIds.rcv).addItemDecoration(GridSpacingItemDecoration(4, 50, false))

        // A view made again for this same page starts from an empty list.
        items.clear()
        // Each item pairs a type key, an icon and a label. The key is what onItemClick posts, so
        // it must match the route names the receiver expects, such as the "online music" key that
        // AdminYoutubeFragment posts to go back.
        items.add(GeneralConfigItem("audio settings", R.drawable.icon_admin_category_audio_normal, getString(R.string.sound_config)))
        items.add(GeneralConfigItem("welcome text", R.drawable.icon_admin_category_cauhinhchuchay_normal, getString(R.string.run_text_screen)))
        items.add(GeneralConfigItem("language", R.drawable.icon_admin_category_language_normal, getString(R.string.languages)))
        items.add(GeneralConfigItem("online music", R.drawable.icon_admin_category_online_normal, "Online"))
        items.add(GeneralConfigItem("other setting", R.drawable.icon_admin_setting_other_normal, getString(R.string.other_settings)))
        items.add(GeneralConfigItem("diagnostic", R.drawable.icon_admin_diagnostic_normal, getString2(R.string.diagnostic)))
        items.add(GeneralConfigItem("record setting", R.drawable.icon_admin_recording_normal, getString(R.string.record_settings)))
        items.add(GeneralConfigItem("yserver", R.drawable.icon_admin_setting_yserver_normal, "YServer"))

        // context!! throws when the fragment is detached, but onViewCreated runs while it is
        // attached.
        val itemAdapter = ItemListAdapter(this.context!!)
        itemAdapter.setItems(items)
        itemAdapter.setListener(this)
        this.requireView().findViewById<RecyclerView>(ViewIds.rcv).adapter = itemAdapter
    }

    override fun onItemClick(item: GeneralConfigItem) {
        // Branches on a Boolean, which is false for every type except "diagnostic".
        when (item.type == "diagnostic") {
            false -> {
                EventBus.instance.post(RouteWithArgs(item.type))
            }
            else -> {
                // The diagnostic page is opened by destination id with an empty Bundle, not by a
                // route key.
                EventBus.instance.post(BundleEvent(R.id.adminDiagnosticFragment,
                    Bundle()
                ))
            }
        }
    }

    override fun onClick(v: View?) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
