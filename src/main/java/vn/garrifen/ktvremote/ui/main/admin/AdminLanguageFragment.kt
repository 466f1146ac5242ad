/*
 * Shows the admin language choice between Vietnamese and English and keeps it in step with the box
 * over the remote client. When the view is created, the rows are wired up and highlighted from the
 * app config. Each resume sends request 42, and the Command42Event reply re-highlights whichever
 * row the box reports. Tapping a row only highlights it and stores its code. Save sends request 43
 * with that code, and the Command43Event reply either shows a failure toast or applies the
 * language app-wide.
 */
package vn.garrifen.ktvremote.ui.main.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds
import vn.garrifen.ktvremote.event.Command42Event
import vn.garrifen.ktvremote.event.Command43Event
import vn.garrifen.ktvremote.p.EventBus
import vn.garrifen.ktvremote.p.RouteWithArgs
import vn.garrifen.ktvremote.getString2

class AdminLanguageFragment : BaseAdminFragment(), View.OnClickListener {

    /**
     * Used only as the error log tag; because this private val is always set, the SMCLog fallback
     * in the catch blocks never applies.
     */
    private val tag: String? = "AdminLanguageFragment"

    /**
     * Code that Save sends. Only highlightLanguage sets it, and only for "en" or "vi", so it stays
     * empty until one of those is highlighted.
     */
    private var language = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_languages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        // The locally stored language is shown first; the box's answer to request 42, sent in
        // onResume, may then replace it.
        loadLanguage()
    }

    override fun onResume() {
        super.onResume()
        // Ask the box for its current admin language
        App.instance.remoteClient?.enqueue(42)
    }

    private fun setupListeners() {
        //EventBus listener
        if (activity != null) {
            EventBus.instance.observe(Command42Event::class.java).observe(viewLifecycleOwner) {
                // The observers are bound to this view and go with it. The resumed check keeps
                // replies from changing this view while it is not in front.
                if (resumed) {
                    onAdminLanguage(it.body)
                }
            }

            EventBus.instance.observe(Command43Event::class.java).observe(viewLifecycleOwner) {
                if (resumed) {
                    setLanguage(it.body)
                }
            }
        }

        requireView().findViewById<RelativeLayout>(ViewIds.rlBack).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlTiengViet).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.rlEnglish).setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.btnSave).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // Matches the clicked view by comparing it with each view looked up again from the view
        // tree; a view not listed falls through with no effect.
        when (view) {
            requireView().findViewById<RelativeLayout>(ViewIds.rlBack) -> {
                EventBus.instance.post(RouteWithArgs("general"))
            }
            requireView().findViewById<RelativeLayout>(ViewIds.rlTiengViet) -> {
                highlightLanguage("vi")
            }
            requireView().findViewById<RelativeLayout>(ViewIds.rlEnglish) -> {
                highlightLanguage("en")
            }
            requireView().findViewById<Button>(ViewIds.btnSave) -> {
                saveLanguageToServer()
            }
        }
    }

    private fun loadLanguage() {
        // This reset is needed because highlightLanguage clears the rows only when the code
        // matches; with a stored code other than en or vi, both rows stay cleared.
        resetLanguageSelection()
        highlightLanguage(App.instance.appConfig.language)
    }

    private fun highlightLanguage(language: String) {
        // Only en and vi are handled. Any other code, such as a box reply of fr, leaves both the
        // rows and the language field untouched.
        when (language) {
            "en" -> {
                resetLanguageSelection()

                requireView().findViewById<RelativeLayout>(ViewIds.rlEnglish)
                    .setBackgroundResource(R.drawable.btn_admin_05_checkbox_highlighted)
                requireView().findViewById<ImageView>(ViewIds.imvEnglish).setVisibility(View.VISIBLE)

                this.language = language
            }
            "vi" -> {
                resetLanguageSelection()

                requireView().findViewById<RelativeLayout>(ViewIds.rlTiengViet)
                    .setBackgroundResource(R.drawable.btn_admin_05_checkbox_highlighted)
                requireView().findViewById<ImageView>(ViewIds.imvTiengViet).setVisibility(View.VISIBLE)

                this.language = language
            }
        }
    }

    private fun resetLanguageSelection() {
        requireView().findViewById<RelativeLayout>(ViewIds.rlTiengViet)
            .setBackgroundResource(R.drawable.btn_admin_05_checkbox_normal)
        // INVISIBLE rather than GONE keeps the check mark's space, so the rows don't shift when
        // the selection changes.
        requireView().findViewById<ImageView>(ViewIds.imvTiengViet).setVisibility(View.INVISIBLE)

        requireView().findViewById<RelativeLayout>(ViewIds.rlEnglish)
            .setBackgroundResource(R.drawable.btn_admin_05_checkbox_normal)
        requireView().findViewById<ImageView>(ViewIds.imvEnglish).setVisibility(View.INVISIBLE)
    }

    private fun saveLanguageToServer() {
        // Send the selected language to the box
        App.instance.remoteClient?.enqueue(
            43,
            0,
            language
        )
    }

    private fun onAdminLanguage(body: String) {
        Log.d("SMCLog", "----- onAdminLanguage body: $body")
        // requireView throws when the view is gone, so this try keeps a late reply from crashing
        // and only logs it.
        try {
            highlightLanguage(body)

        } catch (e: Exception) {
            Log.e(tag ?: "SMCLog", "----- error: ", e)
        }
    }

    private fun setLanguage(body: String) {
        Log.d("SMCLog", "----- onAdminSetLanguage body: $body")
        try {
            // An empty body or "0" from the box counts as a failed save. Any other body is taken
            // as the saved code: for example, "en" re-highlights English and switches the app to
            // English.
            if (body.isEmpty() || body == "0") {
                Toast.makeText(activity, getString2(R.string.save_failed), Toast.LENGTH_SHORT)
                    .show()

            } else {
                resetLanguageSelection()
                highlightLanguage(body)
                // Applies the code app-wide as a manual choice; this runs even when
                // highlightLanguage ignored the code.
                App.instance.setLanguage(body, isManual = true)

                Toast.makeText(
                    activity,
                    getString2(R.string.save_successfully),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Log.e(tag ?: "SMCLog", "----- error: ", e)
        }
    }
}
