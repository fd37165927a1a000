/*
 * Fetches an email list through ContactUtils off the main thread and hands the outcome to a
 * ReadEmailListener on the main thread.
 */
package com.zalberen.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class ReadContactAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {

    protected ReadEmailListener listener;
    protected Context mContext;

    private Exception error;

    public ReadContactAsyncTask(Context context, ReadEmailListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        ArrayList<String> emailList = null;
        try {
            emailList = ContactUtils.getEmailList(mContext);
        } catch (Exception e) {
            // A failure is kept rather than rethrown, leaving the result null, so onPostExecute
            // can report it through onError instead of onRead.
            error = e;
            e.printStackTrace();
        }
        return emailList;
    }

    @Override
    protected void onPostExecute(ArrayList<String> list) {
        super.onPostExecute(list);
        if (error != null)
            listener.onError(error);
        else
            listener.onRead(list);
    }

    public interface ReadEmailListener {
        void onRead(ArrayList<String> list);

        void onError(Exception e);
    }
}
