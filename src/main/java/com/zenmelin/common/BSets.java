/*
 * Ranks elements by how much their group memberships match those of a prototype list. Index
 * gathers groups of at least two elements and process() hands them to Search, whose constructor
 * sorts the elements once and precomputes, for each element, the indexes of the groups holding it,
 * along with per-group weights alpha and beta based on group size. search() turns the prototype's
 * hits per group into log-odds weights and sums them for each candidate element (all of them, or
 * only those in amongset). It returns Results by descending score, with an optional tie-breaker,
 * and keeps at most limit. bierSearch() builds one fixed Integer index lazily and caches it in a
 * static field, and main prints a sample run.
 */
package com.zenmelin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.Vector;

public class BSets {

    /**
     * Pairs a scored element with an attached data value; search() always leaves data null.
     */
    public static class Result<E, D> {
        public D data;
        public double score;
        public E object;

        public Result(double score, E object, D data) {
            this.score = score;
            this.object = object;
            this.data = data;
        }

        /**
         * Equality and hashCode below look only at object, so two Results for the same element
         * with different scores are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result c = (Result) o;
            return this.object.equals(c.object);
        }


        @Override
        public int hashCode() {
            return object.hashCode();
        }

        @Override
        public String toString() {
            return "[" + object + "/" + data + " " + score + "]";
        }
    }

    /**
     * Filled by bierSearch() on its first call and returned by later calls.
     */
    @Nullable
    static Search<Integer, Object> bierSearch;

    /**
     * Collects elements and the groups (properties) they belong to.
     */
    public static class Index<E, D> {
        /**
         * Every element of any kept group, stored once even when it appears in several groups.
         */
        HashSet<E> elements = new HashSet<E>();
        /**
         * Each kept group; its position here becomes the group index used by Search.
         */
        Vector<TreeSet<E>> groups = new Vector<>();

        public void clear() {
            elements.clear();
            groups.clear();
        }

        /**
         * The length check runs before duplicates collapse, so an array such as {3, 3} passes it
         * but is stored as a one-member set. Members must be mutually Comparable for the TreeSet.
         */
        public void addGroup(@NonNull E[] props) {
            if (props.length <= 1) {
                return;
            }
            groups.add(new TreeSet(Arrays.asList(props)));
            for (E p : props) {
                if (!elements.contains(p)) {
                    elements.add(p);
                }
            }
        }


        /**
         * Same rule as the array overload: sets with zero or one member are dropped and add no
         * elements.
         */
        public void addGroup(@NonNull TreeSet<E> props) {
            if (props.size() <= 1) {
                return;
            }
            // A copy is stored, so later changes to the caller's set do not reach a later
            // process() call without their members in elements.
            groups.add(new TreeSet<>(props));
            for (E p : props) {
                if (!elements.contains(p)) {
                    elements.add(p);
                }
            }
        }
        /** Build Search engine */
        @NonNull
        public Search<E, D> process() {
            // The Search keeps only arrays computed in its constructor, so later addGroup or clear
            // calls do not change an engine already built.
            return new Search<E, D>(elements, groups);
        }
    }


    /**
     * Immutable after construction; every query reads the sorted elements, the group weights and
     * the per-element group lists.
     */
    public static class Search<E, D> {
        private static final String TAG = "BSets/Search";
        final int C = 2;

        /**
         * Sorted ascending, so Arrays.binarySearch maps an element to its row in
         * objectToProperties.
         */
        final E[] elements;
        final int numberOfproperties;
        /**
         * alpha[i] is twice the share of all elements in group i and beta[i] is twice the
         * remaining share; a group of 3 among 100 elements gives 0.06 and 1.94.
         */
        final double[] alpha;
        final double[] beta;
        /**
         * Row idx lists the indexes of the groups containing elements[idx], in ascending order.
         */
        final int[][] objectToProperties;

        Search(@NonNull Collection<E> elements,
               @NonNull Vector<TreeSet<E>> groups) {
            // Arrays.sort uses natural ordering, so E must be Comparable.
            this.elements = (E[]) elements.toArray();
            Arrays.sort(this.elements);
            this.numberOfproperties = groups.size();
            final double N = this.elements.length;
            alpha = new double[groups.size()];
            beta = new double[groups.size()];

            // calculate amount of properties for every element
            int[] objectToPropertiesAmount = new int[this.elements.length];
            // The first pass only counts memberships, so each row can be allocated at its exact
            // size.
            for (int i = groups.size(); i-- > 0; ) {
                TreeSet<E> group = groups.get(i);
                for (E p : group) {
                    // When built through Index, every group member is in elements, so idx is never
                    // negative here.
                    int idx = Arrays.binarySearch(this.elements, p);
                    objectToPropertiesAmount[idx]++;
                }
            }

            // object-> properties
            objectToProperties = new int[this.elements.length][];
            for (int i = 0; i < objectToProperties.length; i++) {
                objectToProperties[i] = new int[objectToPropertiesAmount[i]];
            }

            // Groups are walked from last to first while each row is filled from its end, which
            // leaves each row in ascending group order and brings every count back to zero.
            for (int i = groups.size(); i-- > 0; ) {
                TreeSet<E> group = groups.get(i);
                // N is a double, so this is a real fraction, not integer division.
                double okPrior = group.size() / N;

                // weights derived from the share of elements in this group
                alpha[i] = 2.0 * okPrior;
                beta[i] = 2.0 * (1.0 - okPrior);

                for (E o : group) {
                    int idx = Arrays.binarySearch(this.elements, o);
                    objectToProperties[idx][--objectToPropertiesAmount[idx]] = i;
                }
            }

        }

        /** Number of search properties */
        public int propertyCount() {
            return numberOfproperties;
        }


        /**
         * Search for elements similar to that in prototype
         */
        @NonNull
        public ArrayList<Result<E, D>> search(@NonNull List<E> objects,
                                              final Comparator<E> compSecondary) {
            return search(objects, compSecondary, null);
        }

        @NonNull
        public ArrayList<Result<E, D>> search(@NonNull List<E> objects,
                                              final Comparator<E> compSecondary,
                                              int limit) {
            // A null amongset scores every indexed element.
            return search(objects, compSecondary, null, limit);
        }

        @NonNull
        public ArrayList<Result<E, D>> search(@NonNull List<E> objects,
                                              final Comparator<E> compSecondary,
                                              NavigableSet<? extends Comparable<E>> amongset) {
            // resultsSize can never exceed Integer.MAX_VALUE, so nothing is trimmed.
            return search(objects, compSecondary, amongset, Integer.MAX_VALUE);
        }


        /**
         * Search for elements similar to that in prototype
         */
        @NonNull
        public ArrayList<Result<E, D>> search(@NonNull List<E> objects,
                                              final Comparator<E> compSecondary,
                                              NavigableSet<? extends Comparable<E>> amongset,
                                              int limit) {

            // Same group amount for properties
            double[] prototypeHits = new double[numberOfproperties];

            // Calculate prototype hits for weights
            for (E o : objects) {
                // A prototype listed twice counts twice toward each of its groups.
                int idx = Arrays.binarySearch(elements, o);
                if (idx < 0) {
                    continue; // element is not indexed
                }
                int[] props = objectToProperties[idx];
                for (int p : props) {
                    prototypeHits[p]++;
                }
            }

            // Turn hit counts into log-odds weights per property
            final int K = objects.size();
            // K includes unindexed and repeated prototypes, so an unindexed one raises the con
            // term of every group. With K = 1 and the hit in a group with alpha 0.06 and beta
            // 1.94, the weight is ln(1/0.06 + 1) ≈ 2.87; a group without the hit gets 0 -
            // ln(1/1.94 + 1) ≈ -0.42. Rare shared groups therefore add most, and missed groups
            // subtract a little.
            for (int i = prototypeHits.length; i-- > 0; ) {
                final double pro = prototypeHits[i] / alpha[i];
                final double con = (K - prototypeHits[i]) / beta[i];
                prototypeHits[i] = Math.log(pro + 1) - Math.log(con + 1);
            }

            Result<E, D>[] results;
            int resultsSize = 0;
            // amongset must iterate in the same ascending order as elements, because the scan
            // below only moves forward.
            if (amongset != null) {
                int tailIdx = 0;
                int tailSize = elements.length;
                results = new Result[amongset.size()];
                for (Comparable<E> c : amongset) {
                    int idx = 0;
                    int cmp = 0;
                    // Merge-style scan from tailIdx to the first element not smaller than c.
                    for (idx = tailIdx; idx < tailSize; idx++) {
                        cmp = c.compareTo(elements[idx]);
                        if (cmp <= 0) {
                            break;
                        }
                    }
                    // Every element is smaller than c, and later amongset entries are larger
                    // still, so none can match.
                    if (idx == tailSize) {
                        break; // no elements left to match against
                    }
                    // When cmp < 0, c is not indexed and is skipped; tailIdx stays put, so the
                    // next entry resumes from the same place.
                    if (cmp == 0) {
                        int[] props = objectToProperties[idx];
                        double score = 0.0;
                        for (int p : props) {
                            score += prototypeHits[p];
                        }
                        results[resultsSize++] = new Result<E, D>(score, elements[idx], null);
                        tailIdx = idx;
                    }
                }
            } else {
                // Results are filled in element order, and every slot is used.
                results = new Result[elements.length];
                for (int idx = elements.length; idx-- > 0; ) {
                    int[] props = objectToProperties[idx];
                    double score = 0.0;
                    for (int p : props) {
                        score += prototypeHits[p];
                    }
                    results[idx] = new Result<E, D>(score, elements[idx], null);
                }
                resultsSize = elements.length;
            }


            Comparator<Result<E, D>> resultComparator = new Comparator<Result<E, D>>() {
                @Override
                public int compare(@NonNull Result<E, D> lhs, @NonNull Result<E, D> rhs) {
                    // Equal scores fall back to compSecondary on the elements; without it they
                    // compare as equal.
                    if (lhs.score == rhs.score) {
                        if (compSecondary == null) {
                            return 0; // keep existing order
                        }
                        return compSecondary.compare(lhs.object, rhs.object);
                    }
                    // Higher score ranks first.
                    return lhs.score > rhs.score ? -1 : 1;
                }
            };

            // Keep only the best `limit` results
            ArrayList<Result<E, D>> arr;
            // Partial selection: bests stays sorted and holds the best limit results seen so far.
            // This path reads bests[limit - 1], so it needs limit of at least one. With limit 2
            // and scores 1, 5, 3, 4, bests starts as [5, 1]; 3 replaces 1, giving [5, 3], then 4
            // gives [5, 4].
            if (resultsSize > limit) {
                Result<E, D>[] bests = new Result[limit];
                System.arraycopy(results, 0, bests, 0, limit);
                Arrays.sort(bests, resultComparator);

                int last = limit - 1;
                // tail is the weakest kept result; only candidates ranking ahead of it can enter.
                Result<E, D> tail = bests[last];
                for (int i = limit; i < resultsSize; i++) {
                    Result<E, D> candidate = results[i];
                    if (resultComparator.compare(candidate, tail) < 0) {
                        // bests is sorted by the same comparator, so binarySearch finds the
                        // insertion point; on a tie, the candidate goes at the matched position.
                        int idx = Arrays.binarySearch(bests, candidate, resultComparator);
                        if (idx < 0) {
                            idx = -idx - 1;
                        }
                        // A candidate that beats tail lands at or before last, so this guard only
                        // skips positions past the array.
                        if (idx >= limit) {
                            continue;
                        }
                        // Shifts the entries from idx onward right by one, dropping the old last
                        // entry.
                        System.arraycopy(bests, idx, bests, idx + 1, limit - idx - 1);
                        bests[idx] = candidate;
                        tail = bests[last];
                    }
                }

                arr = new ArrayList<Result<E, D>>(Arrays.asList(bests));
            } else {
                // Only the filled prefix is sorted, because the amongset branch can leave null
                // slots after resultsSize.
                Arrays.sort(results, 0, resultsSize, resultComparator);
                arr = new ArrayList<Result<E, D>>(Arrays.asList(results).subList(0, resultsSize));
            }

            return arr;
        }
    }

    /**
     * Runs the cached engine with the single prototype 53, breaks score ties by ascending element
     * value and prints each score with its element.
     */
    public static void main(String[] args) {
        System.out.println("searching");
        Search<Integer, Object> bierSearch = bierSearch();

        ArrayList<Integer> likeBelhaven = new ArrayList<>();
        likeBelhaven.add(53);
        ArrayList<Result<Integer, Object>> results = bierSearch.search(likeBelhaven, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
        for (Result<Integer, Object> result : results) {
            System.out.println(result.score + " " + result.object.toString());
        }
    }

    /**
     * The first call builds the index and stores it in the static field; later calls return that
     * same instance.
     */
    @Nullable
    public static Search<Integer, Object> bierSearch() {
        if (bierSearch != null) {
            return bierSearch;
        }

        // All 25 arrays below have more than one member, so each is kept and its group index
        // follows call order, starting at 0.
        Index<Integer, Object> idx = new Index<Integer, Object>();
        idx.addGroup(new Integer[]{4, 5, 41, 42, 43, 71, 104});
        idx.addGroup(new Integer[]{6, 16, 17, 29, 49, 56, 57, 73, 79, 80, 89, 90, 100, 112});
        idx.addGroup(new Integer[]{8, 10, 11, 12, 22, 27, 28, 29, 30, 34, 39, 50, 52,
                53, 56, 58, 60, 62, 64, 67, 70, 71, 72, 74, 77, 78, 86, 88, 91, 95,
                96, 98, 99, 100, 102, 104, 105, 111, 116, 113, 117});
        idx.addGroup(new Integer[]{9, 13, 14, 15, 18, 19, 20, 21, 31, 32, 33, 35,
                37, 42, 45, 46, 47, 48, 55, 59, 61, 63, 65, 66, 68, 69, 75, 87, 92, 93, 94, 97, 101, 103, 110});
        idx.addGroup(new Integer[]{0, 1, 2, 3, 39, 40, 44, 51, 111, 113});
        idx.addGroup(new Integer[]{7, 38, 76, 81, 82, 83, 84, 85, 114, 106, 107, 108, 109});
        idx.addGroup(new Integer[]{23, 24, 25});
        idx.addGroup(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 26, 30, 31,
                33, 36, 37, 38, 39, 40, 41, 44, 45, 47, 49, 51, 58, 59, 73, 81, 82,
                83, 84, 85, 90, 92, 93, 96, 104, 111, 116, 112, 113, 114, 106, 107, 108, 109});
        idx.addGroup(new Integer[]{8, 9, 10, 11, 15, 17, 18, 21, 27, 28, 30, 34, 35,
                37, 43, 49, 52, 54, 55, 58, 59, 63, 73, 76, 78, 79, 91, 93, 96, 97, 104, 110});
        idx.addGroup(new Integer[]{10, 11, 12, 13, 14, 16, 19, 22, 29, 42, 43, 46,
                48, 50, 53, 54, 56, 61, 62, 64, 65, 66, 67, 70, 71, 72, 74, 76, 78, 79, 80, 88, 89, 95,
                98, 99, 100, 101, 102, 103, 105, 117});
        idx.addGroup(new Integer[]{16, 20, 32, 57, 68, 69, 75, 77, 86, 87, 94, 100});
        idx.addGroup(new Integer[]{7, 14, 15, 16, 31, 32, 35, 37, 38, 42, 53, 61,
                68, 69, 75, 76, 77, 81, 82, 83, 84, 85, 87, 94, 97, 114, 106, 107, 108, 109});
        idx.addGroup(new Integer[]{8, 9, 12, 13, 14, 15, 16, 18, 19, 20, 21, 27,
                30, 32, 35, 37, 42, 45, 46, 48, 49, 53, 55, 56, 57, 58, 59, 61, 62, 63,
                65, 66, 67, 68, 69, 71, 74, 78, 79, 80, 86, 87, 88, 89, 90, 95, 96, 97,
                99, 100, 101, 102, 103, 110, 112, 113, 114});
        idx.addGroup(new Integer[]{0, 1, 2, 3, 4, 5, 6, 10, 11, 12, 13, 19, 27, 34,
                39, 41, 44, 45, 47, 49, 51, 54, 55, 56, 58, 59, 60, 62, 63, 64, 67, 70, 71, 72,
                73, 74, 78, 79, 86, 88, 90, 91, 92, 93, 95, 96, 97, 98, 99, 102, 104, 112, 113, 117});
        idx.addGroup(new Integer[]{1, 2, 3, 11, 17, 18, 19, 20, 22, 28, 29, 33,
                34, 40, 43, 48, 50, 51, 52, 60, 70, 72, 73, 87, 91, 94, 96, 98, 104, 105,
                110, 111, 116, 112, 117});
        idx.addGroup(new Integer[]{1, 17, 22, 28, 29, 40, 43, 50, 52, 105, 111, 116});
        idx.addGroup(new Integer[]{13, 14, 15, 18, 19, 20, 21, 32, 33, 35, 37,
                42, 45, 46, 47, 48, 55, 59, 61, 63, 65, 66, 68, 69, 75, 87, 94, 97, 101, 103, 110});
        idx.addGroup(new Integer[]{16, 49, 68, 80, 89, 100, 112});
        idx.addGroup(new Integer[]{7, 54, 55, 63, 92, 93, 114});
        idx.addGroup(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 17, 28, 34, 41,
                54, 55, 58, 60, 63, 67, 70, 81, 92, 104, 105, 111, 116, 113, 114});
        idx.addGroup(new Integer[]{10, 11, 12, 56, 60, 62, 64, 67, 70, 71, 72, 74, 86,
                88, 95, 98, 99, 105, 117});
        idx.addGroup(new Integer[]{13, 14, 16, 20, 32, 46, 57, 61, 66, 68, 69, 75, 80,
                87, 89, 94, 103});
        idx.addGroup(new Integer[]{8, 9, 15, 27, 28, 30, 34, 37, 49, 58, 59, 78,
                79, 90, 91, 96});
        idx.addGroup(new Integer[]{17, 29, 33, 35, 50, 52, 54, 92, 93, 111, 116});
        idx.addGroup(new Integer[]{33, 47, 48});
        // Built from all 25 groups, so later queries see a fixed index.
        bierSearch = idx.process();
        return bierSearch;
    }
}
