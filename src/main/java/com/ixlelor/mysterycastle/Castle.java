package com.ixlelor.mysterycastle;

import android.content.res.AssetManager;
import android.content.res.Resources;
import com.ixlelor.graphics.DataReader;
import java.io.IOException;

/**
 * The open castle: its number (-1 while none is open), its level count and its colours.
 */
public class Castle
{
    public int index;
    private int count;
    private final int[] colors = new int[4];

    public void load(final Resources resources) {
        this.index = -1;
    }

    /**
     * Reads the header of castle<i>.bin: the castle's number and its level count.
     */
    public void open(final AssetManager assets, final int i, final boolean reload) throws IOException {
        final DataReader reader = DataReader.open(assets, "castle" + i + ".bin");
        this.index = reader.readInt();
        this.count = reader.readInt();
        reader.close();
    }

    public void read(final DataReader reader) throws IOException {
        for (int i = 0; i < 4; ++i) {
            this.colors[i] = reader.readInt();
        }
    }

    // n is 1 to 4: cell fill, cell stroke, page dots, castle speaker text.
    public int getColor(final int n) {
        return this.colors[n - 1];
    }

    public int getCount(final int unused) {
        return this.count;
    }
}
