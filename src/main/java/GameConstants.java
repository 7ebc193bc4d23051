/**
 * Groups the program's integer constants as static final fields, with no methods and no state
 * beyond these fixed values. Most names restate their own value, so a constant's meaning comes
 * from the code that reads it. Several names share a value with another name, and one negative
 * sentinel stands apart from the rest, which are all zero or above.
 */
class GameConstants
{
  /**
   * LEVEL_0 to LEVEL_2 run contiguously from 0, so they can index a three-element array directly.
   */
  public static final int LEVEL_0 = 0;
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  /**
   * TYPE values start at 1, not 0, so an array indexed by them needs 15 elements for TYPE_14 to
   * land at index 14, or a subtraction of one.
   */
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  public static final int TYPE_4 = 4;
  public static final int TYPE_5 = 5;
  public static final int TYPE_6 = 6;
  public static final int TYPE_7 = 7;
  public static final int TYPE_8 = 8;
  public static final int TYPE_9 = 9;
  public static final int TYPE_10 = 10;
  public static final int TYPE_11 = 11;
  public static final int TYPE_12 = 12;
  public static final int TYPE_13 = 13;
  public static final int TYPE_14 = 14;
  /**
   * ID_0 to ID_25 cover 26 contiguous values starting at zero.
   */
  public static final int ID_0 = 0;
  public static final int ID_1 = 1;
  public static final int ID_2 = 2;
  public static final int ID_3 = 3;
  public static final int ID_4 = 4;
  public static final int ID_5 = 5;
  public static final int ID_6 = 6;
  public static final int ID_7 = 7;
  public static final int ID_8 = 8;
  public static final int ID_9 = 9;
  public static final int ID_10 = 10;
  public static final int ID_11 = 11;
  public static final int ID_12 = 12;
  public static final int ID_13 = 13;
  public static final int ID_14 = 14;
  public static final int ID_15 = 15;
  public static final int ID_16 = 16;
  public static final int ID_17 = 17;
  public static final int ID_18 = 18;
  public static final int ID_19 = 19;
  public static final int ID_20 = 20;
  public static final int ID_21 = 21;
  public static final int ID_22 = 22;
  public static final int ID_23 = 23;
  public static final int ID_24 = 24;
  public static final int ID_25 = 25;
  /**
   * KIND values run from 1 to 21, again leaving 0 unused.
   */
  public static final int KIND_1 = 1;
  public static final int KIND_2 = 2;
  public static final int KIND_3 = 3;
  public static final int KIND_4 = 4;
  public static final int KIND_5 = 5;
  public static final int KIND_6 = 6;
  public static final int KIND_7 = 7;
  public static final int KIND_8 = 8;
  public static final int KIND_9 = 9;
  public static final int KIND_10 = 10;
  public static final int KIND_11 = 11;
  public static final int KIND_12 = 12;
  public static final int KIND_13 = 13;
  public static final int KIND_14 = 14;
  public static final int KIND_15 = 15;
  public static final int KIND_16 = 16;
  public static final int KIND_17 = 17;
  public static final int KIND_18 = 18;
  public static final int KIND_19 = 19;
  public static final int KIND_20 = 20;
  public static final int KIND_21 = 21;
  // Each block base equals its first entry times 32.
  public static final int BLOCK1_BASE = 1504;
  /**
   * Entries inside a block are not kept in numeric order (BLOCK1_50 comes before BLOCK1_49), so
   * nothing should assume the listing is sorted.
   */
  public static final int BLOCK1_47 = 47;
  public static final int BLOCK1_48 = 48;
  public static final int BLOCK1_50 = 50;
  public static final int BLOCK1_49 = 49;
  public static final int BLOCK2_BASE = 1856;
  public static final int BLOCK2_58 = 58;
  public static final int BLOCK2_59 = 59;
  /**
   * BLOCK2_58_ALT equals BLOCK2_58, so a comparison cannot tell them apart, and the two cannot
   * label separate cases of one switch statement.
   */
  public static final int BLOCK2_58_ALT = 58;
  public static final int BLOCK2_60 = 60;
  public static final int BLOCK2_55 = 55;
  /**
   * For BLOCK3 the first entry is 59, and 59 × 32 = 1888; the base follows the listed first entry,
   * not the smallest one, which here is 45.
   */
  public static final int BLOCK3_BASE = 1888;
  public static final int BLOCK3_59 = 59;
  public static final int BLOCK3_52 = 52;
  public static final int BLOCK3_45 = 45;
  public static final int BLOCK3_61 = 61;
  public static final int BLOCK3_72 = 72;
  /**
   * 106 × 32 = 3392 is the largest base, and the blocks are not declared in ascending base order,
   * since BLOCK5_BASE (2720) follows it.
   */
  public static final int BLOCK4_BASE = 3392;
  public static final int BLOCK4_106 = 106;
  public static final int BLOCK4_107 = 107;
  public static final int BLOCK4_109 = 109;
  public static final int BLOCK4_112 = 112;
  public static final int BLOCK4_113 = 113;
  public static final int BLOCK5_BASE = 2720;
  public static final int BLOCK5_85 = 85;
  public static final int BLOCK5_86 = 86;
  public static final int BLOCK5_86_ALT = 86;
  public static final int BLOCK5_87 = 87;
  public static final int BLOCK6_BASE = 2016;
  public static final int BLOCK6_63 = 63;
  public static final int BLOCK6_64 = 64;
  public static final int BLOCK6_65 = 65;
  public static final int BLOCK6_70 = 70;
  public static final int BLOCK6_71 = 71;
  /**
   * VALUE_151_ALT repeats VALUE_151, the same aliasing as the _ALT block entries.
   */
  public static final int VALUE_151 = 151;
  public static final int VALUE_157 = 157;
  public static final int VALUE_151_ALT = 151;
  public static final int VALUE_158 = 158;
  public static final int SLOT_0 = 0;
  public static final int SLOT_1 = 1;
  public static final int SLOT_2 = 2;
  public static final int SLOT_3 = 3;
  public static final int SLOT_4 = 4;
  public static final int SLOT_5 = 5;
  /**
   * The three offsets step by 32: 256, 288 and 320 are 8, 9 and 10 times 32, the same multiplier
   * the block bases use.
   */
  public static final int OFFSET_256 = 256;
  public static final int OFFSET_288 = 288;
  public static final int OFFSET_320 = 320;
  public static final int COUNT_23 = 23;
  public static final int COUNT_24 = 24;
  public static final int COUNT_25 = 25;
  public static final int COUNT_10 = 10;
  public static final int COUNT_18 = 18;
  public static final int COUNT_1 = 1;
  public static final int COUNT_15 = 15;
  public static final int COUNT_7 = 7;
  public static final int COUNT_12 = 12;
  /**
   * CODE_2604 carries three names (plain, _ALT, _ALT2) with one value, so changing just one of
   * them splits names that now compare equal.
   */
  public static final int CODE_2603 = 2603;
  public static final int CODE_2604 = 2604;
  public static final int CODE_2604_ALT = 2604;
  public static final int CODE_2604_ALT2 = 2604;
  public static final int CODE_271 = 271;
  public static final int CODE_272 = 272;
  public static final int CODE_273 = 273;
  /**
   * NONE is the only negative constant here, so it cannot collide with any ID, SLOT or other value
   * in this class.
   */
  public static final int NONE = -1;
  public static final int CODE_3863 = 3863;
  public static final int CODE_3864 = 3864;
  public static final int CODE_3868 = 3868;
  public static final int CODE_3889 = 3889;
  public static final int CODE_3890 = 3890;
  public static final int CODE_3891 = 3891;
  public static final int CODE_1806 = 1806;
  public static final int CODE_152 = 152;
  public static final int CODE_224 = 224;
  /**
   * CODE_4 and CODE_4_ALT share the value 4 with TYPE_4, ID_4, KIND_4 and SLOT_4; only the name
   * distinguishes them.
   */
  public static final int CODE_4 = 4;
  public static final int CODE_4_ALT = 4;
}
