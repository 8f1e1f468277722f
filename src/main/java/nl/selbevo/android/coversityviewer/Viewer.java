/*
 * Shows the cover layout, takes the thread object held by its CoversityView, and turns option-menu
 * choices into calls on that thread. Both onCreate and onRestart inflate the layout and refresh
 * the view and thread fields, so menu actions go to the thread of the view currently on screen.
 */
package nl.selbevo.android.coversityviewer;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class Viewer extends AppCompatActivity {
    private CoversityView mCoversityView;
    /**
     * Set in onCreate before any menu is shown; every menu action in onOptionsItemSelected calls
     * through it.
     */
    private CoversityView.CoversityThread mCoversityThread;

    /**
     * Each ID must be unique, because it links an item added in onCreateOptionsMenu to one case in
     * onOptionsItemSelected.
     */
    private static final int MENU_CONNECT    = 1;
    private static final int MENU_DISCONNECT = 2;
    private static final int MENU_AUDIO      = 3;
    private static final int MENU_MUTE       = 4;
    private static final int MENU_LIST       = 5;
    private static final int MENU_MAP        = 6;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_CONNECT,    0,  R.string.menu_con);
        menu.add(0, MENU_DISCONNECT, 0,  R.string.menu_discon);
        menu.add(0, MENU_AUDIO,      0,  R.string.menu_audio);
        menu.add(0, MENU_MUTE,       0,  R.string.menu_mute);
        menu.add(0, MENU_LIST,       0,  R.string.menu_list);
        menu.add(0, MENU_MAP,        0,  R.string.menu_map);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_CONNECT:
                mCoversityThread.doConnect();
                return true;
            case MENU_DISCONNECT:
                mCoversityThread.doDisconnect();
                return true;
            case MENU_AUDIO:
                mCoversityThread.doAudio();
                return true;
            case MENU_MUTE:
                mCoversityThread.doMute();
                return true;
            case MENU_LIST:
                mCoversityThread.doList();
                return true;
            case MENU_MAP:
                mCoversityThread.doMap();
                return true;
        }

        // Any other ID returns false, so the framework can handle the item itself.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cover_layout);

        mCoversityView   = findViewById(R.id.cover);
        mCoversityThread = mCoversityView.getThread();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Inflating again replaces the view, so the two fields below must be fetched again, or
        // menu calls would reach the old view's thread.
        setContentView(R.layout.cover_layout);

        mCoversityView   = findViewById(R.id.cover);
        mCoversityThread = mCoversityView.getThread();
    }

}
