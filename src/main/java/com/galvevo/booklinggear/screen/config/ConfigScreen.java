/*
 * Shows a client-side editor for one ModConfigSpec as a scrollable list of entries, keeps unsaved
 * edits as drafts keyed by dotted config path in currentValues, and writes values back only after
 * validation. The first init collects the entries, derives group nesting from entry depth, turns
 * sibling groups that hold values into mutually exclusive selector buttons and computes
 * visibility. Later init calls, after a resize or on return from a sub-screen, reuse those entries
 * and push the drafts back into their widgets. Each frame, render reads the widgets, recomputes
 * visibility, swaps or animates the list contents and draws the queued tooltip last. Saving
 * validates every draft, asks for confirmation when warning options trigger, sets only the changed
 * values, saves the spec and posts a ConfigChangedEvent.
 */
package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.api.button.ButtonPositionContextSource;
import com.galvevo.booklinggear.api.visibility.VisibilityChecker;
import com.galvevo.booklinggear.api.warning.WarningConfigChecker;
import com.galvevo.booklinggear.api.warning.options.AbstractWarningOption;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.data.MenuData;
import com.galvevo.booklinggear.event.ConfigChangedEvent;
import com.galvevo.booklinggear.screen.config.color.ColorPickerScreen;
import com.galvevo.booklinggear.screen.config.color.ColorUtil;
import com.galvevo.booklinggear.screen.config.warning.WarningScreen;
import com.galvevo.booklinggear.screen.drag.ButtonPositionEntry;
import com.galvevo.booklinggear.screen.list.ListEditScreen;
import com.galvevo.booklinggear.util.button.BooleanButton;
import com.galvevo.booklinggear.util.button.EnumButton;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements ButtonPositionContextSource by passing on its parent's context id, so screens opened
 * from here see the same context as the screen that opened this one.
 */
@OnlyIn(Dist.CLIENT)
public final class ConfigScreen extends Screen implements ButtonPositionContextSource {
	/**
	 * Screen restored by Cancel and after a successful save; drafts are dropped on Cancel because
	 * nothing is written.
	 */
	private final Screen parentScreen;
	/**
	 * Spec whose values are edited and saved; ownsConfig compares config values against it by
	 * identity.
	 */
	private final ModConfigSpec specification;
	/**
	 * Null unless the parent screen is itself a ButtonPositionContextSource.
	 */
	private final String buttonPositionContextId;

	/**
	 * Replaced on every init; the previous list first finishes its rolling transition and releases
	 * its render resources.
	 */
	private ConfigOptionList optionList;
	private net.minecraft.client.gui.components.Button tooltipButton;

	/**
	 * Starts from the stored comments preference and is reset from it on each init; the comments
	 * toggle button flips it in memory.
	 */
	private boolean tooltipEnabled = MenuData.commentsEnabled();
	/**
	 * Drafts by dotted path. captureValues replaces the whole map before a resize, a save, a group
	 * switch or the opening of a sub-screen. Entries without a widget, such as color and list
	 * values, keep their edits only here.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, Object> currentValues = new HashMap<>(); // track raw values
	/**
	 * Pending FancyMenu placement edits; they are written by a full save or by
	 * commitButtonPositionEdits.
	 */
	private final Compat.Edits fancyMenuEdits = new Compat.Edits();

	/**
	 * Order matters: a group's members follow it with a greater depth, and both the stack walk in
	 * buildEntryCache and the backward pass in updateVisibility rely on that.
	 */
	private List<ConfigOptionList.ConfigEntry> allEntries = new ArrayList<>(); // full list of entries to filter
	private final Map<ConfigOptionList.ConfigEntry, GroupEntry> parentGroupByEntry = new IdentityHashMap<>(); // Parent group of each rendered entry.
	/**
	 * Filled only by selectGroup, so the contents of every selector group start hidden until one
	 * of its buttons is pressed.
	 */
	private final Map<GroupEntry, GroupEntry> selectedGroupByParent = new IdentityHashMap<>(); // Selected child group for each parent; a null key stands for the root level.
	private final Set<GroupEntry> buttonGroups = Collections.newSetFromMap(new IdentityHashMap<>()); // Groups which own selector buttons and are therefore mutually exclusive.
	private AnimatedScreenTitle animatedTitle;
	/**
	 * Filled in buildEntryCache and handed to the list editor as its explanatory text.
	 */
	private final Map<String, String> commentsByPath = new HashMap<>(); // Raw comments by config path

	// Tooltip state: set during rendering, consumed at end of render (renders on top of everything)
	@Nullable public List<net.minecraft.network.chat.Component> tooltipLines;
	/**
	 * Mouse position saved by queueTooltip; it is read only when tooltipLines is set.
	 */
	public int tooltipX;
	public int tooltipY;
	/**
	 * Lets a queued tooltip show even while comments are toggled off; cleared after every frame.
	 */
	private boolean tooltipAlwaysVisible;

	/**
	 * Wraps a plain string title as a literal component.
	 */
	public ConfigScreen(Screen parentScreen, String title, ModConfigSpec specification) {
		this(parentScreen, net.minecraft.network.chat.Component.literal(title), specification);
	}
	
	public ConfigScreen(Screen parentScreen, net.minecraft.network.chat.Component title, ModConfigSpec specification) {
		super(title);
		this.parentScreen = parentScreen;
		this.specification = specification;
		// The pattern match yields null for any parent that is not a context source, including a
		// null parent.
		this.buttonPositionContextId = parentScreen instanceof ButtonPositionContextSource source
			? source.buttonPositionContextId() : null;
	}

	/**
	 * May return null when the parent supplied no context id.
	 */
	@Override
	public String buttonPositionContextId() { return this.buttonPositionContextId; }
	
	/**
	 * Builds the list, attaches its scroll slider, fills the list with currently visible entries,
	 * adds the buttons and restores drafts into the widgets.
	 */
	@Override
	protected void init() {
		super.init();
		// Re-reading the preference here discards an in-memory toggle from an earlier init of this
		// screen.
		this.tooltipEnabled = MenuData.commentsEnabled();
		if (optionList != null) {
			optionList.finishRollingTransition(); // init() can be called again on recreation or resize,
			// so the old option list releases its render resources before it is replaced.
			optionList.releaseRenderResources();
		}
		// Rows start at y 32 and end at the layout's content bottom, and the same 24 is the
		// key-scroll step in keyPressed.
		this.optionList = new ConfigOptionList(this.minecraft, this.width, this.height, 32, MenuLayout.contentBottom(height), 24);
		// Added only as a listener, not a renderable, because render draws the list itself before
		// super.render draws the buttons.
		addWidget(optionList);
		addRenderableWidget(ScrollSlider.attach(optionList).widget());

		// Build caches if empty; otherwise reuse existing widgets
		if (allEntries.isEmpty()) buildEntryCache();

		// repopulate static EDIT_BOXES and re-add entries
		synchronized (ValueEntry.EDIT_BOXES) {
			// EDIT_BOXES is a shared static collection; it is cleared and refilled under its own
			// lock so it holds exactly this screen's edit boxes after init.
			ValueEntry.EDIT_BOXES.clear();
			for (ConfigOptionList.ConfigEntry entry : allEntries) {
				if (entry instanceof ValueEntry value && value.widget() instanceof EditBox editBox) {
					ValueEntry.EDIT_BOXES.add(editBox);
				}
			}
		}

		// The fresh list is filled from the visibility flags already stored on the entries, so a
		// rebuild keeps the current filtering and group selection.
		optionList.children().clear();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry.isVisible()) optionList.addConfigEntry(entry);
		}

		// add save/cancel
		addRenderableWidget(makeSaveButton());
		addRenderableWidget(makeCancelButton());

		// Create the title once; later init() calls reuse it.
		if (animatedTitle == null) animatedTitle = new AnimatedScreenTitle(this.title.getString(), 12);

		// Must come after the title exists, because the button's y is centred on the title by
		// animatedTitle.centeredControlY.
		tooltipButton = makeTooltipToggleButton();
		addRenderableWidget(tooltipButton);
		// Reused widgets may show stale state after a rebuild, so drafts are pushed back into them
		// whenever any exist.
		if (!currentValues.isEmpty()) applyCurrentValues(currentValues);
		// The supplier is read later, so the title keeps clear of the toggle's current left edge
		// and falls back to the screen width if no button exists.
		animatedTitle.avoidRightEdge(() -> tooltipButton != null ? tooltipButton.getX() : width);
	}

	/**
	 * Runs whenever another screen replaces this one, including the color and list editors, so
	 * their return goes through init again.
	 */
	@Override
	public void removed() {
		if (optionList != null) optionList.releaseRenderResources();
		// Removes only this screen's edit boxes from the shared set, leaving any others in place.
		synchronized (ValueEntry.EDIT_BOXES) {
			for (ConfigOptionList.ConfigEntry entry : allEntries) {
				if (entry instanceof ValueEntry value && value.widget() instanceof EditBox editBox)
					ValueEntry.EDIT_BOXES.remove(editBox);
			}
		}
		super.removed();
	}

	/**
	 * Build caches of entries, group relations and comments. Called while the entry list is empty.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void buildEntryCache() {
		// Runs only once per screen instance; later init calls see a non-empty list and skip the
		// rebuild.
		allEntries = ConfigEntryCollector.collect(specification, this);
		commentsByPath.clear();
		parentGroupByEntry.clear();
		selectedGroupByParent.clear();
		buttonGroups.clear();

		List<GroupEntry> rootGroups = new ArrayList<>();
		Map<GroupEntry, List<GroupEntry>> childGroupsByParent = new IdentityHashMap<>();
		Set<GroupEntry> groupsWithValues = Collections.newSetFromMap(new IdentityHashMap<>());
		// Holds the chain of groups enclosing the current entry, outermost first.
		Deque<GroupEntry> groupStack = new ArrayDeque<>();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			// Leave sibling/ancestor groups before assigning this entry to its enclosing group.
			while (!groupStack.isEmpty() && groupStack.peekLast().depth >= entry.depth) groupStack.removeLast();
			GroupEntry parentGroup = groupStack.peekLast();
			if (parentGroup != null) parentGroupByEntry.put(entry, parentGroup);
			if (entry instanceof GroupEntry group) {
				if (parentGroup == null) rootGroups.add(group);
				else childGroupsByParent.computeIfAbsent(parentGroup, key -> new ArrayList<>()).add(group);
				// Pushed after its own parent is recorded, so the group becomes the parent of the
				// deeper entries that follow it.
				groupStack.addLast(group);
			} else if (entry instanceof ValueEntry || entry instanceof ButtonPositionEntry) {
				// Marks every enclosing group, not just the innermost one, so a group counts as
				// having values even when they sit several levels down.
				groupsWithValues.addAll(groupStack);
			}
			if (entry instanceof ValueEntry valueEntry) commentsByPath.put(valueEntry.fullPath(), valueEntry.comment());
		}

		// Needs parentGroupByEntry and groupsWithValues, which the loop above has just filled.
		configureGroupTooltips(groupsWithValues);

		// Root and nested groups are exclusive selectors, in that order. Empty choices are ignored.
		configureGroupButtons(null, rootGroups, groupsWithValues);
		// Each parent's children are handled on their own, so the iteration order of this identity
		// map does not change the result.
		for (Map.Entry<GroupEntry, List<GroupEntry>> children : childGroupsByParent.entrySet()) {
			configureGroupButtons(children.getKey(), children.getValue(), groupsWithValues);
		}

		// Initial visibility uses values read from freshly built widgets, falling back to drafts
		// and stored values for widgetless entries.
		updateVisibility(captureValues());
	}

	/**
	 * Gives each group the names of its direct child groups that hold values and of its direct
	 * value and button-position entries; a group without such children gets two empty lists.
	 */
	private void configureGroupTooltips(Set<GroupEntry> groupsWithValues) {
		Map<GroupEntry, List<String>> childGroups = new IdentityHashMap<>();
		Map<GroupEntry, List<String>> childEntries = new IdentityHashMap<>();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			GroupEntry parent = parentGroupByEntry.get(entry);
			if (parent == null) continue;
			// Child groups without any values are left out of the tooltip names.
			if (entry instanceof GroupEntry group && groupsWithValues.contains(group)) {
				childGroups.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(group.displayName());
			} else if (entry instanceof ValueEntry valueEntry) {
				childEntries.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(valueEntry.displayName());
			} else if (entry instanceof ButtonPositionEntry positionEntry) {
				childEntries.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(positionEntry.displayName());
			}
		}
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof GroupEntry group) group.setTooltipContents(
					childGroups.getOrDefault(group, List.of()),
					childEntries.getOrDefault(group, List.of()));
		}
	}

	/**
	 * Turns sibling groups under one parent into exclusive selectors. A null parent stands for the
	 * root level.
	 */
	private void configureGroupButtons(GroupEntry parent, List<GroupEntry> groups,
			Set<GroupEntry> groupsWithValues) {
		// Changes the caller's list in place, dropping groups that contain no values.
		groups.removeIf(candidate -> !groupsWithValues.contains(candidate));
		// One remaining group needs no choice, so it never enters buttonGroups and its contents
		// are not gated by a selection.
		if (groups.size() <= 1) return;
		for (GroupEntry group : groups) {
			buttonGroups.add(group);
			// Each button gets three callbacks: select it, report whether its parent currently
			// selects it, and report whether it lies outside the selected root group.
			group.configureButton(() -> selectGroup(parent, group),
					() -> selectedGroupByParent.get(parent) == group,
					() -> isOutsideSelectedRootGroup(group));
		}
	}

	/**
	 * Walks parent links up to the topmost group and compares it with the root-level selection.
	 * With no root selection the answer is false. Example: for C nested in B nested in A, with
	 * root group D selected, the walk reaches A and returns true.
	 */
	private boolean isOutsideSelectedRootGroup(GroupEntry group) {
		GroupEntry selectedRootGroup = selectedGroupByParent.get(null);
		if (selectedRootGroup == null) return false;
		GroupEntry rootGroup = group;
		GroupEntry parent = parentGroupByEntry.get(rootGroup);
		while (parent != null) {
			rootGroup = parent;
			parent = parentGroupByEntry.get(rootGroup);
		}
		return rootGroup != selectedRootGroup;
	}

	/**
	 * Selecting the group that is already selected does nothing. Visibility only changes on the
	 * next render, when applyVisibilityFilter rereads the selections.
	 */
	private void selectGroup(GroupEntry parent, GroupEntry group) {
		if (selectedGroupByParent.get(parent) == group) return;
		// Commit edits from the previously visible sibling before their option contents disappear.
		currentValues = captureValues();
		selectedGroupByParent.put(parent, group);
	}

	// reflow everything on resize and preserve scroll ratio
	@Override
	public void resize(@NotNull Minecraft minecraft, int newWidth, int newHeight) {
		// compute scroll ratio before rebuild
		double scrollRatio = (optionList != null && optionList.getMaxScroll() > 0) ? 
				optionList.getScrollAmount() / optionList.getMaxScroll() : 0.0;
		// Must run before super.resize, which re-runs init and builds new widgets that would lose
		// the typed text.
		currentValues = captureValues();

		super.resize(minecraft, newWidth, newHeight);

		// Example: a scroll of 120 out of a maximum of 480 gives a ratio of 0.25; if the rebuilt
		// list's maximum is 600, the new scroll is 150.
		if (optionList != null && optionList.getMaxScroll() > 0) {
			optionList.setScrollAmount(scrollRatio * optionList.getMaxScroll());
		}
		applyCurrentValues(currentValues);
	}

	/**
	 * Reads the current value of each value entry from its widget. Widgetless entries fall back to
	 * their draft, then to the stored value, and null results are left out. Returns an empty map
	 * before the entries exist.
	 */
	private Map<String, Object> captureValues() {
		Map<String, Object> captured = new HashMap<>();
		if (allEntries.isEmpty()) return captured;

		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (!(entry instanceof ValueEntry valueEntry)) continue;
			String path = valueEntry.fullPath();
			ModConfigSpec.ConfigValue<?> configValue = valueEntry.configValue();
			AbstractWidget widget = valueEntry.widget();
			Object value;
			if (widget instanceof BooleanButton checkbox) value = checkbox.selected();
			else if (widget instanceof net.minecraft.client.gui.components.Checkbox vanillaCheckbox) value = vanillaCheckbox.selected();
			else if (widget instanceof EditBox editBox) value = editBox.getValue();
			else if (widget instanceof EnumButton<?> cycleButton) value = cycleButton.getValue();
			else value = currentValues.getOrDefault(path, configValue.get());
			// Entries without a widget keep their edited value in currentValues.
			if (value != null) captured.put(path, value);
		}

		// Button-position menu: record both axes only for entries owned by this screen specification.
		for (ButtonPositionConfigBuilder posButton : ButtonPositionConfigBuilder.all()) {
			// Both offsets must be the identical config objects held by this spec; position
			// options of other specs are ignored.
			if (ownsConfig(posButton.offsetX()) && ownsConfig(posButton.offsetY())) {
				ModConfigSpec.IntValue xCfg = posButton.offsetX();
				ModConfigSpec.IntValue yCfg = posButton.offsetY();
				String pathX = String.join(".", xCfg.getPath());
				String pathY = String.join(".", yCfg.getPath());
				// A value entry already captured for the same path wins over the position draft.
				if (!captured.containsKey(pathX)) {
					Object v = currentValues.containsKey(pathX)
						? currentValues.get(pathX) : xCfg.get();
					if (v != null) captured.put(pathX, v);
				}
				if (!captured.containsKey(pathY)) {
					Object v = currentValues.containsKey(pathY)
						? currentValues.get(pathY) : yCfg.get();
					if (v != null) captured.put(pathY, v);
				}
			}
		}

		return captured;
	}

	/**
	 * Pushes draft values into widgets. Paths with no draft are skipped, and nothing happens
	 * before the entries are built.
	 */
	private void applyCurrentValues(Map<String, Object> values) {
		if (allEntries.isEmpty()) return;
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof ValueEntry valueEntry) {
				Object value = values.get(valueEntry.fullPath());
				if (value == null) continue;
				AbstractWidget widget = valueEntry.widget();
				if (widget instanceof BooleanButton checkbox) {
					// Toggles are pressed only when their state differs from the draft, so press
					// handlers run only when the state actually changes.
					if (checkbox.selected() != (Boolean) value) checkbox.onPress();
				} else if (widget instanceof net.minecraft.client.gui.components.Checkbox vanillaCheckbox) {
					if (vanillaCheckbox.selected() != (Boolean) value) vanillaCheckbox.onPress();
				} else if (widget instanceof EditBox editBox) {
					// Numbers and other drafts go in as text, e.g. the Integer 3 becomes "3".
					editBox.setValue(String.valueOf(value));
				} else if (widget instanceof EnumButton<?> cycleButton) {
					setCycle(cycleButton, value);
				} else {
					// widgetless entries keep their values in currentValues
					if (widget == null){
						currentValues.put(valueEntry.fullPath(), value);
						// The edit button's label shows the draft color only when it differs from
						// the stored value.
						if (value instanceof String string && ColorUtil.isHexColor(string)
								&& !string.equals(String.valueOf(valueEntry.configValue().get()))) {
							valueEntry.updateEditButtonLabel(string);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <T> void setCycle(EnumButton<T> cycleButton, Object value) {
		cycleButton.setValue((T) value);
	}

	// Save button
	private net.minecraft.client.gui.components.Button makeSaveButton() {
		// Example for a width of 400: Save spans x 95 to 195 and Cancel spans 205 to 305, leaving
		// a 10-pixel gap centred on the screen.
		int x = width / 2 - 105;
		int y = MenuLayout.buttonY(height);
		return MenuButtons.save(b -> onSaveClick()).pos(x, y).size(100, 20).build();
	}

	// Cancel button
	private net.minecraft.client.gui.components.Button makeCancelButton() {
		int x = width / 2 + 5;
		int y = MenuLayout.buttonY(height);

		// Goes back without writing anything, so all drafts are dropped.
		return MenuButtons.cancel(b -> Minecraft.getInstance().setScreen(parentScreen))
				.pos(x, y).size(100, 20).build();
	}
	
	private net.minecraft.client.gui.components.Button makeTooltipToggleButton() {
		int buttonWidth = 100;
		// Right-aligned with a 10-pixel margin, e.g. x = 290 when the width is 400.
		int x = width - buttonWidth - 10;
		int y = animatedTitle.centeredControlY(font, 20);

		return MenuButtons.comments(this::isTooltipEnabled, enabled -> this.tooltipEnabled = enabled)
				.pos(x, y).size(buttonWidth, 20).build();
	}

	public boolean isTooltipEnabled() {
		return this.tooltipEnabled;
	}

	/** Queue a tooltip to be rendered at the end of the current frame (so it draws above all widgets). */
	public void queueTooltip(List<net.minecraft.network.chat.Component> lines, int x, int y, boolean alwaysVisible) {
		// Calls at points outside the list's content area are dropped, and a later call in the
		// same frame replaces an earlier one.
		if (optionList != null && optionList.isMouseInContent(x, y)) {
			this.tooltipLines = lines;
			this.tooltipX = x;
			this.tooltipY = y;
			this.tooltipAlwaysVisible = alwaysVisible;
		}
	}

	// on save, validate all entry values, confirm any warnings, then apply them.
	private void onSaveClick() {
		// Captured first so text still typed in edit boxes is part of what gets validated.
		currentValues = captureValues();
		Map<ModConfigSpec.ConfigValue<?>, Object> validatedValues;
		try {
			// An InvalidValue opens an alert over this screen and keeps all edits, so the user can
			// correct them.
			validatedValues = ConfigValueValidation.validateAll(specification, draftsToSave(currentValues));
		} catch (ConfigValueValidation.InvalidValue invalid) {
			showValidationError(invalid);
			return;
		}

		List<net.minecraft.network.chat.Component> warningMessages = new ArrayList<>();
		List<AbstractWarningOption<?>> warningOptions = new ArrayList<>();

		// Every validated value is checked, including unchanged ones, and each option that fires
		// is kept.
		for (Map.Entry<ModConfigSpec.ConfigValue<?>, Object> proposed : validatedValues.entrySet()) {
			for (AbstractWarningOption<?> option : WarningConfigChecker.getTriggeredOptions(proposed.getKey(), proposed.getValue())) {
				warningMessages.add(option.warningMessage());
				warningOptions.add(option);
			}
		}

		if (!warningOptions.isEmpty()) {
			// Messages are de-duplicated in order through the LinkedHashSet, while every option is
			// kept so that each one can be marked as seen.
			Minecraft.getInstance().pushGuiLayer(new WarningScreen(
					new ArrayList<>(new LinkedHashSet<>(warningMessages)),
					() -> {
						// The warning layer is popped before saving; options are marked seen only
						// after a successful save, so a failed save shows the same warnings again
						// next time.
						Minecraft.getInstance().popGuiLayer();
						if (saveAndExit(validatedValues)) {
							warningOptions.forEach(AbstractWarningOption::markSeen);
						}
					},
					() -> Minecraft.getInstance().popGuiLayer()));
			return;
		}

		saveAndExit(validatedValues);
	}

	/** Collect drafts for every value entry and every button-position option owned by this screen. */
	private Map<ModConfigSpec.ConfigValue<?>, Object> draftsToSave(Map<String, Object> proposedValues) {
		// Keys are config objects in entry order. A path without a draft maps to null, and
		// position offsets added later overwrite value entries for the same config.
		Map<ModConfigSpec.ConfigValue<?>, Object> drafts = new LinkedHashMap<>();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof ValueEntry value) drafts.put(value.configValue(), proposedValues.get(value.fullPath()));
		}
		for (ButtonPositionConfigBuilder option : ButtonPositionConfigBuilder.all()) {
			if (ownsConfig(option.offsetX()) && ownsConfig(option.offsetY())) {
				drafts.put(option.offsetX(), proposedValues.get(String.join(".", option.offsetX().getPath())));
				drafts.put(option.offsetY(), proposedValues.get(String.join(".", option.offsetY().getPath())));
			}
		}
		return drafts;
	}

	/**
	 * Identity check against the value this spec holds at the same path, so a config object from
	 * another spec with an equal path is not owned.
	 */
	private boolean ownsConfig(ModConfigSpec.ConfigValue<?> config) {
		return specification.getValues().get(config.getPath()) == config;
	}

	/**
	 * Prefers a position option's label, then the entry's display name, then the dotted path. The
	 * reason becomes a translation key under "booklinggear.config." with the exception's
	 * arguments.
	 */
	private void showValidationError(ConfigValueValidation.InvalidValue invalid) {
		String path = String.join(".", invalid.config.getPath());
		String label = path;
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof ValueEntry value && value.configValue() == invalid.config) {
				label = value.displayName();
				break;
			}
		}
		ButtonPositionConfigBuilder position = ButtonPositionConfigBuilder.findByConfig(invalid.config);
		if (position != null) label = position.label().getString();
		net.minecraft.network.chat.Component reason = net.minecraft.network.chat.Component.translatable(
				"booklinggear.config." + invalid.reason, invalid.arguments);
		showSaveError(net.minecraft.network.chat.Component.translatable(
				"booklinggear.config.invalid_value", label, path, reason));
	}

	/**
	 * Both the alert's button and its onClose pop the layer, returning to this screen with its
	 * drafts intact.
	 */
	private void showSaveError(net.minecraft.network.chat.Component message) {
		Minecraft client = Minecraft.getInstance();
		client.pushGuiLayer(new net.minecraft.client.gui.screens.AlertScreen(
				((net.neoforged.neoforge.client.extensions.IMinecraftExtension) client)::popGuiLayer,
				net.minecraft.network.chat.Component.translatable("booklinggear.config.invalid_title"),
				message) {
			@Override
			public void onClose() {
				client.popGuiLayer();
			}
		});
	}

	/** Apply only fully validated values, persist them, and dispatch change events on success. */
	private boolean saveAndExit(Map<ModConfigSpec.ConfigValue<?>, Object> validatedValues) {
		// The order is: set changed values, log them, save the spec, post the event, then save
		// FancyMenu placements. A FancyMenu failure returns false after the spec has already been
		// saved.
		try {
			Map<String, Object> changedValues = applyValidatedValues(validatedValues);
			if (!changedValues.isEmpty()) {
				BooklingGear.LOGGER.info("Updated config values:");
				changedValues.forEach((key, val) ->
						BooklingGear.LOGGER.info("  {} \u2192 {}", key, val));
			}
			specification.save();
			if (!changedValues.isEmpty()) {
				NeoForge.EVENT_BUS.post(new ConfigChangedEvent(changedValues));
			}
			if (fancyMenuEdits.hasChanges() && !fancyMenuEdits.saveAll()) {
				BooklingGear.LOGGER.error("Unable to save responsive FancyMenu button placements");
				showSaveError(net.minecraft.network.chat.Component.translatable("booklinggear.config.save_failed"));
				return false;
			}
		} catch (Exception exception) {
			BooklingGear.LOGGER.error("Error while saving config", exception);
			showSaveError(net.minecraft.network.chat.Component.translatable("booklinggear.config.save_failed"));
			return false;
		}
		Minecraft.getInstance().setScreen(parentScreen);
		return true;
	}

	/** Set every validated value that differs from the stored one and return the changes by path. */
	private Map<String, Object> applyValidatedValues(Map<ModConfigSpec.ConfigValue<?>, Object> validatedValues) {
		// First pass compares each proposal with the stored value through Objects.equals. Example:
		// stored 5 and proposed 5 is skipped, while stored 5 and proposed 7 records "path" → 7.
		Map<String, Object> changedValues = new LinkedHashMap<>();
		for (Map.Entry<ModConfigSpec.ConfigValue<?>, Object> proposed : validatedValues.entrySet()) {
			if (!java.util.Objects.equals(proposed.getKey().get(), proposed.getValue())) {
				changedValues.put(String.join(".", proposed.getKey().getPath()), proposed.getValue());
			}
		}
		// Second pass sets only the configs whose dotted path was recorded as changed.
		for (Map.Entry<ModConfigSpec.ConfigValue<?>, Object> proposed : validatedValues.entrySet()) {
			if (changedValues.containsKey(String.join(".", proposed.getKey().getPath()))) {
				setConfigValue(proposed.getKey(), proposed.getValue());
			}
		}
		return changedValues;
	}

	@SuppressWarnings("unchecked")
	private static <T> void setConfigValue(ModConfigSpec.ConfigValue<T> config, Object value) {
		config.set((T) value);
	}

	/**
	 * Stores the hex draft; when this screen is shown again, init's applyCurrentValues uses it to
	 * update the entry's button label.
	 */
	@SuppressWarnings("unchecked")
	public void onColorEdits(String path, String hex) {
		currentValues.put(path, hex);
	}

	/**
	 * Stores the list as given, without copying it, as the draft for that path.
	 */
	@SuppressWarnings("unchecked")
	public void onListEdits(String path, List<String> values) {
		currentValues.put(path, values);
	}

	/**
	 * Captures the drafts first so other edits survive the screen switch, and starts the picker
	 * from a drafted hex color when one exists.
	 */
	@SuppressWarnings("unchecked")
	public void openColorEditScreen(String label, String path, String originalHex) {
		currentValues = captureValues();
		Object stored = currentValues.get(path);
		if (stored instanceof String string && ColorUtil.isHexColor(string)) { // ensure current hex
			originalHex = string;
		}

		Minecraft.getInstance().setScreen(new ColorPickerScreen(this, label, path, originalHex));
	}

	@SuppressWarnings("unchecked")
	public void openListEditScreen(String label, String path , ModConfigSpec.ConfigValue<List<String>> cvList) {
		this.currentValues = captureValues();
		Object stored = currentValues.get(path);
        List<String> initial;
        if (stored instanceof List<?> list) {
			List<String> tmp = (List<String>) list;
			initial = new ArrayList<>(tmp);
		} else {
			initial = new ArrayList<>((List<String>) cvList.get());
		}
		String comment = commentsByPath.getOrDefault(path, "");
		Minecraft.getInstance().setScreen(new ListEditScreen(this, label, path, initial, comment));
	}

	/**
	 * Called every frame. With animations off it finishes any running transition, swaps the list
	 * contents at once and reapplies the scroll so it fits the new length. With animations on it
	 * starts a rolling transition only when the target differs from the shown rows.
	 */
	private void applyVisibilityFilter(Map<String, Object> values) {
		if (!(Boolean) ModConfiguration.ANIMATIONS_ENABLED.get()) { // immediate filter
			optionList.finishRollingTransition();
			updateVisibility(values);
			List<ConfigOptionList.ConfigEntry> visibleEntries = targetVisibleEntries();
			List<ConfigOptionList.ConfigEntry> children = optionList.children();
			if (!children.equals(visibleEntries)) {
				clearFocusForRemovedEntries(visibleEntries);
				children.clear();
				children.addAll(visibleEntries);
				// Re-apply the scroll amount so it fits the new content.
				optionList.setScrollAmount(optionList.getScrollAmount());
			}
			return;
		}
		updateVisibility(values);
		List<ConfigOptionList.ConfigEntry> visibleEntries = targetVisibleEntries();

		if (optionList.children().equals(visibleEntries)) return; // No need to filter.

		clearFocusForRemovedEntries(visibleEntries);
		// Animate the list towards the new visible entries.
		optionList.startRollingTransition(visibleEntries);
	}

	/**
	 * Keeps allEntries order, so rows stay in spec order.
	 */
	private List<ConfigOptionList.ConfigEntry> targetVisibleEntries() {
		List<ConfigOptionList.ConfigEntry> visibleEntries = new ArrayList<>();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry.isVisible()) visibleEntries.add(entry);
		}
		return visibleEntries;
	}

	/**
	 * Uses an identity set. Drops the list's focus and drag state if the focused row is leaving,
	 * and drops screen focus from an edit box that belongs to no remaining entry.
	 */
	private void clearFocusForRemovedEntries(List<ConfigOptionList.ConfigEntry> visibleEntries) {
		Set<ConfigOptionList.ConfigEntry> visible = Collections.newSetFromMap(new IdentityHashMap<>());
		visible.addAll(visibleEntries);
		ConfigOptionList.ConfigEntry listFocus = optionList.getFocused();
		if (listFocus != null && !visible.contains(listFocus)) {
			optionList.setFocused(null);
			optionList.setDragging(false);
		}

		// Drop screen focus from an edit box whose entry is no longer visible.
		if (getFocused() instanceof EditBox focusedBox && !activeEditBoxes(visibleEntries).contains(focusedBox)) {
			focusedBox.setFocused(false);
			setFocused(null);
		}
	}

	/**
	 * Returns nothing while the list is rolling. Otherwise it returns only the edit boxes of rows
	 * inside the content area, so clipped rows cannot take clicks.
	 */
	private List<EditBox> activeEditBoxes() {
		if (optionList.isRolling()) return List.of();
		List<EditBox> editBoxes = new ArrayList<>();
		List<ConfigOptionList.ConfigEntry> entries = optionList.children();
		for (int index = 0; index < entries.size(); index++) {
			if (!optionList.isEntryInContent(index)) continue;
			if (entries.get(index) instanceof ValueEntry valueEntry
					&& valueEntry.widget() instanceof EditBox editBox) {
				editBoxes.add(editBox);
			}
		}
		return editBoxes;
	}

	/**
	 * Unlike the method above, it ignores scrolling and transitions and returns every value
	 * entry's edit box.
	 */
	private static List<EditBox> activeEditBoxes(List<ConfigOptionList.ConfigEntry> entries) {
		List<EditBox> editBoxes = new ArrayList<>();
		for (ConfigOptionList.ConfigEntry entry : entries) {
			if (entry instanceof ValueEntry valueEntry
					&& valueEntry.widget() instanceof EditBox editBox) {
				editBoxes.add(editBox);
			}
		}
		return editBoxes;
	}

	/**
	 * Returns null for edit boxes that belong to none of this screen's entries.
	 */
	@Nullable
	private ValueEntry entryForEditBox(EditBox box) {
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof ValueEntry valueEntry && valueEntry.widget() == box) return valueEntry;
		}
		return null;
	}

	/**
	 * Removes focus from a row or edit box that is mid-transition or scrolled out of the content
	 * area, so keys and drags no longer reach hidden fields. Runs before input handling and after
	 * each render.
	 */
	private void clearClippedFocus() {
		if (optionList == null) return;
		ConfigOptionList.ConfigEntry listFocus = optionList.getFocused();
		if (listFocus != null && (optionList.isRolling() || !optionList.isEntryInContent(listFocus))) {
			if (listFocus instanceof ValueEntry valueEntry && valueEntry.widget() != null) {
				valueEntry.widget().setFocused(false);
			}
			optionList.setFocused(null);
			optionList.setDragging(false);
		}

		if (getFocused() instanceof EditBox box) {
			ValueEntry entry = entryForEditBox(box);
			if (entry != null && (optionList.isRolling() || !optionList.isEntryInContent(entry))) {
				box.setFocused(false);
				setFocused(null);
				setDragging(false);
			}
		}
	}

	/**
	 * Leaves exactly one edit box focused, at both the widget level and the screen level.
	 */
	void focusEditBox(EditBox focusedBox) {
		for (EditBox editBox : activeEditBoxes(allEntries)) {
			if (editBox != focusedBox) editBox.setFocused(false);
		}
		focusedBox.setFocused(true);
		setFocused(focusedBox);
	}

	private void clearEditBoxFocus() {
		for (EditBox editBox : activeEditBoxes(allEntries)) editBox.setFocused(false);
	}

	/**
	 * Runs three passes: value entries use VisibilityChecker and position entries are always
	 * shown; groups become visible when any member is; then selector gating hides the contents of
	 * unselected groups.
	 */
	private void updateVisibility(Map<String, Object> values) {
		Map<ConfigOptionList.ConfigEntry, Boolean> visibleEntries = new IdentityHashMap<>();
		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			if (entry instanceof ValueEntry valueEntry) {
				visibleEntries.put(entry, VisibilityChecker.isVisible(valueEntry.fullPath(), values));
			} else if (entry instanceof ButtonPositionEntry) {
				visibleEntries.put(entry, true);
			}
		}

		// Backward pass: nested groups are resolved before the groups that contain them.
		for (int i = allEntries.size() - 1; i >= 0; i--) {
			if (!(allEntries.get(i) instanceof GroupEntry group)) continue;
			boolean anyVisible = false;
			for (int j = i + 1; j < allEntries.size(); j++) {
				ConfigOptionList.ConfigEntry next = allEntries.get(j);
				if (next.depth <= group.depth) break;
				if (visibleEntries.getOrDefault(next, false)) {
					anyVisible = true;
					break;
				}
			}
			visibleEntries.put(group, anyVisible);
		}

		for (ConfigOptionList.ConfigEntry entry : allEntries) {
			boolean visible = visibleEntries.getOrDefault(entry, false);
			// Entries inside a selector group are shown only while that group is selected by its parent.
			for (GroupEntry ancestor = parentGroupByEntry.get(entry); visible && ancestor != null; ancestor = parentGroupByEntry.get(ancestor)) {
				if (buttonGroups.contains(ancestor)) {
					GroupEntry parent = parentGroupByEntry.get(ancestor);
					visible = selectedGroupByParent.get(parent) == ancestor;
				}
			}
			entry.setVisible(visible);
		}
	}

	// Propagate mouse click
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Removes stale focus before deciding where the click goes.
		clearClippedFocus();
		boolean insideContent = optionList.isMouseInContent(mouseX, mouseY);
		// Subtracts the list's scroll render offset, giving the coordinates the edit boxes'
		// positions use.
		double rowMouseY = mouseY - optionList.getScrollRenderOffset();

		// A left click on a visible edit box inside the content goes to that box first and focuses
		// it exclusively.
		if (button == 0 && insideContent) {
			for (EditBox editBox : activeEditBoxes()) {
				if (!editBox.isMouseOver(mouseX, rowMouseY)) continue;
				if (editBox.mouseClicked(mouseX, rowMouseY, button)) {
					focusEditBox(editBox);
					return true;
				}
			}
		}

		boolean handled = super.mouseClicked(mouseX, mouseY, button);
		if (button != 0) return handled;

		List<EditBox> activeEditBoxes = activeEditBoxes();
		boolean overEditBox = insideContent && activeEditBoxes.stream()
			.anyMatch(editBox -> editBox.isMouseOver(mouseX, rowMouseY));
		// Clicks over an edit box keep the screen's focus on whichever box is focused.
		if (overEditBox) {
			// A focused text widget can capture the event without changing screen focus
			// when its parent row returns an already-consumed click unchanged.
			for (EditBox editBox : activeEditBoxes) {
				if (editBox.isFocused()) {
					setFocused(editBox);
					break;
				}
			}
			return handled;
		}

		// Any other left click unfocuses every edit box, and a click no widget handled also clears
		// screen focus.
		clearEditBoxFocus();
		if (!handled) setFocused(null);

		return handled;
	}

	// fall back to keyboard scrolling when no widget handles the key
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Keys go to widgets first. Unhandled keys scroll the list in steps of 24, and focus is
		// cleared again because scrolling may clip the focused row.
		clearClippedFocus();
		if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
		if (!ScrollSlider.handleKeyScroll(optionList, keyCode, modifiers, 24)) return false;
		clearClippedFocus();
		return true;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// Drops focus from clipped fields first, so typed characters never reach a hidden edit
		// box.
		clearClippedFocus();
		return super.charTyped(codePoint, modifiers);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Drags on a focused edit box of this screen are ignored outside the content area and
		// otherwise passed on in row coordinates.
		clearClippedFocus();
		if (getFocused() instanceof EditBox box && entryForEditBox(box) != null) {
			if (!optionList.isMouseInContent(mouseX, mouseY)) return false;
			return super.mouseDragged(mouseX, mouseY - optionList.getScrollRenderOffset(), button, dragX, dragY);
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// isDragging is read before super.mouseReleased resets it. Vanilla gives the release to
		// the child under the cursor, so a drag that ends off the focused widget would not reach
		// it without the explicit call below.
		net.minecraft.client.gui.components.events.GuiEventListener captured = getFocused();
		boolean releaseCapture = button == 0 && isDragging() && captured != null
			&& getChildAt(mouseX, mouseY).orElse(null) != captured;
		boolean handled = super.mouseReleased(mouseX, mouseY, button);
		if (releaseCapture) {
			// Edit boxes of this screen get the release in row coordinates, matching mouseClicked
			// and mouseDragged.
			double releaseY = captured instanceof EditBox box && entryForEditBox(box) != null
				? mouseY - optionList.getScrollRenderOffset() : mouseY;
			handled = captured.mouseReleased(mouseX, releaseY, button) || handled;
		}
		return handled;
	}

	/**
	 * Left empty because render paints the dirt background itself before the list.
	 */
	@Override
	public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) { }

	// =================================================================
	// Rendering
	// =================================================================

	@Override
	public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Visibility is refreshed from live widget values every frame, so dependent options appear
		// or disappear while the user types.
		applyVisibilityFilter(captureValues());
		Background.dirt(this, guiGraphics);
		optionList.render(guiGraphics, mouseX, mouseY, partialTicks);
		// Draws the renderables: the scroll slider and the save, cancel and comments buttons.
		super.render(guiGraphics, mouseX, mouseY, partialTicks); // render widgets
		// Runs after drawing because a transition or scroll may have moved the focused row out of
		// view.
		clearClippedFocus();
		if (animatedTitle != null) animatedTitle.render(guiGraphics, font, width);

		// final pass: draw tooltip so it renders topmost
		if (tooltipLines != null) {
			// The mouse must still be inside the content area, and the tooltip shows only if it
			// was queued as always visible or comments are enabled.
			if (optionList.isMouseInContent(mouseX, mouseY) && (tooltipAlwaysVisible || isTooltipEnabled())) {
				guiGraphics.renderComponentTooltip(this.font, tooltipLines, tooltipX, tooltipY);
			}
			tooltipLines = null; // reset for next frame
			tooltipAlwaysVisible = false;
		}
	}
	
	// =================================================================
	// Static helper
	// =================================================================
	
	static boolean matchesDefaultValue(Object defaultValue, Object raw) {
		// Numbers compare by BigDecimal value after normalizeNumeric; because compareTo ignores
		// scale, 10 and 10.0 match, and unparsable text gives false. Two hex colors compare by
		// their ARGB value. Anything else uses Objects.equals.
		if (defaultValue instanceof Number && raw != null) {
			try {
				return new java.math.BigDecimal(defaultValue.toString()).compareTo(new java.math.BigDecimal(normalizeNumeric(raw.toString()))) == 0;
			} catch (NumberFormatException ignored) {
				return false;
			}
		}
		if (defaultValue instanceof String expected && raw instanceof String actual
				&& ColorUtil.isHexColor(expected) && ColorUtil.isHexColor(actual)) {
			return ColorUtil.hexToARGB(expected) == ColorUtil.hexToARGB(actual);
		}
		return java.util.Objects.equals(defaultValue, raw);
	}

	private static String normalizeNumeric(String string) {
		// Null-safe wrapper, so callers can pass the result of toString without checking.
		return string == null ? null : ConfigValueValidation.normalizeNumeric(string);
	}

	// =================================================================
	// Button position editing
	// =================================================================

	public void onPositionEdits(ButtonPositionConfigBuilder option, int offsetX, int offsetY) {
		// Stores both offsets as Integer drafts; captureValues later keeps them for owned options
		// that have no value entry.
		String pathX = String.join(".", option.offsetX().getPath());
		String pathY = String.join(".", option.offsetY().getPath());
		currentValues.put(pathX, offsetX);
		currentValues.put(pathY, offsetY);
	}

	/**
	 * Exposes the shared edits object so position editors can record placements that saves later
	 * write out.
	 */
	public Compat.Edits fancyMenuEdits() {
		return fancyMenuEdits;
	}

	public boolean commitButtonPositionEdits(Collection<ButtonPositionConfigBuilder> editedOptions) {
		// Saves only the given options' offsets right away without leaving the screen. Null
		// options and repeated ids are skipped. An empty collection returns true without doing
		// anything.
		Objects.requireNonNull(editedOptions, "editedOptions");
		if (editedOptions.isEmpty()) return true;
		try {
			Set<String> editedOptionIds = new HashSet<>();
			Map<ModConfigSpec.ConfigValue<?>, Object> drafts = new LinkedHashMap<>();
			for (ButtonPositionConfigBuilder option : editedOptions) {
				if (option == null || !editedOptionIds.add(option.id())) continue;
				for (ModConfigSpec.IntValue config : List.of(option.offsetX(), option.offsetY())) {
					String path = String.join(".", config.getPath());
					// Uses the draft when present and the stored value otherwise.
					drafts.put(config, currentValues.getOrDefault(path, config.get()));
				}
			}
			Map<ModConfigSpec.ConfigValue<?>, Object> validatedValues =
					ConfigValueValidation.validateAll(specification, drafts);
			Map<String, Object> changedValues = applyValidatedValues(validatedValues);
			// Validated values are copied back into the drafts so later captures and saves see
			// them.
			validatedValues.forEach((config, value) -> currentValues.put(String.join(".", config.getPath()), value));
			// The spec is saved and the event posted only when a value actually changed.
			if (!changedValues.isEmpty()) {
				specification.save();
				NeoForge.EVENT_BUS.post(new ConfigChangedEvent(changedValues));
			}
			// Persist FancyMenu placement edits for the edited options.
			boolean fancyMenuChanged = fancyMenuEdits.hasChanges(editedOptions);
			if (!fancyMenuEdits.save(editedOptions)) {
				BooklingGear.LOGGER.error("Unable to save responsive FancyMenu button placements");
				return false;
			}
			if (!changedValues.isEmpty() || fancyMenuChanged) {
				BooklingGear.LOGGER.info("Saved button positions for {}", editedOptionIds);
			}
			return true;
		} catch (ConfigValueValidation.InvalidValue invalid) {
			showValidationError(invalid);
			return false;
		} catch (Exception exception) {
			BooklingGear.LOGGER.error("Error while saving button positions", exception);
			return false;
		}
	}

	/**
	 * Prefers a draft that parses as an exact integer and falls back to the stored value. Example:
	 * a draft "12" gives 12, while a draft with a fractional part, such as 12.5, fails
	 * intValueExact and yields the stored value.
	 */
	public int getIntValue(ModConfigSpec.IntValue config) {
		String path = String.join(".", config.getPath());
		Object val = currentValues.get(path);
		if (val != null) {
			Integer parsed = tryParseInt(val);
			if (parsed != null) return parsed;
		}
		return config.get();
	}

	/**
	 * A candidate that passes the spec's test on a spec without a range is returned unchanged;
	 * otherwise ValueSpec.correct adjusts it, which for a ranged spec clamps into the range. A
	 * non-numeric result or a missing spec returns the candidate.
	 */
	public int normalizeIntValue(ModConfigSpec.IntValue config, int candidate) {
		Object rawSpec = specification.getSpec().get(config.getPath());
		if (rawSpec instanceof ModConfigSpec.ValueSpec valueSpec) {
			Object normalized = valueSpec.getRange() == null && valueSpec.test(candidate)
					? candidate : valueSpec.correct(candidate);
			return normalized instanceof Number number ? number.intValue() : candidate;
		}
		return candidate;
	}

	/**
	 * Null when the path has no ValueSpec or the spec has no range.
	 */
	@org.jetbrains.annotations.Nullable
	public ModConfigSpec.Range<Integer> getIntRange(ModConfigSpec.IntValue config) {
		Object rawSpec = specification.getSpec().get(config.getPath());
		return rawSpec instanceof ModConfigSpec.ValueSpec valueSpec ? valueSpec.getRange() : null;
	}

	/**
	 * Lets other screens fold the live widget values into the drafts before they read them.
	 */
	public void refreshCurrentValuesSnapshot() {
		currentValues = captureValues();
	}

	/**
	 * Accepts only numbers and character sequences. Returns null for text that does not parse, or
	 * for a value that is fractional or outside the int range.
	 */
	private static Integer tryParseInt(Object raw) {
		if (!(raw instanceof Number) && !(raw instanceof CharSequence)) return null;
		try {
			return new java.math.BigDecimal(normalizeNumeric(raw.toString())).intValueExact();
		} catch (NumberFormatException | ArithmeticException ignored) {
			return null;
		}
	}
}
