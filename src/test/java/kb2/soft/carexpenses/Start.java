/*
 * A runner that starts ActivityMain under Robolectric, replays the user steps given in the steps
 * system property and prints each screen as text. The runner keeps its own stack of activity
 * controllers. settle() follows every started or finished activity, so each step acts on the
 * topmost showing dialog or else on the top activity. find() looks up a view by its visible text
 * or its resource id name, and dump() prints the visible text views, buttons, check states and
 * menu items.
 */
package kb2.soft.carexpenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts ActivityMain and prints what the screen shows. Steps, separated by
 * ';', in -Dsteps: "click TEXT|ID", "type ID TEXT", "select ID POSITION", "menu ID", "date Y M D", "back".
 * They act on the topmost dialog still showing, else on the top activity.
 * mvn -q test -Dtest=Start -Dsteps="click Vehicle; type etBuyPrice 15000; menu add_veh_menu_save"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Start {
	/**
	 * The controllers of the activities still alive, with the top activity last. The stack is
	 * empty only once the app has closed.
	 */
	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// A spinner tells its listener once, after layout, as on a device (Robolectric's own
		// shadow tells it at once as well, so each selection would run twice).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		stack.add(Robolectric.buildActivity(ActivityMain.class).setup());
		settle();
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) continue;
			System.out.println("> " + step.trim());
			// The split makes at most three parts, so the text in "type ID TEXT" keeps its inner
			// spaces.
			String[] w = step.trim().split(" +", 3);
			Activity a = top();
			Dialog d = dialog();
			View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			if (w[0].equals("click")) {
				// The key is everything after "click ", so it can be a text with spaces, such as a
				// button label.
				View v = find(root, step.trim().substring(6));
				// Walks up from the matched view, often a label, to the first clickable ancestor
				// or to a row whose parent is a list. If it walks off the view tree, the result is
				// null.
				while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView) && !(v.getParent() instanceof RecyclerView))
					v = v.getParent() instanceof View ? (View) v.getParent() : null;
				if (v == null) System.out.println("not found");
				else if (!v.isEnabled()) System.out.println("disabled: nothing happens");
				else if (v.getParent() instanceof RecyclerView) { // a list row: tapped as a finger would
					for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
						((View) v.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getX() + 1, v.getY() + 1, 0));
				} else if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					// Rows of an AdapterView are not clickable themselves, so the click goes
					// through the list with the row's position.
					list.performItemClick(v, list.getPositionForView(v), 0);
				} else v.performClick();
			} else if (w[0].equals("type")) {
				((EditText) find(root, w[1])).setText(w.length > 2 ? w[2] : "");
			} else if (w[0].equals("select")) {
				AdapterView<?> spinner = (AdapterView<?>) find(root, w[1]);
				if (!spinner.isEnabled()) System.out.println("disabled: nothing happens");
				else spinner.setSelection(Integer.parseInt(w[2].trim()));
			} else if (w[0].equals("menu")) {
				// The menu id is looked up by its resource name in the app package, so "menu
				// add_veh_menu_save" needs no numeric id.
				shadowOf(a).clickMenuItem(a.getResources().getIdentifier(w[1], "id", a.getPackageName()));
			} else if (w[0].equals("date")) {
				String[] n = step.trim().split(" +");
				DatePickerDialog p = (DatePickerDialog) d;
				// The step takes a month from 1 to 12 and DatePicker takes 0 to 11. For example,
				// "date 2020 5 1" becomes updateDate(2020, 4, 1).
				p.updateDate(Integer.parseInt(n[1]), Integer.parseInt(n[2]) - 1, Integer.parseInt(n[3]));
				p.getButton(Dialog.BUTTON_POSITIVE).performClick();
			} else if (w[0].equals("back")) {
				// Back closes the topmost dialog if one is showing. Otherwise it is passed to the
				// top activity.
				if (d != null) d.dismiss(); else a.onBackPressed();
			}
			settle();
		}
		System.clearProperty("robolectric.useRealSpinnerSelection"); // the other tests keep Robolectric's way
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Returns the most recently shown dialog that is still showing, or null when none is.
	 * Dismissed dialogs stay in Robolectric's list, so the check goes from newest to oldest.
	 */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	/** Follows started and finished activities, then prints the top screen. */
	@SuppressWarnings("unchecked")
	private void settle() throws Exception {
		// Lets up to one second of delayed main-looper work run, such as animations and
		// postDelayed calls, before activity changes are followed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Each pass handles one change. A started intent stops the top activity and pushes a new
		// one built from that intent. A finishing top activity is destroyed, and the one below it
		// restarts. The loop ends when nothing changes.
		while (!stack.isEmpty()) {
			Intent next = shadowOf(top()).getNextStartedActivity();
			if (next != null) {
				stack.get(stack.size() - 1).pause().stop();
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				stack.add(Robolectric.buildActivity(cls, next).setup());
			} else if (top().isFinishing() || top().isDestroyed()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			} else break;
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (stack.isEmpty()) {
			System.out.println("== the app has closed");
			return;
		}
		Activity a = top();
		System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle());
		Dialog d = dialog();
		if (d != null) dump(d.getWindow().getDecorView(), "dialog ");
		else dump(a.getWindow().getDecorView(), "");
		// Only visible options-menu items are listed. Their action-bar views are left out of
		// dump() so they are not printed twice.
		Menu m = shadowOf(a).getOptionsMenu();
		for (int i = 0; m != null && i < m.size(); i++)
			if (m.getItem(i).isVisible()) System.out.println("[menu " + name(m.getItem(i).getItemId()) + "] " + m.getItem(i).getTitle());
	}

	/**
	 * Prints a view subtree depth-first and skips views that are hidden or off screen. A text view
	 * prints as "[kind id] text", where kind is "edit", "x" or a space for a checked or unchecked
	 * button, or "button". Empty text with a hint prints the hint in parentheses, and text views
	 * with no text and no kind are left out.
	 */
	private void dump(View v, String prefix) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()) || v.getClass().getSimpleName().equals("ActionMenuItemView")) return;
		if (v instanceof ViewPager) v.computeScroll(); // ends the page scroll, as a drawn frame would
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "x" : " ")
					: v.isClickable() ? "button" : "";
			String text = t.getText().length() > 0 || t.getHint() == null ? t.getText().toString() : "(" + t.getHint() + ")";
			if (!text.isEmpty() || !kind.isEmpty())
				System.out.println(prefix + (kind.isEmpty() ? "" : "[" + kind + (v.getId() > 0 ? " " + name(v.getId()) : "") + "] ") + text);
		} else if (v.isClickable() && v.getId() > 0 && !(v instanceof ViewGroup)) System.out.println(prefix + "[button " + name(v.getId()) + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), prefix);
	}

	private View find(View v, String key) {
		// pages of a pager that are off screen are shown too, but not to the user
		if (!v.isShown() || (v.getParent() instanceof ViewPager && !v.getGlobalVisibleRect(new Rect()))) return null;
		// The text match ignores case. The first match in depth-first order wins, whether it
		// matches by text or by id name.
		if ((v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(key))
				|| (v.getId() > 0 && name(v.getId()).equals(key))) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), key);
				if (f != null) return f;
			}
		return null;
	}

	/**
	 * Returns the resource entry name of an id, or an empty string when the id has no resource
	 * name, such as a generated view id.
	 */
	private String name(int id) {
		try {
			return top().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "";
		}
	}
}
