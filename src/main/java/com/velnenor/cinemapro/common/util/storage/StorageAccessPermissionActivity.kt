/*
 * Guides the user through granting the app lasting read and write access to an internal or SD card
 * storage root through the system folder picker, then reports the outcome to the calling Activity.
 * onCreate reads the StorageType extra, registers a StorageBroadcastReceiver and shows an
 * allow-access dialog. The positive button opens ACTION_OPEN_DOCUMENT_TREE at that root, and
 * onActivityResult either keeps the granted permission or shows a not-available dialog. Dialogs
 * lead from one to the next through their button listeners until one calls finish with RESULT_OK
 * or RESULT_USER_CANCEL. currentShownDialog and currentDialogType are set together when a dialog
 * is shown and are read when it is dismissed.
 */
package com.velnenor.cinemapro.common.util.storage

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnenor.cinemapro.common.R
import com.velnenor.cinemapro.common.util.CamLog
import com.velnenor.cinemapro.common.util.idd.IddUtilCommon

/**
 * Empty Activity that takes care of the storage access permission request.
 *
 * User grants access to the storage via this Activity, helped by an [AlertDialog].
 * Result of granting returns to this Activity, and is later passed to the caller Activity.
 */
class StorageAccessPermissionActivity : AppCompatActivity() {

    /**
     * Held so that onDestroy can unregister the receiver that onCreate registered.
     */
    private var receiver: StorageBroadcastReceiver? = null
    /**
     * Stays INTERNAL when the launching intent carries no StorageType extra.
     */
    private var storageType = StorageType.INTERNAL
    private var currentDialogType: DialogType? = null
    /**
     * Non-null only while a dialog shown by showMessageDialog is open; dismissDialog and finish
     * clear it.
     */
    private var currentShownDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_layout)
        // A missing extra keeps the INTERNAL default rather than failing.
        intent.getSerializableExtra(CINEMA_PRO_STORAGE_TYPE_KEY,
                StorageType::class.java)?.let { storageType = it }
        // If the storage is unmounted while this screen is open, the open dialog is closed and the
        // caller receives RESULT_USER_CANCEL.
        val stReceiver = StorageBroadcastReceiver(this,
                object: StorageBroadcastReceiver.Listener {
                    override fun onMounted() {}

                    override fun onUnmounted() {
                        dismissDialog()
                        finish(RESULT_USER_CANCEL)
                    }
                })
        stReceiver.register()
        receiver = stReceiver

        // UNKNOWN returns before any dialog is shown, so only INTERNAL and EXTERNAL_CARD start the
        // flow.
        val permissionDialog = when (storageType) {
            StorageType.INTERNAL ->
                DialogType.ALLOW_ACCESS_INTERNAL
            StorageType.EXTERNAL_CARD ->
                DialogType.ALLOW_ACCESS_SD_CARD
            else -> {
                return
            }
        }
        showMessageDialog(permissionDialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        receiver?.unregister()
    }

    @Suppress("NestedBlockDepth")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (CamLog.DEBUG) {
            CamLog.d("onActivityResult :" +
                    "[request code=$requestCode, result code=$resultCode]")
        }
        when (requestCode) {
            REQUEST_CODE_STORAGE_ACCESS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result without a tree URI ends handling here, and no follow-up
                    // dialog is shown.
                    val uri = data?.data ?: return
                    // The grant is accepted only if the user picked the expected root for this
                    // storage type; picking a subfolder or another volume gives a different tree
                    // id and falls through to the not-available dialog.
                    if (DocumentsContract.getTreeDocumentId(uri) ==
                            StorageUtil.getCinemaStorageRootId(this, storageType)) {
                        // Taking a persistable grant keeps read and write access to the tree after
                        // this Activity finishes.
                        contentResolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )

                        CamLog.d("Persistent URI =$uri")

                        // For an SD card, success is reported only after the user presses OK on
                        // the recommendation dialog.
                        if (storageType == StorageType.EXTERNAL_CARD) {
                            showMessageDialog(DialogType.RECOMMEND_SD_CARD)
                        } else {
                            finish(Activity.RESULT_OK)
                        }
                        return
                    }
                }
                // Reached on cancel, on a result other than RESULT_OK, or when the picked tree is
                // not the expected root.
                val permissionDialog = when (storageType) {
                    StorageType.INTERNAL ->
                        DialogType.NOT_AVAILABLE_STORAGE_INTERNAL
                    StorageType.EXTERNAL_CARD ->
                        DialogType.NOT_AVAILABLE_STORAGE_SD_CARD
                    else -> {
                        return
                    }
                }
                showMessageDialog(permissionDialog)
            }
        }
    }

    /**
     * Send result as [resultCode] to caller Activity and finish this Activity.
     */
    private fun finish(resultCode: Int) {
        // An empty Intent is sent; the caller learns the outcome from resultCode alone.
        setResult(resultCode, Intent())
        finishAndRemoveTask()
        currentShownDialog = null
    }

    private fun showMessageDialog(dialogType: DialogType) {
        if (CamLog.DEBUG) {
            CamLog.d("Show storage access permission dialog : $dialogType")
        }
        val dialogLayout = LayoutInflater.from(this).inflate(
                R.layout.dialog_access_permission, null) ?: return
        val dialogMessageView = dialogLayout.
                findViewById<TextView>(R.id.alert_dialog_header_txt)
        // Message ids are joined with newlines, so RECOMMEND_SD_CARD with two ids shows
        // "body\nnote".
        var message = dialogLayout.resources.
                getString(dialogType.messageIds.first())
        if (dialogType.messageIds.size > 1) {
            for (i in 1 until dialogType.messageIds.size) {
                message += "\n"
                message += dialogLayout.resources.getString(dialogType.messageIds[i])
            }
        }
        dialogMessageView.text = message
        val builder = AlertDialog.Builder(this,
                R.style.Theme_SomcCamera_AlertDialog)
        builder.setView(dialogLayout)
        // Back presses and outside touches cannot close the dialog, so every path leaves through a
        // button listener.
        builder.setCancelable(false)
        // -1 marks an absent part; RECOMMEND_SD_CARD has negativeButtonId -1 and so shows only its
        // OK button.
        if (dialogType.titleId != -1) {
            builder.setTitle(dialogType.titleId)
        }
        if (dialogType.positiveButtonId != -1) {
            builder.setPositiveButton(dialogType.positiveButtonId,
                getPositiveClickListener(dialogType))
        }
        if (dialogType.negativeButtonId != -1) {
            builder.setNegativeButton(dialogType.negativeButtonId,
                getNegativeClickListener(dialogType))
        }
        builder.create()
        currentShownDialog = builder.show()
        // Must be set with currentShownDialog, because dismissDialog unwraps it with !! whenever a
        // dialog is held.
        currentDialogType = dialogType
    }

    private fun dismissDialog() {
        // Clearing the reference makes a second call do nothing, so the closed event is sent at
        // most once per dialog.
        if (currentShownDialog != null) {
            currentShownDialog?.dismiss()
            currentShownDialog = null
            val dialogNumber = IddUtilCommon.getErrorDialogNumber(currentDialogType!!)
            // Int.MAX_VALUE from getErrorDialogNumber means no dialog number, and then no event is
            // sent.
            if (dialogNumber != Int.MAX_VALUE) {
                IddUtilCommon.sendDialogClosedEvent(dialogNumber)
            }
        }
    }

    private fun getPositiveClickListener(dialogType: DialogType): DialogInterface.OnClickListener {
        when (dialogType) {
            DialogType.ALLOW_ACCESS_INTERNAL,
            DialogType.ALLOW_ACCESS_SD_CARD,
            DialogType.NOT_AVAILABLE_STORAGE_INTERNAL,
            DialogType.NOT_AVAILABLE_STORAGE_SD_CARD
            -> {
                return DialogInterface.OnClickListener { _, _ ->
                    val storageManager = getSystemService(Context.STORAGE_SERVICE)
                            as StorageManager
                    // The type is read again from the intent, not from the field, and the !!
                    // throws if the extra is missing.
                    val storageType = intent
                            .getSerializableExtra(CINEMA_PRO_STORAGE_TYPE_KEY,
                                    StorageType::class.java)!!
                    // The picker is started for each non-null volume whose type matches and whose
                    // root id is non-null, with the picker opening at that root's document URI.
                    storageManager.storageVolumes.filterNotNull().forEach { volume ->
                        if (storageType == StorageUtil.getVolumeType(volume)) {
                            StorageUtil.getCinemaStorageRootId(
                                applicationContext, storageType)?.also { rootId ->
                                val rootUri = DocumentsContract.buildDocumentUri(
                                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY, rootId)
                                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri)
                                }.also {
                                    startActivityForResult(it, REQUEST_CODE_STORAGE_ACCESS)
                                }
                            }
                        }
                    }
                    // The dialog is dismissed right after the picker is requested; the next dialog
                    // or the finish call comes from onActivityResult.
                    dismissDialog()
                }
            }
            DialogType.RECOMMEND_SD_CARD -> {
                return DialogInterface.OnClickListener { _, _ ->
                    dismissDialog()
                    finish(Activity.RESULT_OK)
                }
            }
        }
    }

    private fun getNegativeClickListener(dialogType: DialogType): DialogInterface.OnClickListener {
        when (dialogType) {
            // Declining the allow-access dialog does not finish yet; it leads to the matching
            // not-available dialog, which offers the picker again.
            DialogType.ALLOW_ACCESS_INTERNAL -> {
                return DialogInterface.OnClickListener { _, _ ->
                    dismissDialog()
                    showMessageDialog(DialogType.NOT_AVAILABLE_STORAGE_INTERNAL)
                }
            }
            DialogType.ALLOW_ACCESS_SD_CARD -> {
                return DialogInterface.OnClickListener { _, _ ->
                    dismissDialog()
                    showMessageDialog(DialogType.NOT_AVAILABLE_STORAGE_SD_CARD)
                }
            }
            else -> {
                // Covers both not-available dialogs (RECOMMEND_SD_CARD has no negative button), so
                // declining there ends with RESULT_USER_CANCEL.
                return DialogInterface.OnClickListener { _, _ ->
                    dismissDialog()
                    finish(RESULT_USER_CANCEL)
                }
            }
        }
    }

    companion object {

        const val CINEMA_PRO_STORAGE_TYPE_KEY =
            "com.velnenor.cinemapro.intent.extra.StorageType"

        /**
         * Value 2 differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so callers can
         * tell a user cancel apart from them.
         */
        const val RESULT_USER_CANCEL = 2
        const val REQUEST_STORAGE_ACCESS_PERMISSION = 24

        private const val REQUEST_CODE_STORAGE_ACCESS = 3
        private const val EXTERNAL_STORAGE_PROVIDER_AUTHORITY =
                "com.android.externalstorage.documents"
        private const val ACTION_START_STORAGE_ACCESS_PERMISSION_ACTIVITY =
            "com.velnenor.cinemapro.permission.START_STORAGE_ACCESS_PERMISSION_ACTIVITY"

        @JvmStatic
        fun newIntent(packageName: String, storageType: StorageType): Intent {
            // The custom action is bound to one package through setPackage;
            // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top of the stack instead of
            // stacking a new one.
            return Intent(ACTION_START_STORAGE_ACCESS_PERMISSION_ACTIVITY).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                setPackage(packageName)
                putExtra(CINEMA_PRO_STORAGE_TYPE_KEY, storageType)
            }
        }
    }
}
