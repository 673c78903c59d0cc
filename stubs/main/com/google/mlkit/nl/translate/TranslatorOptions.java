// Stand-in for ML Kit on-device translation (not served): a translator's language pair.
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {
    final String sourceLanguage;
    final String targetLanguage;

    private TranslatorOptions(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public static final class Builder {
        private String sourceLanguage;
        private String targetLanguage;

        public Builder setSourceLanguage(@TranslateLanguage.Language String sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        public Builder setTargetLanguage(@TranslateLanguage.Language String targetLanguage) {
            this.targetLanguage = targetLanguage;
            return this;
        }

        public TranslatorOptions build() {
            // Unset languages stay null here; ML Kit's build throws.
            return new TranslatorOptions(sourceLanguage, targetLanguage);
        }
    }
}
