/*
 * Tests CharacterMovie on small files written into a temporary folder: each case builds a movie
 * through the helper, then checks the frames that next and previous hand back, the errors raised
 * for a bad header, and the state after reset.
 */
package movie;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharacterMovieTest {
	@TempDir Path dir;

	/**
	 * Each call overwrites the same m.txt, so a test should build one movie at a time.
	 */
	private CharacterMovie movie(String text) throws IOException {
		Path file = dir.resolve("m.txt");
		Files.writeString(file, text);
		return new CharacterMovie(file);
	}

	@Test
	void linesAreCutToWidthAndFramesPaddedToHeight() throws IOException {
		// The header gives width 3 and height 2, so "abcdef" is cut to "abc" and a blank second
		// line is added, and "skipped" falls past the second line.
		CharacterMovie m = movie("3 2\n\\newframe\nabcdef\n\\newframe\nx\ny\nskipped\n\\newframe\nlast");
		assertEquals("abc\n", m.next().toString());
		assertEquals("x\ny", m.next().toString());
		assertEquals("las\n", m.next().toString());
		assertFalse(m.hasNext());
		assertNull(m.next());
		m.close();
	}

	@Test
	void headerMustStartWithTwoNumbers() {
		// An empty file and a header whose second value is not a number both fail with the same
		// message.
		for (String text : new String[] { "", "3 x\n\\newframe\n" }) {
			IOException e = assertThrows(IOException.class, () -> movie(text));
			assertEquals("Error in file format", e.getMessage());
		}
	}

	@Test
	void previousEmptiesThePositionsThenResetStaysAtTheEarliestFrame() throws IOException {
		CharacterMovie m = movie("1 1\na\n\\newframe\nb\n\\newframe\nc\n");
		m.next(); m.next();
		assertEquals("b", m.previous().toString());
		assertEquals("a", m.previous().toString());
		assertFalse(m.hasPrevious());
		assertThrows(NoSuchElementException.class, m::previous);
		m.resetToBegin();
		assertEquals("a", m.next().toString());
		m.close();
	}
}
