/*
 * Turns configuration comment text into tooltip lines and link lists, using one case-insensitive
 * pattern that finds http and https URLs. toTooltipComponents splits the text on newlines and
 * rebuilds each line as plain segments around blue underlined links. extractLinks collects the
 * distinct links from the whole text in first-seen order. Both pass every match through
 * trimTrailingPunctuation so sentence punctuation stays outside the link, and openUrl hands a
 * chosen link to the platform and logs any failure instead of throwing.
 */
package com.galvevo.booklinggear.util.text;

import com.galvevo.booklinggear.BooklingGear;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Utilities for displaying configuration comments that may contain web links.
 * Links remain part of the original sentence, but are visually separated and
 * may be extracted or opened separately.
 */
@OnlyIn(Dist.CLIENT)
public final class CommentText {
    /**
     * A match runs until the next whitespace, so punctuation that follows a link is captured too
     * and has to be trimmed afterwards.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://\\S+)", Pattern.CASE_INSENSITIVE);
    private static final String TRAILING_PUNCT = ".,;)]}>\"'";
    private static final Component NO_DESC = Component.translatable("booklinggear.config.no_description");

    public static List<Component> toTooltipComponents(String text) {
        List<Component> out = new ArrayList<>();
        // Null, empty or whitespace-only text gives a single placeholder line rather than an empty
        // list.
        if (text == null || text.trim().isEmpty()) { out.add(NO_DESC); return out; }

        for (String line : text.split("\n")) {
            MutableComponent styled = Component.empty();
            Matcher m = URL_PATTERN.matcher(line);
            int last = 0;

            while (m.find()) {
                if (m.start() > last) styled.append(Component.literal(line.substring(last, m.start())));

                String matched = m.group(1);
                String trimmed = trimTrailingPunctuation(matched);
                String trailing = matched.substring(trimmed.length());

                styled.append(Component.literal(trimmed).withStyle(s -> s.withColor(ChatFormatting.BLUE).withUnderlined(true)));
                if (!trailing.isEmpty()) styled.append(Component.literal(trailing));

                last = m.end();
            }
            // Appends the text after the last link, or the whole line when it has no link.
            if (last < line.length()) styled.append(Component.literal(line.substring(last)));
            out.add(styled);
        }
        return out;
    }

    public static List<String> extractLinks(String text) {
        if (text == null || text.trim().isEmpty()) return Collections.emptyList();
        // The LinkedHashSet drops repeated links while keeping the order in which they first
        // appear.
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        Matcher m = URL_PATTERN.matcher(text);
        while (m.find()) unique.add(trimTrailingPunctuation(m.group(1)));
        return new ArrayList<>(unique);
    }

    public static void openUrl(String url) {
        // A malformed link string makes new URI throw, and the same handler logs that case.
        try { Util.getPlatform().openUri(new URI(url)); }
        catch (Exception e) { BooklingGear.LOGGER.warn("Could not open configuration link {}", url, e); }
    }

    /**
     * Removes trailing characters for as long as they appear in TRAILING_PUNCT, so a string made
     * only of such characters becomes empty.
     */
    private static String trimTrailingPunctuation(String s) {
        int end = s.length();
        while (end > 0 && TRAILING_PUNCT.indexOf(s.charAt(end - 1)) >= 0) end--;
        return s.substring(0, end);
    }
}
