package cn.braverex.ucmap.openGIS;

import java.util.Comparator;

/**
 * Stable merge sort (TimSort) over a range of an object array.
 */
class ObjectSorter {
    /**
     * The minimum run length required for using merge sort.
     */
    private static final int MIN_RUN_LENGTH = 32;
    /**
     * Threshold for when binary sort is deemed more efficient than merge sort.
     */
    private static final int MIN_MERGE_LENGTH = 32;
    /**
     * Number of consecutive wins of one run after which galloping continues.
     */
    private static final int MIN_GALLOP = 7;
    /**
     * Current value array being sorted.
     */
    private Object[] array;
    private Comparator comparator;
    private int minGallop = 7;
    /**
     * Temp storage for merges.
     */
    private Object[] tmp = new Object[256];
    /**
     * Largest number of temp slots used by the current sort.
     */
    private int tmpLength;
    /**
     * Number of pending runs on the run stack.
     */
    private int stackSize = 0;
    /**
     * Holds the logical starting index of each run.
     */
    private final int[] runBases = new int[40];
    /**
     * Holds the length of each sorted run.
     */
    private final int[] runLengths = new int[40];

    /**
     * Sorts c[fromIndex, toIndex) stably. The run stack, temp buffer and comparator live in
     * fields, so one instance can run only one sort at a time. minGallop is not reset here and
     * carries over from the previous call.
     */
    public void sort(Object[] c, Comparator cmp, int fromIndex, int toIndex) {
        stackSize = 0;
        // Bounds are checked only when fromIndex <= toIndex. A reversed range gives a negative
        // nRemaining and returns below without an exception.
        if (fromIndex <= toIndex) {
            if (fromIndex < 0) {
                throw new ArrayIndexOutOfBoundsException(fromIndex);
            }
            if (toIndex > c.length) {
                throw new ArrayIndexOutOfBoundsException(toIndex);
            }
        }
        // Ranges of 0 or 1 element return unchanged and never touch the comparator.
        int nRemaining = toIndex - fromIndex;
        // Fewer than two elements - already sorted
        if (nRemaining < 2) {
            return;
        }
        // Small arrays binary sort
        if (nRemaining < MIN_MERGE_LENGTH) {
            // The leading run is found first so binarySort resumes right after it. This path never
            // sets the array or comparator fields.
            binarySort(c, fromIndex, toIndex, fromIndex
                            + countRunAndMakeAscending(c, fromIndex, toIndex, cmp),
                    cmp);
            return;
        }
        // Start TimSort
        this.array = c;
        // The fields must be set before mergeCollapse, because mergeAt reads array and comparator
        // from them.
        comparator = cmp;
        tmpLength = 0;
        // Split array.
        int minRun = minRunLength(nRemaining);
        // minRun lies between 16 and 32 here. For n = 100 it is 25; for n = 65 it is 17.
        do {
            // Identify next run
            int runLen = countRunAndMakeAscending(c, fromIndex, toIndex, cmp);
            // This run is less then minRun, so we extend it to minRun
            if (runLen < minRun) {
                // A short run is padded to minRun by insertion sort. The final run may only take
                // what is left, so force is capped at nRemaining.
                int force = nRemaining <= minRun ? nRemaining : minRun;
                binarySort(c, fromIndex, fromIndex + force, fromIndex + runLen,
                        cmp);
                runLen = force;
            }
            // Runs are pushed in order and are adjacent, so runBases[i] + runLengths[i] ==
            // runBases[i + 1]. mergeCollapse after every push keeps the 40-slot stack from
            // filling.
            runBases[stackSize] = fromIndex;
            runLengths[stackSize] = runLen;
            stackSize += 1;
            mergeCollapse();
            fromIndex += runLen;
            nRemaining -= runLen;
        } while (nRemaining != 0);
        // Merge
        mergeForceCollapse();
        // Assert this.stackSize == 0;
        // Clean up.
        array = null;
        // Clearing the references lets the sorted objects be released. Only the first tmpLength
        // slots were written during this sort, so only those are nulled.
        comparator = null;
        Object[] t = tmp;
        for (int i = 0, len = tmpLength; i < len; i++) {
            t[i] = null;
        }
    }

    /**
     * Sorts the specified portion of the specified array using a binary
     * insertion sort. It requires O(n log n) compares, but O(n^2) data
     * movement(worst case).
     * <p>
     * If the initial part of the specified range is already sorted, this method
     * can take advantage of it: the method assumes that the elements from index
     * {@code start}, inclusive, to {@code resume}, exclusive are already sorted.
     *
     * @param array
     *            the array in which a range is to be sorted
     * @param start
     *            the index of the first element in the range to be sorted
     * @param end
     *            the index after the last element in the range to be sorted
     * @param resume
     *            the index of the first element in the range not already known
     *            to be sorted ({@code start <= resume <= end})
     * @param comparator
     *            comparator to used for the sort
     */
    @SuppressWarnings("unchecked")
    private static void binarySort(Object[] array, int start, int end, int resume,
                           Comparator comparator) {
        // A single element is always sorted
        if (resume == start) {
            // With resume == start, a one-element prefix is taken as sorted.
            resume++;
        }
        // Move a[resume] to its correct place
        Object pivot;
        for (; resume < end; resume++) {
            pivot = array[resume];
            // Set left (and right) to the index
            // where a[resume] (pivot) belongs
            int left = start;
            // The pivot is placed by binary search over the sorted prefix [start, resume).
            int right = resume;
            // Invariants:
            // pivot >= all in [start, left).
            // pivot < all in [right, resume).
            while (left < right) {
                // The unsigned shift keeps the midpoint correct even if left + right overflows
                // int.
                int mid = (left + right) >>> 1;
                // Equal elements go to the else branch, so the pivot lands after its equals and
                // stability holds.
                if (comparator.compare(pivot, array[mid]) < 0) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }

            // The invariants still hold: pivot >= all in [start, left) and
            // pivot < all in [left, resume), so pivot belongs at left.
            // Note that if there are elements equal to pivot,
            // left points to the first slot after them

            // Shift the elements in [left, resume) one slot to the right;
            // the switch is just an optimization for short shifts
            int n = resume - left;
            // Case 2 falls through into case 1 on purpose. n == 0 reaches default, which copies
            // nothing.
            switch (n) {
                case 2:
                    array[left + 2] = array[left + 1];
                case 1:
                    array[left + 1] = array[left];
                    break;
                default:
                    System.arraycopy(array, left, array, left + 1, n);
            }
            array[left] = pivot;
        }
    }

    /**
     * Returns the length of the run beginning at the specified position in the
     * specified array and reverses the run if it is descending. A run is the
     * longest ascending sequence with:
     *
     * <pre>
     *    a[lo] &lt;= a[lo + 1] &lt;= a[lo + 2] &lt;= ...
     * </pre>
     *
     * or the longest descending sequence with:
     *
     * <pre>
     *    a[lo] &gt; a[lo + 1] &gt; a[lo + 2] &gt; ...
     * </pre>
     *
     * For its intended use in a stable mergesort, the strictness of the
     * definition of "descending" is needed so that the call can safely reverse
     * a descending sequence without violating stability.
     *
     * @param array
     *            the array in which a run is to be counted and possibly
     *            reversed
     * @param start
     *            index of the first element in the run
     * @param end
     *            index after the last element that may be contained in the run.
     *            It is required that {@code start < end}.
     * @param comparator
     *            {@code Comparator} to used for the sort.
     * @return the length of the run beginning at the specified position in the
     *         specified array
     */
    @SuppressWarnings("unchecked")
    private static int countRunAndMakeAscending(Object[] array, int start, int end,
                                                Comparator comparator) {
        // This holds the index after the run, not a length; the length is taken at return. A
        // one-element range returns 1.
        int curRunLength = start + 1;
        if (curRunLength == end) {
            return 1;
        }
        // Find end of run, and reverse range if descending
        if (comparator.compare(array[curRunLength++], array[start]) < 0) {
            // Descending
            while (curRunLength < end
                    && comparator
                    .compare(array[curRunLength], array[curRunLength - 1]) < 0) {
                // Only a strictly descending run is counted. For [3, 2, 2] the run is [3, 2], so
                // reversing it never swaps equal elements.
                curRunLength++;
            }
            // Inversion
            int low = start;
            // The reversal is in place and turns the descending run into an ascending one.
            int high = curRunLength - 1;
            while (low < high) {
                Object temp = array[low];
                array[low++] = array[high];
                array[high--] = temp;
            }
        } else { // Ascending
            // The ascending test is >= 0, so equal neighbours extend the run and keep their order.
            while (curRunLength < end
                    && comparator
                    .compare(array[curRunLength], array[curRunLength - 1]) >= 0) {
                curRunLength++;
            }
        }
        return curRunLength - start;
    }

    /**
     * Returns the minimum run length for an array of length {@code n}:
     * {@code n} itself if it is below MIN_RUN_LENGTH, otherwise the high bits
     * of {@code n} that fit below MIN_RUN_LENGTH, plus one if any of the
     * shifted-off lower bits was set.
     *
     * @param n
     *            length of the original array to be sorted
     * @return the minimal run length
     */
    private static int minRunLength(int n) {
        int r = 0; // Becomes 1 if any 1 bits are shifted off
        // This keeps the top 5 bits of n, then adds 1 if any lower bit was set, so n / minRun is
        // at or just under a power of two.
        while (n >= MIN_RUN_LENGTH) {
            r |= (n & 1);
            n >>= 1;
        }
        return n + r;
    }

    /**
     * Examines the most recent runs on the stack and merges them until each
     * run is longer than the next one and longer than the sum of the next two.
     */
    private void mergeCollapse() {
        // The rules kept here are runLengths[n-1] > runLengths[n] + runLengths[n+1] and
        // runLengths[n] > runLengths[n+1]. When a merge is needed, the shorter neighbour of the
        // top pair is merged first.
        while (stackSize > 1) {
            int n = stackSize - 2;
            if ((n > 0)
                    && runLengths[n - 1] <= runLengths[n] + runLengths[n + 1]) {
                if (runLengths[n - 1] < runLengths[n + 1]) {
                    n--;
                }
                mergeAt(n);
            } else if (runLengths[n] <= runLengths[n + 1]) {
                mergeAt(n);
            } else {
                break;
            }
        }
    }

    /**
     * This method merges all pending runs on the stack until there is only one
     * run pending.
     */
    private void mergeForceCollapse() {
        // This merges everything left until one run remains. It always joins adjacent runs,
        // preferring the smaller neighbour.
        while (stackSize > 1) {
            int n = stackSize - 2;
            // Merging the third-from-top run with the middle one is chosen when that keeps lengths
            // balanced.
            if ((n > 0) && runLengths[n - 1] < runLengths[n + 1]) {
                n--;
            }
            mergeAt(n);
        }
    }

    /**
     * Merges the runs at stack index {@code i} and {@code i + 1}. The {@code i}
     * th run must be the next to last or third to last run on the stack.
     *
     * @param n
     *            stack index of the first of the runs to merge
     */
    private void mergeAt(int n) {

        // Get the bases and the lengths of each of the runs
        // to be merged, the first run has a loc of 'base1'
        // and 'len1'
        int base1 = runBases[n];
        int len1 = runLengths[n];
        // the second run has a loc of 'base2' and 'len2'
        int base2 = runBases[n + 1];
        int len2 = runLengths[n + 1];

        // Copy the combined len1 and len2 (the new run)
        // back into the run stack
        runLengths[n] = len1 + len2;
        // If run i + 1 and i + 2 are adjacent then move run i + 2 to i + 1
        if (n == stackSize - 3) {
            // When the top three runs are involved, the topmost run slides down into slot n + 1.
            // Otherwise slot n + 1 is simply dropped by the decrement below.
            runBases[n + 1] = runBases[n + 2];
            runLengths[n + 1] = runLengths[n + 2];
        }
        stackSize--;

        // Locate the first element of the second run in the first run
        // and the last element of the first run in the second run
        int baseit = gallopRight(array[base2], array, base1, len1, 0,
                comparator);
        // Elements of run 1 that are <= the first element of run 2 are already in their final
        // place and are skipped. gallopRight places equals after, which keeps stability.
        base1 += baseit;
        len1 -= baseit;
        if (len1 == 0) {
            return;
        }

        // Elements of run 2 that are >= the last element of run 1 already sit in place, so len2
        // shrinks to the part that must move.
        len2 = gallopLeft(array[base1 + len1 - 1], array, base2, len2, len2 - 1,
                comparator);
        if (len2 == 0) {
            return;
        }

        // Merge remaining runs, using tmp array with min(len1, len2) elements
        if (len1 <= len2) {
            // Only the shorter run is copied to tmp. When run 1 is shorter, the merge fills from
            // the left, and each write to b trails behind cursor2.
            Object[] b = array;
            Object[] a = ensureCapacity(len1);
            System.arraycopy(b, base1, a, 0, len1);
            int cursor1 = 0;
            int cursor2 = base2;
            int dest = base1;
            // After the trimming above, the first element of run 2 is known to be smaller than all
            // of run 1, so it can be moved before any compare.
            b[dest++] = b[cursor2++];

            if (--len2 == 0) {
                System.arraycopy(a, cursor1, b, dest, len1);
                return;
            }
            // The last element of run 1 is known to be greater than everything left in run 2. That
            // is why the loop exits at len1 == 1, and run 1 is finished by appending it.
            if (len1 == 1) {
                System.arraycopy(b, cursor2, b, dest, len2);
                b[dest + len2] = a[cursor1]; // Last elt of run 1 to end of merge
                return;
            }
            Comparator comparator = this.comparator; // Use local variable for
            // performance
            int minGallop = this.minGallop; // " " " " "

            // The merge alternates between one-at-a-time compares and galloping. It switches to
            // galloping once one run wins minGallop times in a row.
            outer: while (true) {
                int count1 = 0; // Number of times in a row that first run won
                int count2 = 0; // Number of times in a row that second run won
                // Do the straightforward thing until (if ever) one run starts
                // winning consistently.
                do {
                    // A strict < takes from run 2 only when its element is smaller, so ties go to
                    // run 1 and stability holds.
                    if (comparator.compare(b[cursor2], a[cursor1]) < 0) {
                        b[dest++] = b[cursor2++];
                        count2++;
                        count1 = 0;
                        if (--len2 == 0) {
                            break outer;
                        }

                    } else {
                        b[dest++] = a[cursor1++];
                        count1++;
                        count2 = 0;
                        if (--len1 == 1) {
                            break outer;
                        }
                    }

                } while ((count1 | count2) < minGallop);

                // One run is winning so consistently that galloping may be a
                // huge win. So try that, and continue galloping until (if ever)
                // neither run appears to be winning consistently anymore.
                do {
                    // ASSERT len1 > 1 && len2 > 0
                    count1 = gallopRight(b[cursor2], a, cursor1, len1, 0,
                            comparator);
                    // count1 elements of run 1 are <= b[cursor2] and are copied in one block.
                    if (count1 != 0) {
                        System.arraycopy(a, cursor1, b, dest, count1);
                        dest += count1;
                        cursor1 += count1;
                        len1 -= count1;
                        if (len1 <= 1) { // len1 == 1 || len1 == 0
                            break outer;
                        }
                    }
                    // Copy the next element of the second run
                    b[dest++] = b[cursor2++];
                    if (--len2 == 0) {
                        break outer;
                    }

                    // gallopLeft finds how many run 2 elements are strictly less than a[cursor1].
                    // Equal ones stay behind so run 1 wins ties.
                    count2 = gallopLeft(a[cursor1], b, cursor2, len2, 0,
                            comparator);
                    if (count2 != 0) {
                        System.arraycopy(b, cursor2, b, dest, count2);
                        dest += count2;
                        cursor2 += count2;
                        len2 -= count2;
                        if (len2 == 0) {
                            break outer;
                        }
                    }
                    // Copy the next element of the first run
                    b[dest++] = a[cursor1++];
                    if (--len1 == 1) {
                        break outer;
                    }
                    // Each round spent galloping makes it easier to enter galloping next time.
                    minGallop--;

                } while (count1 >= MIN_GALLOP | count2 >= MIN_GALLOP);
                // The floor of 0 plus the 2 added below penalises leaving gallop mode. The field
                // is stored as at least 1.
                if (minGallop < 0) {
                    minGallop = 0;
                }
                minGallop += 2;
            } // End of outer:

            this.minGallop = minGallop < 1 ? 1 : minGallop;

            // The single remaining run 1 element goes after the rest of run 2.
            if (len1 == 1) {
                // ASSERT len2 > 0
                System.arraycopy(b, cursor2, b, dest, len2);
                b[dest + len2] = a[cursor1]; // Last elt of run 1 to end of merge
                return;
            }

            // ASSERT len2 == 0
            if (len1 != 0) {
                System.arraycopy(a, cursor1, b, dest, len1);
            }
            return;
        } else {
            // Run 2 is shorter here, so it goes into tmp and the merge fills from the right end.
            // cursor2 indexes tmp and cursor1 indexes array.
            Object[] b = array;
            Object[] a = ensureCapacity(len2);

            System.arraycopy(b, base2, a, 0, len2);

            // After establish positions
            int cursor1 = base1 + len1 - 1;
            int cursor2 = len2 - 1;
            int dest = base2 + len2 - 1;

            // Braces just for separation
            {
                // Move last element of first run and deal with degenerate cases
                b[dest--] = b[cursor1--];
                // The last element of run 1 is known to exceed all of run 2, so it is moved before
                // any compare.
                if (--len1 == 0) {
                    System.arraycopy(a, 0, b, dest - (len2 - 1), len2);
                    return;
                }
                // The single run 2 element is smaller than or equal to the first element kept in
                // run 1, so it goes at the front after run 1 shifts right.
                if (len2 == 1) {
                    dest -= len1;
                    cursor1 -= len1;
                    System.arraycopy(b, cursor1 + 1, b, dest + 1, len1);
                    b[dest] = a[cursor2]; // Move first elt of run2 to front of
                    // merge
                    return;
                }
                Comparator comparator = this.comparator; // Use local variable
                // for performance
                int minGallop = this.minGallop; // " " " " "

                outer: while (true) {
                    int count1 = 0; // Number of times in a row that first run
                    // won
                    int count2 = 0; // Number of times in a row that second run
                    // won
                    // Do the straightforward thing until (if ever) one run
                    // appears to win consistently.
                    do {
                        // Ties take from run 2 first because this merge fills from the right,
                        // which keeps the earlier run's equal elements in front.
                        if (comparator.compare(a[cursor2], b[cursor1]) < 0) {
                            b[dest--] = b[cursor1--];
                            count1++;
                            count2 = 0;
                            if (--len1 == 0) {
                                break outer;
                            }
                        } else {
                            b[dest--] = a[cursor2--];
                            count2++;
                            count1 = 0;
                            // The loop stops at len2 == 1 because the first element of run 2 must
                            // end up at the front, as handled below.
                            if (--len2 == 1) {
                                break outer;
                            }
                        }
                        // ASSERT len1 > 0
                    } while ((count1 | count2) < minGallop);

                    // One run is winning so consistently that galloping may be
                    // a huge win. So try that, and continue galloping until (if
                    // ever) neither run appears to be winning consistently
                    // anymore.
                    do {
                        // ASSERT len1 > 0 && len2 > 1
                        count1 = len1
                                - gallopRight(a[cursor2], b, base1, len1, len1 - 1,
                                comparator);
                        // count1 is the number of run 1 elements strictly greater than a[cursor2].
                        // They are moved as one block to the right end.
                        if (count1 != 0) {
                            dest -= count1;
                            cursor1 -= count1;
                            len1 -= count1;
                            System.arraycopy(b, cursor1 + 1, b, dest + 1, count1);
                            if (len1 == 0) {
                                break outer;
                            }
                        }
                        // Copy the next element of the second run
                        b[dest--] = a[cursor2--];
                        if (--len2 == 1) {
                            break outer;
                        }

                        // count2 is the number of run 2 elements >= b[cursor1]. They stay after
                        // it.
                        count2 = len2 - gallopLeft(b[cursor1], a, 0, len2, len2 - 1,
                                comparator);
                        if (count2 != 0) {
                            dest -= count2;
                            cursor2 -= count2;
                            len2 -= count2;
                            System.arraycopy(a, cursor2 + 1, b, dest + 1, count2);
                            if (len2 <= 1) { // len2 == 1 || len2 == 0
                                break outer;
                            }
                        }
                        // Copy the next element of the first run
                        b[dest--] = b[cursor1--];
                        if (--len1 == 0) {
                            break outer;
                        }
                        minGallop--;

                    } while (count1 >= MIN_GALLOP | count2 >= MIN_GALLOP);
                    if (minGallop < 0) {
                        minGallop = 0;
                    }
                    minGallop += 2;

                } // end of "outer" loop

                // Store back minGallop
                this.minGallop = minGallop < 1 ? 1 : minGallop;

                // This places the remaining first element of run 2 in front of what is left of run
                // 1.
                if (len2 == 1) {
                    // ASSERT len1 >= 0
                    dest -= len1;
                    cursor1 -= len1;
                    System.arraycopy(b, cursor1 + 1, b, dest + 1, len1);
                    b[dest] = a[cursor2]; // Move first elt of run2 to front of
                    // merge
                    return;
                }

                // ASSERT len1== 0
                if (len2 != 0) {
                    System.arraycopy(a, 0, b, dest - (len2 - 1), len2);
                }
                return;
            }
        }
    }

    /**
     * Returns the offset, relative to {@code base}, of the leftmost position
     * at which {@code key} can be inserted into the sorted range; the search
     * starts at {@code hint}.
     */
    @SuppressWarnings("unchecked")
    private static int gallopLeft(Object key, Object[] a, int base, int len,
                                   int hint, Comparator comparator) {
        // ASSERT len > 0 && hint >= 0 && hint < len;
        int lastOfs = 0;
        // Gallop offsets grow 1, 3, 7, 15, and so on. For hint 0 with the key between a[base + 3]
        // and a[base + 7], the binary search then covers only (3, 7].
        int ofs = 1;
        int m;
        // gallopLeft returns the slot before any elements equal to key. gallopRight, below,
        // returns the slot after them.
        if (comparator.compare(key, a[base + hint]) > 0) {
            // Gallop right until a[base + hint + lastOfs] < key <=
            // a[base + hint + ofs]
            int maxOfs = len - hint;

            while (ofs < maxOfs && comparator.compare(key, a[base + hint + ofs]) > 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;
                // If the doubling overflows int, the offset is clamped to the search limit.
                if (ofs <= 0) { // int overflow
                    ofs = maxOfs;
                }
            }
            // The offset is clamped so the search never reads past the end of the range.
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }
            // Make offs relative to base
            lastOfs += hint;
            ofs += hint;
        } else { // key <= a[base + hint]
            // Gallop left until a[base+hint - ofs] < key <= a[base+hint -
            // lastOfs]
            int maxOfs = hint + 1;

            while (ofs < maxOfs
                    && comparator.compare(key, a[base + hint - ofs]) <= 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;
                if (ofs <= 0) { // int overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }
            // Make offs relative to base
            int tmp = lastOfs;
            // The left-gallop offsets are mirrored into base-relative positions, with lastOfs <
            // ofs.
            lastOfs = hint - ofs;
            ofs = hint - tmp;
        }
        // ASSERT -1 <= lastOfs < offset <= len
        /*
         * Now a[base+lastOfs] < key <= a[base+ofs], so key belongs somewhere to
         * the right of lastOfs but no farther right than ofs. Do a binary search,
         * with invariant a[base + lastOfs - 1] < key <= a[base + ofs].
         */
        lastOfs++;
        // This binary search runs inside (lastOfs, ofs]. The result ranges over 0..len inclusive.
        while (lastOfs < ofs) {
            m = lastOfs + ((ofs - lastOfs) >>> 1);

            if (comparator.compare(key, a[base + m]) > 0) {
                lastOfs = m + 1; // a[base + m] < key
            } else {
                ofs = m; // key <= a[base + m]
            }
        }
        // ASSERT lastOfs == offset
        return ofs;
    }

    /**
     * Returns the offset, relative to {@code base}, of the rightmost position
     * at which {@code key} can be inserted into the sorted range; the search
     * starts at {@code hint}.
     */
    @SuppressWarnings("unchecked")
    private static int gallopRight(Object key, Object[] a, int base, int len,
                                  int hint, Comparator comparator) {
        // ASSERT len > 0 && hint >= 0 && hint < len;
        int ofs = 1;
        int lastOfs = 0;
        int m;

        // This mirrors gallopLeft, but equal elements count as less than key, so the insertion
        // point falls after them.
        if (comparator.compare(key, a[base + hint]) < 0) {
            // Gallop left until a[b+hint - ofs] <= key < a[b+hint - lastOfs]
            int maxOfs = hint + 1;
            while (ofs < maxOfs && comparator.compare(key, a[base + hint - ofs]) < 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;
                if (ofs <= 0) { // int overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }
            // Make offs relative to base
            int tmp = lastOfs;
            lastOfs = hint - ofs;
            ofs = hint - tmp;
        } else { // a[b + hint] <= key
            // Gallop right until a[b+hint + lastOfs] <= key < a[b+hint + ofs]
            int maxOfs = len - hint;
            // A compare result of >= 0 moves past elements equal to key.
            while (ofs < maxOfs && comparator.compare(key, a[base + hint + ofs]) >= 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;
                if (ofs <= 0) { // int overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }
            // Make offs relative to base
            lastOfs += hint;
            ofs += hint;
        }
        // ASSERT -1 <= lastOfs < offset <= len
        /*
         * Now a[b + lastOfs] <= key < a[b + ofs], so key belongs somewhere to the
         * right of lastOfs but no farther right than ofs. Do a binary search, with
         * invariant a[b + lastOfs - 1] <= key < a[b + ofs].
         */
        lastOfs++;
        while (lastOfs < ofs) {
            m = lastOfs + ((ofs - lastOfs) >>> 1);
            if (comparator.compare(key, a[base + m]) < 0) {
                ofs = m; // key < a[b + m]
            } else {
                lastOfs = m + 1; // a[b + m] <= key
            }
        }
        // ASSERT lastOfs == offset
        return ofs;
    }

    /**
     * Checks that {@code tmp} can hold at least {@code length} elements and if
     * necessary replaces it with a larger array: the smallest power of two
     * above {@code length}, capped at half the length of {@code array}, or
     * {@code length} itself if that power of two overflows.
     *
     * @param length
     *            the minimum length required
     * @return the temp array
     */
    private Object[] ensureCapacity(int length) {
        // tmpLength records the highest slot count requested, so sort can null exactly those slots
        // afterwards.
        tmpLength = Math.max(tmpLength, length);
        if (tmp.length < length) {
            int newSize = length;
            // The bit smear rounds length up to the next power of two. For example, 300 gives 511,
            // then 512.
            newSize |= newSize >> 1;
            newSize |= newSize >> 2;
            newSize |= newSize >> 4;
            newSize |= newSize >> 8;
            newSize |= newSize >> 16;
            newSize++;

            // For length >= 2^30, the rounding overflows to a negative value and the exact length
            // is used instead.
            if (newSize < 0) { // Not bloody likely!
                newSize = length;
            } else {
                // The result is capped at half the array. A merge only copies the shorter run, so
                // length never exceeds that cap.
                newSize = Math.min(newSize, array.length >>> 1);
            }
            Object[] newArray = new Object[newSize];
            tmp = newArray;
        }
        return tmp;
    }
}
