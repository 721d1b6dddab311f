/*
 * Checks where and in what form the show list and the media sources are saved.
 * saveShowAndNetworkSource stores a show at season 2 and a Samba source through
 * ExternalConfiguration, and each IO's save writes the files. Each test sets the external storage
 * state to mounted or removed, then inspects the written text. assertReadBack clears the cached
 * data in GeneralDataIO and SourceDataIO, so the following reads go back to what was stored, as on
 * a new start.
 */
package dk.jalvador.medi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import dk.jalvador.medi.entities.Serie;
import dk.jalvador.medi.preferences.Preferences;
import dk.jalvador.medi.preferences.external.ExternalConfiguration;
import dk.jalvador.medi.sources.entities.MediaSource;
import dk.jalvador.medi.sources.entities.SambaMediaSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class DataTest extends MediTestCase {

    /**
     * Preferences.init runs first, as in every helper that saves through ExternalConfiguration.
     * Each save writes whatever the matching get() currently holds.
     */
    private static void saveShowAndNetworkSource() {
        Preferences.init(context());
        Serie serie = new Serie("A Show");
        serie.getTracks().get(0).setSeason(2);
        ExternalConfiguration.generalIO().get().add(serie);
        ExternalConfiguration.generalIO().save();
        SambaMediaSource source = new SambaMediaSource();
        source.setHost("fileserver");
        source.setPassword("secret");
        source.setPaths(Arrays.asList("/share/tv/"));
        ExternalConfiguration.sourceIO().get().add(source);
        ExternalConfiguration.sourceIO().save();
    }

    /** What the next start reads. */
    private static void assertReadBack() throws Exception {
        // Without clearing the cached static data, the reads below would return the objects just
        // saved instead of what the files hold.
        resetStores();
        Serie serie = ExternalConfiguration.generalIO().get().getSeries().get(0);
        assertEquals("A Show", serie.getName());
        assertEquals(Integer.valueOf(2), serie.getTracks().get(0).getSeason());
        MediaSource source = ExternalConfiguration.sourceIO().get().get(0);
        assertTrue(source instanceof SambaMediaSource);
        assertEquals("fileserver", ((SambaMediaSource) source).getHost());
        assertEquals("secret", ((SambaMediaSource) source).getPassword());
        assertEquals("[/share/tv/]", source.getPaths().toString());
    }

    /**
     * Both fields are static, so null is written through MediTestCase's reflective set helper.
     */
    private static void resetStores() throws Exception {
        set(dk.jalvador.medi.preferences.external.GeneralDataIO.class, "data", null);
        set(dk.jalvador.medi.preferences.external.SourceDataIO.class, "data", null);
    }

    @Test
    public void dataIsJsonOnExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveShowAndNetworkSource();
        // With storage mounted, the files live in a hidden .medi folder under the external storage
        // root.
        File folder = new File(Environment.getExternalStorageDirectory(), ".medi");
        String general = new String(Files.readAllBytes(new File(folder, "medi.data").toPath()));
        String sources = new String(Files.readAllBytes(new File(folder, "sources.data").toPath()));
        assertTrue(general, general.startsWith("{\"series\":[{") && general.contains("\"name\":\"A Show\""));
        // Each source records its concrete class under CLASS_META_KEY. That is how assertReadBack
        // gets a SambaMediaSource back out of a list of MediaSource.
        assertTrue(sources, sources.contains("\"CLASS_META_KEY\":\"dk.jalvador.medi.sources.entities.SambaMediaSource\""));
        assertFalse("the password is stored encrypted", sources.contains("secret"));
        // After a save with storage mounted, the preference reads TRUE.
        assertEquals(Boolean.TRUE, Preferences.useExternalStorage());
        assertReadBack();
    }

    @Test
    public void dataGoesToTheInternalStoreWithoutExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        saveShowAndNetworkSource();
        // With storage removed, the same two file names go to the default internal store, and the
        // preference reads FALSE.
        assertEquals(Boolean.FALSE, Preferences.useExternalStorage());
        assertTrue(Preferences.getDefaultStore().getFile("medi.data").contains("A Show"));
        assertTrue(Preferences.getDefaultStore().getFile("sources.data").contains("SambaMediaSource"));
        // The read-back must give the same objects whichever store holds them.
        assertReadBack();
    }
}
