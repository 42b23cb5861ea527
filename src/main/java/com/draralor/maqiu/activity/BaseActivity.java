/*
 * Parent activity that registers an exception handler on creation, keeps one loading dialog per
 * instance and wires a shared three-button tab bar. Subclasses call includeTemplet after inflating
 * a layout that contains the bar. A tab change records the chosen tab in AppContent.tab, opens
 * GameListView and finishes the current activity. showLoading and hiddenLoadding pair around slow
 * work, and onCreateDialog also dismisses that loading dialog.
 */
package com.draralor.maqiu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draralor.maqiu.AppContent;
import com.draralor.maqiu.R;
import com.draralor.maqiu.exception.ExceptionHandler;
import com.draralor.maqiu.util.DialogUtil;
import com.draralor.maqiu.util.IntentUtil;
import com.draralor.maqiu.util.PersistentKeyUtil;

public class BaseActivity extends Activity {

    /**
     * These fields are static, so every instance shares the views from the most recent
     * includeTemplet call.
     */
    private static RadioButton listRadio;

    private static RadioButton favoriteRadio;

    private static RadioButton aboutRadio;

    private static RadioGroup buttonGroup;

    /**
     * Holds only the dialog from the latest showLoading call.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses get this registration only if their onCreate calls super.onCreate.
        ExceptionHandler.register(this);
    }

    /**
     * Must run after setContentView with a layout holding btn_list, btn_favorite, btn_about and
     * buttongroup, since the lookups read that layout.
     */
    protected void includeTemplet(final Activity activity) {

        listRadio = (RadioButton) findViewById(R.id.btn_list);
        favoriteRadio = (RadioButton) findViewById(R.id.btn_favorite);
        aboutRadio = (RadioButton) findViewById(R.id.btn_about);
        buttonGroup = (RadioGroup) findViewById(R.id.buttongroup);

        buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == listRadio.getId()) {
                    listRadio.setSelected(true);
                    favoriteRadio.setSelected(false);
                    aboutRadio.setSelected(false);
                    // Tab indexes stored in AppContent.tab: 0 for list, 1 for favorite, 2 for
                    // about.
                    AppContent.tab = 0;
                } else if (checkedId == favoriteRadio.getId()) {
                    listRadio.setSelected(false);
                    favoriteRadio.setSelected(true);
                    aboutRadio.setSelected(false);
                    AppContent.tab = 1;
                } else if (checkedId == aboutRadio.getId()) {
                    listRadio.setSelected(false);
                    favoriteRadio.setSelected(false);
                    aboutRadio.setSelected(true);
                    AppContent.tab = 2;
                    
                }

                // Runs on every check change, even for an id matching none of the three buttons;
                // AppContent.tab then keeps its previous value.
                IntentUtil.redirectToNext(activity, GameListView.class,
                        0);
                activity.finish();
            }
        });

    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Other ids return null.
        switch (id) {
        case PersistentKeyUtil.NETWORK_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.network_warning).create();
            break;
        case PersistentKeyUtil.SERVER_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.server_error).create();
            break;
        }

        // Runs for every id, so any dialog request also closes a pending loading dialog.
        hiddenLoadding();

        return dialog;
    }

    /**
     * Uses the static buttons assigned by includeTemplet, so that method must have run first.
     */
    public void resetRadioButton() {
        listRadio.setSelected(false);
        favoriteRadio.setSelected(false);
        aboutRadio.setSelected(false);
    }
    
    protected void showLoading(Context context) {
        // The field is overwritten, so an earlier dialog still showing can no longer be dismissed
        // through hiddenLoadding.
        dialog = null;
        dialog = DialogUtil.getLoadingDialog(context);
        dialog.show();
    }

    protected void hiddenLoadding() {
        // The field is null before the first showLoading, and the call does nothing then.
        if (null != dialog) {
            dialog.dismiss();
        }
    }
}
