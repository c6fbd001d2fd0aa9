package sampler;

import app.JApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SamplerApp extends JApplication implements ActionListener {
	public static final int WIDTH = 600; //The width of the window
	public static final int HEIGHT = 200; //The height of the window

	protected static final String IOEXCEPTION = "IOException"; //The title of the dialog if something is wrong.
	protected static final String LOAD = "Load Patch"; //Loads from internal soundbank.
	protected static final String LOADMIDI = "Load"; //Loads on MIDI Interface
	protected static final String LOADUSER = "Open"; //Loads from user soundbank.
	protected static final String FILE = "File"; //Chooses a user soundbank
	protected static final String REFRESH= "Refresh"; //Gets the usable MIDI devices.

	//A reciever that takes in MIDI and turns them into notes.
	private AppReciever reciever = new AppReciever();
	//The text box that displays the absolute path of the custom sound bank.
	protected JTextField fileField;
	//The button that loads the sounds from the internal soundbank.
	private JButton loadButton;
	//The button that chooses a custom soundank.
	private JButton fileButton;
	//The button that enables the selected MIDI device.
	private JButton loadMIDI;
	//The button that loads a user defined soundbank.
	private JButton loadUser;
	//The button that refreshes the list of usable MIDI interface devices.
	private JButton refreshMIDI;
	//The dropdown menu that displays the patches from the current soundbank.
	private JComboBox<String> sounds;
	//The dropdown menu that displays the I/O devices.
	private JComboBox<String> devices;
	
	//Calls the constuctor or parent class.
	public SamplerApp(String[] args) {
		super(args, WIDTH, HEIGHT);
	}
	
	//Any actions that are supposed to happen after a button is clicked.
	@Override
	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();

		if (command.equals(LOAD)) {
			try {
				handleLoad();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(getContentPane(), e.toString(),
						IOEXCEPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		if (command.equals(REFRESH)) {
			try {
				handleRefresh();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(getContentPane(), e.toString(),
						IOEXCEPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		if (command.equals(LOADMIDI)) {
			try {
				handleLoadMIDI();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(getContentPane(), e.toString(),
						IOEXCEPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		if (command.equals(LOADUSER)) {
			try {
				handleLoadUser();
			} catch (IOException | InvalidMidiDataException e) {
				JOptionPane.showMessageDialog(getContentPane(), e.toString(),
						IOEXCEPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		
		if (command.equals(FILE)) {
			handleFileChoose();
		}
	}
	//Loads the selected patch from the internal soundbank.
	protected void handleLoad() throws IOException {
		int patchindex = sounds.getSelectedIndex();
		// The combo box index is a position in getPatches, so the box must list the patches in
		// the order getPatches returns them.
		Patch patch = reciever.getPatch(patchindex);
		reciever.getChannel().programChange(patch.getBank(), patch.getProgram());
	}
	//Loads the selected MIDI device.
	protected void handleLoadMIDI() throws IOException{
		try {
			// The selected index only matches the device info array while the box is filled from
			// the most recent getConnectedDevices call, as init and handleRefresh do.
			reciever.setDevice(devices.getSelectedIndex());
		} catch (MidiUnavailableException e) {
			JOptionPane.showMessageDialog(getContentPane(), e.toString(),
					IOEXCEPTION, JOptionPane.WARNING_MESSAGE);
		}
	}
	//Loads a user defined sound bank.
	protected void handleLoadUser() throws IOException, InvalidMidiDataException{
		// The bank is switched before the patch list is rebuilt, so the list and the program
		// numbers follow the new bank; if setBank throws, the old list stays.
		reciever.setBank(fileField.getText());
		sounds.removeAllItems();
		for(String s : reciever.getPatches()) {
			sounds.addItem(s);
		}
	}
	//Refreshes the available MIDI devices.
	protected void handleRefresh() throws IOException{
		devices.removeAllItems();
		for(String s : reciever.getConnectedDevices()) {
			devices.addItem(s);
		}
	}
	//Lets you choose a custom sound bank with a GUI.
	protected void handleFileChoose() {
		JFileChooser jc = new JFileChooser();
		int rval  = jc.showOpenDialog(getContentPane());
		if(rval == JFileChooser.APPROVE_OPTION) {
			// Cancelling leaves the previous path, and the bank is loaded only when Open is
			// pressed.
			fileField.setText(jc.getSelectedFile().getAbsolutePath());
		}
	}
	//Initializes the GUI elements.
	public void init() {
		JPanel contentPane = (JPanel) getContentPane();
		// add a drop-down menu to choose the sounds from this instrument from
		sounds = new JComboBox<String>(reciever.getPatches());
		// Rows sit at y 15, 50 and 85, each 25 high with a 10 pixel gap; the 400 wide fields end
		// at x 425 where the buttons start, and the widest right edge is 425 + 150 = 575, inside
		// the 600 wide window.
		sounds.setBounds(25, 15, 400, 25);
		contentPane.add(sounds);
		// add button to load the selected patch
		loadButton = new JButton(LOAD);
		loadButton.setBounds(425, 15, 150, 25);
		contentPane.add(loadButton);
		loadButton.addActionListener(this);
		// add drop-down to select the desired MIDI device
		devices = new JComboBox<String>(reciever.getConnectedDevices());
		devices.setBounds(25, 50, 400, 25);
		contentPane.add(devices);
		// add button to load the selected MIDI device
		loadMIDI = new JButton(LOADMIDI);
		loadMIDI.setBounds(425, 50, 75, 25);
		contentPane.add(loadMIDI);
		loadMIDI.addActionListener(this);
		// add a button to refresh the device list (in case you
		// connected something or turned it on after you started
		// the app for instance)
		refreshMIDI = new JButton(REFRESH);
		refreshMIDI.setBounds(500, 50, 75, 25);
		contentPane.add(refreshMIDI);
		refreshMIDI.addActionListener(this);
		// add a text field to type the File path of a new ".sf2" sound bank
		fileField = new JTextField();
		fileField.setBounds(25, 85, 400, 25);
		contentPane.add(fileField);
		// add a Button to open a JFileChooser to select files
		fileButton = new JButton(FILE);
		fileButton.setBounds(425, 85, 75, 25);
		contentPane.add(fileButton);
		fileButton.addActionListener(this);
		// add a button to load the soundbank at the typed path
		loadUser = new JButton(LOADUSER);
		loadUser.setBounds(500, 85, 75, 25);
		contentPane.add(loadUser);
		loadUser.addActionListener(this);
	}
	//The locaton that java starts to run the program.
	public static void main(String[] args) {
		// application instance, passing args-array and window dimensions
		JApplication app = new SamplerApp(args);
		// initialize, add components, show window
		invokeInEventDispatchThread(app);
	}
}
