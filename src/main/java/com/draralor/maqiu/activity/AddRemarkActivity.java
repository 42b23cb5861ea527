/*
 * Collects a star rating and a short text remark for one game and posts them to the remark
 * service. onCreate reads the game id from the launching intent and wires the views. The submit
 * handler validates with verifyInput, shows the inherited loading dialog, then starts onPostRemak.
 * That task builds form parameters from the current view state and, on an "ok" result, opens the
 * remark list for the same game and closes this screen.
 */
package com.draralor.maqiu.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;

import com.google.gson.JsonParseException;
import com.draralor.maqiu.R;
import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.model.ResultInfo;
import com.draralor.maqiu.service.ServiceAsynTask;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.service.ServiceHost;
import com.draralor.maqiu.util.DialogUtil;
import com.draralor.maqiu.util.IntentUtil;
import com.draralor.maqiu.util.MLog;
import com.draralor.maqiu.util.StringUtil;
import com.draralor.maqiu.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AddRemarkActivity extends BaseActivity implements
        OnRatingBarChangeListener {
    private RatingBar ratingBar;

    private EditText content;

    /**
     * Shared by every instance and overwritten on each onCreate from the "com.draralor.gameid" extra.
     * That extra must be present because the value is trimmed before posting.
     */
    private static String gameId = ""; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.add_remark);
        gameId = this.getIntent().getStringExtra("com.draralor.gameid");
        // Runs after setContentView because init looks up views in the inflated layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        ratingBar = (RatingBar) findViewById(R.id.remark_rank);
        content = (EditText) findViewById(R.id.remark_content);
        ratingBar.setOnRatingBarChangeListener(this);

        Button submit = (Button) findViewById(R.id.btn_remark_submit);
        submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // An empty string means every check passed; any other text is shown to the user as
                // is, and nothing is posted.
                String errString = verifyInput();
                if (!StringUtil.isEmptyOrNull(errString)) {
                    DialogUtil.dialogWithErrorMsg(AddRemarkActivity.this,
                            errString);
                } else {
                    // The loading dialog opened here is dismissed in runWithResult on both the
                    // success and the failure path.
                    showLoading(AddRemarkActivity.this);
                    onPostRemak();
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.btn_remark_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Appends one message per failed check, so several can appear together; for example, a zero
     * rating with empty text yields the rank_desc, comment_isnull and remark_length messages.
     */
    private String verifyInput() {
        String errString = "";
        if (ratingBar.getRating() == 0) {
            errString = getResources().getString(R.string.rank_desc) + "\r\n";
        }

        // Empty text also fails the length check below, so both messages are added for it.
        if (StringUtil.isEmptyOrNull(content.getText().toString())) {
            errString += getResources().getString(R.string.comment_isnull);
        }

        // Length is measured after trimming, the same form that is posted: "  ab " counts as 2 and
        // passes, while 1 or 141 characters fail.
        int remarkLenght = content.getText().toString().trim().length();
        if (remarkLenght < 2 || remarkLenght > 140) {
            errString += "\r\n"
                    + getResources().getString(R.string.remark_length);
        }

        return errString;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {

        ratingBar.setRating(rating);
    }

    private void onPostRemak() {
        new ServiceAsynTask<ResultInfo>(this) {

            @Override
            protected ResultInfo callService() throws IOException,
                    JsonParseException, BizException {
                Map<String, String> parms = new HashMap<String, String>();
                parms.put("game_id", gameId.trim());
                parms.put("rank_user_id", MLog.getUserId().trim());
                parms.put("comment", content.getText()
                        .toString().trim());
                // The cast drops any fraction, so a rating of 3.5 is sent as "3".
                parms.put("star",
                        String.valueOf((int) ratingBar.getRating()));
                // The parameters are encoded by encodeUrl, posted to addRemarkURL, and the reply
                // is parsed into ResultInfo.
                return ServiceHelper.getInstance().postData(
                        ServiceHost.getInstance().addRemarkURL(),
                        ServiceHost.getInstance().encodeUrl(parms),
                        ResultInfo.class);
            }

            @Override
            protected void runWithResult(ResultInfo result) throws Exception {
                // A null result takes the same failure path as a status other than "ok".
                if (result != null
                        && result.isSuccessful().equals("ok")) {
                    hiddenLoadding();
                    ToastUtil.getShortPeriodToast(AddRemarkActivity.this,
                            getResources().getString(R.string.remark_submitted))
                            .show();
                    // Passes the game id under the same extra key this activity reads, so the list
                    // opens for the game just remarked.
                    IntentUtil.redirectToNext(AddRemarkActivity.this,
                            RemarkListActivity.class,
                            "com.draralor.gameid", gameId);
                    finish();
                } else {
                    // The form stays open after the error dialog, keeping the entered text and
                    // rating for another attempt.
                    DialogUtil.dialogWithErrorMsg(AddRemarkActivity.this,
                            getResources().getString(R.string.remark_failure));
                    hiddenLoadding();
                }
            }

        }.execute();

    }

}
