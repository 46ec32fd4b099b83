/*
 * Registers itself as the media content provider and gives the default ringtone and each listed
 * ringtone URI a ShadowMediaPlayer entry, so players built on them can prepare and play. query()
 * answers only the external audio URI, with one row per title; any other URI gets an empty cursor.
 */
package telrevik.findphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's ringtones in tests: a media store listing {@link #TITLES}, each of them and the
 * default ringtone playable.
 */
public class TestRingtones extends ContentProvider {
    static final String[] TITLES = {"Alpha", "Beta"};

    static void install() {
        // media is MediaStore's authority, so the app's media-store queries reach query().
        Robolectric.setupContentProvider(TestRingtones.class, "media");
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        for (int id = 0; id < TITLES.length; id++) {
            playable(uri(id));
        }
    }

    static Uri uri(int id) {
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    static DataSource source(Uri uri) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
    }

    private static void playable(Uri uri) {
        // A duration of 5000 ms and a preparation delay of 0 for players on this source.
        ShadowMediaPlayer.addMediaInfo(source(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Columns follow the caller's projection; each row gives four values, the id and then the
        // title three times, so it fits a projection of four columns.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            for (int id = 0; id < TITLES.length; id++) {
                cursor.addRow(new Object[]{id, TITLES[id], TITLES[id], TITLES[id]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
