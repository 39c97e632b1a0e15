// The start: does the phone's part, starting MainActivity under Robolectric as Android starts a launcher,
// then writes the screen to target/screen.png. Run with: mvn -q test -Dtest=Start
package com.selvidex.ap37;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // Launched with a bare component intent, not the MAIN/HOME intent Android sends a launcher.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    File file = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(file.getAbsolutePath());
  }
}
