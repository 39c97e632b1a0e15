/*
 * Swaps the activity's screen for an editor that holds the current script above a save button, and
 * swaps back again. Saving writes the text to user_script.js in the app's external files folder.
 * Only after that write succeeds does the text become the live script: stored intervals are
 * cleared and the script is reloaded before the image view returns.
 */
package com.selvidex.ap37;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SourceEditor {
  MainActivity activity;
  EditText editText;

  public SourceEditor(MainActivity activity) {
    this.activity = activity;
  }

  public void open() {
    editText = new EditText(activity);
    editText.setText(activity.js);
    editText.setGravity(Gravity.TOP);
    editText.setHorizontallyScrolling(true);

    Button saveButton = new Button(activity);
    saveButton.setText(R.string.save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Below Android 10 without write permission, a click only requests it with request code 1
        // and saves nothing.
        if (
          Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
          activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
          activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else {
          saveToFile();
        }
      }
    });

    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Zero height with weight 1 lets the editor take all the space the button leaves.
    layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    layout.addView(saveButton);

    activity.setContentView(layout);
    activity.showSystemUI();
  }

  public void close() {
    activity.setContentView(activity.imageView);
    activity.hideSystemUI();
  }

  public void saveToFile() {
    String script = editText.getText().toString();

    try (FileOutputStream outputStream = new FileOutputStream(new File(activity.getExternalFilesDir(null), "user_script.js"))) {
      outputStream.write(script.getBytes());
    } catch (IOException e) {
      e.printStackTrace();
      // A failed write leaves the running script and the editor screen as they were.
      return;
    }

    activity.js = script;
    activity.webViewInterface.intervals.clear();
    activity.loadJS(script);
    close();
  }
}
