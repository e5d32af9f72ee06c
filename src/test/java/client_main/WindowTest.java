/*
 * Base class for the launcher window tests. setUp prepares a program folder with the Nim library,
 * alice's settings in OPEN mode, English texts and the dialog watcher. tearDown stops any server
 * and disposes every window, so the next test does not inherit them.
 */
package client_main;

import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static support.StandIns.find;
import static support.StandIns.onEdt;

import client.I18n;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import support.StandIns;

/** What the launcher window's tests share: a program folder with Nim, English texts, closed dialogs. */
abstract class WindowTest {
    protected Path folder;
    protected List<String> messages;

    @BeforeEach
    void setUp() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        folder = StandIns.programFolder(true);
        StandIns.nimSetting(folder, "alice", "OPEN", "GENERAL", 1);
        I18n.setLocale(Locale.ENGLISH);
        messages = StandIns.closeMessageDialogs();
    }

    @AfterEach
    void tearDown() throws Exception {
        StandIns.stopServer();
        StandIns.disposeWindows();
    }

    protected static Login open() throws Exception {
        AtomicReference<Login> login = new AtomicReference<>();
        // Login is a Swing window, so it is created on the event thread; invokeAndWait has
        // finished before get() runs, so the reference is already set.
        onEdt(() -> login.set(new Login("1.0.0")));
        return login.get();
    }

    protected static JButton button(Container root, String text) {
        // get(0) throws when no button has this text, which fails the test at the lookup itself.
        return find(root, JButton.class, b -> text.equals(b.getText())).get(0);
    }
}
