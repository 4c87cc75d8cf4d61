/*
 * Lists the saved profiles other than "default" as rows of select, copy, rename and remove
 * buttons, and puts the default profile and a create button in a toolbar above the list. Create,
 * copy and rename open a ProfileNameScreen, and remove opens a RemoveProfileScreen. Both dialogs
 * call SavedProfiles, set this screen's status, refresh the owner ConfigScreen and then reopen
 * this screen, which runs init again. Selecting a profile switches to it and returns to the owner.
 * After a copy, revealProfile carries the profile that is then active across that screen change,
 * so init can focus the copy button on its row. An IOException is shown as a failure message and
 * never thrown.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.compatibility.extragore.ScreenForm;
import com.galvevo.booklinggear.compatibility.extragore.profile.Message;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.text.TextField;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public final class SavedProfilesScreen extends ScreenForm {
	/**
	 * Fill colour of the band from y=32 down to the top of the list, behind the toolbar and the
	 * count label.
	 */
	private static final int TOOLBAR_BACKGROUND = 0xBF12161D;
	private final ConfigScreen owner;
	/**
	 * Counts only the non-default rows; buildRows resets it, and renderHeader prints it.
	 */
	private int profileCount;
	/**
	 * Stays null when reading the active name fails, and then profileButton disables every select
	 * button.
	 */
	private String activeProfile;
	private Button defaultsButton;
	/**
	 * Set by ProfileNameScreen after a copy; buildRows compares each row's profile to it to pick
	 * revealButton.
	 */
	private String revealProfile;
	private Button revealButton;

	public SavedProfilesScreen(ConfigScreen owner) {
		super(owner, text("profiles.title"));
		this.owner = owner;
	}

	@Override
	protected void init() {
		super.init();
		// revealButton is only assigned by buildRows, so it is set here only when the rows built
		// by super.init included the revealed profile. Both fields are then cleared so that a
		// later re-init, such as a resize, does not move focus again.
		if (revealButton != null) {
			focusRowWidget(revealProfile, revealButton);
			revealProfile = null;
			revealButton = null;
		}
	}

	@Override
	protected void buildRows() {
		// Reset first so that a failed listing shows a count of zero and leaves every select
		// button disabled.
		profileCount = 0;
		activeProfile = null;
		try {
			List<String> names = SavedProfiles.names();
			activeProfile = SavedProfiles.activeName();
			for (String profile : names) {
				// The default profile gets no row because buildFooter places its select button in
				// the toolbar.
				if (profile.equals("default")) continue;
				profileCount++;
				boolean active = profile.equals(activeProfile);
				String displayName = SavedProfiles.displayName(profile);
				Button select = profileButton(profile);
				Button copy = new CopyButton(MenuButtons.builder(text("profiles.copy.help", displayName),
					query -> openCopy(profile))
					.bounds(0, 0, 20, 20));
				commentTooltip(copy, text("profiles.copy.help", displayName));
				// Keeps the copy button of the newly copied profile so that init can focus it.
				if (profile.equals(revealProfile)) revealButton = copy;
				Button rename = new RenameButton(MenuButtons.builder(text("profiles.rename.help", displayName),
					query -> minecraft.setScreen(new ProfileNameScreen(
						NameAction.RENAME, profile, profile)))
					.bounds(0, 0, 20, 20));
				commentTooltip(rename, text("profiles.rename.help", displayName));
				// The active flag lets the dialog pick a different description when the profile
				// being removed is the current one.
				Button remove = MenuButtons.remove(query ->
					minecraft.setScreen(new RemoveProfileScreen(profile, active)))
					.createNarration(narration -> text("profiles.remove.help", displayName).copy())
					.bounds(0, 0, 20, 20).build();
				commentTooltip(remove, text("profiles.remove.help", displayName));
				controlsRow(profile, 20, select, copy, rename, remove);
			}
		} catch (IOException exception) {
			// If listing the names or reading the active name fails, the list shows a single
			// failure row in place of the profiles.
			row(Message.failure(exception));
		}
	}

	@Override
	protected int listTop() {
		// Leaves room above the list for the toolbar buttons at y=38 (20 tall) and the count label
		// at y=68.
		return 84;
	}

	@Override
	protected void renderHeader(GuiGraphics graphics) {
		// Uses the same 5 px inset on each side of the row width as buildFooter, so the label and
		// separator line up with the toolbar buttons.
		int left = (width - rows.getRowWidth()) / 2 + 5;
		int right = left + rows.getRowWidth() - 10;
		// Draws the band first, then a 1 px line at its top edge, and after the label a 1 px
		// separator 2 px above the list.
		graphics.fill(0, 32, width, rows.getTop(), TOOLBAR_BACKGROUND);
		graphics.fill(0, 32, width, 33, 0xFF8793A3);
		graphics.drawString(font, text("profiles.list", profileCount),
			left, 68, 0xE0E6EB, false);
		graphics.fill(left, rows.getTop() - 2, right, rows.getTop() - 1, 0xFF8793A3);
	}

	/**
	 * On success it refreshes the owner before showing it, so the owner reflects the new profile.
	 * On failure the error is shown here and the screen stays open.
	 */
	private void select(String profile) {
		try {
			SavedProfiles.select(profile);
			owner.refreshProfile();
			minecraft.setScreen(owner);
		} catch (IOException exception) {
			errors(List.of(Message.failure(exception)));
		}
	}

	/**
	 * suggestedCopyName can fail, so the dialog opens only when a suggested name was read.
	 */
	private void openCopy(String source) {
		try {
			minecraft.setScreen(new ProfileNameScreen(
				NameAction.COPY, source, SavedProfiles.suggestedCopyName(source)));
		} catch (IOException exception) {
			errors(List.of(Message.failure(exception)));
		}
	}

	/**
	 * Shared by the list rows and the default button in the toolbar. A button is enabled only when
	 * the active profile is known and is not this one; the active profile's button reads a
	 * "selected" narration. For example, with activeProfile "pvp" the "pvp" button is disabled and
	 * every other one is enabled.
	 */
	private Button profileButton(String profile) {
		boolean selected = profile.equals(activeProfile);
		String displayName = SavedProfiles.displayName(profile);
		Button button = button(MenuButtons.builder(
			Component.literal(displayName), query -> select(profile))
			.createNarration(narration -> selected
				? text("profiles.selected.narration", displayName).copy()
				: narration.get()));
		button.active = activeProfile != null && !selected;
		commentTooltip(button, text("profiles.select.help", displayName));
		return button;
	}

	@Override
	protected void buildFooter() {
		int left = (width - rows.getRowWidth()) / 2 + 5;
		int contentWidth = rows.getRowWidth() - 10;
		// Splits the content width into two buttons with an 8 px gap, and the create button takes
		// any odd pixel. For example, content 300 gives 146 and 146, and content 301 gives 146 and
		// 147.
		int buttonWidth = (contentWidth - 8) / 2;
		defaultsButton = profileButton("default");
		defaultsButton.setX(left);
		defaultsButton.setY(38);
		defaultsButton.setWidth(buttonWidth);
		addRenderableWidget(defaultsButton);
		Button createButton = MenuButtons.builder(text("profiles.create"), query ->
			minecraft.setScreen(new ProfileNameScreen(NameAction.CREATE, null, "")))
			.bounds(left + buttonWidth + 8, 38, contentWidth - buttonWidth - 8, 20).build();
		createButton = addRenderableWidget(createButton);
		commentTooltip(createButton, text("profiles.create.description"));
		footer(MenuButtons.back(query -> onClose()), -50);
	}

	/**
	 * The key forms the translation keys "profiles.<key>.title" and "profiles.<key>.description".
	 */
	private enum NameAction {
		CREATE("create"), RENAME("rename"), COPY("copy");
		private final String key;
		NameAction(String key) { this.key = key; }
	}

	/**
	 * original is null for CREATE. name tracks the text box as the user types and is what saveName
	 * submits.
	 */
	private final class ProfileNameScreen extends ProfileDialogScreen {
		private final NameAction action;
		private final String original;
		private String name;
		private Button saveButton;
		private ProfileNameScreen(NameAction action, String original, String name) {
			// CREATE has no original profile, so its description is built without calling
			// displayName.
			super(SavedProfilesScreen.this, text("profiles." + action.key + ".title"),
				action == NameAction.CREATE
					? text("profiles.create.description")
					: text("profiles." + action.key + ".description", SavedProfiles.displayName(original)));
			this.action = action;
			this.original = original;
			this.name = name;
		}

		@Override
		protected int contentHeight() { return 71; }

		@Override
		protected void buildContents() {
			EditBox edit = new NameField(font, text("profiles.name"));
			// Caps the box at 220 px but shrinks it to the dialog's content width when that is
			// narrower.
			int editWidth = Math.min(220, contentWidth);
			edit.setWidth(editWidth);
			edit.setX((width - editWidth) / 2);
			edit.setY(contentY + 15);
			edit.setMaxLength(48);
			// setValue goes through NameField, which lowercases the text and turns spaces into
			// underscores, and it can be cut to the 48-character limit. name is read back so it
			// holds the text the box really shows; for example "My Copy" becomes "my_copy".
			edit.setValue(name);
			name = edit.getValue();
			// Each edit clears any earlier save error and re-checks whether saving is allowed.
			edit.setResponder(value -> {
				name = value;
				clearError();
				updateSaveButton();
			});
			commentTooltip(edit, text("profiles.name.help"));
			addRenderableWidget(edit);
			// saveButton is null until here, so the call below is the first one that can enable or
			// disable it.
			saveButton = pairedButtons(MenuButtons.builder(
				text(action == NameAction.COPY ? "profiles.copy.confirm" : "save_list"),
				query -> saveName()),
				MenuButtons.cancel(query -> onClose()), contentY + 51);
			updateSaveButton();
			setInitialFocus(edit);
			// Puts the cursor at the end and the selection anchor at 0, so the whole suggested
			// name is selected and typing replaces it.
			edit.setCursorPosition(name.length());
			edit.setHighlightPos(0);
		}

		@Override
		protected void renderContents(GuiGraphics graphics) {
			graphics.drawCenteredString(font, text("profiles.name"), width / 2, contentY,
				0xE0E6EB);
		}

		@Override
		public boolean keyPressed(int key, int scan, int modifiers) {
			// Either of the two key codes submits only while save is enabled and a text box has
			// focus; otherwise the default key handling runs.
			if ((key == 257 || key == 335) && saveButton.active && getFocused() instanceof EditBox) {
				saveName();
				return true;
			}
			return super.keyPressed(key, scan, modifiers);
		}

		private void updateSaveButton() {
			if (saveButton != null) {
				// A blank name never saves. A rename also needs a name that, with its outer
				// whitespace stripped, differs from the original name.
				saveButton.active = !name.isBlank() && (action != NameAction.RENAME || !name.strip().equals(original));
			}
		}

		private void saveName() {
			try {
				switch (action) {
					case CREATE -> SavedProfiles.create(name);
					case RENAME -> SavedProfiles.rename(original, name);
					case COPY -> SavedProfiles.copy(original, name);
				}
				// Clears the parent's status. A copy then sets a "done" message that names the
				// profile to be revealed.
				SavedProfilesScreen.this.status = Component.empty();
				if (action == NameAction.COPY) {
					SavedProfilesScreen.this.revealProfile = SavedProfiles.activeName();
					SavedProfilesScreen.this.status = text("profiles.copy.done",
						SavedProfiles.displayName(SavedProfilesScreen.this.revealProfile));
				}
				// Refreshes the owner before going back, because this change can alter the owner's
				// current profile. Reopening the list rebuilds it and, after a copy, focuses the
				// new row.
				SavedProfilesScreen.this.owner.refreshProfile();
				minecraft.setScreen(SavedProfilesScreen.this);
			} catch (IOException exception) {
				// Errors are shown inside the dialog, so the user can change the name and try
				// again.
				showError(Message.failure(exception));
			}
		}
	}

	private final class RemoveProfileScreen extends ProfileDialogScreen {
		private final String name;
		private RemoveProfileScreen(String name, boolean active) {
			super(SavedProfilesScreen.this, text("profiles.remove.title"),
				text(active
					? "profiles.remove.active.description"
					: "profiles.remove.description", SavedProfiles.displayName(name)));
			this.name = name;
		}

		@Override
		protected int contentHeight() { return 20; }

		@Override
		protected void buildContents() {
			pairedButtons(MenuButtons.builder(text("profiles.remove.confirm"),
				query -> removeProfile()), MenuButtons.cancel(query -> onClose()), contentY);
		}

		/**
		 * Takes the same return path as saveName: clear the status, refresh the owner and reopen
		 * the list; a failure stays in the dialog.
		 */
		private void removeProfile() {
			try {
				SavedProfiles.remove(name);
				SavedProfilesScreen.this.status = Component.empty();
				SavedProfilesScreen.this.owner.refreshProfile();
				minecraft.setScreen(SavedProfilesScreen.this);
			} catch (IOException exception) {
				showError(Message.failure(exception));
			}
		}
	}

	/**
	 * Applies the same normalisation to values set by code and to typed or pasted text, so "Boss
	 * Fight" becomes "boss_fight". Locale.ROOT keeps the lowercasing independent of the user's
	 * language.
	 */
	private static final class NameField extends TextField {
		private NameField(Font font, Component message) {
			super(font, 0, 0, 100, 20, message);
		}

		@Override
		public void setValue(@NotNull String value) {
			super.setValue(value.toLowerCase(Locale.ROOT).replace(' ', '_'));
		}

		@Override
		public void insertText(@NotNull String value) {
			super.insertText(value.toLowerCase(Locale.ROOT).replace(' ', '_'));
		}
	}

	/**
	 * Draws its icon instead of a label: eight filled rectangles in an 11x12 box centred on the
	 * button. They form a back outline, hidden where it overlaps, and a full front outline, all in
	 * the colour passed in.
	 */
	private static final class CopyButton extends Button {
		private CopyButton(Builder builder) { super(builder); }

		@Override
		public void renderString(GuiGraphics graphics, Font font, int color) {
			int left = getX() + (getWidth() - 11) / 2;
			int top = getY() + (getHeight() - 12) / 2;
			graphics.fill(left + 3, top, left + 11, top + 1, color);
			graphics.fill(left + 3, top + 1, left + 4, top + 3, color);
			graphics.fill(left + 10, top + 1, left + 11, top + 9, color);
			graphics.fill(left + 8, top + 8, left + 10, top + 9, color);
			graphics.fill(left, top + 3, left + 8, top + 4, color);
			graphics.fill(left, top + 4, left + 1, top + 11, color);
			graphics.fill(left + 7, top + 4, left + 8, top + 11, color);
			graphics.fill(left, top + 11, left + 8, top + 12, color);
		}
	}

	/**
	 * Rotates the drawing 45 degrees about the button centre and draws a long bar, a narrowing
	 * two-step tip and a separate cap. pushPose and popPose keep the rotation from affecting
	 * anything drawn afterwards.
	 */
	private static final class RenameButton extends Button {
		private RenameButton(Builder builder) { super(builder); }

		@Override
		public void renderString(GuiGraphics graphics, Font font, int color) {
			graphics.pose().pushPose();
			graphics.pose().translate(getX() + getWidth() / 2.0F, getY() + getHeight() / 2.0F, 0.0F);
			graphics.pose().mulPose(Axis.ZP.rotationDegrees(45.0F));
			graphics.fill(-1, -5, 2, 3, color);
			graphics.fill(-1, 4, 1, 5, color);
			graphics.fill(0, 5, 1, 6, color);
			graphics.fill(-1, -7, 2, -6, color);
			graphics.pose().popPose();
		}
	}
}
