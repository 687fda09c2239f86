/*
 * Checks that Apply refuses a non-numeric port or an empty interval, showing a message and leaving
 * the flag unset, and that valid values set the flag exactly once.
 */
package talmelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void invalidPortOrIntervalNotApplied() throws Exception {
        Settings form = new Settings();
        form.targetPort.setText("abc");
        // invokeAndWait runs the click on the Swing event thread and returns only after the
        // listener has finished.
        SwingUtilities.invokeAndWait(() -> form.apply.doClick());
        assertFalse(form.newSettingsToApply(), "port applied");
        assertFalse(form.message.getText().isBlank(), "no message");

        form.targetPort.setText("41310");
        // An empty text also fails parseInt.
        form.interval.setText("");
        SwingUtilities.invokeAndWait(() -> form.apply.doClick());
        assertFalse(form.newSettingsToApply(), "interval applied");

        form.interval.setText("1");
        SwingUtilities.invokeAndWait(() -> form.apply.doClick());
        assertTrue(form.newSettingsToApply(), "valid settings not applied");
        // Reading the flag clears it.
        assertFalse(form.newSettingsToApply(), "applied twice");
        assertTrue(form.message.getText().isBlank());
        form.dispose();
    }
}
