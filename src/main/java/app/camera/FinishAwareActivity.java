/*
 * Base activity that finishes itself when it receives a broadcast. onResume hides the system bars
 * and registers a receiver for the actions from getActionFilters, which by default is only
 * "finishActivity". onPause unregisters the receiver. A received action with a non-null name goes
 * to onActionReceived, and subclasses can extend both methods to handle more actions.
 */
package app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Set;

public abstract class FinishAwareActivity extends AppCompatActivity {
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            onActionReceived(intent);
        }
    };

    /**
     * Returns a new set on each call, built as an anonymous HashSet subclass; an override can add
     * actions that are then routed to onActionReceived.
     */
    protected Set<String> getActionFilters() {
        return new HashSet<String>() {{
            add("finishActivity");
        }};
    }

    /**
     * Immersive-sticky full screen: the status and navigation bars stay hidden and come back only
     * briefly on a swipe; onResume applies this again each time.
     */
    protected void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public void onActionReceived(Intent intent) {
        String action = intent.getAction();
        if (action != null && !action.isEmpty() && action.equals("finishActivity")) {
            // The receiver is unregistered here before finishing, so onPause then finds it already
            // unregistered.
            unregisterReceiver(finishReceiver);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws when the receiver is not registered, as after
            // onActionReceived has already removed it, so the exception is swallowed.
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideSystemUi();
        IntentFilter filter = new IntentFilter();
        for (String action : getActionFilters()) {
            filter.addAction(action);
        }
        // Registered on every resume and removed on every pause, so broadcasts are handled only
        // while the activity is in the foreground.
        registerReceiver(finishReceiver, filter);
    }
}
