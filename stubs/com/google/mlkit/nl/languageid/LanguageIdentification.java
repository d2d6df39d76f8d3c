// Stand-in for ML Kit's LanguageIdentification (com.google.mlkit.nl.languageid), outside code not served
// here: hands out the LanguageIdentifier, which is backed by the language-detector library.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private static final LanguageIdentifier CLIENT = new LanguageIdentifier();

    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return CLIENT;
    }
}
