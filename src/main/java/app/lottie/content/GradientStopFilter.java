/*
 * Before handing gradient stops to the base class, gives each stop pair's start and end keyframes
 * one shared, sorted set of times whenever their time counts differ, so both sides line up entry
 * for entry. createColorSource builds the color source from the processed stops.
 */
package app.lottie.content;

import animation.ColorSource;
import animation.GradientColorSource;
import model.PairKeyframes;
import value.StopPair;

import java.util.Arrays;
import java.util.List;

public class GradientStopFilter extends GradientBase {
   /**
    * A pair missing either side is returned as is; only a count mismatch triggers merging, so
    * equal counts with different times pass unchanged.
    */
   private static StopPair resolveDuplicateStops(final StopPair stop) {
      var start = (PairKeyframes) stop.start;
      var end = (PairKeyframes) stop.end;
      if (start == null || end == null) {
         return stop;
      }
      int startLength = start.getTimes().length;
      int endLength = end.getTimes().length;
      if (startLength != endLength) {
         var newTimes = mergeSortedUnique(start.getTimes(), end.getTimes());
         var newStart = start.withTimes(newTimes);
         var newEnd = end.withTimes(newTimes);
         return stop.withKeyframes(newStart, newEnd);
      }
      return stop;
   }

   /**
    * Concatenates, sorts, then compacts unequal neighbours in place; for a = {0, 0.5, 1} and b =
    * {0, 1}, sorting gives {0, 0, 0.5, 1, 1} and the result is {0, 0.5, 1}.
    */
   static float[] mergeSortedUnique(final float[] a, final float[] b) {
      int aLen = a.length;
      int bLen = b.length;
      int totalLength = aLen + bLen;
      var merged = new float[totalLength];
      System.arraycopy(a, 0, merged, 0, aLen);
      System.arraycopy(b, 0, merged, aLen, bLen);
      Arrays.sort(merged);
      // NaN compares unequal to every value, so the first element is always kept.
      float lastValue = Float.NaN;
      int j = 0;
      int k = 0;
      while (true) {
         if (j < totalLength) {
            if (merged[j] != lastValue) {
               merged[k] = merged[j];
               lastValue = merged[j];
               k++;
            }
            j++;
         } else {
            return Arrays.copyOfRange(merged, 0, k);
         }
      }
   }

   /**
    * Replaces elements of the given list in place and returns that same list, so the list must
    * support set.
    */
   private static List processStops(final List stops) {
      for (int i = 0; i < stops.size(); i++) {
         StopPair current = (StopPair) stops.get(i);
         StopPair de_dup = resolveDuplicateStops(current);
         stops.set(i, de_dup);
      }
      return stops;
   }

   public GradientStopFilter(final List stop_pairs) {
      super(processStops(stop_pairs));
   }

   @Override
   public ColorSource createColorSource() {
      return new GradientColorSource(this.stops);
   }
}
