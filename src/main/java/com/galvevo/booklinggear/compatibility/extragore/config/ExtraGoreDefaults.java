/*
 * Loads the default settings by calling a public static `createRoot` factory on a class looked up
 * by name, then takes its `defaults` object. It checks that each expected field has the right JSON
 * type and runs `ConfigFile.builtinDefaultErrors` over the result. The first successful result is
 * cached through double-checked locking. Callers always get a deep copy, so their edits never
 * reach the cache. Any load failure becomes an `Unavailable` carrying a localized `Message`, and
 * `requireAvailable` turns that into an `IOException`.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.compatibility.extragore.profile.Message;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** Extra Gore's bundled default profile, read from its public JSON factory. */
final class ExtraGoreDefaults {
	/**
	 * Null until a load succeeds; volatile so the unlocked fast path in `get` sees a fully built
	 * object.
	 */
	private static volatile JsonObject cached;

	private ExtraGoreDefaults() {
	}

	/** A defensive copy of Extra Gore's default settings. */
	static JsonObject get() {
		JsonObject value = cached;
		if (value != null)
			return copy(value);

		// Re-checking under the lock lets only one thread load; a failed load leaves the field
		// null, so the next call tries again.
		synchronized (ExtraGoreDefaults.class) {
			if (cached == null) {
				try {
					cached = load();
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					// Unwraps the reflection wrapper so the detail names the factory's own
					// failure; a cause with no message, such as a bare `NullPointerException`,
					// falls back to its simple class name.
					Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
					String detail = cause.getMessage();
					if (detail == null || detail.trim().isEmpty()) {
						detail = cause.getClass().getSimpleName();
					}
					throw new Unavailable(Message.of("error.config.defaults_unavailable", detail), cause);
				}
			}
			return copy(cached);
		}
	}

	/** Verifies that the runtime Extra Gore dependency is present and compatible. */
	static void requireAvailable() throws IOException {
		try {
			get();
		} catch (Unavailable e) {
			// Only `Unavailable` is converted, into the checked exception built by the localized
			// message; any other runtime exception keeps propagating unchanged.
			throw e.message.exception(e);
		}
	}

	private static JsonObject load() throws ReflectiveOperationException {
		Class<?> type = Class.forName("com.galvevo.extragore.json.BloodEntityDefaultJson");
		Method createRoot = type.getMethod("createRoot");
		// `invoke(null)` below has no receiver, so a public instance method would fail there
		// instead of being reported clearly here.
		if (!Modifier.isStatic(createRoot.getModifiers())) {
			throw new IllegalStateException("Extra Gore's createRoot method must be static");
		}
		Object root = createRoot.invoke(null);
		if (!(root instanceof JsonObject object)) {
			throw new IllegalStateException("Extra Gore's createRoot method did not return a JSON object");
		}

		JsonElement defaultsValue = object.get("defaults");
		if (defaultsValue == null || !defaultsValue.isJsonObject()) {
			throw new IllegalStateException("Extra Gore's defaults object is missing");
		}

		// Works on a private copy so later checks and the cached value never share the factory's
		// tree.
		JsonObject defaults = copy(defaultsValue.getAsJsonObject());
		// These four must be JSON strings and the next three JSON numbers; a quoted `"3"` for
		// `count` is rejected.
		for (String name : new String[] { "color", "style", "amalgamation", "brightness" }) {
			requirePrimitive(defaults, name, true);
		}
		for (String name : new String[] { "count", "dripChance", "viscosity" }) {
			requirePrimitive(defaults, name, false);
		}
		// `scale` and `life` must each be objects holding numeric `min` and `max` values.
		for (String name : new String[] { "scale", "life" }) {
			JsonElement range = defaults.get(name);
			if (range == null || !range.isJsonObject()) {
				throw new IllegalStateException("Extra Gore's default range is missing: " + name);
			}
			requirePrimitive(range.getAsJsonObject(), "min", false);
			requirePrimitive(range.getAsJsonObject(), "max", false);
		}

		// Shape checks run first so this validation sees the expected types; only the first
		// reported error becomes the exception text.
		List<Message> errors = ConfigFile.builtinDefaultErrors(defaults);
		if (!errors.isEmpty()) {
			throw new IllegalStateException(errors.get(0).english());
		}
		return defaults;
	}

	private static void requirePrimitive(JsonObject object, String name, boolean string) {
		JsonElement value = object.get(name);
		if (value == null || !value.isJsonPrimitive()
				|| (string ? !value.getAsJsonPrimitive().isString() : !value.getAsJsonPrimitive().isNumber())) {
			throw new IllegalStateException("Extra Gore's default value has an invalid or missing type: " + name);
		}
	}

	private static JsonObject copy(JsonObject object) {
		// A deep copy made by serializing to text and parsing again, giving a tree that shares no
		// nodes with the source.
		return new JsonParser().parse(object.toString()).getAsJsonObject();
	}

	/**
	 * Unchecked so it can leave `get` without a `throws` clause; it keeps the `Message` so
	 * `requireAvailable` can rethrow it localized.
	 */
	static final class Unavailable extends IllegalStateException {
		final Message message;

		Unavailable(Message message, Throwable cause) {
			super(message.english(), cause);
			this.message = message;
		}
	}
}
