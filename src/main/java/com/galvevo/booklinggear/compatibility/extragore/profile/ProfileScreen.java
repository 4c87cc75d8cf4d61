/*
 * Edits a working copy of either the defaults profile or one group's JSON object, and writes it
 * back only on save. Each row reads from the copy, falls back to inherited values, and sends every
 * change through set(). set() stores or removes the entry, re-enables the matching reset button
 * and refreshes the dependency warnings. A group inherits first from the file's defaults section
 * and then from the builtin defaults, while the defaults profile inherits only from the builtin
 * values. save() checks the group name, hands the profile and pending textures to ConfigFile, then
 * reloads or shows a restart toast.
 */
package com.galvevo.booklinggear.compatibility.extragore.profile;

import com.galvevo.booklinggear.api.config.ConfigFileNameRegistry;
import com.galvevo.booklinggear.compatibility.extragore.ScreenForm;
import com.galvevo.booklinggear.compatibility.extragore.config.ConfigFile;
import com.galvevo.booklinggear.compatibility.extragore.config.ConfigScreen;
import com.galvevo.booklinggear.compatibility.extragore.entity.EntityListScreen;
import com.galvevo.booklinggear.compatibility.extragore.texture.TextureImport;
import com.galvevo.booklinggear.compatibility.extragore.texture.TextureScreen;
import com.galvevo.booklinggear.screen.config.color.ColorPickerScreen;
import com.galvevo.booklinggear.screen.config.color.ColorUtil;
import com.galvevo.booklinggear.util.button.EnumButton;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.text.TextField;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/** Edit the defaults profile or one group field by field with inherited values shown. */
@OnlyIn(Dist.CLIENT)
public final class ProfileScreen extends ScreenForm {
    /**
     * One static id, so every save notice from this screen is raised under the same toast id.
     */
    private static final SystemToast.SystemToastId CONFIG_SAVED_TOAST = new SystemToast.SystemToastId();
    private final ConfigFile file;
    /**
     * Null means the defaults profile is being edited, and this null check picks the defaults or
     * group behaviour throughout the screen.
     */
    private final String originalName;
    /**
     * A new group is not in the file yet, so its profile starts empty and it has no pending
     * textures of its own.
     */
    private final boolean creatingGroup;
    /**
     * Deep-copied from the file's root, so edits leave file.root() untouched until saveProfile
     * runs.
     */
    private final JsonObject profile;
    /**
     * Final fallback for inherited values, and the value a defaults field resets to because
     * defaults cannot inherit.
     */
    private final JsonObject nativeDefaults;
    private String name;
    /**
     * Stays null while rows are being built, so the set() calls made during building skip the
     * warning refresh until the warning rows exist.
     */
    private ProfileRules requirements;
    /**
     * Last warning masks, comments setting and style that were shown, so tick() calls rowWarning
     * only when one of them changes.
     */
    private int lastMergeWarning = -1;
    private int lastDripWarning = -1;
    private boolean lastWarningComments;
    private String lastWarningStyle;
    /**
     * Keyed by field path, so set() can re-evaluate the reset button of the field it just changed.
     */
    private final Map<String, Button> inheritButtons = new HashMap<>();
    /**
     * Pending texture imports keyed by variant index; a copy, so the file's own map is untouched
     * until save passes this one.
     */
    private final Map<Integer, TextureImport.Prepared> textureImports;
    /**
     * Remembered across visits to the texture screen through its callback, so reopening it shows
     * the same variant.
     */
    private int textureVariant = -2;

    public ProfileScreen(ConfigScreen parent, ConfigFile file, String groupName) {
        this(parent, file, groupName, false);
    }

    public ProfileScreen(ConfigScreen parent, ConfigFile file, String groupName, boolean creatingGroup) {
        super(parent, groupName == null ? text("defaults") : creatingGroup ? text("add_group")
                : Component.literal(groupName));
        this.creatingGroup = creatingGroup;
        this.file = file;
        nativeDefaults = ConfigFile.builtinDefaults();
        originalName = groupName;
        name = groupName == null ? "" : groupName;
        // The source is the defaults section, an empty object for a new group, or a deep copy of
        // the named group.
        profile = groupName == null ? file.root().getAsJsonObject("defaults").deepCopy()
                : creatingGroup ? new JsonObject()
                : file.root().getAsJsonObject("groups").getAsJsonObject(groupName).deepCopy();
        // A new group gets an empty entities array, so its row counts 0 and the entity editor has
        // an array to fill.
        if (creatingGroup) profile.add("entities", new JsonArray());
        textureImports = new HashMap<>(creatingGroup ? Map.of() : file.pendingTextures(groupName));
    }

    @Override
    protected void buildRows() {
        // Rows are rebuilt from scratch, and inheritButton registers each new reset button again.
        inheritButtons.clear();
        requirements = null;

        if (originalName != null) {
            row(text("group_name"), 72, description("group_name"),
                    edit(text("group_name"), name, this::changeGroupName));

            JsonElement entities = profile.get("entities");
            // The count falls back to 0 when entities is missing or is not an array.
            keyedRow("entities", text("entities.count", entities instanceof JsonArray array ? array.size() : 0),
                    72, description("entities.summary"),
                    button(MenuButtons.edit(button -> {
                        if (entities != null && !entities.isJsonArray()) {
                            errors(List.of(text("error.entities_array"))); // preserve any hand-authored shape
                            return;
                        }
                        // The list screen gets the existing array or a fresh one, and the other
                        // groups excluding this one (all groups when creating). Its result is
                        // stored back into the profile.
                        minecraft.setScreen(new EntityListScreen(this,
                                entities == null ? new JsonArray() : entities.getAsJsonArray(),
                                EntityListScreen.otherGroups(file.root(), creatingGroup ? null : originalName),
                                values -> profile.add("entities", values)));
                    })));
        }

        texture();
        color();
        choice("style", ConfigFile.enumChoices("style"));
        choice("amalgamation", ConfigFile.enumChoices("amalgamation"));
        choice("brightness", ConfigFile.enumChoices("brightness"));
        number("count");
        // Speed rows only appear when the builtin defaults define speed as an object.
        if (nativeDefaults.get("speed") instanceof JsonObject) {
            number("speed.min");
            number("speed.max");
        }
        number("dripChance");
        number("viscosity");
        number("scale.min");
        number("scale.max");
        number("life.min");
        number("life.max");

        requirements = ProfileRules.findLoaded();
        lastDripWarning = lastMergeWarning = -1; // force the initial requirement indicators after rebuilds
        refreshDependencyWarnings();
    }

    @Override
    public void tick() {
        super.tick();
        refreshDependencyWarnings();
    }

    private JsonElement resolved(String path) {
        JsonElement value = value(profile, path);
        // Own value first, otherwise the inherited one, so the warnings judge the value that will
        // actually apply.
        return value != null ? value : inherited(path);
    }

    private void refreshDependencyWarnings() {
        if (requirements == null) return;
        int disabled = requirements.disabledMask();
        String style = string(resolved("style"));
        String merge = string(resolved("amalgamation"));
        JsonElement drip = resolved("dripChance");
        // A missing or non-numeric drip chance is treated as 0 for the rule checks.
        double dripChance = drip instanceof JsonPrimitive p && p.isNumber() ? p.getAsDouble() : 0;
        boolean defaults = originalName == null;
        int mergeWarning = ProfileRules.warning("amalgamation", defaults, style, merge, dripChance, disabled);
        int dripWarning = ProfileRules.warning("dripChance", defaults, style, merge, dripChance, disabled);

        boolean comments = isCommentsEnabled();
        // A style change forces both rows to update because the style requirement line names the
        // effective style.
        boolean styleChanged = !Objects.equals(style, lastWarningStyle);
        if (mergeWarning != lastMergeWarning || comments != lastWarningComments || styleChanged)
            rowWarning("amalgamation", dependencyDetails("amalgamation", mergeWarning, comments, style));
        if (dripWarning != lastDripWarning || comments != lastWarningComments || styleChanged)
            rowWarning("dripChance", dependencyDetails("dripChance", dripWarning, comments, style));
        lastMergeWarning = mergeWarning;
        lastDripWarning = dripWarning;
        lastWarningComments = comments;
        lastWarningStyle = style;
    }

    /**
     * Enum fields get their help text, a blank line, one line per choice with its translation when
     * the key exists, another blank line and the allowed values. dripChance and viscosity read the
     * raw profiles key, and other fields go through text().
     */
    private static List<Component> description(String field) {
        String root = "config.extragore.profiles." + field;
        if (field.equals("style") || field.equals("amalgamation") || field.equals("brightness")) {
            List<String> choices = ConfigFile.enumChoices(field);
            List<Component> lines = new ArrayList<>(Component.translatable(root + ".help").getString().lines()
                    .map(Component::literal).toList());
            lines.add(Component.empty());
            for (String choice : choices) {
                String key = root + "." + choice.toLowerCase(Locale.ROOT);
                String value = choice + (I18n.exists(key) ? " = " + Component.translatable(key).getString() : "");
                lines.addAll(value.lines().map(Component::literal).toList());
            }
            lines.add(Component.empty());
            lines.add(text("allowed_values", String.join(", ", choices)));
            return List.copyOf(lines);
        }
        Component help = field.equals("dripChance") || field.equals("viscosity") ? Component.translatable(root + ".help")
                : text(field + ".help");
        return help.getString().lines().<Component>map(Component::literal).toList();
    }

    /**
     * A zero mask gives no lines. With comments on, the field's description comes first, then a
     * red style line when the STYLE bit is set, then one red line per disabled feature in the
     * mask.
     */
    private List<Component> dependencyDetails(String id, int mask, boolean details, String effectiveStyle) {
        if (mask == 0) return List.of();
        List<Component> lines = new ArrayList<>();
        if (details) {
            lines.addAll(description(id));
            lines.add(Component.empty());
        }
        if ((mask & ProfileRules.STYLE) != 0) {
            lines.add(text("requirement.style", ConfigFile.styleLabel(effectiveStyle.trim())).copy()
                    .withStyle((Style style) -> style.withColor(0xFF7777)));
            if (originalName == null) lines.add(text("requirement.style_defaults"));
        }
        // The config file's display name comes from the registry, with the literal path as
        // fallback.
        Component configName = ConfigFileNameRegistry.resolve("extragore", "extragore/general_blood_config.toml",
                Component.literal("extragore/general_blood_config"));
        for (Component feature : requirements.disabledNames(mask))
            lines.add(text("requirement.disabled", configName, feature).copy()
                    .withStyle((Style style) -> style.withColor(0xFF7777)));
        return List.copyOf(lines);
    }

    private void texture() {
        List<Component> details = new ArrayList<>(description("texture"));
        // The pending count is appended only when imports are waiting to be saved.
        if (!textureImports.isEmpty()) details.add(text("texture.pending_count", textureImports.size()));
        row(text("texture"), 100, details, button(text("texture.edit"), () -> {
            // Null for defaults; for a new or renamed group the normalized new name, so the
            // texture screen works with the name the group will have after save.
            String editedGroup = originalName == null ? null
                    : creatingGroup || !name.equals(originalName) ? ConfigFile.normalizeGroupName(name) : originalName;
            minecraft.setScreen(new TextureScreen(this, file.path(), editedGroup, originalName == null,
                    ColorUtil.hexToARGB(colorHex()), textureImports, textureVariant,
                    value -> textureVariant = value, imports -> {
                        // Cleared and refilled in place, so the same map that save() passes on
                        // holds the returned imports.
                        textureImports.clear();
                        textureImports.putAll(imports);
                    }));
        }));
    }

    private void changeGroupName(String value) {
        // Equal text returns early, leaving the status line untouched.
        if (name.equals(value)) return;
        name = value;
        String normalized = ConfigFile.normalizeGroupName(name);
        // The status previews the normalized name unless the name is unchanged or normalizes to
        // empty.
        status = name.equals(originalName) || normalized.isEmpty() ? Component.empty()
                : text("group_name_preview", normalized);
    }

    /**
     * Blank text removes the own value. Parsable text is stored as a number, so "1.50" becomes the
     * number 1.50, while "abc" falls through to a string.
     */
    private void number(String field) {
        TextField.Inherited box = new TextField.Inherited(font, text(field),
                string(value(profile, field)), string(inherited(field)), inheritedTooltip(field),
                this::isCommentsEnabled, text -> {
                    String trimmed = text.trim();
                    if (trimmed.isEmpty()) {
                        set(field, null);
                        return;
                    }
                    try {
                        set(field, new JsonPrimitive(new BigDecimal(trimmed)));
                    } catch (NumberFormatException ignored) {
                        // Keep the raw text so an invalid number is saved as typed.
                        set(field, new JsonPrimitive(trimmed));
                    }
                });
        // When the box starts in its inherited state, any own entry is cleared so the profile
        // keeps none.
        if (box.isInherited()) set(field, null);
        keyedRow(field, text(field), 20, description(field), box,
                inheritButton(field, box::inherit));
    }

    private void color() {
        String field = "color";
        ColorPreview preview = new ColorPreview();
        Button edit = MenuButtons.builder(Component.translatable("booklinggear.config.edit_color"),
                        button -> minecraft.setScreen(new ColorPickerScreen(this, text(field).getString(),
                                colorHex(), hex -> set(field, new JsonPrimitive(hex)))))
                .createNarration(supplier -> ((MutableComponent) supplier.get()).append(": ").append(colorValueLabel()))
                .bounds(0, 0, 100, 20).build();
        row(text(field), 100, description(field), preview, edit, inheritButton(field, preview::refresh));
    }

    /** Returns the own, inherited or builtin color as six hex digits for the preview and picker. */
    private String colorHex() {
        // Tries the own color, then the inherited one, then the builtin. A builtin that does not
        // parse throws with the given message.
        String current = pickerHex(value(profile, "color"));
        if (current == null) current = pickerHex(inherited("color"));
        return current == null
                ? Objects.requireNonNull(pickerHex(value(nativeDefaults, "color")), "Invalid Extra Gore default color")
                : current;
    }

    private Component colorValueLabel() {
        JsonElement own = value(profile, "color");
        // An own value shows as typed; otherwise the inherited value is labelled as a default for
        // the defaults profile or as inherited for a group.
        return own == null ? text(originalName == null ? "default_value" : "inherited", string(inherited("color")))
                : Component.literal(string(own));
    }

    /** Non-interactive swatch showing the current color. */
    private final class ColorPreview extends AbstractWidget {
        private int fillColor;

        private ColorPreview() {
            super(0, 0, 20, 20, text("color"));
            // Inactive so the swatch takes no clicks; the separate edit button opens the picker.
            active = false;
            refresh();
        }

        private void refresh() {
            fillColor = ColorUtil.hexToARGB(colorHex());
            setMessage(colorValueLabel());
        }

        @Override
        public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The swatch is a square of at most 20 pixels, right-aligned and vertically centred;
            // at width 100 and height 20 it sits at getX() + 80 with no vertical offset.
            int swatchSize = Math.min(20, Math.max(0, getWidth()));
            int swatchX = getX() + getWidth() - swatchSize;
            int swatchY = getY() + (getHeight() - swatchSize) / 2;
            ColorUtil.renderSwatch(graphics, swatchX, swatchY, swatchSize, fillColor, 0xFFFFFFFF);
        }

        @Override
        protected void updateWidgetNarration(@NotNull NarrationElementOutput output) {}
    }

    private static String pickerHex(JsonElement value) {
        // "#FF112233" loses the "#", then its first two hex digits, giving "112233". Anything not
        // reduced to exactly six hex digits, such as "#123", yields null.
        String color = string(value).trim();
        if (color.startsWith("#")) color = color.substring(1);
        if (color.startsWith("0x") || color.startsWith("0X")) color = color.substring(2);
        if (color.matches("(?i)[0-9a-f]{8}")) color = color.substring(2); // drop the alpha byte
        return color.matches("(?i)[0-9a-f]{6}") ? color : null;
    }

    private void choice(String field, List<String> choices) {
        // For a group, an own value that ConfigFile treats as inherited is removed before the
        // button is built.
        if (originalName != null && ConfigFile.isInherited(choices, string(value(profile, field)), string(inherited(field))))
            set(field, null);
        // The button holds the own value, where null means inherited. Cycling starts from the
        // inherited value when none is set, and the label reads the profile again through
        // choiceLabel.
        EnumButton<String> button = new EnumButton<>(string(value(profile, field)),
                (value, direction) -> ConfigFile.cycle(choices, value, string(inherited(field)), direction),
                value -> choiceLabel(field), value -> set(field, value == null ? null : new JsonPrimitive(value)));
        keyedRow(field, text(field), 20, description(field), button,
                inheritButton(field, () -> button.setValue(null)));
    }

    private Component choiceLabel(String field) {
        JsonElement own = value(profile, field);
        Component value = displayValue(field, own == null ? inherited(field) : own);
        // Inherited values are tinted blue so they stand apart from values set on this profile.
        return own == null ? value.copy().withStyle((Style style) -> style.withColor(0x8FC9E8)) : value;
    }

    private static Component displayValue(String field, JsonElement value) {
        String raw = string(value);
        // Enum fields show their labels; other values show as raw text.
        return Component.literal(field.equals("style") || field.equals("amalgamation") || field.equals("brightness")
                ? ConfigFile.enumLabel(field, raw) : raw);
    }

    private Component inheritanceSource(String field) {
        // A group inherits from the defaults section, and the defaults profile from the builtin
        // values.
        return text(originalName == null ? "builtin_defaults" : "defaults");
    }

    private Component inheritedTooltip(String field) {
        return originalName == null
                ? text("default_source", displayValue(field, inherited(field)))
                : text("inherited_source", inheritanceSource(field), displayValue(field, inherited(field)));
    }

    private Button inheritButton(String field, Runnable refresh) {
        // The tooltip is fixed when the row is built, naming the value a reset would fall back to.
        Component tooltip = originalName == null
                ? text("reset_default_action", displayValue(field, inherited(field)))
                : text("inherit_action", inheritanceSource(field), displayValue(field, inherited(field)));
        Button button = MenuButtons.reset(b -> {
                    set(field, null);
                    refresh.run();
                }).createNarration(supplier -> tooltip.copy())
                .bounds(0, 0, 20, 20).build();
        commentTooltip(button, tooltip);
        // Starts enabled or disabled by canReset, and set() updates it later through
        // inheritButtons.
        button.active = canReset(field);
        inheritButtons.put(field, button);
        return button;
    }

    private JsonElement inherited(String field) {
        // Only groups consult the file's defaults section; the defaults profile falls straight to
        // the builtin values.
        JsonElement value = originalName == null ? null : value(file.root().getAsJsonObject("defaults"), field);
        return value != null ? value : value(nativeDefaults, field);
    }

    private boolean canReset(String field) {
        // A group can reset only what it sets itself. The defaults profile always holds values, so
        // reset is offered only when the applied value differs from the builtin.
        if (originalName != null) return value(profile, field) != null;
        return !sameValue(field, resolved(field), value(nativeDefaults, field));
    }

    /**
     * Null equals only null. Colors compare as normalized hex ignoring case, so "#FF0000" equals
     * "ff0000"; enums compare trimmed and ignoring case; numbers compare by BigDecimal, so 1.0
     * equals 1. Mismatched types are never equal.
     */
    private static boolean sameValue(String field, JsonElement first, JsonElement second) {
        if (first == null || second == null) return first == second;
        if (field.equals("color")) {
            if (!first.isJsonPrimitive() || !second.isJsonPrimitive()
                    || !first.getAsJsonPrimitive().isString() || !second.getAsJsonPrimitive().isString()) return false;
            String firstColor = pickerHex(first);
            String secondColor = pickerHex(second);
            return firstColor != null && secondColor != null && firstColor.equalsIgnoreCase(secondColor);
        }
        if (field.equals("style") || field.equals("amalgamation") || field.equals("brightness")) {
            if (!first.isJsonPrimitive() || !second.isJsonPrimitive()
                    || !first.getAsJsonPrimitive().isString() || !second.getAsJsonPrimitive().isString()) return false;
            return string(first).trim().equalsIgnoreCase(string(second).trim());
        }
        if (!first.isJsonPrimitive() || !second.isJsonPrimitive()
                || !first.getAsJsonPrimitive().isNumber() || !second.getAsJsonPrimitive().isNumber()) return false;
        try {
            return new BigDecimal(string(first).trim()).compareTo(new BigDecimal(string(second).trim())) == 0;
        } catch (NumberFormatException ignored) {
            // Fall back to exact JSON equality.
            return first.equals(second);
        }
    }

    private static JsonElement value(JsonObject object, String path) {
        // Paths go at most two levels deep, so "speed.min" reads profile.speed.min; a JSON null
        // counts as missing.
        String[] parts = path.split("\\.");
        JsonElement value = object.get(parts[0]);
        if (parts.length > 1) value = value instanceof JsonObject child ? child.get(parts[1]) : null;
        return value == null || value.isJsonNull() ? null : value;
    }

    private static String string(JsonElement value) {
        // Primitives give their raw text, objects and arrays give JSON text, and null gives an
        // empty string.
        return value == null ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private void set(String path, JsonElement value) {
        if (value == null && originalName == null) // defaults cannot inherit, so reset back to the builtin
            value = Objects.requireNonNull(value(nativeDefaults, path), "Missing Extra Gore default: " + path).deepCopy();
        String[] parts = path.split("\\.");
        JsonObject owner = profile;
        // A two-part path needs its parent object, which is created only when a value is stored.
        if (parts.length == 2) {
            JsonElement child = profile.get(parts[0]);
            if (!(child instanceof JsonObject)) {
                // Removing from a parent that does not exist changes nothing, so there is nothing
                // else to do.
                if (value == null) return;
                profile.add(parts[0], new JsonObject());
            }
            owner = profile.getAsJsonObject(parts[0]);
        }
        String key = parts[parts.length - 1];
        if (value == null) owner.remove(key);
        else owner.add(key, value);
        // An emptied parent is dropped, so removing both speed bounds leaves no empty speed object
        // behind.
        if (parts.length == 2 && owner.size() == 0) profile.remove(parts[0]);
        Button reset = inheritButtons.get(path);
        if (reset != null) reset.active = canReset(path);
        // Every change re-runs the rule checks, so the warnings follow the edit at once.
        refreshDependencyWarnings();
    }

    @Override
    protected void buildFooter() {
        // The save and cancel buttons sit at offsets -102 and 2.
        footer(MenuButtons.save(button -> save()), -102);
        footer(MenuButtons.cancel(button -> onClose()), 2);
    }

    private void save() {
        String targetName = null;
        if (originalName != null) {
            // A new group always counts as renamed, so its normalized name is checked for
            // emptiness and duplicates.
            boolean renamed = creatingGroup || !name.equals(originalName);
            targetName = renamed ? ConfigFile.normalizeGroupName(name) : originalName;
            if (targetName.trim().isEmpty()) {
                status = text("group_name_error");
                return;
            }
            // The availability check ignores the group's own original name unless the group is
            // new.
            if (renamed && !file.isGroupNameAvailable(targetName, creatingGroup ? null : originalName)) {
                status = text("group_name_duplicate", targetName);
                return;
            }
        }

        try {
            file.saveProfile(originalName, targetName, creatingGroup, profile, textureImports);
            // When the runtime reload reports false, a toast tells the player the change needs a
            // restart.
            if (!ConfigFile.reloadRuntime())
                minecraft.getToasts().addToast(SystemToast.multiline(minecraft, CONFIG_SAVED_TOAST,
                        text("title"), text("saved_restart")));
            minecraft.setScreen(parent);
        } catch (IOException e) {
            // On an I/O failure the screen stays open with the error, and the working copy is
            // kept.
            errors(List.of(Message.failure(e)));
        }
    }
}
