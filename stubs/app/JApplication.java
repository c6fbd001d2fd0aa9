/*
 * Stand-in for app.JApplication, the start class of a teaching library that no registry serves,
 * written from SamplerApp's calls alone: a width x height window whose content pane is a JPanel
 * with no layout manager; closing the window ends the program.
 */
package app;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class JApplication {
	private final int width;
	private final int height;
	private JFrame frame;

	public JApplication(String[] args, int width, int height) {
		this.width = width;
		this.height = height;
	}

	//Adds the components to the content pane; called before the window is shown.
	public abstract void init();

	public Container getContentPane() {
		return frame.getContentPane();
	}

	//On the event dispatch thread: makes the window, calls init and shows the window.
	public static void invokeInEventDispatchThread(JApplication app) {
		SwingUtilities.invokeLater(() -> {
			app.frame = new JFrame();
			app.frame.setContentPane(new JPanel(null));
			app.frame.setSize(app.width, app.height);
			app.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			app.init();
			app.frame.setVisible(true);
		});
	}
}
