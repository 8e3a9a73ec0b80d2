/*
 * Runs Demo.main against a StandInDevice with UDP firmware on port 6543. The test finds the
 * visible frame and reaches fields and buttons through its component tree, by position and by
 * text. It clicks them on the event thread, checks the device state, then waits for the one-second
 * poll to bring device values into the PAR_1 field.
 */
package de.renvora.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.renvora.stub.DeviceState;
import de.renvora.stub.Firmware;
import de.renvora.stub.StandInDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The Demo's window as main builds it, run by its buttons against the stand-in on the Demo's port 6543. */
class DemoTest {
	@Test
	@Timeout(20) // an error dialog would block the clicks
	void bootSetAndPoll() throws Exception {
		try (StandInDevice dev = new StandInDevice(6543, new DeviceState(Firmware.UDP, 11, "", DeviceState.defaultLayout()))) {
			Demo.main(new String[0]);
			Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().get();
			List<Component> all = new ArrayList<>();
			collect(frame, all);
			List<JTextField> fields = new ArrayList<>();
			all.stream().filter(c -> c instanceof JTextField).forEach(c -> fields.add((JTextField) c));
			// collect keeps the order in which components were added, and showUI adds the IP field
			// before the PAR_1 field.
			JTextField ip = fields.get(0), par = fields.get(1);
			try {
				// an empty IP field: Boot does nothing, so Set writes nothing
				par.setText("5");
				// invokeAndWait returns only after both handlers finish, so the asserts see their
				// effect. Word 1001 is where Set writes PAR_1, as the later assert shows.
				SwingUtilities.invokeAndWait(() -> { button(all, "Boot").doClick(); button(all, "Set").doClick(); });
				assertFalse(dev.state.booted());
				assertEquals(0, dev.state.getWord(1001));

				SwingUtilities.invokeAndWait(() -> { ip.setText("127.0.0.1"); button(all, "T10").doClick(); button(all, "Boot").doClick(); });
				assertTrue(dev.state.booted());
				assertEquals(0, dev.state.bootDigit()); // renvora10.btl, booted by its class-path URL from stubs/btl
				// The timer's thread fills this field, so the test polls instead of asserting at
				// once.
				await(() -> par.getText().equals("0")); // the timer's read of the freshly booted device
				SwingUtilities.invokeAndWait(() -> { par.setText("42"); button(all, "Set").doClick(); });
				assertEquals(42, dev.state.getWord(1001));
				dev.state.setWord(1001, 77);
				await(() -> par.getText().equals("77"));
			} finally {
				frame.dispose();
			}
		}
	}

	/**
	 * Depth-first, each parent before its children, in getComponents order.
	 */
	static void collect(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container) collect((Container) k, out);
		}
	}

	static AbstractButton button(List<Component> all, String text) {
		return (AbstractButton) all.stream().filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().get();
	}

	/**
	 * Up to 60 checks 50 ms apart, about 3 s in all, then a final assert.
	 */
	static void await(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 60 && !ok.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(ok.getAsBoolean());
	}
}
