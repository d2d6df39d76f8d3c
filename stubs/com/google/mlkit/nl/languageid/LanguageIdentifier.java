// Stand-in for ML Kit's LanguageIdentifier (com.google.mlkit.nl.languageid), outside code not served
// here: identifyLanguage hands the text to the language-detector library on a background thread and
// answers its ISO 639-1 language code, or "und" when it is unsure. The detector is built once.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LanguageIdentifier {
    private static final String UNDETERMINED = "und";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "language-identifier");
            thread.setDaemon(true);
            return thread;
        }
    });

    private LanguageDetector detector;
    private TextObjectFactory textObjectFactory;

    LanguageIdentifier() {
    }

    public Task<String> identifyLanguage(final String text) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(detect(text));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    // Runs on the single background thread only, so the detector needs no further locking.
    private String detect(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return UNDETERMINED;
        }
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
            textObjectFactory = CommonTextObjectFactories.forDetectingOnLargeText();
        }
        Optional<LdLocale> locale = detector.detect(textObjectFactory.forText(text));
        return locale.isPresent() ? locale.get().getLanguage() : UNDETERMINED;
    }
}
