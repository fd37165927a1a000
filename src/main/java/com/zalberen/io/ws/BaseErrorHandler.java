/*
 * Turns Volley request failures into user feedback. A ZalberenError from the server opens a dialog
 * showing its message, and a parse failure is only printed. Every other error gets a short
 * connectivity toast and is logged. The context passed to the constructor is used for both the
 * toast and the dialog.
 */
package com.zalberen.io.ws;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.util.ViewUtils;

public class BaseErrorHandler implements Response.ErrorListener {
	public static final String TAG = "BaseErrorHandler";
	/**
	 * Used to look up the toast string, show the toast and open the dialog, so it must be able to
	 * show UI.
	 */
	private Context mContext;

	public BaseErrorHandler(Context context) {
		this.mContext = context;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Order matters: ZalberenError and ParseError are checked before the catch-all, so any other
		// VolleyError is treated as a connectivity failure.
		if (error instanceof ZalberenError) {
			handleZalberenError((ZalberenError) error);
		} else if (error instanceof ParseError) {
			error.printStackTrace();
		} else {
			handleIOException(error);
		}
	}

	public void handleIOException(VolleyError ex) {
		Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
		// When the server sent a body, it is decoded with the platform default charset and logged
		// before the stack trace.
		if (ex.networkResponse != null && ex.networkResponse.data != null) {
			Log.e(TAG, new String(ex.networkResponse.data));
		}
		ex.printStackTrace();
	}

	public void handleZalberenError(ZalberenError error) {
		ViewUtils.showDialog(mContext, error.getMessage());
	}
}
