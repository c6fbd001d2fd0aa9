/*
 * Stand-in for a MIDI keyboard's cable (these machines have no MIDI input device): a MIDI input
 * port offered to javax.sound.midi through its service-provider interface. It reads raw MIDI bytes
 * from the file or named pipe that the system property "sampler.midi" names, as a raw MIDI device
 * node is read, and is listed only while that file exists.
 */
package midiport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class PipeMidiPort extends MidiDeviceProvider {
	private static final String PROPERTY = "sampler.midi";
	private static final MidiDevice.Info INFO =
			new MidiDevice.Info("Pipe MIDI port", "stubs", "MIDI keyboard stand-in", "1.0") {};
	private static final Port PORT = new Port();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		String path = System.getProperty(PROPERTY);
		return path != null && new File(path).exists()
				? new MidiDevice.Info[] {INFO} : new MidiDevice.Info[0];
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		return PORT;
	}

	//The port: opened, a thread of its own reads the file until its end and, while the port is open,
	//sends to its transmitter; opened after that end, it reads the file anew.
	private static class Port implements MidiDevice, Runnable {
		private volatile boolean open;
		private Thread reader;
		private volatile Receiver receiver;
		private final Transmitter transmitter = new Transmitter() {
			@Override
			public void setReceiver(Receiver r) {
				receiver = r;
			}

			@Override
			public Receiver getReceiver() {
				return receiver;
			}

			@Override
			public void close() {
			}
		};

		@Override
		public synchronized void open() {
			open = true;
			if (reader == null || !reader.isAlive()) {
				reader = new Thread(this, INFO.getName());
				reader.start();
			}
		}

		@Override
		public void run() {
			try (InputStream in = new FileInputStream(System.getProperty(PROPERTY))) {
				byte[] message = null;
				int length = 0;
				for (int b; (b = in.read()) >= 0;) {
					if (b >= 0x80) {
						message = new byte[1 + dataLength(b)];
						length = 0;
					}
					if (message == null) {
						continue; //a data byte with no status before it
					}
					message[length++] = (byte) b;
					if (length == message.length) {
						send(message);
						message = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//How many data bytes follow a status byte of this kind.
		private static int dataLength(int status) {
			if (status < 0xF0) {
				return (status & 0xE0) == 0xC0 ? 1 : 2; //program change and channel pressure take one
			}
			return status == 0xF2 ? 2 : status == 0xF1 || status == 0xF3 ? 1 : 0;
		}

		//A message that is no ShortMessage (a SysEx) is dropped, and reading goes on.
		private void send(byte[] m) {
			Receiver r = receiver;
			try {
				if (r != null && open) {
					r.send(new ShortMessage(m[0] & 0xFF, m.length > 1 ? m[1] : 0, m.length > 2 ? m[2] : 0), -1);
				}
			} catch (InvalidMidiDataException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void close() {
			open = false;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public Info getDeviceInfo() {
			return INFO;
		}

		@Override
		public long getMicrosecondPosition() {
			return -1;
		}

		@Override
		public int getMaxReceivers() {
			return 0;
		}

		@Override
		public int getMaxTransmitters() {
			return -1;
		}

		@Override
		public Receiver getReceiver() throws MidiUnavailableException {
			throw new MidiUnavailableException("an input port has no receiver");
		}

		@Override
		public List<Receiver> getReceivers() {
			return List.of();
		}

		@Override
		public Transmitter getTransmitter() {
			return transmitter;
		}

		@Override
		public List<Transmitter> getTransmitters() {
			return List.of(transmitter);
		}
	}
}
