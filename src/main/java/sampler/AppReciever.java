package sampler;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class AppReciever implements Receiver {
	
	private Transmitter transmitter;
	private Synthesizer synth;
	private Soundbank bank;
	private MidiChannel[] channels;
	private MidiDevice inputDevice;
	private MidiDevice.Info[] infos;
	
	public AppReciever() {
		try {
			this.synth = MidiSystem.getSynthesizer();
			this.bank = synth.getDefaultSoundbank();
			// If the synthesizer is unavailable, the exception is only printed and synth, bank and
			// channels stay null.
			this.synth.loadAllInstruments(bank);
			this.synth.open();
			this.channels = synth.getChannels();
		} catch (MidiUnavailableException e) {
			e.printStackTrace();
		}
		
	
	}
	//Gets all the patches from the current soundbank and returns them as a list.
	 public String[] getPatches() {
			String [] names = new String[bank.getInstruments().length];
			Instrument[] instr = bank.getInstruments();
			
			for(int i = 0; i<names.length; i++) {
				names[i] = instr[i].toString();
			}
			return names;
		}
	 //Gets I/O devices that are connected to the computer and adds them to a list.
	 public String[] getConnectedDevices() {
		 infos = MidiSystem.getMidiDeviceInfo();
		 String[] names = new String[infos.length];
		 for(int i  = 0; i<names.length; i++) {
			 names[i] = String.format("[%d] - %s - (%s)", i,infos[i].getName(), infos[i].getDescription());
		 }
		 return names;
	 }
	 //Sets the input device with the given id
	 //throws MidiUnavailableException
	 public void setDevice(int inputId) throws MidiUnavailableException{
		 // infos is filled by getConnectedDevices, which must run first; inputId is a position in
		 // that list.
		 inputDevice = MidiSystem.getMidiDevice(infos[inputId]);
		 inputDevice.open();
		 transmitter = inputDevice.getTransmitter();
		 transmitter.setReceiver(this);
	 }
	 //Lets you use custom made sound banks.
	public void setBank(String path) throws InvalidMidiDataException, IOException{
		// The old bank is unloaded before the field is replaced, since afterwards it can no longer
		// be reached.
		this.synth.unloadAllInstruments(bank);
		File bankFile = new File(path);
		bank = MidiSystem.getSoundbank(bankFile);
		this.synth.loadAllInstruments(bank);
	}
	//Gets the 3rd channel from the synth array.
	public MidiChannel getChannel() {
		return channels[2];
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		int status  = message.getStatus();
		byte[] mes = message.getMessage();
		
		// Status 254 is active sensing, which some devices send continuously, so it is kept out of
		// the printout.
		if(status != 254) {
			System.out.println(status);
			for(byte b : mes) {
				System.out.println("("+b+")");
			}
		}
		
		
		
		// The first byte is signed, so -112 is status 0x90, a note-on on the first MIDI channel
		// only; the incoming velocity is ignored and every note plays at 127.
		if(mes[0] == -112) {
			getChannel().noteOn(mes[1], 127);
		}
		
		// -128 is status 0x80, a note-off on the first MIDI channel only.
		if(mes[0] == -128) {
			getChannel().noteOff(mes[1], 127);
		}
	}

	@Override
	public void close() {
		
	}
	

}
