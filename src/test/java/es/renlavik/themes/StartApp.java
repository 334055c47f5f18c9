/*
 * Starts the app through its launcher and prints what the main screen shows, as a text summary of
 * its toolbar, drawer and theme rows, then draws the whole window into a PNG. GraphicsMode NATIVE
 * makes Canvas drawing produce real pixels, which the image needs. The lines printed depend only
 * on the views after AppRun.start, and the image is written last.
 */
package es.renlavik.themes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import es.renlavik.themes.activities.SimpleImageActivity;

/**
 * The README's start command: runs the app from its launcher against the feed replacement and
 * prints what the main screen shows, with a PNG of it in target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        SimpleImageActivity main = AppRun.start();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("== " + toolbar.getTitle() + "  (" + toolbar.getSubtitle() + ")");
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder categories = new StringBuilder("Drawer:");
        // Hidden drawer items are left out, so only the visible categories are listed.
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) categories.append(" | ").append(drawer.getItem(i).getTitle());
        }
        System.out.println(categories);
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each item, so rows beyond
            // the visible list are printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + text(row, R.id.title) + "  " + text(row, R.id.date) + "  v" + text(row, R.id.version)
                    + "  " + text(row, R.id.counter));
        }
        View screen = main.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs does nothing if target already
        // exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Rows without one of these views print an empty field instead of failing.
        return view == null ? "" : view.getText().toString();
    }
}
