/*
 * Wraps a Writer so that text written through the overridden write methods goes first to the
 * wrapped writer and then, as a String, to each registered WriterListener. flush and close go only
 * to the wrapped writer. The listener list is locked on itself whenever it is read or changed.
 */
package com.evriza.capptain;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer that also sends character sequences written to a list of listeners.
 *
 */
public final class TeeWriter extends Writer {
	private Writer out = null;
	private List listeners = null;

	public TeeWriter(Writer aOut) {
		listeners = new ArrayList();
		out = aOut;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// The wrapped writer is written first, so if it throws, listeners are not notified.
		out.write(cbuf, off, len);
		// Listeners get exactly the written slice; e.g. off 2 and len 3 over "abcdef" gives "cde".
		notifyListeners(new String(cbuf, off, len));
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void write(int c) throws IOException {
		out.write(c);
		notifyListeners(String.valueOf((char) c));
	}

	@Override
	public void write(char[] cbuf) throws IOException {
		out.write(cbuf);
		notifyListeners(new String(cbuf));
	}

	@Override
	public void write(String str) throws IOException {
		out.write(str);
		notifyListeners(str);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		out.write(str, off, len);
		notifyListeners(str.substring(off, off + len));
	}

	/**
	 * Copies the list under the lock and calls listeners outside it, so a listener that adds or
	 * removes listeners does not disturb the loop.
	 */
	private void notifyListeners(String message) {
		WriterListener[] lst;
		synchronized (listeners) {
			lst = new WriterListener[listeners.size()];
			listeners.toArray(lst);
		}
		for (int i = 0; i < lst.length; ++i)
			lst[i].write(message);
	}

	public void addListener(WriterListener aListener) {
		if (aListener != null) synchronized (listeners) {
			// Null and duplicate listeners are ignored, so each listener gets each write once.
			if (!listeners.contains(aListener))
				listeners.add(aListener);
		}
	}

	public void removeListener(WriterListener aListener) {
		synchronized (listeners) {
			listeners.remove(aListener);
		}
	}
}
