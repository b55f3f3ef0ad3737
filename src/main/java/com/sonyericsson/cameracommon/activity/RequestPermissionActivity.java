package com.sonyericsson.cameracommon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.velnenor.cinemapro.common.util.CamLog;

/**
 * Asks the user for runtime permissions on behalf of the activity that started it for result
 * (see PermissionsUtil#checkAndRequestSelfPermissions). It shows nothing of its own, only the
 * system's permission dialogs, and then answers RESULT_OK with the permissions and their grant
 * results; the caller checks what was granted.
 */
public class RequestPermissionActivity extends Activity {

    /** String array: the permissions to ask for. */
    public static final String EXTRA_PERMISSIONS = "extra_permissions";
    /** Int array in the result: the grant result of each permission. */
    public static final String EXTRA_GRANT_RESULTS = "extra_grant_results";

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // A recreated activity is already waiting for the dialogs it asked for.
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (CamLog.DEBUG) {
            CamLog.d("onRequestPermissionsResult: " + permissions.length + " permissions");
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PERMISSIONS, permissions);
        data.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        setResult(RESULT_OK, data);
        finish();
    }
}
