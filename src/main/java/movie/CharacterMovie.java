package movie;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/**
 * Objects of this type can read and decode a file containing "character movies"
 * and then store the data in memory.
 *  
 * The format of the file is as follows :
 * <pre>
 *  [Width] [Height]
 *  \newframe
 *  [def,line 1]
 *  [def,line 2]
 *  ...
 *  \newframe
 *  [def,line 1]
 *  ...
 *  </pre>
 *  
 *  [Width] and [Height] defining the size of each frame. Each "line" longer than [Width] will be cut,
 *  and missing lines are completed by empty lines to conform to [Height].
 *   
 * \newframe is a keyword defining a new frame beginning.
 * 
 * Each frame can be acceded as a Frame object.
 */
public class CharacterMovie {
	/**
	 * Matched against whole lines, exactly.
	 */
	public static final String NEWFRAME = "\\newframe";
	
	/**
	 * This class represents a particular frame of the movie.
	 * A frame can be seen as a Collection of strings corresponding to its lines. 
	 */
	public static class Frame implements Iterable<String> {
		private List<String> lines = new ArrayList<>();
		
		public void add(String s) { lines.add(s); }
		@Override public Iterator<String> iterator() { return lines.iterator(); }
		public int nbLines() { return lines.size(); }
		
		@Override public String toString() {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String s : this) {
				if (first) { first = false; } else { sb.append('\n'); } 
				sb.append(s);
			}
			return sb.toString();
		}
	}
	
	private Path path;
	private RandomAccessFile reader = null;
	private int height;
	private int width;
	/**
	 * File offsets where each frame returned by next() began.
	 */
	LinkedList<Long> positions; // To be able to cancel move
	
	/**
	 * Create a CharacterMovie object by reading the content of the file at specified path.
	 * An IOException will be raised if a problem occurs while reading the file or if its content is not conform.
	 * @param moviePath - the path of the file containing the character movie definition.
	 * @throws IOException - If an I/O error occurs in an attempt to open the file, or if its content is not conform.
	 */
	public CharacterMovie(Path moviePath) throws IOException {
		path = moviePath;
		
		reader = new RandomAccessFile(path.toString(),"r");
		String line = reader.readLine();
		try {
			// An empty file gives a null line, and that failure is wrapped as IOException. Tokens
			// after the two numbers are ignored.
			Scanner sc = new Scanner(line);
			width = sc.nextInt(); height = sc.nextInt();
			sc.close();
		} catch (Exception e) {
			reader.close();
			throw new IOException("Error in file format",e);
		}
		// The NEWFRAME line after the header begins the first frame, so it is read past here.
		long start = reader.getFilePointer();
		if (!NEWFRAME.equals(reader.readLine())) { reader.seek(start); }
		
		positions = new LinkedList<Long>();
	}
	
	/**
	 * Ensure that all opened read is closed.
	 * @throws IOException - If an I/O error occurs while closing.
	 */
	public void close() throws IOException  {
		reader.close();
	}
	
	/**
	 * Called by the garbage collector on an object when garbage collection determines that there are no more references to the object.
	 * Ensure that all opened read is closed.
	 * @throws IOException - If an I/O error occurs while closing.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (reader != null) {
			reader.close();
		}
		super.finalize();
	}
	
	/**
	 * Return the height specified for a frame.
	 * @return The height specified for a frame.
	 */
	public int getFrameHeight() {
		return height;
	}
	
	/**
	 * Return the width specified for a frame.
	 * @return The width specified for a frame.
	 */
	public int getFrameWidth() {
		return width;
	}

	/**
	 * Test if there is another Frame to read specified in the file
	 * @return true if there is another Frame to read specified in file. Else return false.
	 * @throws IOException If an I/O error occurs while reading the file.
	 */
	public boolean hasNext() throws IOException {
		if (reader.getFilePointer() != reader.length()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Detecte the next frame in frame and read it.
	 * @return A Frame object corresponding to the next frame, or null if there is none.
	 * @throws IOException If an I/O error occurs while reading the file.
	 */
	public Frame next() throws IOException {
		// Recorded before reading, even when the read returns null at end of file.
		positions.addLast(reader.getFilePointer());
		return readFrame();
	}
	
	public boolean supportePreviousOperation() { return true; }
	
	public boolean hasPrevious() {
		return !positions.isEmpty();
	}
	
	/**
	 * Go back to the last read frame position and read that frame again.
	 * @return The Frame at the last read position.
	 * @throws IOException If an I/O error occurs while reading the file.
	 * @throws NoSuchElementException If no frame has been read yet.
	 */
	public Frame previous() throws IOException {
		// Re-reads the frame most recently returned by next(), then seeks back so the following
		// next() returns it again. Throws NoSuchElementException when no position is stored.
		long pos = positions.removeLast();
		reader.seek(pos);
		Frame f = readFrame();
		reader.seek(pos);
		return f;
	}
	
	/**
	 * Move back to the position of the first read frame.
	 */
	public void resetToBegin() throws IOException {
		if (!positions.isEmpty()) {
			// previous() removes only from the end, so the first entry stays the earliest frame
			// read. Once previous() empties the list, the pointer already sits at that earliest
			// frame.
			long pos = positions.getFirst();
			positions.clear();
			reader.seek(pos);
		}
	}
	
	/**
	 * A frame ends at the next NEWFRAME line, which is consumed, so the pointer lands on the
	 * following frame's first line. A NEWFRAME line read first gives a frame of only empty lines.
	 * Returns null only when the file is already at its end.
	 */
	private Frame readFrame() throws IOException {
		Frame f = new Frame();
		String line = reader.readLine();
		if (line == null) { return null; }
				
		while (line != null && !line.equals(NEWFRAME) && f.nbLines() < height) {
			// Example: with width 3, "abcdef" becomes "abc".
			f.add((line.length() <= width)?line:line.substring(0,width));
			line = reader.readLine();
		}
		while (line != null && !line.equals(NEWFRAME)) {
			line = reader.readLine();
		}
		// Example: with height 4 and two lines read, two "" lines are appended.
		while (f.nbLines() < height) { f.add(""); }
		return f;
	}
}
