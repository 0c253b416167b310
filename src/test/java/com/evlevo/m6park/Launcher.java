/*
 * Launches the activity named by the screen system property under Robolectric with native
 * graphics. It waits for the activity's background work through AppRun.settle, prints every
 * visible non-empty text, and renders the window into a 480 by 800 PNG under target. printTexts
 * walks the view tree depth first and skips whole hidden subtrees.
 */
package com.evlevo.m6park;

import android.app.Activity;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (not a test; surefire leaves it out of the normal run):
 *   mvn -q test -Dtest=Launcher [-Dscreen=com.evlevo.m6park.news.NewsActivity]
 * builds the screen (MainActivity by default) against the running stand-in, lets its background
 * work finish, prints the screen's visible texts and saves its picture to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The property must be a fully qualified class name; a wrong name ends the run with
        // ClassNotFoundException.
        String screen = System.getProperty("screen", MainActivity.class.getName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen);
        // setup() takes the activity through create, start and resume before its views are read.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        AppRun.settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen);
        printTexts(root);
        // An exact measure and layout give the tree a fixed 480 by 800 size, so drawing into a
        // bitmap of the same size covers the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist. Each screen is named after its simple class
        // name, so a rerun overwrites that screen's earlier picture.
        File file = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    static void printTexts(View view) {
        // A view that is not visible hides its children as well, so returning here skips the whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and entered text are printed
        // as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
