/*
 * Runs the game screen, which sends numbered commands through the app's shared remote client: one
 * when the screen resumes, another when it pauses, and a third when the rotate button is tapped
 * while connected. Every command is sent with a zero and an empty string after its code. When
 * there is no connection, the tap only shows a short toast. The button's listener is attached once
 * the view exists, from onViewCreated.
 */
package vn.garrifen.ktvremote.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import vn.garrifen.ktvremote.App
import vn.garrifen.ktvremote.R
import vn.garrifen.ktvremote.ViewIds

class GameFragment : Fragment(), View.OnClickListener {
    private val logTag = "GameFragment"

    override fun onPause() {
        super.onPause()
        // Paired with the command sent in onResume. The safe call sends nothing while no remote
        // client exists.
        App.instance.remoteClient?.enqueue(125, 0, "")
    }

    override fun onResume() {
        Log.d(logTag, "----- onResume")
        super.onResume()

        App.instance.remoteClient?.enqueue(124, 0, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d(logTag, "----- onCreateView")
        return inflater.inflate(R.layout.fragment_game, container, false)
    }

    fun setupRotateButton() {
        requireView().findViewById<Button>(ViewIds.btnGameRotate).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        Log.d(logTag, "----- on click")

        when (view?.id) {
            R.id.btnGameRotate -> {
                // The connection flag is read at tap time, so a drop after the screen opened is
                // still caught here. The !! throws if the live value has never been set.
                val isConnect = App.instance.connectedState.value!!

                if (isConnect) {
                    App.instance.remoteClient?.enqueue(126, 0, "")
                } else {
                    Toast.makeText(activity, R.string.not_connect_to_kara_box_yet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(logTag, "----- onViewCreated")

        super.onViewCreated(view, savedInstanceState)

        // Called after the view is created because requireView inside setupRotateButton throws
        // when there is no view yet.
        setupRotateButton()
    }

}
