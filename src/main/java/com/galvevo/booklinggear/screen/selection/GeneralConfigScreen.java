/*
 * Builds the top-level config menu, with one button per installed mod that has config files or
 * custom config menus. Mod ids come from ModInfoRegistry and CustomConfigMenuRegistry, merged
 * without duplicates. A mod with a single config file and no custom menus opens ConfigScreen
 * directly, or a warning overlay if that file is not loaded. Any other mix of files and menus
 * opens ModConfigSelectionScreen. Registered mods that are not installed, or are installed with
 * nothing to configure, are gathered for MissingModsScreen. The footer holds Done, a button that
 * resets warnings, and the missing-mods button when that list is not empty.
 */
package com.galvevo.booklinggear.screen.selection;

import com.galvevo.booklinggear.api.ModInfo;
import com.galvevo.booklinggear.api.ModInfoRegistry;
import com.galvevo.booklinggear.api.button.ButtonPositionContextSource;
import com.galvevo.booklinggear.api.config.CustomConfigMenu;
import com.galvevo.booklinggear.api.config.CustomConfigMenuRegistry;
import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.screen.config.visibility.animation.ButtonList;
import com.galvevo.booklinggear.screen.config.warning.JsonWarningList;
import com.galvevo.booklinggear.screen.config.warning.WarningMessageScreen;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class GeneralConfigScreen extends Screen implements ButtonPositionContextSource {
   /**
    * Screen restored by onClose. Child screens receive this screen as their parent, so going back
    * from them returns here first.
    */
   private final Screen parentScreen;
   @Nullable
   private final String buttonPositionContextId;
   /**
    * Rebuilt on each init call. resize reads it before and after the rebuild so the scroll
    * position carries over.
    */
   private ButtonList buttonList;
   /**
    * Created once and kept across init calls, so a resize does not restart the title animation.
    */
   private AnimatedScreenTitle animatedTitle;
   private static final int LIST_SPACING = 24;
   private static final int BUTTON_HEIGHT = 20;
   private static final int BUTTON_WIDTH = 200;

   public GeneralConfigScreen(Screen previous) {
      this(previous, null);
   }
   /**
    * The context id is only stored and exposed through buttonPositionContextId.
    * ModConfigSelectionScreen copies it from its parent when it is opened from here.
    */
   public GeneralConfigScreen(Screen previous, @Nullable String buttonPositionContextId) {
      super(Component.translatable("booklinggear.config.title"));
      this.parentScreen = previous;
      this.buttonPositionContextId = buttonPositionContextId;
   }

   @Nullable
   @Override
   public String buttonPositionContextId() {
      return this.buttonPositionContextId;
   }

   @Override
   protected void init() {
      super.init();
      List<Button> mainButtons = new ArrayList<>();
      List<ModInfo> missingMods = new ArrayList<>();
      // A LinkedHashSet drops ids that appear in both registries and keeps first-seen order.
      // ModInfo ids come first, then ids found only in custom menus, and buttons appear in that
      // order.
      Set<String> modIds = new LinkedHashSet<>();

      for (ModInfo info : ModInfoRegistry.getAll()) {
         modIds.add(info.modid());
      }

      for (CustomConfigMenu menu : CustomConfigMenuRegistry.getAll()) {
         modIds.add(menu.modid());
      }

      for (String modId : modIds) {
         Optional<? extends ModContainer> container = ModList.get().getModContainerById(modId);
         if (container.isEmpty()) {
            // A not-installed id is listed as missing only if it has a ModInfo entry. An id known
            // only from a custom menu is skipped without a button or a listing.
            ModInfoRegistry.get(modId).ifPresent(missingMods::add);
         } else {
            String displayName = container.get().getModInfo().getDisplayName();
            List<ModConfig> configs = this.getConfigsForMod(modId);
            List<CustomConfigMenu> customMenus = CustomConfigMenuRegistry.getForMod(modId);
            // Installed, but with no ModConfigSpec files and no custom menus: the mod lands in the
            // missing list (again only if it has a ModInfo) rather than getting a button that
            // would lead nowhere.
            if (configs.isEmpty() && customMenus.isEmpty()) {
               ModInfoRegistry.get(modId).ifPresent(missingMods::add);
            } else {
               Button button;
               if (configs.size() == 1 && customMenus.isEmpty()) {
                  ModConfig single = configs.get(0);
                  // A null loaded config means the file has not been read yet. pushGuiLayer shows
                  // the warning on top of this screen instead of replacing it, so dismissing it
                  // returns here.
                  if (single.getLoadedConfig() == null) {
                     button = MenuButtons.builder(
                              Component.literal(displayName),
                              b -> this.minecraft
                                    .pushGuiLayer(
                                       new WarningMessageScreen(Component.translatable("booklinggear.config.mod_not_loaded", displayName))
                                    )
                           )
                           .bounds(0, 0, 200, 20)
                           .build();
                  } else {
                     // The cast holds because getConfigsForMod keeps only configs whose spec is a
                     // ModConfigSpec.
                     ModConfigSpec spec = (ModConfigSpec)single.getSpec();
                     button = MenuButtons.builder(
                              Component.literal(displayName),
                              b -> this.minecraft
                                    .setScreen(new ConfigScreen(this, Component.translatable("booklinggear.config.for_mod", displayName), spec))
                           )
                           .bounds(0, 0, 200, 20)
                           .build();
                  }
               } else {
                  // Two or more files, or any custom menu, go through the selection screen, which
                  // receives both lists.
                  button = MenuButtons.builder(
                           Component.literal(displayName),
                           b -> this.minecraft.setScreen(new ModConfigSelectionScreen(this, displayName, configs, customMenus))
                        )
                        .bounds(0, 0, 200, 20)
                        .build();
               }

               mainButtons.add(button);
            }
         }
      }

      int listTop = 32;
      boolean narrow = this.width < 460;
      // On a narrow window with missing mods, the missing-mods and reset buttons are stacked on
      // separate rows above Done. The footer is therefore sized with 3 instead of 2, which shrinks
      // the list area by the extra row.
      int bannerH = MenuLayout.footerHeight(narrow && !missingMods.isEmpty() ? 3 : 2);
      int listBottom = this.height - bannerH;
      this.buttonList = new ButtonList(this.minecraft, this.width, this.height, listTop, listBottom, 24);
      // Buttons are added with addInstant before the first frame, so they appear without an entry
      // animation.
      this.buttonList.setCenterWhenFits(true);
      this.addWidget(this.buttonList);

      for (Button btn : mainButtons) {
         this.buttonList.addInstant(btn);
      }

      // The slider is added as a renderable widget and is drawn by super.render after the list.
      this.addRenderableWidget(ScrollSlider.attach(this.buttonList).widget());
      int doneX = this.width / 2 - 100;
      int doneY = MenuLayout.buttonY(this.height);
      Button doneButton = MenuButtons.done(b -> this.onClose()).bounds(doneX, doneY, 200, 20).build();
      this.addRenderableWidget(doneButton);
      Button resetButton = this.createResetWarningsButton();
      this.addRenderableWidget(resetButton);
      if (!missingMods.isEmpty()) {
         Button missingButton = MenuButtons.builder(
                  Component.translatable("booklinggear.config.missing_mods", missingMods.size()),
                  b -> this.minecraft.setScreen(new MissingModsScreen(this, missingMods))
               )
               .bounds(0, 0, 120, 20)
               .build();
         this.addRenderableWidget(missingButton);
         // Narrow case, with width under 460: all three footer buttons are centred, with missing
         // mods at row 1 and reset at row 2 above Done. Wide case: missing mods sits at the right
         // edge of the Done row with a 10 px margin, e.g. width 500 gives x = 500 - 120 - 10 =
         // 370. Reset takes row 1.
         if (narrow) {
            int missingY = MenuLayout.buttonY(this.height, 1);
            int resetY = MenuLayout.buttonY(this.height, 2);
            missingButton.setX(this.width / 2 - missingButton.getWidth() / 2);
            missingButton.setY(missingY);
            resetButton.setX(this.width / 2 - resetButton.getWidth() / 2);
            resetButton.setY(resetY);
         } else {
            missingButton.setX(this.width - missingButton.getWidth() - 10);
            missingButton.setY(doneY);
            resetButton.setX(this.width / 2 - resetButton.getWidth() / 2);
            resetButton.setY(MenuLayout.buttonY(this.height, 1));
         }
      } else {
         resetButton.setX(this.width / 2 - resetButton.getWidth() / 2);
         resetButton.setY(MenuLayout.buttonY(this.height, 1));
      }

      if (this.animatedTitle == null) {
         this.animatedTitle = new AnimatedScreenTitle(this.title.getString(), 12);
      }
   }

   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // Keys the base screen does not consume fall through to ScrollSlider, which scrolls the list
      // in 24 px steps, matching the row spacing.
      return super.keyPressed(keyCode, scanCode, modifiers) ? true : ScrollSlider.handleKeyScroll(this.buttonList, keyCode, modifiers, 24);
   }

   /**
    * Left empty because render draws the dirt background itself before the list. super.render
    * calls this method, so drawing nothing here keeps the default background from covering the
    * list.
    */
   public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
   }

   public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
      Background.dirt(this, guiGraphics);
      // Order matters: the background first, then list animations are advanced and the list is
      // drawn, then the title. super.render comes last so the slider and footer buttons sit on
      // top.
      this.buttonList.tickAnimations();
      this.buttonList.render(guiGraphics, mouseX, mouseY, partialTicks);
      this.animatedTitle.render(guiGraphics, this.font, this.width);
      super.render(guiGraphics, mouseX, mouseY, partialTicks);
   }

   public void resize(@NotNull Minecraft mc, int newWidth, int newHeight) {
      // Scroll is kept as a fraction because super.resize reruns init and builds a new list with a
      // different maximum. For example, 60 of 120 gives 0.5, which becomes 100 on a new maximum of
      // 200. With a maximum of 0 the list does not scroll and nothing is restored, which also
      // avoids dividing by zero.
      double scrollRatio = 0.0;
      if (this.buttonList != null && this.buttonList.getMaxScroll() > 0) {
         scrollRatio = this.buttonList.getScrollAmount() / this.buttonList.getMaxScroll();
      }

      super.resize(mc, newWidth, newHeight);
      if (this.buttonList != null && this.buttonList.getMaxScroll() > 0) {
         this.buttonList.setScrollAmount(scrollRatio * this.buttonList.getMaxScroll());
      }
   }

   public void onClose() {
      this.minecraft.setScreen(this.parentScreen);
   }

   private Button createResetWarningsButton() {
      // A press clears the stored warnings and shows a toast. It then disables and relabels the
      // button so the reset cannot be repeated from this screen. The button starts active only
      // when JsonWarningList reports warnings, and init builds it again on every call.
      Button btn = MenuButtons.builder(Component.translatable("booklinggear.warning.reset"), b -> {
         if (b.active) {
            JsonWarningList.reset();
            Minecraft.getInstance()
               .getToasts()
               .addToast(
                  new SystemToast(
                     SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                     Component.translatable("booklinggear.warning.restored"),
                     Component.translatable("booklinggear.warning.restored_message")
                  )
               );
            b.active = false;
            b.setMessage(Component.translatable("booklinggear.warning.reset_done"));
         }
      }).bounds(0, 0, 110, 20).build();
      btn.active = JsonWarningList.hasWarnings();
      return btn;
   }

   private List<ModConfig> getConfigsForMod(String modId) {
      // Filters out config files whose spec is not a ModConfigSpec. Callers treat an empty result
      // as meaning there are no editable files.
      return ModConfigs.getModConfigs(modId).stream().filter(cfg -> cfg.getSpec() instanceof ModConfigSpec).toList();
   }
}
