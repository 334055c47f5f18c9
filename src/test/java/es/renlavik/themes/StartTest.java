package es.renlavik.themes;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.themes.activities.SimpleImageActivity;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsTheFeedAndTheMainScreenListsItsThemes() throws Exception {
        SimpleImageActivity main = AppRun.start();

        ListView list = main.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        // newest first, the default sort
        assertEquals(List.of("Ocean.Blue", "Forest.Green", "Night.Dark"), titles);
    }
}
