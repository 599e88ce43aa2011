/*
 * Checks the poll-interval preference: the seek bar value is stored only when OK is pressed, the
 * summary follows the stored value, and an open live screen switches to the new interval after its
 * already-queued poll.
 */
package com.lorvara.likes.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorvara.likes.views.ui.activity.SettingsActivity;

import app.live.LiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SettingsActivity settings;

    /** Opens the interval dialog, moves the seek bar, presses a button. */
    int pick(int progress, int button) {
        // Clicking item 0 of the preference list opens the interval dialog. Idling after the
        // button press lets the preference write land before it is read; if nothing has been
        // stored, 0 comes back.
        ListView list = settings.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(progress);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return PreferenceManager.getDefaultSharedPreferences(settings).getInt("interval", 0);
    }

    @Test
    public void intervalOkStoresCancelKeepsAndLiveFollows() throws Exception {
        // The summary shows 10 before any change. Cancel after moving the bar to 20 keeps 10,
        // while OK at progress 0 stores 5, so the lowest bar position stands for 5.
        LiveFragment live = new LiveTest().open("UC1", "10", false);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBarPreference interval = (SeekBarPreference) settings.getPreferenceScreen().findPreference("interval");
        assertEquals(settings.getString(R.string.settings_interval_summary, 10), interval.getSummary());
        assertEquals(10, pick(20, Dialog.BUTTON_NEGATIVE));
        assertEquals(5, pick(0, Dialog.BUTTON_POSITIVE));
        assertEquals(settings.getString(R.string.settings_interval_summary, 5), interval.getSummary());
        // The queued poll keeps its 10 s, later ones come every 5 s.
        LiveTest.nextPoll(live, 10, 20);
        LiveTest.nextPoll(live, 5, 30);
    }
}
