package player;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import movie.CharacterMovie;
import movie.CharacterMovie.Frame;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

/**
 * A very simple and minimalistic character movie player.
 * 
 * ASCII movies are written in textual files. It is easy to write, to bring them (Copy/Paste) anywhere and to view them.
 * If a character movie already exists, its reading and its integration in the movie can be done by a simple Copy / Paste.
 * 
 * cm-player is a small swing application for displaying character movies textual files.
 *
 */
public class CMPlayer extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final String TITLE = "cm-player";
	private static final int NB_ROWS = 20;
	private static final int NB_COLUMNS = 40;
	private static final int FPS_MIN = 1;
	private static final int FPS_MAX = 36;
	private static final int FPS_INIT = 16;
	private static final int FPS_SPACING = 5;
	private static final String FONT_NAME = "Monospaced";
	private static final int FONT_STYLE = Font.PLAIN;
	private static final int FONT_SIZE_MIN = 5;
	private static final int FONT_SIZE_MAX = 40;
	private static final int FONT_SIZE_INIT = 12;
	
	private JFrame window;
	private JTextArea screen;
	private JButton startButton;
	private CharacterMovie movie = null;
	private Frame frame = null;
	private int delay;
	private Timer timer;
	private boolean frozen;
	private boolean looping;
	
	/**
	 * Constructor of main player
	 * @param window
	 */
	public CMPlayer(JFrame window) {
		super();
		
		this.window = window;
		looping=false;
		
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout());
		JButton packButton = new JButton("Pack");
		packButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CMPlayer.this.window.pack();
			}
		});
		controlPanel.add(packButton);
		JButton openButton = new JButton("Open...");
		openButton.addActionListener(new OpenListener());
		controlPanel.add(openButton);
		startButton = new JButton(">>");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (frozen) {
					start();
					// start() returns early when no movie is loaded, which leaves frozen true.
					if (!frozen) { startButton.setText("||"); }
				} else {
					stop();
				}
			}
		});
		controlPanel.add(startButton);
		JButton resetButton = new JButton("|<");
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { reset(); }
		});
		controlPanel.add(resetButton);
		JButton previousButton = new JButton("<");
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { previous(); }
		});
		controlPanel.add(previousButton);
		JButton nextButton = new JButton(">");
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { next(); }
		});
		controlPanel.add(nextButton);
		JButton zoomInButton = new JButton("+");
		zoomInButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Font size stays within FONT_SIZE_MIN..FONT_SIZE_MAX (5..40). The window keeps
				// its size until Pack is pressed.
				int size = screen.getFont().getSize();
				if (size < FONT_SIZE_MAX) { size++; screen.setFont(new Font(FONT_NAME, FONT_STYLE, size)); }
			}
		});
		controlPanel.add(zoomInButton);
		JButton zoomOutButton = new JButton("-");
		zoomOutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int size = screen.getFont().getSize();
				if (size > FONT_SIZE_MIN) { size--; screen.setFont(new Font(FONT_NAME, FONT_STYLE, size)); }
			}
		});
		controlPanel.add(zoomOutButton);
		JCheckBox loopCheck = new JCheckBox("loop", looping);
		loopCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				looping = (e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		controlPanel.add(loopCheck);
		JButton saveButton = new JButton("Save...");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saving works only while paused with a movie loaded.
				if (movie == null || !frozen) return;
				stop();
				
				final JFileChooser files = new JFileChooser(new File("."));
				files.setFileFilter(new FileNameExtensionFilter("Animated GIF Images","gif"));
				int returnVal = files.showSaveDialog(window);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String name = files.getSelectedFile().getPath();
					gifSaver(name);
				}
				// Reading every frame leaves the file at its end, so rewind and show the first
				// frame again.
				reset();
			}
		});
		controlPanel.add(saveButton);
		
		JLabel sliderLabel = new JLabel("Frames Per Second", JLabel.CENTER);
		sliderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JSlider framesPerSecond = new JSlider(JSlider.HORIZONTAL, FPS_MIN, FPS_MAX, FPS_INIT);
		framesPerSecond.setMajorTickSpacing(FPS_SPACING);
		framesPerSecond.setMinorTickSpacing(1);
		framesPerSecond.setPaintTicks(true);
		framesPerSecond.setPaintLabels(true);
		framesPerSecond.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
		framesPerSecond.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				 JSlider source = (JSlider)e.getSource(); 
				 if (!source.getValueIsAdjusting()) {
					 int fps = source.getValue();
					 // Delay in whole milliseconds, truncated: 16 fps gives 62, 36 gives 27 and 1
					 // gives 1000. It is applied only once dragging ends. The initial delay is
					 // also set, so a restart uses the new rate.
					 delay = (int)(1000.0 / fps);
					 timer.setDelay(delay); timer.setInitialDelay(delay);
				 }				
			}
		});
		
		screen = new JTextArea(NB_ROWS, NB_COLUMNS);
		screen.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createLoweredBevelBorder(),
								BorderFactory.createEmptyBorder(10,10,10,10)));
		screen.setAlignmentX(Component.CENTER_ALIGNMENT);
		screen.setEditable(false);
		screen.setFont(new Font(FONT_NAME, FONT_STYLE, FONT_SIZE_INIT));
		
		delay = 1000 / FPS_INIT; // matches the initial slider value
		timer = new Timer(delay, new TicListener());
		// Ticks queued while the event thread is busy are merged into one, so frames are not read
		// in a burst.
		timer.setCoalesce(true);
		frozen = true;
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(controlPanel);
		add(sliderLabel);
		add(framesPerSecond);
		add(screen);
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	}

	public class OpenListener implements ActionListener {
		/**
		 * Kept as a field so the dialog reopens in the last directory used.
		 */
		private final JFileChooser files = new JFileChooser(new File("."));
		
		public void actionPerformed(ActionEvent e) {
			stop();
			
			files.setFileFilter(new FileNameExtensionFilter("Character Movie Files (txt)","txt"));
			int returnVal = files.showOpenDialog(window);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String name = files.getSelectedFile().getPath();				
				try {
					// If the constructor throws, movie and frame keep their previous values and
					// the message is shown.
					CharacterMovie opened = new CharacterMovie(Paths.get(name));
					if (movie != null) { movie.close(); }
					movie = opened;
					window.setTitle(TITLE + " - " + files.getSelectedFile().getName());
					if (movie != null && movie.hasNext()) {
						frame = movie.next();
					} else {
						frame = null;
					}
					updateCurrentFrame();
					window.pack();					
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(window, ex.getMessage());
				}
			}
		}
	}

	/**
	 * When internal timer ends, tich calls movie object to decode a new frame and update the JTextArea's content.
	 */
	public class TicListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (movie == null) return;
			
			try {
				if (movie.hasNext()) {
					frame = movie.next();
				} else {
					// At the end without looping, playback stops and the screen is cleared. With
					// looping, reset() shows the first frame on this same tick.
					if (!looping) {
						stop();
						frame = null;
					} else {
						reset();
					}
				}
			} catch (IOException ex) {
				stop();
				frame = null;	
			}	
			updateCurrentFrame();
		}
	}
	
	/**
	 * Update the JTextArea content with the current frame.
	 */
	public void updateCurrentFrame() {
		// A null frame empties the screen.
		screen.setText((frame != null)?frame.toString():null);
	}
	
	/**
	 * Set up internal timer and start it. Set flag of moive playing.
	 */
	public void start() {
		if (movie == null) return;
		timer.start();
		frozen = false;
		startButton.setText("||");
	}
	
	/**
	 * Stop internal timer. Set flag of movie not playing.
	 */
	public void stop() {
		timer.stop();
		frozen = true;
		startButton.setText(">>");
	}	
	
	/**
	 * Rewind the movie.
	 */
	public void reset() {
		if (movie == null) return;
		
		try {
			movie.resetToBegin();

			if (movie != null && movie.hasNext()) {
				frame = movie.next();
			} else {
				frame = null;
			}
		} catch (IOException e) {
			frame = null;
		}
		updateCurrentFrame();
	}
	
	/**
	 * Update the frame to the next one.
	 * Not allowed while playing
	 */
	public void next() {
		// Stepping is ignored while playing, so it does not interleave with the timer's reads of
		// the same file.
		if (movie == null || !frozen) return;
		
		try {
			if (movie.hasNext()) {
				frame = movie.next();
			} else {
				// Past the last frame the screen is cleared, and a later previous() brings back
				// the last frame.
				frame = null;
			}
		} catch (IOException e) {
			frame = null;
		}
		updateCurrentFrame();
	}
	
	/**
	 * Update the frame to the previous one.
	 * Suport depends on implementation of different treatments. (hasPrevious method must be implemented). 
	 * Not allowed while playing
	 */
	public void previous() {
		if (movie == null || !frozen) return;
		
		try {
			// Without a stored position, the current frame is shown again unchanged.
			if (movie.hasPrevious()) {
				frame = movie.previous();
			}
		} catch (IOException e) {
			frame = null;
		}
		updateCurrentFrame();
	}
	
	/**
	 * Generate a GIF file based on the current Character Movie.
	 * @param name The file name (with path) used to do the GIF creation.
	 */
	private void gifSaver(String name) {
		Font font = screen.getFont();
		FontMetrics metrics = screen.getFontMetrics(font);
		int lineHeight = metrics.getHeight();
		int height = lineHeight * movie.getFrameHeight();
		char[] tmp = new char[movie.getFrameWidth()];
		Arrays.fill(tmp, ' ');
		// This works because a monospaced font gives every character the same advance, so
		// frame-width spaces span any cut line. Example: lineHeight 15 and frame height 20 give a
		// 300-pixel-high image.
		int width = metrics.stringWidth(new String(tmp));

		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(name);
		encoder.setDelay(delay);
		encoder.setRepeat(0);

		try {
			// Rewinds to the earliest frame still recorded, and does not seek when none has been
			// read.
			movie.resetToBegin();
			while (movie.hasNext()) {
				Frame f = movie.next();
				encoder.addFrame(getImage(f, width, height, lineHeight, font));
			}
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(window, ex.getMessage());
		}
		encoder.finish();
	}

	/**
	 * Generate a BufferedImage corresponding to a particular frame.
	 * @param f Frame
	 * @param largeur Image dimension (width)
	 * @param hauteur Image dimension (height)
	 * @param lineHeight Height of a line of text
	 * @param font Font used to generate image content.
	 * @return The BufferedImage corresponding to the f Frame.
	 */
	private static BufferedImage getImage(Frame f, int largeur, int hauteur, int lineHeight, Font font) {
		BufferedImage image = new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics(); 
		g.setColor(Color.white); g.fillRect(0, 0, largeur, hauteur);
		g.setColor(Color.black);
		g.setFont(font);
		// The y passed to drawString is the baseline, so the first line sits one lineHeight down.
		// Starting at 0 would draw it above the image.
		int y = lineHeight;
		for (String s : f) {
			g.drawString(s, 0, y); y += lineHeight;
		}
		return image;
	}

	private static void createAndShowGUI() {
		JFrame frame = new JFrame(TITLE);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		CMPlayer player = new CMPlayer(frame);
		frame.add(player, BorderLayout.CENTER);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public static void main(String args[]) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { }

		// Swing components are built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
}
