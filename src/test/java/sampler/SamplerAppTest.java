/*
 * Drives the sampler window through one JUnit class whose tests run in @Order sequence and build
 * on each other's state. One startup step finds the frame, takes its controls by position in the
 * content pane, and reads the receiver out of the Load button's listener by reflection. The
 * synthesizer patches chosen, the pipe port made and loaded, and the opened bank all carry into
 * later tests. Clicks and edits go through the event dispatch thread, and effects that arrive
 * later are polled with waitFor.
 */
package sampler;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

//Drives the window that SamplerApp.main opens, in a user's order: the tests share one synthesizer.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SamplerAppTest {
	/**
	 * JUnit makes one directory for the whole class, since the field is static; it holds the named
	 * pipe and the WAV files.
	 */
	@TempDir
	static Path dir;
	static JFrame frame;
	static AppReciever reciever;
	static JComboBox<?> sounds;
	static JComboBox<?> devices;
	static JTextField fileField;

	/**
	 * main may return before the window exists, so the showing frame is polled for rather than
	 * read at once.
	 */
	@BeforeAll
	static void start() throws Exception {
		SamplerApp.main(new String[0]);
		frame = waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing()) {
					return (JFrame) f;
				}
			}
			return null;
		});
		onEdt(() -> {}); //init has run
		// Controls are taken by index, so this depends on the order in which init adds them: 0 is
		// the patch list, 2 the device list, 5 the file field.
		Component[] controls = frame.getContentPane().getComponents();
		sounds = (JComboBox<?>) controls[0];
		devices = (JComboBox<?>) controls[2];
		fileField = (JTextField) controls[5];
		reciever = (AppReciever) field(button("Load").getActionListeners()[0], "reciever");
	}

	@Test
	@Order(1)
	void windowShowsItsControlsAndTheDefaultPatches() throws Exception {
		assertEquals(new Dimension(600, 200), frame.getSize());
		assertEquals(8, frame.getContentPane().getComponentCount());
		Instrument[] instruments = MidiSystem.getSynthesizer().getDefaultSoundbank().getInstruments();
		String[] names = new String[instruments.length];
		Arrays.setAll(names, i -> instruments[i].toString());
		assertArrayEquals(names, items(sounds));
	}

	@Test
	@Order(2)
	void loadPatchSetsTheProgramOfSynthChannel3() throws Exception {
		// The last patch is expected to sound with bank 120 << 7, which is 15360, and program 0.
		onEdt(() -> sounds.setSelectedIndex(sounds.getItemCount() - 1));
		press("Load Patch");
		// Index 2 is MIDI channel 3 counted from one; the voice turns active only after a delay,
		// so its status is polled.
		synth().getChannels()[2].noteOn(36, 100);
		waitFor(() -> active(2).anyMatch(v -> v.bank == 120 << 7 && v.program == 0) ? true : null);
		onEdt(() -> sounds.setSelectedIndex(16)); //an organ
		press("Load Patch");
		assertEquals(16, synth().getChannels()[2].getProgram());
	}

	@Test
	@Order(3)
	void refreshListsTheDevicesWithAPortConnectedAfterStart() throws Exception {
		String[] before = items(devices);
		assertEquals("[0] - Gervill - (Software MIDI Synthesizer)", before[0]);
		File pipe = dir.resolve("keyboard").toFile();
		// mkfifo must exit with 0. The port provider lists the port only while this file exists,
		// so Refresh adds exactly one entry, and it comes first.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		System.setProperty("sampler.midi", pipe.getPath());
		press("Refresh");
		assertEquals(before.length + 1, devices.getItemCount());
		assertEquals("[0] - Pipe MIDI port - (MIDI keyboard stand-in)", devices.getItemAt(0));
	}

	@Test
	@Order(4)
	void loadConnectsTheSelectedPort() throws Exception {
		onEdt(() -> devices.setSelectedIndex(0));
		// Pressing twice checks that loading an already open port keeps it open and still wired to
		// the same receiver.
		press("Load");
		press("Load");
		// Device 0 of the system list is the pipe port, as the previous test showed.
		MidiDevice port = MidiSystem.getMidiDevice(MidiSystem.getMidiDeviceInfo()[0]);
		assertTrue(port.isOpen());
		assertSame(reciever, port.getTransmitters().get(0).getReceiver());
	}

	@Test
	@Order(5)
	void notesPlayedOnThePortArePrintedAndSound() throws Exception {
		File sound = new File(System.getenv("SAMPLER_SOUND"));
		// Bytes already in the file count as earlier output; only bytes written after this length
		// are checked for sound.
		long silentUpTo = sound.length();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		// Each message prints its status unsigned, then each byte signed in brackets: 0x90 gives
		// 144 and (-112), and 0x80 gives 128 and (-128). The leading 0xFE adds no lines.
		String expected = String.format("144%n(-112)%n(60)%n(100)%n128%n(-128)%n(60)%n(64)%n"
				+ "144%n(-112)%n(60)%n(100)%n144%n(-112)%n(60)%n(0)%n");
		// Opening a FIFO for writing blocks until a reader has it open. Here the reader is the
		// port thread started by Load.
		try (FileOutputStream keyboard = new FileOutputStream(System.getProperty("sampler.midi"))) {
			keyboard.write(new byte[] {(byte) 0xFE, (byte) 0x90, 60, 100, (byte) 0x80, 60, 64,
					(byte) 0x90, 60, 100});
			// Sound counts as heard once any byte past the starting length is non-zero.
			waitFor(() -> {
				byte[] raw = Files.readAllBytes(sound.toPath());
				for (int i = (int) silentUpTo; i < raw.length; i++) {
					if (raw[i] != 0) {
						return true;
					}
				}
				return null;
			});
			// A note-on with velocity 0 ends the held organ note.
			keyboard.write(new byte[] {(byte) 0x90, 60, 0});
			// The match is exact, so one extra printed line makes this time out.
			waitFor(() -> printed.toString().equals(expected) ? true : null);
		} finally {
			// Restored even on timeout, so later output is not captured.
			System.setOut(out);
		}
		waitFor(() -> active(2).count() == 0 ? true : null); //the organ holds until velocity 0 releases
	}

	@Test
	@Order(6)
	void fileChoosesAPathAndCancelKeepsIt() throws Exception {
		File bank = dir.resolve("bank.wav").toFile();
		// The File button opens a modal chooser; approving a path sets the field.
		JFileChooser chooser = chooserAfter("File");
		onEdt(() -> {
			chooser.setSelectedFile(bank);
			chooser.approveSelection();
		});
		// Lets the events queued by the approval run before the field is read.
		onEdt(() -> {});
		assertEquals(bank.getAbsolutePath(), fileField.getText());
		onEdt(chooserAfter("File")::cancelSelection);
		onEdt(() -> {});
		assertEquals(bank.getAbsolutePath(), fileField.getText());
	}

	@Test
	@Order(7)
	void openReplacesThePatchesAndLoadPatchTakesTheBanksInstrument() throws Exception {
		File wav = dir.resolve("one.wav").toFile();
		// 8000 zero bytes at 8000 Hz, 8-bit mono, make one second of silence. The expected patches
		// come from the platform's own reading of this file.
		byte[] tone = new byte[8000];
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, tone.length),
				AudioFileFormat.Type.WAVE, wav);
		Instrument[] instruments = MidiSystem.getSoundbank(wav).getInstruments();
		onEdt(() -> fileField.setText(wav.getPath()));
		press("Open");
		assertEquals(instruments.length, sounds.getItemCount());
		press("Load Patch");
		Instrument[] loaded = synth().getLoadedInstruments();
		assertEquals(instruments.length, loaded.length);
		assertEquals(instruments[0].getName(), loaded[0].getName());
		assertEquals(loaded[0].getPatch().getProgram(), synth().getChannels()[2].getProgram());
	}

	@Test
	@Order(8)
	void openWithoutABankWarnsAndKeepsTheList() throws Exception {
		String[] before = items(sounds);
		// With an empty path, Open shows an IOException dialog and leaves the bank from the
		// previous test loaded.
		onEdt(() -> fileField.setText(""));
		assertWarningAfter("Open");
		assertArrayEquals(before, items(sounds));
		assertNotEquals(0, synth().getLoadedInstruments().length);
	}

	@Test
	@Order(9)
	void loadOnTheSynthesizerWarns() throws Exception {
		press("Refresh");
		// After Refresh the pipe is still at index 0, so index 1 is the synthesizer, which cannot
		// be loaded as an input.
		onEdt(() -> devices.setSelectedIndex(1));
		assertWarningAfter("Load");
		assertFalse(((MidiDevice) field(reciever, "inputDevice")).isOpen());
		assertFalse(MidiSystem.getMidiDevice(MidiSystem.getMidiDeviceInfo()[0]).isOpen());
	}

	static String[] items(JComboBox<?> box) {
		String[] items = new String[box.getItemCount()];
		for (int i = 0; i < items.length; i++) {
			// Each entry must be a String, or the cast throws.
			items[i] = (String) box.getItemAt(i);
		}
		return items;
	}

	/**
	 * Returns the first button whose text matches exactly; press calls it on the event dispatch
	 * thread.
	 */
	static JButton button(String text) {
		for (Component c : frame.getContentPane().getComponents()) {
			if (c instanceof JButton && ((JButton) c).getText().equals(text)) {
				return (JButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void press(String text) throws Exception {
		onEdt(() -> button(text).doClick());
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	//Presses a button whose action opens a modal dialog, and gives back the dialog.
	static JDialog dialogAfter(String text) throws Exception {
		// invokeLater is needed here: doClick on a modal dialog returns only when the dialog
		// closes, so invokeAndWait would hang.
		SwingUtilities.invokeLater(() -> button(text).doClick());
		// Takes the first showing dialog, so an earlier dialog left open would be returned
		// instead. Callers close each one.
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	static void assertWarningAfter(String text) throws Exception {
		JDialog warning = dialogAfter(text);
		assertEquals("IOException", warning.getTitle());
		onEdt(warning::dispose);
	}

	static JFileChooser chooserAfter(String text) throws Exception {
		// JFileChooser puts itself as the first child of its dialog's content pane.
		return (JFileChooser) dialogAfter(text).getContentPane().getComponent(0);
	}

	static Stream<VoiceStatus> active(int channel) throws Exception {
		// Channel numbers here count from zero.
		return Arrays.stream(synth().getVoiceStatus()).filter(v -> v.active && v.channel == channel);
	}

	static Synthesizer synth() throws Exception {
		return (Synthesizer) field(reciever, "synth");
	}

	static Object field(Object owner, String name) throws Exception {
		// Only fields declared on the runtime class itself are found; a missing name throws
		// NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Null means "not yet", so conditions return true or null, never false. It gives up after 200
	 * tries 50 ms apart, about 10 seconds.
	 */
	static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = found.call();
			if (t != null) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
