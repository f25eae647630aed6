/*
 * Builds a centered loading dialog with a message line and a frame animation, held in one static
 * instance.
 */
package com.pritavo.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritavo.sosciup.R;

public class LoadingDialog extends Dialog {
	private static LoadingDialog instance = null;
	private Context context = null;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}


	public static LoadingDialog show(Context context) {
		// Each call replaces the shared instance, and setMessage and onWindowFocusChanged act on
		// that latest dialog rather than on this one.
		instance = new LoadingDialog(context, R.style.CustomProgressDialog);
		instance.setContentView(R.layout.customprogressdialog);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return instance;
	}

	public LoadingDialog setMessage(String message) {
		TextView tvmessage = (TextView) instance.findViewById(R.id.id_tv_loadingmsg);
		if (tvmessage != null) {
			tvmessage.setText(message);
		}
		return instance;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (instance == null) {
			return;
		}

		ImageView loadingImageView = (ImageView) instance.findViewById(R.id.loadingImageView);
		// The loadingImageView background must be an AnimationDrawable or this cast fails. The
		// animation starts whenever the window gains or loses focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getBackground();
		animationDrawable.start();
	}
}
