/*
 * A static facade over static methods of a configuration class looked up by name, each taking only
 * `String` arguments. The read methods check the type of the returned value. A wrong type, a blank
 * name or a lookup failure becomes the localized "error.profiles.unavailable" `IOException`. The
 * mutating methods pass their arguments straight through. `suggestedCopyName` checks candidates
 * against the live name list, and `displayName` is pure string formatting.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.compatibility.extragore.profile.Message;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The live Extra Gore profile inventory. */
public final class SavedProfiles {
	private SavedProfiles() {
	}

	public static Path configPath() throws IOException {
		Object value = invoke("getConfigFile");
		if (value instanceof File config) {
			return config.toPath();
		}
		throw unavailable();
	}

	public static List<String> names() throws IOException {
		Object value = invoke("getProfileNames");
		// A single blank or non-string entry fails the whole list instead of being skipped.
		if (!(value instanceof List<?> names)) {
			throw unavailable();
		}

		List<String> result = new ArrayList<>();
		for (Object name : names) {
			if (!(name instanceof String text) || text.isBlank()) {
				throw unavailable();
			}
			result.add(text);
		}
		return List.copyOf(result);
	}

	public static String activeName() throws IOException {
		Object value = invoke("getActiveProfileName");
		if (value instanceof String name && !name.isBlank()) {
			return name;
		}
		throw unavailable();
	}

	public static void select(String name) throws IOException {
		invoke("selectProfile", name);
	}

	public static void create(String name) throws IOException {
		invoke("createProfile", name);
	}

	public static void copy(String source, String name) throws IOException {
		invoke("copyProfile", source, name);
	}

	/** Builds a short internal name for copying a profile. */
	public static String suggestedCopyName(String sourceName) throws IOException {
		Set<String> existing = Set.copyOf(names());
		// The root is lower-cased and spaces become underscores, so "My Red" starts as "my_red".
		String root = sourceName.toLowerCase(Locale.ROOT).replace(' ', '_');
		int number = 1;
		// Ends because each pass tries a new suffix and the existing names are finite.
		while (true) {
			String suffix = number == 1 ? "_copy" : "_copy_" + number;
			// Keeps every candidate at most 48 characters; a 50-character root with "_copy" is cut
			// to 43, and with "_copy_2" to 41.
			int rootLength = Math.min(root.length(), 48 - suffix.length());
			// Drops trailing underscores so a cut never yields "__copy"; "my_" gives "my_copy",
			// and a root of only underscores gives just "_copy".
			while (rootLength > 0 && root.charAt(rootLength - 1) == '_') {
				rootLength--;
			}
			String candidate = root.substring(0, rootLength) + suffix;
			if (!existing.contains(candidate)) {
				return candidate;
			}
			number++;
		}
	}

	public static void rename(String oldName, String newName) throws IOException {
		invoke("renameProfile", oldName, newName);
	}

	public static void remove(String name) throws IOException {
		invoke("removeProfile", name);
	}

	/** Formats an internal snake_case name only for display. */
	public static String displayName(String internalName) {
		// Underscores become spaces and the first letter of each segment is upper-cased, so
		// "blood_red" becomes "Blood Red"; a double underscore yields two spaces.
		String source = internalName.toLowerCase(Locale.ROOT);
		char[] output = source.toCharArray();
		for (int i = 0; i < output.length; i++) {
			if (output[i] == '_') {
				output[i] = ' ';
			} else if (i == 0 || source.charAt(i - 1) == '_') {
				output[i] = Character.toUpperCase(output[i]);
			}
		}
		return new String(output);
	}

	private static Object invoke(String name, String... arguments) throws IOException {
		try {
			Class<?> type = Class.forName("com.galvevo.extragore.json.BloodEntityConfig");
			// The parameter list is one `String` per argument, so the argument count selects the
			// overload.
			Class<?>[] types = new Class<?>[arguments.length];
			Arrays.fill(types, String.class);
			Method method = type.getMethod(name, types);
			// The cast spreads the array as the method's arguments instead of passing it as one
			// argument.
			return method.invoke(null, (Object[]) arguments);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// An `IOException` from the target passes through unchanged; any other cause is
			// wrapped with its message, and a missing cause counts as unavailable.
			if (cause instanceof IOException io) {
				throw io;
			}
			if (cause == null) {
				throw unavailable();
			}
			throw new IOException(cause.getMessage(), cause);
		} catch (ReflectiveOperationException | LinkageError | SecurityException e) {
			// Lookup and linkage failures become the localized unavailable error, keeping the
			// original as cause.
			throw Message.of("error.profiles.unavailable").exception(e);
		}
	}

	private static IOException unavailable() {
		return Message.of("error.profiles.unavailable").exception();
	}
}
