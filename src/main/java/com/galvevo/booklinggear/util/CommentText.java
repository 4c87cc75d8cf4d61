/*
 * Deprecated forwarding class. Each of its three static methods passes its argument unchanged to
 * the same-named method of the CommentText class in the util.text package and returns that
 * method's result.
 */
package com.galvevo.booklinggear.util;

import java.util.List;

import net.minecraft.network.chat.Component;

@Deprecated
public final class CommentText {

    public static List<Component> toTooltipComponents(String text) {
        return com.galvevo.booklinggear.util.text.CommentText.toTooltipComponents(text);
    }

    public static List<String> extractLinks(String text) {
        return com.galvevo.booklinggear.util.text.CommentText.extractLinks(text);
    }

    public static void openUrl(String url) {
        com.galvevo.booklinggear.util.text.CommentText.openUrl(url);
    }
}
