/*
 * Tracks, per castle, a completion counter and a hint-use counter for each stage. The counters are
 * held in two arrays and mirrored in a key-value store under keys built as
 * "castle<id>/stage<i>/completed" and ".../hintUsed". load must run first: it sets the castle id
 * that markCompleted and markSkipped use, records the visit and fills both arrays from storage.
 * The stage queries then read only the arrays. The visited, purchased and advertised flags go
 * straight to storage by castle id. resetAll removes those keys for castles 0 to numCastles-1 and
 * stages 0 to 49.
 */
package com.ixlelor.mysterycastle;

import com.ixlelor.services.KeyValueStore;

public class CastleProgress
{
    private KeyValueStore storage;
    private int castleId;
    /**
     * Indexed by stage, and a value above zero means completed; both arrays hold 50 entries, so
     * load assumes a castle has at most 50 stages.
     */
    private int[] stageCompleted;
    private int[] stageSkipped;

    public CastleProgress(final KeyValueStore prefs) {
        super();
        this.stageCompleted = new int[50];
        this.stageSkipped = new int[50];
        this.storage = prefs;
    }

    public void load(final Castle castle) {
        this.castleId = castle.index;
        // Loading also marks the castle as visited in storage, which is the key isVisited checks.
        this.storage.put("castle" + this.castleId + "/visited", 1);
        // Only the first getCount(0) entries are refreshed; entries past that keep values from an
        // earlier castle, so the count methods give correct results only for max up to that count.
        for (int count = castle.getCount(0), i = 0; i < count; ++i) {
            this.stageCompleted[i] = this.storage.getInt("castle" + this.castleId + "/stage" + i + "/completed");
            this.stageSkipped[i] = this.storage.getInt("castle" + this.castleId + "/stage" + i + "/hintUsed");
        }
    }

    public boolean isStageCompleted(final int index) {
        return this.stageCompleted[index] > 0;
    }

    // The last stage is only open once all stages before it are completed.
    public boolean canEnterStage(final Castle castle, final int index) {
        final int count = castle.getCount(0);
        final int completed = this.countCompleted(count);
        // Every stage but the last can always be entered. For the last, with count 5 and index 4,
        // it opens once completed >= 4; completed counts all count stages, the last one included.
        return index + 1 != count || completed >= index;
    }

    public boolean isSkipped(final int index) {
        return this.stageSkipped[index] > 0;
    }

    public int countCompleted(final int max) {
        int result = 0;
        for (int i = 0; i < max; ++i) {
            if (this.stageCompleted[i] > 0) {
                ++result;
            }
        }
        return result;
    }

    public int countSkipped(final int max) {
        int result = 0;
        for (int i = 0; i < max; ++i) {
            if (this.stageSkipped[i] > 0) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Stops at max-1, so when all stages are completed it returns the last index, not max. With
     * max 3 and stages 0 and 1 completed it returns 2 whatever stage 2 holds; max 0 or 1 gives 0.
     */
    public int firstUncompleted(final int max) {
        int result = 0;
        while (result + 1 < max && this.stageCompleted[result] != 0) {
            ++result;
        }
        return result;
    }

    public void markCompleted(final int index) {
        // The value that increment returns for the stored counter becomes the in-memory counter;
        // the key uses the castle id from the last load.
        stageCompleted[index] = storage.increment("castle" + castleId + "/stage" + index + "/completed");
    }

    public void markSkipped(final int index) {
        stageSkipped[index] = storage.increment("castle" + castleId + "/stage" + index + "/hintUsed");
    }

    public boolean isVisited(final int id) {
        // The flag methods take an explicit castle id and only test whether a key exists, so they
        // work without load and the stored value does not matter.
        return storage.contains("castle" + id + "/visited");
    }

    public boolean isPurchased(final int id) {
        return storage.contains("castle" + id + "/purchased");
    }

    public boolean isAdvertised(final int id) {
        return storage.contains("castle" + id + "/advertised");
    }

    public void markPurchased(final int id) {
        storage.put("castle" + id + "/purchased", 1);
    }

    public void markAdvertised(final int id) {
        storage.put("castle" + id + "/advertised", 1);
    }

    public void resetAll(final int numCastles) {
        for (int c = 0; c < numCastles; ++c) {
            storage.remove("castle" + c + "/visited");
            storage.remove("castle" + c + "/purchased");
            storage.remove("castle" + c + "/advertised");
            for (int s = 0; s < 50; ++s) {
                storage.remove("castle" + c + "/stage" + s + "/completed");
                storage.remove("castle" + c + "/stage" + s + "/hintUsed");
            }
        }
    }
}
