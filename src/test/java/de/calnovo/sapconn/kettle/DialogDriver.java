package de.calnovo.sapconn.kettle;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives modal SWT dialogs from the UI thread: the steps wait, one after the other, for a shell
 * (by the start of its title) or a native message box, polled with timerExec while open() blocks.
 * An error dialog, a failing step or the timeout ends every dialog and fails the run.
 */
class DialogDriver
{
	interface Action
	{
		void run(Shell shell) throws Exception;
	}

	private static final int POLL_MS = 50;
	private static final int TIMEOUT_MS = 60000;

	private final Shell parent;
	private final Display display;
	// Object[] {title start, Action} for a shell, {message start, null} for a message box
	private final LinkedList steps = new LinkedList();
	private Throwable failure;
	private final Runnable poll = new Runnable() { public void run() { poll(); } };
	/**
	 * This fires once, after TIMEOUT_MS, and names the step still awaited together with any open
	 * message box.
	 */
	private final Runnable watchdog = new Runnable() { public void run() { abort(new AssertionError("Timed out, waiting for: " + next())); } };

	DialogDriver(Shell parent)
	{
		this.parent = parent;
		this.display = parent.getDisplay();
	}

	/** Runs the action on the shell whose title starts with title, once nothing is open above it. */
	DialogDriver on(String title, Action action)
	{
		steps.add(new Object[] { title, action });
		return this;
	}

	/** Checks the start of the next message box's text and closes it. */
	DialogDriver message(String text)
	{
		steps.add(new Object[] { text, null });
		return this;
	}

	/** Calls open (which blocks in its dialog) while the steps run; open's result. */
	Object run(Callable open) throws Throwable
	{
		// Both timers are set before open is called, because open blocks in the dialog's event
		// loop and the timers then fire inside it.
		display.timerExec(POLL_MS, poll);
		display.timerExec(TIMEOUT_MS, watchdog);
		Object result = null;
		try
		{
			result = open.call();
		}
		catch (Throwable t)
		{
			// The first failure wins. An exception from open caused by abort closing the dialogs
			// is not the cause.
			if (failure == null) failure = t;
		}
		finally
		{
			// Timer -1 cancels the runnable, so no poll or watchdog reaches a later test.
			display.timerExec(-1, watchdog);
			display.timerExec(-1, poll);
		}
		if (failure != null) throw failure;
		// Steps left over mean the dialog was closed by something other than the steps.
		if (!steps.isEmpty()) throw new AssertionError("The dialog closed before: " + next());
		return result;
	}

	private String next()
	{
		if (steps.isEmpty()) return "(nothing)";
		Object[] step = (Object[]) steps.getFirst();
		long box = messageBox(false);
		return (step[1] == null ? "message box " : "shell ") + step[0] + (box == 0 ? "" : " (open message box: " + messageText(box) + ")");
	}

	private void poll()
	{
		if (failure != null)
		{
			// keep closing whatever still opens until open() has returned
			closeAll();
			display.timerExec(POLL_MS, poll);
			return;
		}
		// With no steps left, polling stops, but the watchdog stays set until run cancels it.
		if (steps.isEmpty()) return;
		try
		{
			Shell error = errorDialog();
			if (error != null) throw new AssertionError("Error dialog: " + labels(error));
			// While a shell is still opening, the step waits and polls again.
			if (opening())
			{
				display.timerExec(POLL_MS, poll);
				return;
			}
			Object[] step = (Object[]) steps.getFirst();
			String start = (String) step[0];
			long box = messageBox(false);
			if (step[1] == null && box != 0)
			{
				steps.removeFirst();
				// The next poll is queued and the text read before the close, since closing
				// destroys the box. A wrong text fails only after the box is closed.
				display.timerExec(POLL_MS, poll);
				String text = messageText(box);
				close(box);
				if (!text.startsWith(start)) throw new AssertionError("Message box \"" + text + "\", expected \"" + start + "...\"");
				return;
			}
			// A shell step waits while a message box is open. A message step with no box open
			// finds no shell and so waits too.
			Shell shell = step[1] == null || box != 0 ? null : shell(start);
			if (shell != null)
			{
				// The step is removed before its action runs, so a nested poll moves on to the
				// next step.
				steps.removeFirst();
				// the action may block in a nested dialog: the next poll must be queued first
				display.timerExec(POLL_MS, poll);
				((Action) step[1]).run(shell);
				return;
			}
			display.timerExec(POLL_MS, poll);
		}
		catch (Throwable t)
		{
			abort(t);
		}
	}

	private void abort(Throwable t)
	{
		if (failure == null) failure = t;
		steps.clear();
		display.timerExec(POLL_MS, poll);
	}

	/** Closes the message boxes, then (at a later poll) every shell but the parent. */
	private void closeAll()
	{
		// If a message box was still open, only the boxes close now. Shells are disposed at a
		// later poll, after MessageBox.open has returned.
		if (opening() || messageBox(true) != 0) return;
		Shell[] shells = display.getShells();
		for (int i = shells.length - 1; i >= 0; i--)
		{
			if (shells[i] != parent && !shells[i].isDisposed()) shells[i].dispose();
		}
	}

	/**
	 * True while a shell is being opened: Shell.setVisible runs timers before its dialog has
	 * reached its event loop (and before, e.g., SelectRowDialog clears the table's selection).
	 */
	private static boolean opening()
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stack.length; i++)
		{
			// The class name is compared, so the stack check needs no instance of Shell.
			if (stack[i].getClassName().equals(Shell.class.getName()) && stack[i].getMethodName().equals("setVisible")) return true;
		}
		return false;
	}

	/** The visible shell with that title start and no visible shell above it, or null. */
	private Shell shell(String start)
	{
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++)
		{
			Shell s = shells[i];
			if (s.isDisposed() || !s.isVisible() || !s.getText().startsWith(start)) continue;
			Shell[] children = s.getShells();
			boolean covered = false;
			for (int j = 0; j < children.length; j++)
			{
				// Any visible child shell covers s, so only the topmost dialog with that title is
				// taken.
				if (!children[j].isDisposed() && children[j].isVisible()) covered = true;
			}
			if (!covered) return s;
		}
		return null;
	}

	/** The host's ErrorDialog (the only shell with a read-only text), or null. */
	private Shell errorDialog()
	{
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++)
		{
			Text text = (Text) find(shells[i], Text.class);
			// This rests on the ErrorDialog being the only shell with a read-only Text.
			if (text != null && (text.getStyle() & SWT.READ_ONLY) != 0) return shells[i];
		}
		return null;
	}

	private static String labels(Composite c)
	{
		StringBuffer sb = new StringBuffer(((Shell) c).getText());
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] instanceof Label) sb.append(" - ").append(((Label) children[i]).getText());
		}
		return sb.toString();
	}

	/** The first open native message box (GtkMessageDialog), or 0; closes them all if told so. */
	private static long messageBox(boolean closeAll)
	{
		long found = 0;
		long list = GTK.gtk_window_list_toplevels();
		for (long l = list; l != 0; l = OS.g_list_next(l))
		{
			long w = OS.g_list_data(l);
			if (!"GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false))) continue;
			if (found == 0) found = w;
			if (closeAll) close(w);
		}
		// This frees only the list, not the windows in it.
		OS.g_list_free(list);
		return found;
	}

	/**
	 * Closes a message box like its Escape key (GtkDialog's "close" signal): MessageBox.open()
	 * returns and destroys the box itself.
	 */
	private static void close(long box)
	{
		OS.g_signal_emit_by_name(box, Converter.javaStringToCString("close"));
	}

	private static String messageText(long box)
	{
		long[] text = new long[1];
		OS.g_object_get(box, Converter.javaStringToCString("secondary-text"), text, 0);
		// g_object_get returns a copy of the string, which the converter frees. Unset text reads
		// as "".
		return text[0] == 0 ? "" : Converter.cCharPtrToJavaString(text[0], true);
	}

	/** The value of the dialog's (or a super class's) private field, e.g. a widget. */
	static Object field(Object dialog, String name) throws Exception
	{
		// Searches from the concrete class up, so a field of the subclass hides one of the same
		// name in a super class.
		for (Class c = dialog.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(dialog);
			}
			catch (NoSuchFieldException e)
			{
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void press(Widget button)
	{
		// The event is synthetic, with no click and no change to the button's state; only the
		// Selection listeners run.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The first control of that type in c, searched depth first, or null. */
	static Control find(Composite c, Class type)
	{
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (type.isInstance(children[i])) return children[i];
			if (children[i] instanceof Composite)
			{
				Control found = find((Composite) children[i], type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses the button labelled text (mnemonics and blanks ignored) in c. */
	static void press(Composite c, String text)
	{
		Button b = button(c, text);
		if (b == null) throw new AssertionError("No button " + text);
		press(b);
	}

	private static Button button(Composite c, String text)
	{
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			// The first match depth first is taken, with "&" removed and surrounding blanks
			// trimmed.
			if (children[i] instanceof Button && ((Button) children[i]).getText().replace("&", "").trim().equals(text)) return (Button) children[i];
			if (children[i] instanceof Composite)
			{
				Button found = button((Composite) children[i], text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
