/*
 * Shows the loading-progress layout in an AlertDialog whose window is full-screen, transparent and
 * not dismissed by touches outside it. Callers create it through newInstance and show it as a
 * DialogFragment.
 */
package com.velnenor.album.cinema.common.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import com.velnenor.album.cinema.R

class LoadingProgressFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): LoadingProgressFragment {
            return LoadingProgressFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setView(R.layout.fragment_loading_progress)
        return builder.create().apply {
            // Setting the same flag as both value and mask turns on full-screen without changing
            // any other window flag.
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // This only stops outside touches from closing the dialog; the back key is not blocked
            // here.
            setCanceledOnTouchOutside(false)
        }
    }
}
