/*
 * Static helpers over java.util.regex. findMatch searches from a start index and returns null when
 * no match is found. matchRange and groupRange take the start and end offsets of the whole match
 * or of one group and pass them to l_2.h.
 */
package text.regex;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import kotlin.ranges.h_2;
import kotlin.ranges.l_2;

public abstract class RegexKt {
    public static final RegexMatch findMatch(Matcher matcher, int from, CharSequence input) {
        return findMatchAt(matcher, from, input);
    }

    public static final h_2 matchRange(MatchResult result) {
        return fullRange(result);
    }

    public static final h_2 groupRange(MatchResult result, int group) {
        return groupRangeAt(result, group);
    }

    private static final RegexMatch findMatchAt(Matcher matcher, int from, CharSequence input) {
        // find(from) resets the matcher and searches from that index; an index below 0 or past the
        // input length throws IndexOutOfBoundsException.
        boolean matched = matcher.find(from);
        return matched ? new Q3.i_2(matcher, input) : null;
    }

    private static final h_2 fullRange(MatchResult matcher) {
        return l_2.h(matcher.start(), matcher.end());
    }

    private static final h_2 groupRangeAt(MatchResult matcher, int index) {
        // A group that did not take part in the match has start and end -1, and those values are
        // passed on as they are.
        return l_2.h(matcher.start(index), matcher.end(index));
    }
}
