/*
 * Passes calls from this package's warning API through to the api-package checker. Registration is
 * forwarded unchanged. Triggered options come back from the api checker and are converted to this
 * package's AbstractWarningOption type. Options that already have that type are returned as they
 * are, and all others are wrapped in a private adapter that forwards each call to the wrapped
 * option.
 */
package com.galvevo.booklinggear.screen.config.warning;

import com.galvevo.booklinggear.screen.config.warning.options.AbstractWarningOption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 @deprecated You must use {@link com.galvevo.booklinggear.api.warning.WarningConfigChecker} instead.
 This class is retained only for compatibility.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class WarningConfigChecker {
    
    public static void register(AbstractWarningOption<?> option) {
        com.galvevo.booklinggear.api.warning.WarningConfigChecker.register(option);
    }
    
    /**
     * Builds a new list in the same order as the api checker's result, so callers get a list they
     * can change without touching the checker's data.
     */
    public static List<AbstractWarningOption<?>> getTriggeredOptions(ModConfigSpec.ConfigValue<?> value, Object newValue) {
        List<AbstractWarningOption<?>> options = new ArrayList<>();
        for (com.galvevo.booklinggear.api.warning.options.AbstractWarningOption<?> option : com.galvevo.booklinggear.api.warning.WarningConfigChecker.getTriggeredOptions(value, newValue)) {
            // The instanceof check avoids wrapping an option that already has the required type,
            // which would otherwise add an extra layer of forwarding.
            options.add(option instanceof AbstractWarningOption<?> legacy ? legacy : new Option(option));
        }
        return options;
    }
    
    /**
     * Adapter that lets an api-package option be used where this package's option type is
     * expected.
     */
    private static final class Option<T> extends AbstractWarningOption<T> {
        private final com.galvevo.booklinggear.api.warning.options.AbstractWarningOption<T> option;
        
        private Option(com.galvevo.booklinggear.api.warning.options.AbstractWarningOption<T> option) {
            // The superclass is given the wrapped option's current id, config value and message.
            // The overrides below still read from the wrapped option on each call.
            super(option.id(), option.configValue(), option.warningMessage());
            this.option = option;
        }
        
        @Override
        public String id() {
            return this.option.id();
        }
        
        @Override
        public ModConfigSpec.ConfigValue<T> configValue() {
            return this.option.configValue();
        }
        
        @Override
        public Component warningMessage() {
            return this.option.warningMessage();
        }
        
        @Override
        public boolean isSeen() {
            return this.option.isSeen();
        }
        
        @Override
        public void markSeen() {
            // Forwarding markSeen keeps the seen state in the wrapped option, so the adapter and
            // the original always report the same result from isSeen.
            this.option.markSeen();
        }
        
        @Override
        public boolean shouldConfirm(Object newValue) {
            return this.option.shouldConfirm(newValue);
        }
    }
    
}
