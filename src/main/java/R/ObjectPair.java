/*
 * Mutable pair holder whose fields set() can overwrite, with equality tested against
 * androidx.core.util.Pair. Its hash XORs the two field hashes and counts null as 0.
 */
package R;

public class ObjectPair {
    Object first;

    Object second;

    /**
     * True when both refer to the same object, which covers both being null; otherwise it uses
     * first.equals(second), so a null first with a non-null second gives false.
     */
    private static boolean equalsNullable(Object first, Object second) {
        return first == second || first != null && first.equals(second);
    }

    public void set(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is tested against androidx.core.util.Pair only, comparing its first and second fields with first and
        // second.
        if (!(obj instanceof androidx.core.util.Pair)) {
            return false;
        }
        androidx.core.util.Pair other = (androidx.core.util.Pair) obj;
        return equalsNullable(other.first, first) && equalsNullable(other.second, second);
    }

    @Override
    public int hashCode() {
        int firstHash = first == null ? 0 : first.hashCode();
        int secondHash = second == null ? 0 : second.hashCode();
        // Example: field hashes 6 and 3 give 6 ^ 3 = 5, and swapping the fields gives the same
        // hash, so order does not affect it.
        return firstHash ^ secondHash;
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
