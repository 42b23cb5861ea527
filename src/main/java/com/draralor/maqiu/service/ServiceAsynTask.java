/*
 * Runs a service call off the UI thread and hands the result back to an Activity. Subclasses
 * supply callService, which runs in the background, and runWithResult, which runs afterwards on
 * the UI thread only if no error was recorded. Failures become a network or server error code that
 * the Activity shows as a dialog.
 */
package com.draralor.maqiu.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.JsonParseException;
import com.draralor.maqiu.exception.BizException;
import com.draralor.maqiu.util.PersistentKeyUtil;

import java.io.IOException;

public abstract class ServiceAsynTask<T> extends AsyncTask<Void, Void, T> {
    /**
     * -1 means no error; any other value is used as a dialog id for Activity.showDialog.
     */
    private int errorCode = -1;
    private Activity context;

    public ServiceAsynTask(Activity context) {
        this.context = context;
    }

    @Override
    protected T doInBackground(Void... arg0) {
        T t = null;
        try {
            t = this.callService();
        } catch (IOException e) {
            errorCode = PersistentKeyUtil.NETWORK_ERROR;
        } catch (JsonParseException e) {
            e.printStackTrace();
            errorCode = PersistentKeyUtil.SERVER_ERROR;
        } catch (BizException e) {
            // HTTP failures classed as server or client errors count as server errors; any other
            // BizException counts as a network error.
            if (e.isServerError() || e.isClientError()) {
                errorCode = PersistentKeyUtil.SERVER_ERROR;
            } else {
                errorCode = PersistentKeyUtil.NETWORK_ERROR;
            }
        }
        return t;
    }

    @Override
    protected void onPostExecute(T t) {
        if (errorCode == -1) {
            try {
                this.runWithResult(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            context.showDialog(errorCode);
        }
    }

    protected abstract T callService() throws IOException, JsonParseException, BizException;

    protected abstract void runWithResult(T t) throws Exception;
}
