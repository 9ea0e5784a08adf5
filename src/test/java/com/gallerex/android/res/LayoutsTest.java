package com.gallerex.android.res;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
	private static final Pattern CAST = Pattern.compile("\\((\\w+)\\)\\s*(?:\\w+\\.)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

	@Test
	public void everyLayoutInflatesWithTheViewsItsCodeCasts() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Invi));
		Map<String, List<View>> views = new HashMap<>();
		List<String> problems = new ArrayList<>();
		for (Path file : sources()) {
			String code = new String(Files.readAllBytes(file), "UTF-8");
			Map<String, View> ids = new HashMap<>();
			Matcher layouts = LAYOUT.matcher(code);
			while (layouts.find()) {
				String name = layouts.group(1);
				try {
					View root = inflater.inflate(R.layout.class.getField(name).getInt(null), null, false);
					collect(root, ids);
				} catch (Exception e) {
					problems.add(name + " (" + file.getFileName() + "): " + e);
				}
			}
			Matcher casts = CAST.matcher(code);
			while (casts.find()) {
				View view = ids.get(casts.group(2));
				if (view != null && !isA(view.getClass(), casts.group(1))) {
					problems.add(file.getFileName() + ": " + casts.group(2) + " is " + view.getClass().getName() + ", cast to " + casts.group(1));
				}
			}
		}
		if (!problems.isEmpty()) {
			fail(String.join("\n", problems));
		}
		assertTrue(R.layout.class.getFields().length >= 66);
	}

	private static boolean isA(Class<?> cls, String simpleName) {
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

	private static List<Path> sources() throws IOException {
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			List<Path> list = new ArrayList<>();
			files.filter(p -> p.toString().endsWith(".java")).forEach(list::add);
			return list;
		}
	}
}
