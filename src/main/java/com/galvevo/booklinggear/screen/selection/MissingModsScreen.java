/*
 * Lists mods that are registered with ModInfo but could not be offered for configuration, one
 * button per mod in a scrollable centred list. Pressing a button asks for confirmation before
 * opening the mod's link in the system browser. If the mod has no link, a toast with its no-link
 * message is shown instead. An empty list sends the player straight back to the parent screen
 * during init. Back and Escape both return to the parent.
 */
package com.galvevo.booklinggear.screen.selection;

import com.galvevo.booklinggear.api.ModInfo;
import com.galvevo.booklinggear.screen.config.visibility.animation.ButtonList;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.LinkConfirmationScreen;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class MissingModsScreen extends Screen {
   private final Screen parentScreen;
   /**
    * Kept as passed in and read again on each init, so a resize rebuilds the same buttons.
    */
   private final List<ModInfo> missingModsList;
   private ButtonList buttonList;
   private AnimatedScreenTitle animatedTitle;

   public MissingModsScreen(Screen parentScreen, List<ModInfo> missingModsList) {
      super(Component.translatable("booklinggear.config.missing_mods_title"));
      this.parentScreen = parentScreen;
      this.missingModsList = missingModsList;
   }

   @Override
   protected void init() {
      super.init();
      if (this.missingModsList.isEmpty()) {
         // Leaves before any widget, list or title is created. Nothing is shown for an empty list.
         Minecraft.getInstance().setScreen(this.parentScreen);
      } else {
         int rowSpacing = 24;
         int buttonWidth = 200;
         int listTop = 32;
         // The fixed 32 px footer leaves room for the single Back button row below the list.
         int bannerHeight = 32;
         int listBottom = this.height - bannerHeight;
         this.buttonList = new ButtonList(this.minecraft, this.width, this.height, listTop, listBottom, rowSpacing);
         this.buttonList.setCenterWhenFits(true);
         this.addWidget(this.buttonList);

         for (ModInfo info : this.missingModsList) {
            Button modButton = this.createModButton(info, buttonWidth);
            modButton.setWidth(buttonWidth);
            this.buttonList.addInstant(modButton);
         }

         this.addRenderableWidget(ScrollSlider.attach(this.buttonList).widget());
         int backX = this.width / 2 - 100;
         int backY = MenuLayout.buttonY(this.height);
         this.addRenderableWidget(
            MenuButtons.back(b -> this.onClose()).pos(backX, backY).size(200, 20).build()
         );
         if (this.animatedTitle == null) {
            this.animatedTitle = new AnimatedScreenTitle(this.title.getString(), 12);
         }
      }
   }

   private Button createModButton(ModInfo info, int buttonWidth) {
      String modName = info.displayName();
      Component label = Component.translatable("booklinggear.config.mod_name", modName);
      // The ModInfo is captured per button, so each press acts on its own mod.
      Button.OnPress action = b -> this.openLinkOrNotify(info);
      return MenuButtons.builder(label, action).pos(0, 0).size(buttonWidth, 20).build();
   }

   private void openLinkOrNotify(ModInfo info) {
      Minecraft mc = Minecraft.getInstance();
      String link = info.link();
      // A null or whitespace-only link counts as no link and takes the toast branch.
      if (link != null && !link.isBlank()) {
         Component title = Component.translatable("booklinggear.gui.link_confirmation");
         Component styledLink = Component.literal(link)
            .withStyle((UnaryOperator<Style>)(s -> s.withColor(ChatFormatting.BLUE).withUnderlined(true)));
         Component message = Component.translatable("booklinggear.gui.open_link", styledLink);
         // The callback always switches back to this screen, whether or not the link was opened.
         // The confirmation screen therefore never returns to the parent by itself.
         mc.setScreen(new LinkConfirmationScreen(confirmed -> {
            if (confirmed) {
               Util.getPlatform().openUri(link);
            }

            mc.setScreen(this);
         }, title, message, Component.translatable("booklinggear.gui.yes"), Component.translatable("booklinggear.gui.no")));
      } else {
         ToastComponent toasts = mc.getToasts();
         // Returns early when ToastComponent already holds a SystemToast matching this mod id, so
         // repeated presses do not queue more notices.
         if (toasts.getToast(SystemToast.class, info.modid()) != null) {
            return;
         }

         // addOrUpdate replaces a visible toast of the same SystemToastId instead of stacking
         // another one.
         SystemToast.addOrUpdate(
            mc.getToasts(),
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            Component.literal(info.displayName()),
            info.noLinkComponent()
         );
      }
   }

   public void resize(@NotNull Minecraft mc, int newWidth, int newHeight) {
      // Keeps the scroll position as a fraction of the maximum across the rebuild done by
      // super.resize. It is restored only when the new list can scroll.
      double scrollRatio = 0.0;
      if (this.buttonList != null && this.buttonList.getMaxScroll() > 0) {
         scrollRatio = this.buttonList.getScrollAmount() / this.buttonList.getMaxScroll();
      }

      super.resize(mc, newWidth, newHeight);
      if (this.buttonList != null && this.buttonList.getMaxScroll() > 0) {
         this.buttonList.setScrollAmount(scrollRatio * this.buttonList.getMaxScroll());
      }
   }

   public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
      // Unconsumed keys scroll the list by 24 px, one row.
      return super.keyPressed(keyCode, scanCode, modifiers) ? true : ScrollSlider.handleKeyScroll(this.buttonList, keyCode, modifiers, 24);
   }

   @Override
   public void onClose() {
      Minecraft.getInstance().setScreen(this.parentScreen);
   }

   /**
    * Kept empty so super.render does not draw the default background over the dirt and list that
    * render has already drawn.
    */
   public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
   }

   public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
      Background.dirt(this, guiGraphics);
      this.buttonList.tickAnimations();
      this.buttonList.render(guiGraphics, mouseX, mouseY, partialTick);
      this.animatedTitle.render(guiGraphics, this.font, this.width);
      super.render(guiGraphics, mouseX, mouseY, partialTick);
   }
}
