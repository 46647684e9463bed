package com.telmelio.servermonitorplus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.fragment.PingFragment;
import com.telmelio.servermonitorplus.fragment.TracertFragment;
import com.telmelio.servermonitorplus.util.Log;

/**
 * Hosts one network tool for a site: PingFragment when the "SortTool" extra is 0, TracertFragment
 * when it is 1. PingFragment reads the "pingsiteid" extra from this activity's intent.
 */
public class JumpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("JumpActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the tool itself.
        if (savedInstanceState == null) {
            Fragment toolFragment = null;
            switch (getIntent().getIntExtra("SortTool", -1)) {
                case 0:
                    toolFragment = new PingFragment();
                    break;
                case 1:
                    toolFragment = new TracertFragment();
                    break;
                default:
                    break;
            }
            if (toolFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.jump_container, toolFragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
