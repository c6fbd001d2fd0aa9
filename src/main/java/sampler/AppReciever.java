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
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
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
	 //Gets the bank and program of the patch at the given position of getPatches.
	 public Patch getPatch(int index) {
		 Instrument instr = bank.getInstruments()[index];
		 Patch patch = instr.getPatch();
		 // A drum kit's patch is not found by its bank and program alone; the GM2 rhythm bank
		 // (MSB 120) selects it on this channel.
		 return bank.getInstrument(new Patch(patch.getBank(), patch.getProgram())) == instr
				 ? patch : new Patch(120 << 7, patch.getProgram());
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
		 // that list. The device loaded before is closed, and so is one that has no transmitter.
		 if(inputDevice != null) {
			 inputDevice.close();
		 }
		 inputDevice = MidiSystem.getMidiDevice(infos[inputId]);
		 inputDevice.open();
		 try {
			 transmitter = inputDevice.getTransmitter();
		 } catch (MidiUnavailableException e) {
			 inputDevice.close();
			 throw e;
		 }
		 transmitter.setReceiver(this);
	 }
	 //Lets you use custom made sound banks.
	public void setBank(String path) throws InvalidMidiDataException, IOException{
		// The new bank is read first, so a path that fails leaves the old one loaded; the old bank
		// is unloaded before the field is replaced, since afterwards it can no longer be reached.
		File bankFile = new File(path);
		Soundbank newBank = MidiSystem.getSoundbank(bankFile);
		this.synth.unloadAllInstruments(bank);
		bank = newBank;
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
		
		// Active sensing, which some devices send continuously, is kept out of the printout.
		if(status != ShortMessage.ACTIVE_SENSING) {
			System.out.println(status);
			for(byte b : mes) {
				System.out.println("("+b+")");
			}
		}
		
		
		
		// The first byte is signed, so -112 is status 0x90, a note-on on the first MIDI channel
		// only; the incoming velocity is ignored and every note plays at 127. A note-on with
		// velocity 0 is a release, as many keyboards send it.
		if(mes[0] == -112 && mes[2] != 0) {
			getChannel().noteOn(mes[1], 127);
		}
		
		// -128 is status 0x80, a note-off on the first MIDI channel only, or such a release.
		if(mes[0] == -128 || mes[0] == -112 && mes[2] == 0) {
			getChannel().noteOff(mes[1], 127);
		}
	}

	@Override
	public void close() {
		
	}
	

}
