/*
 * Match handle exposing the matched text, its IntRange and a following match from next().
 */
package text.regex;

public interface RegexMatch {
    String getValue();

    kotlin.ranges.IntRange range();

    RegexMatch next();
}
