/*
 * Shows a menu page in a translucent HTML activity and builds its action bar menu. The menu
 * changes with whether the page is the "menu-comm" page and with the signed-in state reported by
 * onShowPage. For a commercial build that has not finished its billing check, it evaluates script
 * on the main page's script thread to decide whether to add an upgrade button. The result is
 * posted back to the GUI thread to set the sign-in item and add that button.
 */
package com.meltavik.lingoalcoach;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MenuActivity extends HTMLTranslucentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return;

        String url = bundle.getString("url");

        // The sign-in item can appear only on this page.
        isMenuComm = url.contains("menu-comm.html");
    }

    boolean isMenuComm;
    boolean notSignedIn;

    @Override
    protected void onShowPage(String page, boolean notSignedIn, String title,
        String vocabLevel, String listType, String listId, String upgradeHelp) {
        // A change in signed-in state rebuilds the menu so onCreateOptionsMenu decides the sign-in
        // item again.
        if (notSignedIn != this.notSignedIn)
            invalidateOptionsMenu();
        this.notSignedIn = notSignedIn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        // When this is true, the sign-in item is decided only after the script result below.
        final boolean showUpgrade = Utils.isComm() && !Billing.isChecked;
        // Posted so it runs after the menu is inflated; a missing "iconToShow" extra becomes ""
        // and falls to the default case, which shares the "topic" icon.
        PolyApplication.getGuiHandler().post(new Runnable() {
            @Override
            public void run() {
                String iconType = PolyApplication.currentActivity.getIntent().getStringExtra("iconToShow");
                if (iconType == null)
                    iconType = "";
                MenuItem item = menu.findItem(R.id.action_menu);
                switch (iconType) {
                    default:
                    case "topic":
                        item.setIcon(R.drawable.v2_more);
                        break;
                    case "menu":
                        item.setIcon(R.drawable.v2_menu);
                        break;
                }
                MenuItem itemSignin = menu.findItem(R.id.action_signin);
                if (isMenuComm && notSignedIn && !showUpgrade)
                    itemSignin.setVisible(true);
            }
        });
        if (showUpgrade) {
            // eval blocks until the page replies or times out, so it runs on the script thread's
            // handler rather than the GUI thread.
            PolyApplication.mainNativeToJS.handler.post(new Runnable() {
                @Override
                public void run() {
                    final String message = PolyApplication.mainNativeToJS
                        .eval("(window.poly.users.core.showUpgrade() ? 'true' : '')",
                                PolyApplication.mainWebView);
                    PolyApplication.getGuiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            MenuItem itemSignin = menu.findItem(R.id.action_signin);
                            // An empty result means no upgrade, so the sign-in item may show; a
                            // result of "true" adds the upgrade button instead.
                            if (isMenuComm && notSignedIn && message.length() == 0)
                                itemSignin.setVisible(true);
                            if (message.length() == 0)
                                return;
                            String str = getResources().getString(R.string.UPGRADE).toUpperCase();
                            int color = Color.parseColor("#2C96F4");
                            Utils.addTitleView(MenuActivity.this, str, "actionBarUpgrade", color,
                                    Color.WHITE, R.drawable.background_blue_rounded).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            long thresholdMs = 1000;
                                            // Taps for which blocked returns true with a 1000 ms
                                            // threshold are ignored.
                                            if (blocked(thresholdMs))
                                                return;
                                            JSToNative.evalInHomeBase("window.poly.users.core.openSubscribe()");
                                        }
                                    });
                        }
                    });
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The menu button closes this screen through back.
            case R.id.action_menu:
                onBackPressed();
                return true;
            case R.id.action_signin: {
                long thresholdMs = 1000;
                if (blocked(thresholdMs))
                    return true;
                // The sign-in item opens settings in the home page script and calls signIn from
                // its callback.
                String js = "window.poly.menu.openSettings(function() { window.poly.signIn() })";
                JSToNative.evalInHomeBase(js);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
