package com.cyvibex.core.components;

import android.text.Html;
import android.text.SpannableString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpful class for getting Markdown content into Android's own TextView
 * and getting styled text to the user from a simple Markdown format.
 * <p>
 * This class is not a full implementation of Markdown,
 * just a "best-effort" subset of Markdown style definitions.
 */
public class Markdown {

    /**
     * Class that holds a pair of pattern definitions and their replacements.
     */
    private class Definition {
        private String pattern;
        private String patternReplacement;
        public Definition(String pattern, String patternReplacement) {
            this.pattern = pattern;
            this.patternReplacement = patternReplacement;
        }
        public String getPattern() {
            return pattern;
        }
        public String getPatternReplacement() {
            return patternReplacement;
        }
    }

    /**
     * The list of definitions.
     */
    private List<Definition> mDefinitions = new ArrayList<Definition>() {{
        // Line breaks: newlines become <br> before Html.fromHtml.
        add(new Definition ("\\n", "<br>")); // Newlines.

        // Inline code
        add(new Definition ("(\\`)(.*?)\\1", "<tt>$2</tt>"));   // inline code.

        //Emphasis definitions (italic, bold, underline)
        add(new Definition ("(\\*{3})(.*?)\\1", "<b><i>$2</i></b>")); // Bold + Italic.
        add(new Definition ("(\\*\\*)(.*?)\\1", "<b>$2</b>"));  // Bold.
        // Newlines are already <br> by this point, so a pair of markers may span several lines.
        add(new Definition ("(\\*)(.*?)\\1", "<i>$2</i>"));  // Italic.
        // Any pair of underscores matches, so "a_b_c" becomes "a<u>b</u>c".
        add(new Definition ("(_)(.*?)\\1", "<u>$2</u>"));  // Underline.

    }};

    private SpannableString mSpan;
    private String mText;

    /**
     * Constructor.
     * @param text Markdown text to process.
     */
    public Markdown (String text) {
        mText = text;
    }

    /**
     * Adds a new definition pattern & replace definition to the list.
     * @param definition The new definition.
     */
    public void addDefinition (Definition definition) {
        // Added definitions run after the built-in ones.
        mDefinitions.add(definition);
    }

    /**
     * Gets the resulting SpannableString (styled text) based on the
     * Markdown styled text.
     * @return Formatted spannable text.
     */
    public SpannableString getSpannable() {

        // Parse Markdown definitions.
        for (Definition definition : mDefinitions) {
            parse(definition);
        }

        // Convert the resulting HTML to styled text.
        mSpan = new SpannableString(Html.fromHtml(mText));

        return mSpan;
    }

    /**
     * Parse the given Markdown definition and replace its occurrences with
     * corresponding HTML.
     * @param definition Definition to parse.
     */
    private void parse (Definition definition) {

        // Compile pattern.
        Pattern pattern = Pattern.compile(definition.getPattern(), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(mText);

        // In the replacement, "$" and "\" mean group references and escapes, not literal
        // characters.
        mText = matcher.replaceAll(definition.getPatternReplacement());
    }
}
