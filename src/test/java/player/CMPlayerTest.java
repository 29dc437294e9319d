/*
 * Drives a real JFrame holding a CMPlayer through its buttons, dialogs and slider, and checks what
 * the screen's JTextArea shows. Every Swing access goes through onEdt, and conditions that change
 * later are polled with waitFor. Clicks that open a modal file chooser use clickLater, so the test
 * thread stays free to find the dialog and answer it. A document listener added in setup records
 * each distinct screen text into shown, so a test can check a whole playback afterwards.
 */
package player;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the player as its main builds it: a JFrame holding a CMPlayer, used through its own buttons.
 * The movie's frames as CharacterMovie reads them: "ab\ncd", "ef\n", "gh\n".
 */
class CMPlayerTest {
	@TempDir Path dir;
	private Path movieFile;
	private JFrame window;
	private JTextArea screen;
	/**
	 * Written by the listener on the event thread and read by the test thread, hence a concurrent
	 * list.
	 */
	private final List<String> shown = new CopyOnWriteArrayList<>();

	@BeforeEach
	void showWindow() throws Exception {
		movieFile = Files.writeString(dir.resolve("walk.txt"), "2 2\n\\newframe\nab\ncd\n\\newframe\nef\n\\newframe\ngh\n");
		onEdt(() -> {
			window = new JFrame("cm-player");
			window.add(new CMPlayer(window));
			window.pack();
			window.setVisible(true);
			screen = find(window, JTextArea.class, null);
			screen.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					// A new text is added only when it differs from the last entry, so repeated
					// insert events for one frame record it once. An empty screen fires no insert
					// and is never recorded.
					if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(screen.getText())) { shown.add(screen.getText()); }
				}
				public void removeUpdate(DocumentEvent e) { }
				public void changedUpdate(DocumentEvent e) { }
			});
			return null;
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposes dialogs as well as the main window, so a chooser or message left open cannot
		// leak into the next test.
		onEdt(() -> { for (Window w : Window.getWindows()) { w.dispose(); } return null; });
	}

	@Test
	void openShowsTheFirstFrameAndABadFileKeepsThePreviousMovie() throws Exception {
		open(movieFile);
		assertEquals("cm-player - walk.txt", window.getTitle());
		assertEquals("ab\ncd", text());

		clickLater("Open...");
		// The header "two two" has no numbers, so the player must report the error and keep
		// walk.txt loaded.
		answerChooser(Files.writeString(dir.resolve("bad.txt"), "two two\n"));
		JOptionPane message = waitFor(() -> find(visibleDialog(), JOptionPane.class, null));
		assertEquals("Error in file format", message.getMessage());
		// Setting a value on the option pane closes its dialog.
		onEdt(() -> { message.setValue(JOptionPane.OK_OPTION); return null; });
		assertEquals("cm-player - walk.txt", window.getTitle());
		// Stepping continues the old movie from its second frame, which shows that the failed open
		// left its position untouched.
		click(">");
		assertEquals("ef\n", text());
	}

	@Test
	void playStopsAtTheEndOrLoopsBackToTheFirstFrame() throws Exception {
		open(movieFile);
		AbstractButton start = button(">>");
		click(">>");
		assertEquals("||", start.getText());
		// The button text going back to ">>" is the sign that playback reached the end and
		// stopped.
		waitFor(() -> start.getText().equals(">>") ? true : null);
		assertEquals(List.of("ab\ncd", "ef\n", "gh\n"), shown);
		// The empty screen after the last frame is checked directly, because shown never records
		// an empty text.
		assertEquals("", text());

		click("loop");
		shown.clear();
		click(">>");
		// With loop on, the fourth and fifth recorded texts must be the first two frames again.
		waitFor(() -> shown.size() >= 5 ? true : null);
		click("||");
		assertEquals(List.of("ab\ncd", "ef\n", "gh\n", "ab\ncd", "ef\n"), shown.subList(0, 5));
	}

	@Test
	void stepAndRewindWhilePausedButNoStepWhilePlaying() throws Exception {
		open(movieFile);
		click(">");
		assertEquals("ef\n", text());
		click("<");
		// The first "<" after one step shows the frame just stepped to again, the same way
		// CharacterMovie.previous returns the last frame handed out.
		assertEquals("ef\n", text());
		click("<");
		assertEquals("ab\ncd", text());
		click(">"); click(">"); click(">"); click(">");
		// Stepping past "gh\n" leaves the screen empty, and extra steps keep it empty.
		assertEquals("", text());
		click("<");
		assertEquals("gh\n", text());
		click("|<");
		assertEquals("ab\ncd", text());

		// Sets the slider to 1 before playing; while playing, ">" and "<" are expected to leave
		// the first frame on screen.
		onEdt(() -> { find(window, JSlider.class, null).setValue(1); return null; });
		click(">>");
		click(">"); click("<");
		assertEquals("ab\ncd", text());
		click("||");
	}

	@Test
	void zoomStaysWithinItsBoundsAndPackFitsTheWindow() throws Exception {
		for (int i = 0; i < 30; i++) { click("+"); }
		// Thirty clicks of "+" stop at size 40, and forty clicks of "-" stop at size 5.
		assertEquals(40, screen.getFont().getSize());
		for (int i = 0; i < 40; i++) { click("-"); }
		assertEquals(5, screen.getFont().getSize());
		onEdt(() -> { window.setSize(100, 100); return null; });
		click("Pack");
		// Pack must undo the manual 100 by 100 size.
		assertEquals(window.getPreferredSize(), window.getSize());
	}

	@Test
	void saveWritesOneGifImagePerFrameAndRewinds() throws Exception {
		clickLater("Save...");
		assertNull(onEdt(CMPlayerTest::visibleDialog));
		open(movieFile);
		onEdt(() -> { find(window, JSlider.class, null).setValue(4); return null; });
		click(">>");
		clickLater("Save...");
		assertNull(onEdt(CMPlayerTest::visibleDialog));
		click("||");
		// Two steps leave the player on "gh\n", so the later check proves that saving rewinds it
		// to the first frame.
		click(">"); click(">");

		Path gif = dir.resolve("walk.gif");
		clickLater("Save...");
		answerChooser(gif);
		waitFor(() -> "ab\ncd".equals(screen.getText()) ? true : null);
		click(">");
		assertEquals("ef\n", text());

		FontMetrics metrics = screen.getFontMetrics(screen.getFont());
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif.toFile())) {
			reader.setInput(in);
			// One image per frame. Image 1, "ef\n", is two columns wide by the width of two
			// spaces, and two lines high by the font's line height.
			assertEquals(3, reader.getNumImages(true));
			BufferedImage image = reader.read(1);
			assertEquals(metrics.stringWidth("  "), image.getWidth());
			assertEquals(2 * metrics.getHeight(), image.getHeight());
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// The GIF delay is in hundredths of a second; this expects 25 with the slider at 4.
			assertEquals("25", control.getAttribute("delayTime"));
		}
	}

	private void open(Path file) throws Exception {
		clickLater("Open...");
		answerChooser(file);
		// The window title changing to the new file name is the sign that the open has finished.
		waitFor(() -> window.getTitle().endsWith(file.getFileName().toString()) ? true : null);
	}

	private void answerChooser(Path file) throws Exception {
		JFileChooser chooser = waitFor(() -> find(visibleDialog(), JFileChooser.class, null));
		onEdt(() -> { chooser.setSelectedFile(file.toFile()); chooser.approveSelection(); return null; });
	}

	private String text() throws Exception {
		return onEdt(screen::getText);
	}

	private AbstractButton button(String label) throws Exception {
		return onEdt(() -> find(window, AbstractButton.class, label));
	}

	private void click(String label) throws Exception {
		AbstractButton b = button(label);
		// doClick with zero press time fires the action at once on the event thread.
		onEdt(() -> { b.doClick(0); return null; });
	}

	private void clickLater(String label) throws Exception {
		AbstractButton b = button(label);
		SwingUtilities.invokeLater(() -> b.doClick(0));
	}

	private static JDialog visibleDialog() {
		for (Window w : Window.getWindows()) {
			// Returns the first showing JDialog, or null when none is showing; find then returns
			// null for it too, so waitFor keeps polling.
			if (w instanceof JDialog && w.isShowing()) { return (JDialog) w; }
		}
		return null;
	}

	/** The first component of that type under c, and with that text when a text is given. */
	private static <T> T find(Component c, Class<T> type, String label) {
		// The label check casts to AbstractButton, so a label may be given only when searching for
		// buttons.
		if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, label);
				if (found != null) { return found; }
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Catches the task's exception inside the event thread and rethrows it on the calling
		// thread, where a test can see it.
		SwingUtilities.invokeAndWait(() -> {
			try { result.set(task.call()); } catch (Exception e) { error.set(e); }
		});
		if (error.get() != null) { throw error.get(); }
		return result.get();
	}

	/** Asks on the event thread until the answer is not null, for at most ten seconds. */
	private static <T> T waitFor(Callable<T> probe) throws Exception {
		// Polls about every 10 milliseconds, running each probe on the event thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			T answer = onEdt(probe);
			if (answer != null) { return answer; }
		}
		// fail throws an AssertionFailedError and never returns a value, which lets a method with
		// a result type end with it.
		return fail("timed out");
	}
}
