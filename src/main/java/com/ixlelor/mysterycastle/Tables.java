/*
 * Constant lookup tables shared through an interface; MapCamera implements it to read nodeX and
 * nodeY by name. The tables hold raw resource ids for music, map marker positions, animation
 * offset sequences, and per-row numbers in A to D variants. Six-entry tables have 0 or an empty
 * row at index 4.
 */
package com.ixlelor.mysterycastle;

import com.ixlelor.mysterycastle.episode1.R;

public interface Tables
{
    public static final int[] failMessages = new int[]
    {
        7,8,9,10
    };
    public static final int[] epilogueLines = new int[]
    {
        1,2,3,4,
        -1,5,6
    };
    public static final int[][] rewardLines = new int[][]
    {
        {7,8},{9,10},{11,12},
        {13,14},{},{}
    };
    /**
     * The two tables interleave: castle i uses 2i and boss i uses 2i+1.
     */
    public static final int[] castleNameIndex = new int[]
    {
        0,2,4,6,8,10,12,14
    };
    public static final int[] bossNameIndex = new int[]
    {
        1,3,5,7,9,11,13,15
    };
    /**
     * Seven index pairs; first members 4 and 9 each appear twice.
     */
    public static final int[][] creditPairs = new int[][]
    {
        {0,1},{2,3},{4,5},{4,6},
        {7,8},{9,10},{9,11}
    };
    public static final int[] musicTracks = new int[]
    {
        R.raw.theme,R.raw.boss_fight,R.raw.finale
    };
    /**
     * Index 4 holds 0 rather than a raw resource id.
     */
    public static final int[] castleTracks = new int[]
    {
        R.raw.castle0m,R.raw.castle1m,R.raw.castle2m,R.raw.castle3m,0,R.raw.castle5m
    };
    /**
     * Unscaled map coordinates of the eight markers; MapCamera multiplies them by the screen scale
     * to build its hit areas.
     */
    public static final int[] nodeX =
    {
        1140,2520,1840,390,1130,1350,470,2500
    };
    public static final int[] nodeY =
    {
        410,430,830,620,1000,1500,1300,1500
    };
    public static final int[] markerFrames = new int[]
    {
        0,1,2,3,4,5,6,7
    };
    /**
     * Ten steps that fall from 180, dip below zero to -24 and settle back at 0.
     */
    public static final int[] popupFrames = new int[]
    {
        180,96,36,0,-12,-20,-24,-20,-12,0
    };
    /**
     * Slide-in offsets of the speaker portrait, for a 1200-wide design.
     */
    public static final int[] slideFrames = new int[]
    {
        300,200,120,60,20,0
    };
    /**
     * Indexed by screen class: glow margin and stroke width of the panels.
     */
    public static final float[] glowWidths = new float[]
    {
        4,6
    };
    public static final float[] strokeWidths = new float[]
    {
        2,3
    };
    /**
     * Indexed by density class: the screen width divided by this gives a level cell's width.
     */
    public static final float[] cellDivisors = new float[]
    {
        5,5,5,5
    };
    /**
     * Five x positions spaced 77 or 78 apart.
     */
    public static final int[] headerSlotX = new int[]
    {
        814,891,968,1046,1123
    };
    /**
     * Each entry equals the length of the matching row in the four enemy tables: 27 for row 0, 3
     * for rows 6 and 9, and 0 for the empty rows 5, 10 and 21.
     */
    public static final int[] tileIds = new int[]
    {
        27,1,1,1,1,0,3,1,1,3,0,1,1,1,1,1,1,1,1,1,1,0
    };
    /**
     * Only the first five entries are nonzero.
     */
    public static final int[] tileIds2 = new int[]
    {
        6,6,6,6,6,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };
    /**
     * Twenty-two rows that share one shape across enemyHealthA, enemyHealthB, enemySpeedA and
     * enemySpeedB, so a row and column index fits all four.
     */
    public static final int[][] enemyHealthA =
    {
        {63,60,105,88,59,72,108,91,99,62,77,99,85,99,52,88,66,61,72,66,72,72,66,72,99,130,79},
        {72},{76},{65},{90},{},{72,133,146},{72},{72},{77,75,247},{},{59},{59},{59},{59},
        {49},{72},{72},{50},{50},{50},{}
    };
    public static final int[][] enemyHealthB =
    {
        {81,85,85,86,77,81,118,85,97,79,79,111,98,132,71,55,60,76,87,98,92,87,98,92,99,135,81},
        {100},{123},{64},{100},{},{110,158,156},{110},{110},{71,78,234},{},{31},{31},{31},{31},
        {66},{72},{72},{58},{58},{58},{}
    };
    public static final int[][] enemySpeedA =
    {
        {31,31,52,43,29,36,53,44,50,30,36,49,43,50,27,44,30,28,36,33,36,36,33,36,50,64,39},
        {36},{39},{32},{45},{},{36,65,73},{36},{36},{36,36,132},{},{29},{29},{29},{29},
        {24},{36},{36},{25},{25},{25},{}
    };
    public static final int[][] enemySpeedB =
    {
        {72,72,75,79,69,72,112,77,90,73,71,97,90,126,65,40,39,17,77,85,85,77,85,85,91,118,72},
        {80},{105},{48},{85},{},{74,109,97},{74},{74},{58,58,182},{},{28},{28},{28},{28},
        {52},{36},{36},{52},{52},{52},{}
    };
    /**
     * Six rows of one value each, with row 4 empty, matching the six-entry castle tables.
     */
    public static final int[][] towerCostA =
    {
        {216},{188},{180},{214},{},{216}
    };
    public static final int[][] towerCostB =
    {
        {224},{218},{205},{213},{},{210}
    };
    public static final int[][] towerCostC =
    {
        {108},{82},{92},{108},{},{110}
    };
    public static final int[][] towerCostD =
    {
        {206},{198},{198},{192},{},{192}
    };
    /**
     * Each entry equals the row length in the waveSize tables: 2 where those rows hold two values,
     * 1 where they hold one, and 0 for the empty row 4.
     */
    public static final int[] towerLevelsA = new int[]
    {
        2,1,1,2,0,1
    };
    public static final int[][] waveSizeA =
    {
        {69,69},{81},{52},{51,62},{},{83}
    };
    public static final int[][] waveSizeB =
    {
        {94,94},{89},{101},{85,85},{},{89}
    };
    public static final int[][] waveSizeC =
    {
        {33,33},{39},{24},{25,31},{},{40}
    };
    public static final int[][] waveSizeD =
    {
        {80,80},{82},{96},{76,76},{},{89}
    };
    public static final int[] goldA = new int[]
    {
        44,51,50,50,0,39
    };
    public static final int[] goldB = new int[]
    {
        30,53,48,48,0,45
    };
    public static final int[] goldC = new int[]
    {
        22,25,25,25,0,19
    };
    public static final int[] goldD = new int[]
    {
        30,42,36,42,0,36
    };
    /**
     * Fifteen entries in each of the four damage variants.
     */
    public static final int[] damageA = new int[]
    {
        122,168,128,72,170,125,125,122,122,75,110,58,53,24,115
    };
    public static final int[] damageB = new int[]
    {
        166,168,128,72,155,83,81,122,128,75,110,58,61,24,127
    };
    public static final int[] damageC = new int[]
    {
        61,85,64,36,87,66,66,41,71,37,55,28,25,12,60
    };
    public static final int[] damageD = new int[]
    {
        108,125,96,36,84,39,62,128,128,37,70,38,52,12,80
    };
    /**
     * Ten steps that settle to 0 after a small dip; dropOffsetsB has twenty alternating steps that
     * shrink toward 0.
     */
    public static final int[] dropOffsetsA = new int[]
    {
        7,8,7,0,-2,-4,-2,0,1,0
    };
    public static final int[] dropOffsetsB = new int[]
    {
        7,-8,8,-6,7,-7,5,-6,6,-4,5,-5,3,-4,4,-2,2,-1,1,0
    };
    /**
     * Four entries each, the same length as cellDivisors.
     */
    public static final float[] scaleA = new float[]
    {
        54,42,30,48
    };
    public static final float[] scaleB = new float[]
    {
        27,21,16,15
    };
}
