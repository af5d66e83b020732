/*
 * Shows a status screen that is refreshed on every resume. It checks whether a separate hard-coded
 * package is installed and whether the phone permissions this app needs are granted. Depending on
 * the result it shows a status text or a button that requests the permissions. The button goes
 * through PermissionHelper, whose callback re-runs onResume so the screen matches the new state
 * whatever the user chose.
 */
package com.minedor.mobilesalescompanion;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private Button mTurnOnButton;
    private TextView mTextON;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTurnOnButton = findViewById(R.id.turn_on_button);
        // Both views start hidden; onResume decides which one appears.
        mTurnOnButton.setVisibility(View.GONE);
        mTextON = findViewById(R.id.on_text);
        mTextON.setVisibility(View.GONE);

        // Looking up our own package info can throw; a failure only leaves the version view with
        // its layout text.
        try {
            TextView version = findViewById(R.id.version_view);
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mTurnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionHelper.checkPermission(MainActivity.this, getPermission(), new PermissionHelper.Callback() {
                    @Override
                    public void completion(int state) {
                        // Runs for grant and denial alike; the state is ignored because onResume
                        // re-reads the permissions itself.
                        MainActivity.this.onResume();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the package is missing, the button keeps its previous visibility and only the text
        // switches to the not-installed message.
        if (isPackageInstalled()) {

            mTextON.setTextColor(0xff66bb6a);
            mTextON.setText(R.string.on);

            if (PermissionHelper.permissionGranted(this, getPermission())) {
                mTurnOnButton.setVisibility(View.GONE);
                mTextON.setVisibility(View.VISIBLE);
            } else {
                mTurnOnButton.setVisibility(View.VISIBLE);
                mTextON.setVisibility(View.GONE);
            }
        } else {
            mTextON.setVisibility(View.VISIBLE);
            mTextON.setTextColor(0xffd84315);
            mTextON.setText(R.string.not_installed);
        }
    }

    /**
     * From API 28 the incoming number in phone-state broadcasts also needs READ_CALL_LOG, so both
     * permissions are requested; earlier versions need only READ_PHONE_STATE.
     */
    private String[] getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};
        }
        else {
            return new String[]{Manifest.permission.READ_PHONE_STATE};
        }
    }

    /**
     * Presence is tested by name alone: getPackageInfo throws NameNotFoundException when the
     * package is absent, and flags 0 request no extra data.
     */
    private boolean isPackageInstalled() {
        try {
            getPackageManager().getPackageInfo("com.minedor.mobilesales", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
