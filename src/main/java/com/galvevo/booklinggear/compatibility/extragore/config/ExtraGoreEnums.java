/*
 * Reads three enums from the dependency by class name and records, for each style and amalgamation
 * constant, the boolean capabilities its methods report. Everything is built once into an
 * immutable `Definitions` record and cached with double-checked locking. `choices` returns the
 * constant names per field in declaration order. `style` and `amalgamation` look a constant up by
 * trimmed, upper-cased name. If the read fails, the call throws `IllegalStateException`; nothing
 * is cached then, so the next call retries.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The live capability declarations and choices of Extra Gore's enums. */
public final class ExtraGoreEnums {
	/**
	 * Null until the first successful load; volatile for the unlocked read in `definitions`.
	 */
	private static volatile Definitions cached;

	private ExtraGoreEnums() {
	}

	public static List<String> choices(String field) {
		// The only keys are "style", "amalgamation" and "brightness"; any other field throws
		// `IllegalArgumentException`.
		List<String> choices = definitions().choices().get(field);
		if (choices == null) {
			throw new IllegalArgumentException("Unknown Extra Gore enum field: " + field);
		}
		return choices;
	}

	public static Style style(String value) {
		// Matching ignores surrounding spaces and case, so " abc " is looked up as "ABC"; null
		// input or an unknown name gives null.
		return value == null ? null : definitions().styles().get(value.trim().toUpperCase(Locale.ROOT));
	}

	public static Amalgamation amalgamation(String value) {
		return value == null ? null : definitions().amalgamations().get(value.trim().toUpperCase(Locale.ROOT));
	}

	private static Definitions definitions() {
		Definitions definitions = cached;
		if (definitions != null) {
			return definitions;
		}

		synchronized (ExtraGoreEnums.class) {
			if (cached == null) {
				try {
					cached = load();
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					// Unwraps reflection wrappers so the cause shows the capability method's own
					// exception.
					Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
					throw new IllegalStateException("Could not read Extra Gore's enum definitions", cause);
				}
			}
			return cached;
		}
	}

	private static Definitions load() throws ReflectiveOperationException {
		List<Enum<?>> styles = constants("BloodStyle");
		List<Enum<?>> amalgamations = constants("BloodAmalgamationPolicy");
		List<Enum<?>> brightnessOptions = constants("BloodBrightnessMode");

		// `constants` guarantees at least one element. `getDeclaringClass` is used because a
		// constant with its own body is an anonymous subclass, and `getClass` would return that
		// subclass.
		Class<?> styleType = styles.get(0).getDeclaringClass();
		// Each capability method is looked up once and then invoked on every constant.
		Method particles = styleType.getMethod("emitsLightLikeParticles");
		Method amalgamationSupport = styleType.getMethod("supportsAmalgamation");
		Method dripping = styleType.getMethod("supportsDripping");
		Map<String, Style> styleDefinitions = new LinkedHashMap<>();
		for (Enum<?> style : styles) {
			// Record component order: `emitsLightLikeParticles` fills `surfaceOptions`, then
			// amalgamation support, then dripping.
			styleDefinitions.put(style.name(), new Style(
					property(style, particles),
					property(style, amalgamationSupport),
					property(style, dripping)));
		}

		Class<?> amalgamationType = amalgamations.get(0).getDeclaringClass();
		Method ground = amalgamationType.getMethod("allowGround");
		Method liquid = amalgamationType.getMethod("allowLiquid");
		Map<String, Amalgamation> amalgamationDefinitions = new LinkedHashMap<>();
		for (Enum<?> amalgamation : amalgamations) {
			amalgamationDefinitions.put(amalgamation.name(),
					new Amalgamation(property(amalgamation, ground), property(amalgamation, liquid)));
		}

		// Brightness has names only; no capabilities are read for it.
		Map<String, List<String>> choices = Map.of(
				"style", names(styles),
				"amalgamation", names(amalgamations),
				"brightness", names(brightnessOptions));
		return new Definitions(choices, Map.copyOf(styleDefinitions), Map.copyOf(amalgamationDefinitions));
	}

	private static List<Enum<?>> constants(String name) throws ClassNotFoundException {
		Class<?> type = Class.forName("com.galvevo.extragore.json." + name);
		// Returns null when the class is not an enum, which is reported the same way as an empty
		// enum.
		Object[] values = type.getEnumConstants();
		if (values == null || values.length == 0) {
			throw new IllegalStateException("Extra Gore's enum is missing its choices: " + name);
		}

		List<Enum<?>> enums = new ArrayList<>(values.length);
		for (Object value : values) {
			enums.add((Enum<?>) value);
		}
		return List.copyOf(enums);
	}

	private static List<String> names(List<Enum<?>> values) {
		return values.stream().map(Enum::name).toList();
	}

	/**
	 * Calls the no-argument capability method on the constant; a null or non-Boolean result fails
	 * the whole load rather than defaulting to false.
	 */
	private static boolean property(Enum<?> value, Method method) throws ReflectiveOperationException {
		Object result = method.invoke(value);
		if (result instanceof Boolean bool) {
			return bool;
		}
		throw new IllegalStateException("Extra Gore's enum capability must return a boolean: " + method.getName());
	}

	public record Style(boolean surfaceOptions, boolean amalgamation, boolean dripping) {
	}

	public record Amalgamation(boolean ground, boolean liquid) {
	}

	private record Definitions(
			Map<String, List<String>> choices,
			Map<String, Style> styles,
			Map<String, Amalgamation> amalgamations) {
	}
}
