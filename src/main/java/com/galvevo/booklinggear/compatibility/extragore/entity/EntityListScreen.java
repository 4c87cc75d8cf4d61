/*
 * Edits one group's entity list as rows, each with a text box and a remove button; a box may hold
 * several ids separated by whitespace, commas or semicolons. Changes live only in entries until
 * Done: save checks every id, hands a JsonArray to onSave and closes, while Cancel discards
 * everything. refreshLabels recomputes each row's label and its conflicts with ids that
 * otherGroups says other groups use. refreshWarning shows those conflicts as a tooltip, red text
 * and narration. Adding goes through EntityPickerScreen, whose callback appends rows and makes the
 * next init scroll to the bottom.
 */
package com.galvevo.booklinggear.compatibility.extragore.entity;

import com.galvevo.booklinggear.compatibility.extragore.ScreenForm;
import com.galvevo.booklinggear.compatibility.extragore.config.ConfigFile;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Cancellable editor for a group's current creature ids and custom entries. */
@OnlyIn(Dist.CLIENT)
public final class EntityListScreen extends ScreenForm {
	/**
	 * Row state that survives rebuilds of the list; box is replaced by the new text box on each
	 * buildRows.
	 */
	private static final class EntityEntry {
		private String value;
		private Component label = Component.empty();
		private List<String> otherGroups = List.of();
		/** Ids in this box's value that other groups already use, with those groups. */
		private Map<String, List<String>> conflicts = Map.of();
		private EditBox box;
		private EntityEntry(String value) { this.value = value; }
	}

	private final List<EntityEntry> entries = new ArrayList<>();
	private final Consumer<JsonArray> onSave;
	private final EntityCatalog catalog;
	/**
	 * Ids from the catalog when the screen opened. With originalIds, it decides which ids save
	 * accepts.
	 */
	private final Set<String> allowedIds;
	/**
	 * Ids already in the group when opened, so save still accepts them even if the catalog does
	 * not list them.
	 */
	private final Set<String> originalIds;
	private final Map<String, List<String>> otherGroups;
	/**
	 * Set by the picker callback and cleared by init after it scrolls.
	 */
	private boolean scrollToAdded;

	EntityListScreen(Screen parent, JsonArray current, Consumer<JsonArray> onSave) {
		this(parent, current, Map.of(), onSave);
	}

	/**
	 * @param otherGroups ids used by other groups, mapped to those groups' names.
	 */
	public EntityListScreen(Screen parent, JsonArray current,
		Map<String, List<String>> otherGroups, Consumer<JsonArray> onSave) {
		super(parent, text("entities.title"));
		this.onSave = onSave;
		this.otherGroups = otherGroups;
		catalog = EntityCatalog.snapshot();
		allowedIds = catalog.entries().stream()
			.map(EntityCatalog.Entry::id)
			.collect(Collectors.toSet());
		for (JsonElement element : current) {
			// Non-primitive elements are kept as their JSON text, so they stay visible and go
			// through the same checks on save.
			String value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
			entries.add(new EntityEntry(value));
		}
		// Taken after all rows are loaded, so it covers every id the group held on opening.
		originalIds = entityIds();
	}

	/**
	 * Snapshots all current group membership except {@code excludedGroup}.
	 * Invalid group, list and value data is ignored.
	 */
	public static Map<String, List<String>> otherGroups(JsonObject root, String excludedGroup) {
		// Reads root.groups.<group>.entities, skips the excluded group and any malformed level,
		// and maps each normalised id to the groups that list it. Each group appears at most once
		// per id, in the order seen. For example, if groups a and b both list an id, it maps to
		// [a, b], even when a lists it twice.
		JsonElement groups = root.get("groups");
		if (groups == null || !groups.isJsonObject()) {
			return Map.of();
		}
		Map<String, LinkedHashSet<String>> result = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> group : groups.getAsJsonObject().entrySet()) {
			if (group.getKey().equals(excludedGroup) || !group.getValue().isJsonObject()) {
				continue;
			}
			JsonElement list = group.getValue().getAsJsonObject().get("entities");
			if (list == null || !list.isJsonArray()) {
				continue;
			}
			for (JsonElement element : list.getAsJsonArray()) {
				if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
					String id = ConfigFile.normalizeEntityId(element.getAsString());
					if (id != null) {
						result.computeIfAbsent(id, ignored -> new LinkedHashSet<>())
							.add(group.getKey());
					}
				}
			}
		}
		Map<String, List<String>> snapshot = new LinkedHashMap<>();
		result.forEach((id, values) -> snapshot.put(id, List.copyOf(values)));
		return Map.copyOf(snapshot);
	}

	/** One tooltip line; no line when there are no other groups. */
	static List<Component> otherGroupsTooltip(List<String> groups) {
		if (groups.isEmpty()) {
			return List.of();
		}
		// Label and group list are styled separately.
		return List.of(Component.empty()
			.append(text("entities.other_groups").copy().withStyle(style -> style.withColor(0xFF7777)))
			.append(Component.literal(" " + String.join(", ", groups))
				.withStyle(style -> style.withColor(0x9BAAB6))));
	}

	@Override
	protected void init() {
		super.init();
		if (scrollToAdded) {
			// Scrolls to the end so that newly appended rows are visible, and only once, so later
			// re-inits keep the user's position.
			rows.setScrollAmount(Double.MAX_VALUE);
			scrollToAdded = false;
		}
	}

	@Override
	protected boolean showCommentsButton() {
		return false;
	}

	@Override
	protected boolean highlightLabelsWithoutTooltip() {
		return true;
	}

	@Override
	protected void buildRows() {
		// Runs before the new boxes exist, so warnings on the boxes are applied again per row
		// below.
		refreshLabels();
		for (EntityEntry item : entries) {
			// Acts only on a real change. All labels are refreshed because custom numbering
			// depends on every row.
			EditBox box = edit(item.label, item.value, value -> {
				if (!item.value.equals(value)) {
					item.value = value;
					status = Component.empty();
					refreshLabels();
				}
			});
			box.setWidth(180);
			item.box = box;
			Button remove = MenuButtons.remove(query -> removeRow(query,
				() -> { entries.remove(item); status = Component.empty(); refreshLabels(); }))
				.createNarration(n -> text("remove").copy().append(": ").append(item.label))
				.bounds(0, 0, 20, 20).build();
			keyedRow(item, item.label, 20, box, remove);
			// item.box now points at this row's new box, so the colour and narration are applied
			// to it.
			refreshWarning(item);
		}
	}

	private void refreshLabels() {
		int custom = 0;
		for (EntityEntry item : entries) {
			String builtInId = ConfigFile.normalizeEntityId(item.value);
			String builtInName = builtInId == null ? null : EntityCatalog.name(builtInId);
			// The custom counter advances only for rows without a known built-in name. For
			// example, rows "minecraft:zombie", "foo", "bar" become Zombie, custom 1, custom 2.
			item.label = builtInName != null && !builtInName.isBlank()
				? Component.literal(builtInName)
				: text("entities.custom", ++custom);
			Map<String, List<String>> conflicts = new LinkedHashMap<>();
			LinkedHashSet<String> tooltipGroups = new LinkedHashSet<>();
			// Checks every id in the box: conflicts keeps the first group list per id, and
			// tooltipGroups collects each other group once.
			for (String part : item.value.trim().split("[\\s,;]+")) {
				String id = ConfigFile.normalizeEntityId(part);
				List<String> groups = id == null ? List.of()
					: otherGroups.getOrDefault(id, List.of());
				if (!groups.isEmpty()) {
					conflicts.putIfAbsent(id, groups);
					tooltipGroups.addAll(groups);
				}
			}
			item.conflicts = conflicts;
			item.otherGroups = List.copyOf(tooltipGroups);
			relabelRow(item, item.label);
			refreshWarning(item);
		}
	}

	private void refreshWarning(EntityEntry item) {
		List<Component> tooltip = otherGroupsTooltip(item.otherGroups);
		rowWarning(item, tooltip);
		// On the first buildRows, refreshLabels runs before any box exists, so only the row
		// warning is set then.
		if (item.box == null) {
			return;
		}
		// Same colour as the tooltip header when the value has conflicts.
		item.box.setTextColor(item.conflicts.isEmpty() ? 0xE0E0E0 : 0xFF7777);
		// Narration names the other groups too.
		MutableComponent message = item.label.copy();
		if (!item.otherGroups.isEmpty()) {
			message.append(". ").append(text("entities.other_groups"))
				.append(" ").append(String.join(", ", item.otherGroups));
		}
		item.box.setMessage(message);
	}

	@Override
	protected void buildFooter() {
		// The picker receives the ids already in the list. Its callback appends one row per chosen
		// id and asks for a scroll only when something was added.
		footer(text("entities.add"), () -> minecraft.setScreen(new EntityPickerScreen(
			this, catalog, entityIds(), otherGroups, ids -> {
				ids.forEach(id -> entries.add(new EntityEntry(id)));
				status = Component.empty();
				scrollToAdded = !ids.isEmpty();
			})), -154);
		footer(MenuButtons.done(query -> save()), -50);
		footer(MenuButtons.cancel(query -> onClose()), 54);
	}

	/** Normalized entity ids from all fields. */
	private Set<String> entityIds() {
		Set<String> ids = new HashSet<>();
		for (EntityEntry item : entries) {
			for (String value : item.value.trim().split("[\\s,;]+")) {
				String id = ConfigFile.normalizeEntityId(value);
				if (id != null) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * Stops at the first bad part with a status message and saves nothing. Each part must parse,
	 * be in the catalog or the original list, and appear only once across all rows. For example,
	 * "minecraft:zombie, minecraft:zombie" fails as a duplicate. An empty box splits to one empty
	 * part and is ignored.
	 */
	private void save() {
		JsonArray ids = new JsonArray();
		Set<ResourceLocation> seen = new HashSet<>();
		for (EntityEntry item : entries) {
			for (String value : item.value.trim().split("[\\s,;]+")) {
				if (value.isEmpty()) {
					continue;
				}
				String id = ConfigFile.normalizeEntityId(value);
				ResourceLocation entityId = id == null ? null : ResourceLocation.tryParse(id);
				if (entityId == null || entityId.getPath().isEmpty()) {
					status = text("entities.invalid", value);
					return;
				}
				if (!allowedIds.contains(entityId.toString())
					&& !originalIds.contains(entityId.toString())) {
					status = text("entities.not_allowed", entityId.toString());
					return;
				}
				if (!seen.add(entityId)) {
					status = text("entities.duplicate", entityId.toString());
					return;
				}
				ids.add(entityId.toString());
			}
		}
		onSave.accept(ids);
		onClose();
	}
}
