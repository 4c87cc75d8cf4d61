/*
 * Offers one button per ModConfigSpec file of a mod, plus one per custom config menu whose mod is
 * loaded. File buttons open ConfigScreen, or a warning overlay if the file is not loaded. Menu
 * buttons open the menu's own screen with this one as parent. When the buttons fit between the
 * header and footer they are placed as a centred static column. Otherwise a scrolling ButtonList
 * with a slider is built, and buttonList stays null in the static case. The button position
 * context id is inherited from the parent when the parent provides one.
 */
package com.galvevo.booklinggear.screen.selection;

import com.galvevo.booklinggear.api.button.ButtonPositionContextSource;
import com.galvevo.booklinggear.api.config.ConfigFileNameRegistry;
import com.galvevo.booklinggear.api.config.CustomConfigMenu;
import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.screen.config.visibility.animation.ButtonList;
import com.galvevo.booklinggear.screen.config.warning.WarningMessageScreen;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class ModConfigSelectionScreen extends Screen implements ButtonPositionContextSource {
   private static final int CONTENT_TOP = 32;
   private static final int FOOTER_HEIGHT = 32;
   private static final int CONTENT_PADDING = 8;
   private static final int BUTTON_WIDTH = 200;
   private static final int BUTTON_SPACING = 24;
   private final Screen parentScreen;
   private final String modName;
   private final List<ModConfig> configList;
   private final List<CustomConfigMenu> customMenus;
   @Nullable
   private final String buttonPositionContextId;
   private AnimatedScreenTitle animatedTitle;
   @Nullable
   private ButtonList buttonList;

   public ModConfigSelectionScreen(Screen parentScreen, String modName, List<ModConfig> configList) {
      this(parentScreen, modName, configList, List.of());
   }

   public ModConfigSelectionScreen(Screen parentScreen, String modName, List<ModConfig> configList, List<CustomConfigMenu> customMenus) {
      super(Component.translatable("booklinggear.config.select_file", modName));
      this.parentScreen = parentScreen;
      this.modName = modName;
      // Stored as immutable copies, so later changes to the caller's lists do not alter the
      // buttons rebuilt on resize.
      this.configList = List.copyOf(configList);
      this.customMenus = List.copyOf(customMenus);
      // Parents that are not a ButtonPositionContextSource leave the id null.
      this.buttonPositionContextId = parentScreen instanceof ButtonPositionContextSource source ? source.buttonPositionContextId() : null;
   }

   @Nullable
   @Override
   public String buttonPositionContextId() {
      return this.buttonPositionContextId;
   }

   @Override
   protected void init() {
      super.init();
      // Cleared on every init so a list from an earlier, larger layout is not rendered or scrolled
      // after the layout switches to the static column.
      this.buttonList = null;
      List<Button> buttons = new ArrayList<>();

      for (ModConfig cfg : this.configList) {
         buttons.add(this.createConfigButton(cfg));
      }

      for (CustomConfigMenu menu : this.customMenus) {
         // Menus for mods that are not loaded are skipped without a placeholder, so the button
         // count can be lower than the list size.
         if (ModList.get().isLoaded(menu.modid())) {
            buttons.add(MenuButtons.builder(customFileLabel(menu), b -> this.minecraft.setScreen(menu.createScreen(this))).bounds(0, 0, 200, 20).build());
         }
      }

      int listTop = 40;
      // The list ends 40 px above the bottom: a 32 px footer plus 8 px padding. The max keeps at
      // least 1 px of range on very small windows.
      int listBottom = Math.max(listTop + 1, this.height - 32 - 8);
      // n buttons of 20 px with 24 px spacing take n * 24 - 4. For example, height 240 leaves 160
      // px between 40 and 200. Six buttons (140) fit, while seven (164) switch to the scrolling
      // list.
      int buttonsHeight = buttons.isEmpty() ? 0 : buttons.size() * 24 - 4;
      if (buttonsHeight > listBottom - listTop) {
         this.buttonList = new ButtonList(this.minecraft, this.width, this.height, listTop, listBottom, 24);
         // The list's own background and top/bottom edges are turned off because render already
         // draws the body band between header and footer.
         this.buttonList.setRenderBackground(false);
         this.buttonList.setRenderTopAndBottom(false);
         this.addWidget(this.buttonList);

         for (Button button : buttons) {
            this.buttonList.addInstant(button);
         }

         this.addRenderableWidget(ScrollSlider.attach(this.buttonList).widget());
      } else {
         // Static case: buttons are centred horizontally at width / 2 - 100 for a 200 px width,
         // and stepped down 24 px from the computed start.
         int yPos = computeStartY(this, 24, buttons.size());

         for (Button button : buttons) {
            button.setX(this.width / 2 - 100);
            button.setY(yPos);
            yPos += 24;
            this.addRenderableWidget(button);
         }
      }

      this.addRenderableWidget(MenuButtons.back(btn -> this.onClose()).bounds(this.width / 2 - 100, MenuLayout.buttonY(this.height), 200, 20).build());
      if (this.animatedTitle == null) {
         this.animatedTitle = new AnimatedScreenTitle(this.title.getString(), 12);
      }
   }

   private static Component customFileLabel(CustomConfigMenu menu) {
      Component label = menu.resolvedDisplayName();
      String path = menu.configPath();
      // The label is returned unchanged when there is no path, or when ConfigFileNameRegistry
      // already has a name for this path.
      if (path == null || ConfigFileNameRegistry.get(menu.modid(), path).isPresent()) {
         return label;
      } else {
         String visible = label.getString();
         String portable = visible.replace('\\', '/');
         // 47 is '/'
         String fileName = path.substring(path.lastIndexOf(47) + 1);
         // Only a plain label is rewritten: one with no siblings whose text, with backslashes
         // turned into slashes, equals the full path or its last segment. For example, path
         // "a/b.toml" with label "b.toml" matches the file name. It is replaced by displayPath of
         // the visible text with the original style kept. Any other label is kept as given.
         return (Component)(label.getSiblings().isEmpty() && (portable.equals(path) || portable.equals(fileName))
            ? Component.literal(ConfigFileNameRegistry.displayPath(visible)).withStyle(label.getStyle())
            : label);
      }
   }

   private Button createConfigButton(ModConfig cfg) {
      String rawFile = cfg.getFileName();
      String display = ConfigFileNameRegistry.displayPath(rawFile);
      // A name registered for this mod and file takes precedence. Otherwise the literal
      // displayPath of the raw file name is used.
      Component label = ConfigFileNameRegistry.resolve(cfg.getModId(), rawFile, Component.literal(display));
      return MenuButtons.builder(label, btn -> {
         // An unloaded file gets a warning overlay on top of this screen. A loaded one opens
         // ConfigScreen titled with the mod name, and this screen becomes its parent.
         if (cfg.getLoadedConfig() == null) {
            Minecraft.getInstance().pushGuiLayer(new WarningMessageScreen(Component.translatable("booklinggear.config.not_loaded")));
         } else {
            ModConfigSpec spec = (ModConfigSpec)cfg.getSpec();
            Minecraft.getInstance().setScreen(new ConfigScreen(this, Component.translatable("booklinggear.config.for_mod", this.modName), spec));
         }
      }).pos(0, 0).size(200, 20).build();
   }

   public void onClose() {
      this.minecraft.setScreen(this.parentScreen);
   }

   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      return super.keyPressed(keyCode, scanCode, modifiers) ? true : ScrollSlider.handleKeyScroll(this.buttonList, keyCode, modifiers, 24);
   }

   public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
   }

   public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
      Background.dirt(this, guiGraphics);
      // The 32 px header and footer passed here match CONTENT_TOP and FOOTER_HEIGHT. The body band
      // is drawn before the list or buttons.
      Background.body(guiGraphics, this.width, this.height, 32, 32);
      // In the static layout there is no list, and the buttons are drawn by super.render as
      // renderable widgets.
      if (this.buttonList != null) {
         this.buttonList.tickAnimations();
         this.buttonList.render(guiGraphics, mouseX, mouseY, partialTicks);
      }

      this.animatedTitle.render(guiGraphics, this.font, this.width);
      super.render(guiGraphics, mouseX, mouseY, partialTicks);
   }

   public void resize(@NotNull Minecraft mc, int newWidth, int newHeight) {
      // Same proportional restore as the other selection screens. When init chooses the static
      // layout after the resize, buttonList is null and nothing is restored.
      double scrollRatio = this.buttonList != null && this.buttonList.getMaxScroll() > 0 ? this.buttonList.getScrollAmount() / this.buttonList.getMaxScroll() : 0.0;
      super.resize(mc, newWidth, newHeight);
      if (this.buttonList != null && this.buttonList.getMaxScroll() > 0) {
         this.buttonList.setScrollAmount(scrollRatio * this.buttonList.getMaxScroll());
      }
   }

   /**
    * Centres a column of items 20 px high between y 40 and 40 px above the bottom, never starting
    * above 40. For example, height 240, spacing 24 and 3 items give a total of 68 and a start of
    * 40 + (160 - 68) / 2 = 86. Zero items start at the centre of that range.
    */
   public static int computeStartY(Screen screen, int spacing, int numberOfItems) {
      int top = 40;
      int bottom = screen.height - 32 - 8;
      int totalHeight = numberOfItems == 0 ? 0 : (numberOfItems - 1) * spacing + 20;
      return Math.max(top, top + (bottom - top - totalHeight) / 2);
   }
}
