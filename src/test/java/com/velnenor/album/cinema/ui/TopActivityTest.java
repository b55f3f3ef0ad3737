package com.velnenor.album.cinema.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.velnenor.album.cinema.LibraryFixture;
import com.velnenor.album.cinema.R;
import com.velnenor.cinemapro.common.util.storage.StorageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    @Test
    public void showsCounts() {
        LibraryFixture fixture = new LibraryFixture(true);
        fixture.project("Alpha");
        fixture.clip("Alpha", 1, 1_700_000_000_000L);
        fixture.film("Alpha", 1_700_000_100_000L);
        fixture.film("Alpha", 1_700_000_200_000L);

        Intent intent = new Intent("com.velnenor.album.cinema.intent.action.LAUNCH_ARCHIVE_TOP")
                .setPackage(fixture.app.getPackageName())
                .putExtra("com.velnenor.album.cinema.intent.extra.SUGGEST_SHORTCUT", true)
                .putExtra("com.velnenor.album.cinema.intent.extra.STORAGE_TYPE", StorageType.INTERNAL);
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, intent).setup().get();
        TextView films = activity.findViewById(R.id.btn_cinema_list).findViewById(R.id.txt_subtitle);
        TextView projects = activity.findViewById(R.id.btn_project_list).findViewById(R.id.txt_subtitle);
        LibraryFixture.waitFor(() -> "2 final films".contentEquals(films.getText())
                && "1 project".contentEquals(projects.getText()));
    }
}
