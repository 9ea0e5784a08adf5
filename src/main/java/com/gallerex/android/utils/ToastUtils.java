/*
 * Shows toasts with custom layouts that are centred vertically and stretched across the screen
 * width. The view is inflated on the calling thread, and the toast itself is posted through the
 * application's runOnUiThread, so callers on background threads can use it.
 */
package com.gallerex.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;

public class ToastUtils {

  /**
   * Puts the text into the R.id.text view of R.layout.toast and shows it for the given Toast
   * duration.
   */
  public static void show(final Context context, final String text, final int length) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.toast, null);
    TextView nameView = (TextView) layout.findViewById(R.id.text);
    nameView.setText(text);
    InviApplication.getInstance().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Toast toast = new Toast(context);
        toast.setMargin(0, 0);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setView(layout);
        toast.setDuration(length);
        toast.show();
      }
    });

  }

  /**
   * Shows any layout resource as is, always for Toast.LENGTH_LONG.
   */
  public static void show(final Context context, int viewRes) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(viewRes, null);
    InviApplication.getInstance().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Toast toast = new Toast(context);
        toast.setMargin(0, 0);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
      }
    });

  }

  /**
   * Resolves the string resource, then delegates to the text version.
   */
  public static void show(Context context, int message, int length) {
    show(context, context.getString(message), length);
  }
}
