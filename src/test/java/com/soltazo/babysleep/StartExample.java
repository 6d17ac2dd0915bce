/*
 * Runs the launcher activity, lets Host deliver the intents it starts, taps the first track cell
 * and runs the host again. It then renders the window's decor view into an ARGB bitmap saved as
 * PNG and prints every TextView's text, walking the view tree depth first.
 */
package com.soltazo.babysleep;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (README): the launcher under Robolectric, with the test host doing Android's part
 * for the services. A tap on the first track downloads it from the stand-in audio host
 * (stubs/audio-host.sh). Writes target/start-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws IOException {
		Host host = new Host();
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		// The playlist must be in place before the tap, so the host runs once after setup and
		// again after the click.
		host.run();
		AudioplayerActivityTest.cell(activity, 0).performClick();
		host.run();

		View screen = activity.getWindow().getDecorView();
		// Sized to match the decor view as setup() laid it out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory; FileOutputStream throws if the
		// target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// Buttons and other TextView subclasses print too; views that are neither a TextView nor a
		// ViewGroup print nothing.
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
