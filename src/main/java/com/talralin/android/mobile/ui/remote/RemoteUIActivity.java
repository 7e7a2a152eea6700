package com.talralin.android.mobile.ui.remote;

import android.app.Activity;
import android.os.Bundle;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;

public class RemoteUIActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the preferred orientation before setContentView inflates the remote layout.
        ViewHelpers.preferredOrientation(this);

        setContentView(R.layout.tivo_remote);
    }
}
