/*
 * Writes a one-animal session file and loads it back, then sets logging up against a log path that
 * is a directory; the second test checks only that logging a message afterwards completes without
 * throwing.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The device SDK's session files and its log, as the readers use them. */
@RunWith(RobolectricTestRunner.class)
public class SessionFilesTest {

    @Test
    public void animalsWrittenWithoutSessionsLoadBack() throws Exception {
        AnimalData animal = new AnimalData();
        animal.SetEid("982 000000000001");
        SessionData.SessionAnimalData sessionAnimal = new SessionData.SessionAnimalData();
        sessionAnimal.SetAnimalData(animal);
        SessionData session = new SessionData();
        session.SetSessionAnimals(new ArrayList<>(Collections.singletonList(sessionAnimal)));
        File file = File.createTempFile("animals", ".xml");
        assertTrue(session.WriteToXML(1, file.getPath(), true, false));
        ArrayList<SessionData> sessions = new ArrayList<>();
        // Loading reports success but adds no session, because the file was written with animals
        // and no sessions around them.
        assertTrue(SessionData.LoadFromXML(1.0, file.getPath(), true, sessions));
        assertEquals(0, sessions.size());
    }

    @Test
    public void aLogFileThatCannotBeOpenedLeavesLoggingOff() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Making the log file's path a directory means it cannot be opened as a file.
        assertTrue(new File(utils.GetDataPath() + "log_file.txt").mkdirs());
        utils.SetupLogging(true);
        utils.LogMsg(utils.LOG_MESSAGE_ERROR, "SessionFilesTest", "logged nowhere");
    }
}
