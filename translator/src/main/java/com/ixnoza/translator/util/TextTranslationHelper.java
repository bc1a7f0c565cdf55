/*
 * Passes the component's plain string to TranslationManager.translate. When a different string
 * comes back it returns a new method_43470 component carrying the original's method_10866 style,
 * and otherwise the same instance.
 */
package com.ixnoza.translator.util;

import com.ixnoza.translator.IxnozaTranslatorClient;

import net.minecraft.class_2561;

/**
 * Translates a whole text component, keeping its style.
 */
public class TextTranslationHelper {

    public static class_2561 translateText(class_2561 text) {
        if (text == null) return null;
        String original = text.getString();
        String translated = IxnozaTranslatorClient.getInstance().getTranslationManager().translate(original);
        if (translated != null && !translated.equals(original)) {
            return class_2561.method_43470(translated).method_10862(text.method_10866());
        }
        return text;
    }
}
