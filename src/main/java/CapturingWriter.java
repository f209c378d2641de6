/*
 * Collects everything printed through this PrintWriter in an in-memory byte buffer. toString and
 * size flush first, so characters still held in the writer's buffer are included.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * 
 * A PrintWriter that writes to an internal buffer.
 * 
 */
public class CapturingWriter extends PrintWriter {

	private ByteArrayOutputStream buffer;

	public String toString() {
		flush();
		return buffer.toString();
	}

	public CapturingWriter() {
		this(new ByteArrayOutputStream());
	}

	public CapturingWriter(ByteArrayOutputStream out) {
		super(out);
		this.buffer = out;
	}

	public int size() {
		flush();
		return buffer.size();
	}
}
