/*
 * Checks a batch of screen-edited values before they are applied: each pending value is matched
 * back to its spec, coerced to the Java type of its default, tested against the spec's constraint,
 * list size and numeric range, and put into a new insertion-ordered map. The first failure aborts
 * the whole batch with an InvalidValue, so no partial result is returned.
 */
package com.galvevo.booklinggear.screen.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Validation and coercion helpers for screen-edited NeoForge config values.
 */
final class ConfigValueValidation {

    private ConfigValueValidation() {
    }

    /**
     * Checked failure tied to one config value; reason is a short code such as invalid_range, and
     * arguments carry its parameters, e.g. the range's min and max.
     */
    static final class InvalidValue extends Exception {
        final ModConfigSpec.ConfigValue<?> config;
        final String reason;
        final Object[] arguments;

        InvalidValue(ModConfigSpec.ConfigValue<?> config, String reason, Object... arguments) {
            super(String.join(".", config.getPath()) + ": " + reason);
            this.config = config;
            this.reason = reason;
            this.arguments = arguments;
        }
    }

    static Map<ModConfigSpec.ConfigValue<?>, Object> validateAll(
            ModConfigSpec spec,
            Map<ModConfigSpec.ConfigValue<?>, Object> pending)
            throws InvalidValue {
        Map<ModConfigSpec.ConfigValue<?>, Object> validated = new LinkedHashMap<>();
        for (Map.Entry<ModConfigSpec.ConfigValue<?>, Object> entry : pending.entrySet()) {
            ModConfigSpec.ConfigValue<?> config = entry.getKey();
            Object spec0 = spec.getSpec().get(config.getPath());
            // Passes only when the path has a ValueSpec and the spec's own ConfigValue at that
            // path is this exact instance; a value from another spec or a mismatched path is
            // rejected.
            if (!(spec0 instanceof ModConfigSpec.ValueSpec valueSpec)
                    || spec.getValues().get(config.getPath()) != config) {
                throw new InvalidValue(config, "invalid_constraint");
            }
            Object coerced = coerce(config, entry.getValue());
            boolean valid;
            try {
                valid = valueSpec.test(coerced);
                // For list specs the element count is also checked against the size range; a null
                // size range accepts any length.
                if (valid && valueSpec instanceof ModConfigSpec.ListValueSpec list && coerced instanceof List<?> values) {
                    ModConfigSpec.Range<Integer> sizeRange = list.getSizeRange();
                    valid = sizeRange == null || sizeRange.test(values.size());
                }
            } catch (RuntimeException exception) {
                throw new InvalidValue(config, "invalid_constraint");
            }
            ModConfigSpec.Range<?> range = valueSpec.getRange();
            // When a range exists, any failure, including a constraint rejection, is reported as
            // invalid_range with its bounds instead of the generic invalid_constraint.
            if (range != null && (!valid || !withinExactRange(coerced, range))) {
                throw new InvalidValue(config, "invalid_range", range.getMin(), range.getMax());
            }
            if (!valid) throw new InvalidValue(config, "invalid_constraint");
            validated.put(config, coerced);
        }
        return validated;
    }

    /**
     * Compares through BigDecimal built from each toString, so large longs and decimal bounds
     * avoid double rounding; non-numeric values or bounds, and text such as NaN or Infinity, count
     * as within range.
     */
    private static boolean withinExactRange(Object value, ModConfigSpec.Range<?> range) {
        if (!(value instanceof Number) || !(range.getMin() instanceof Number min) || !(range.getMax() instanceof Number max))
            return true;
        try {
            BigDecimal numeric = new BigDecimal(value.toString());
            return numeric.compareTo(new BigDecimal(min.toString())) >= 0
                    && numeric.compareTo(new BigDecimal(max.toString())) <= 0;
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    // Resolves ambiguous decimal and thousands separators in numeric text
    static String normalizeNumeric(String value) {
        // Spaces and underscores are stripped first, so 1 000 and 1_000 both become 1000.
        value = value.trim().replace(" ", "").replace("_", "");
        boolean comma = value.indexOf(',') >= 0;
        boolean dot = value.indexOf('.') >= 0;
        // With both separators, whichever appears last is the decimal point and the other is
        // dropped: 1,234.5 and 1.234,5 both become 1234.5.
        if (comma && dot) {
            return value.lastIndexOf('.') > value.lastIndexOf(',')
                    ? value.replace(",", "")
                    : value.replace(".", "").replace(',', '.');
        }
        // A lone comma is read as a decimal point, so 1,234 becomes 1.234; dot-only text passes
        // through unchanged.
        return comma ? value.replace(',', '.') : value;
    }

    private static Object coerce(ModConfigSpec.ConfigValue<?> config, Object raw)
            throws InvalidValue {
        Object defaultValue = config.getDefault();
        if (raw == null) throw new InvalidValue(config, "invalid_type");

        if (defaultValue instanceof Number) {
            if (!(raw instanceof Number) && !(raw instanceof CharSequence)) throw new InvalidValue(config, "invalid_type");
            String normalized = normalizeNumeric(raw.toString());
            try {
                // Exact conversions throw ArithmeticException on a fractional part or overflow,
                // e.g. 2.5 or 3000000000 for an int, which falls through to invalid_integer.
                if (defaultValue instanceof Integer) return new BigDecimal(normalized).intValueExact();
                if (defaultValue instanceof Long) return new BigDecimal(normalized).longValueExact();
                if (defaultValue instanceof Short) return new BigDecimal(normalized).shortValueExact();
                if (defaultValue instanceof Byte) return new BigDecimal(normalized).byteValueExact();
                // Float and double parse the normalized text directly; infinite or NaN results
                // drop out of the branch and end as invalid_number.
                if (defaultValue instanceof Float) {
                    float value = Float.parseFloat(normalized);
                    if (Float.isFinite(value)) return value;
                } else if (defaultValue instanceof Double) {
                    double value = Double.parseDouble(normalized);
                    if (Double.isFinite(value)) return value;
                } else if (defaultValue instanceof BigDecimal) {
                    return new BigDecimal(normalized);
                } else if (defaultValue.getClass().isInstance(raw)) {
                    return raw;
                }
            } catch (NumberFormatException | ArithmeticException ignored) {
            }
            boolean integer = defaultValue instanceof Integer || defaultValue instanceof Long || defaultValue instanceof Short || defaultValue instanceof Byte;
            throw new InvalidValue(config, integer ? "invalid_integer" : "invalid_number");
        }
        if (defaultValue instanceof Boolean) {
            if (raw instanceof Boolean) return raw;
            if (raw instanceof CharSequence text) {
                // Common spellings are matched after trimming and lowercasing, e.g. " Yes " yields
                // true; anything else is invalid_boolean.
                return switch (text.toString().trim().toLowerCase(Locale.ROOT)) {
                    case "true", "yes", "on", "1" -> true;
                    case "false", "no", "off", "0" -> false;
                    default -> throw new InvalidValue(config, "invalid_boolean");
                };
            }
            throw new InvalidValue(config, "invalid_boolean");
        }
        if (defaultValue instanceof List) {
            // A new ArrayList is returned, so later changes to the pending list do not alter the
            // validated value.
            if (raw instanceof List<?> list) return new ArrayList<>(list);
            throw new InvalidValue(config, "invalid_type");
        }
        if (defaultValue instanceof Enum<?> enumDefault) {
            // Checking against the declaring class lets constants that have their own bodies,
            // which are anonymous subclasses, still match.
            if (enumDefault.getDeclaringClass().isInstance(raw)) return raw;
            throw new InvalidValue(config, "invalid_type");
        }
        // Any other type must be an instance of the default's runtime class; with a null default,
        // any non-null raw value passes through.
        if (defaultValue != null && !defaultValue.getClass().isInstance(raw)) throw new InvalidValue(config, "invalid_type");
        return raw;
    }
}
