/*
 * Hosts a YouzanFragment in the placeholder container and passes this activity's intent extras to
 * it as its arguments, for example a value under KEY_URL. Back presses go to the fragment first,
 * and the activity handles one itself only when the fragment's onBackPressed returns false.
 */
package com.elvitro.music;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elvitro.nursery.R;
import com.elvitro.youzan.YouzanFragment;

public class YouzanWebViewActivity extends AppCompatActivity {
    public static final String KEY_URL = "url";
    private YouzanFragment mFragment;

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youzan_web_view);

        mFragment = new YouzanFragment();
        mFragment.setArguments(getIntent().getExtras());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.placeholder, mFragment);
        transaction.commit();
    }
}
