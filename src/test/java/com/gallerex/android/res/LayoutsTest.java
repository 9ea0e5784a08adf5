/*
 * Scans every Java source under src/main/java for R.layout names, inflates each layout in a new
 * activity themed with Theme_Invi, and records each source file's views under their id names. A
 * second pass checks every "(Type) findViewById(R.id.x)" cast in a file: first against that file's
 * own views, then against all views. Problems are gathered and reported together, one per line.
 */
package com.gallerex.android.res;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Walks the code's own R.layout references: each layout inflates with the app's theme, and each
 * view the same file casts from findViewById is there with that type.
 */
@RunWith(InviTestRunner.class)
public class LayoutsTest {
	private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
	/**
	 * Group 1 is the simple type name of the cast, and group 2 is the id; one receiver word may
	 * come before findViewById. For example, "(TextView) row.findViewById(R.id.text)" gives
	 * TextView and text.
	 */
	private static final Pattern CAST = Pattern.compile("\\((\\w+)\\)\\s*(?:\\w+\\.)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

	@Test
	public void everyLayoutInflatesWithTheViewsItsCodeCasts() throws Exception {
		List<String> problems = new ArrayList<>();
		// Maps each source file to its views by id name, taken only from the layouts that file
		// names.
		Map<Path, Map<String, View>> inflated = new HashMap<>();
		// Merged over all files; when an id repeats, the file walked last wins.
		Map<String, View> all = new HashMap<>();
		for (Path file : sources()) {
			Map<String, View> ids = new HashMap<>();
			Matcher layouts = LAYOUT.matcher(read(file));
			while (layouts.find()) {
				String name = layouts.group(1);
				try {
					// a new activity's inflater each time, for the layouts that hold a <fragment>
					FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
					LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(new ContextThemeWrapper(activity, R.style.Theme_Invi));
					// getField finds the layout's int id by name, so a name missing from R.layout
					// throws and is reported like an inflation failure. With attachToRoot true,
					// the FrameLayout parent is returned as the root.
					View root = inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(inflater.getContext()), true);
					collect(root, ids);
				} catch (Exception e) {
					// One failure is recorded and the scan goes on.
					problems.add(name + " (" + file.getFileName() + "): " + e);
				}
			}
			inflated.put(file, ids);
			all.putAll(ids);
		}
		// a view the code casts is in the file's own layouts, or else in the layout that hosts it
		for (Map.Entry<Path, Map<String, View>> entry : inflated.entrySet()) {
			Matcher casts = CAST.matcher(read(entry.getKey()));
			while (casts.find()) {
				View view = entry.getValue().containsKey(casts.group(2)) ? entry.getValue().get(casts.group(2)) : all.get(casts.group(2));
				// A file with no layouts of its own is not reported when the id is missing
				// everywhere.
				if (view == null && !entry.getValue().isEmpty()) {
					problems.add(entry.getKey().getFileName() + ": no " + casts.group(2) + " in any layout");
				} else if (view != null && !isA(view.getClass(), casts.group(1))) {
					problems.add(entry.getKey().getFileName() + ": " + casts.group(2) + " is " + view.getClass().getName() + ", cast to " + casts.group(1));
				}
			}
		}
		if (!problems.isEmpty()) {
			fail(String.join("\n", problems));
		}
		// Also requires R.layout to declare at least a fixed number of layouts.
		assertTrue(R.layout.class.getFields().length >= 66);
	}

	private static boolean isA(Class<?> cls, String simpleName) {
		// Walks the superclasses; only the interfaces each class declares directly are checked,
		// not their superinterfaces.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(simpleName)) {
				return true;
			}
			for (Class<?> i : c.getInterfaces()) {
				if (i.getSimpleName().equals(simpleName)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void collect(View view, Map<String, View> ids) {
		if (view.getId() != View.NO_ID) {
			try {
				// Keys are resource entry names, so R.id.text is stored as text, matching group 2
				// of CAST.
				ids.put(view.getResources().getResourceEntryName(view.getId()), view);
			} catch (RuntimeException ignored) {
				// a framework id
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), ids);
			}
		}
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), "UTF-8");
	}

	private static List<Path> sources() throws IOException {
		// The path is relative to the working directory, so the test must run from the module
		// root; try-with-resources closes the walk's directory handles.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			List<Path> list = new ArrayList<>();
			files.filter(p -> p.toString().endsWith(".java")).forEach(list::add);
			return list;
		}
	}
}
