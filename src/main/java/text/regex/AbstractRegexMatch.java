/*
 * Abstract class that adds nothing to its superclass Q3.x_2.
 */
package text.regex;

public abstract class AbstractRegexMatch extends Q3.x_2 {
}
