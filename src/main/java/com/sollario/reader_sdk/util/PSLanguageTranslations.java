package com.sollario.reader_sdk.util;

/**
 * The app's translated texts; a field left unset keeps the view's own text.
 */
public class PSLanguageTranslations {

    /**
     * One shared instance with public, mutable fields, so a value set here affects every view that
     * reads it.
     */
    private static final PSLanguageTranslations instance = new PSLanguageTranslations();

    public String textToSpeechTitle;
    public String textToSpeechDescription;
    public String close;
    public String paragraphs;
    public String of;

    public static PSLanguageTranslations getInstance() {
        return instance;
    }
}
