/*
 * Builds one equipment item from a packed resource table and a name table, then composes a display
 * string. The constructor calls reset to allocate a 27-entry data buffer, then loadData fills it
 * from the record at index. buildDescription unpacks the fields in a fixed order, frees the buffer
 * and appends the labelled stats. Attack, defense, life and qi shown in text and returned by the
 * getters are raised by the recursive enhancement formula in calcValue, while crit, dodge,
 * accuracy and resistances grow linearly with enhanceLevel.
 */
import java.io.DataInputStream;

public final class EquipmentInfo {
    private String baseName = "";
    private int[] data = null;

    String name = null;
    String description = "";
    int type = 0;
    int price = 0;
    int level = 0;
    private int attackMin = 0;
    private int attackMax = 0;
    private int defense = 0;
    private int life = 0;
    private int qi = 0;
    int crit = 0;
    int dodge = 0;
    int accuracy = 0;
    int[] resistances = new int[]{0, 0, 0, 0};
    int critGrowth = 0;
    int dodgeGrowth = 0;
    private int accuracyGrowth = 0;
    int[] resistanceGrowths = new int[]{0, 0, 0, 0};
    int resourceIndex = 0;
    int enhanceLevel = 0;
    int count = 0;
    int isArtifact = 0;

    /**
     * reset must run first because loadData writes into the buffer it allocates. With a negative
     * index nothing is loaded, so every stat stays 0 and the name is the initial baseName.
     */
    EquipmentInfo(int index, int enhanceLevel, int count) {
        reset();
        this.resourceIndex = index;
        this.enhanceLevel = enhanceLevel;
        this.count = count;
        if (index >= 0) {
            loadData("/zb_data", index);
        }
        buildDescription();
    }

    private void reset() {
        this.data = new int[27];
        this.name = null;
        this.type = 0;
        this.description = "";
        this.price = 0;
        this.level = 0;
        this.attackMin = 0;
        this.attackMax = 0;
        this.defense = 0;
        this.life = 0;
        this.qi = 0;
        this.crit = 0;
        this.dodge = 0;
        this.accuracy = 0;

        for (int i = 0; i < this.resistances.length; ++i) {
            this.resistances[i] = 0;
        }

        this.critGrowth = 0;
        this.dodgeGrowth = 0;
        this.accuracyGrowth = 0;

        for (int i = 0; i < this.resistanceGrowths.length; ++i) {
            this.resistanceGrowths[i] = 0;
        }

        this.isArtifact = 0;
    }

    /**
     * The record layout consumes exactly 27 values: 11 stats, 4 resistances, 4 skipped, 3 growths,
     * 4 resistance growths, then the artifact flag at position 26. The buffer is nulled at the
     * end, so this can run only once per load.
     */
    private void buildDescription() {
        int index = 0;
        this.name = this.baseName;
        this.type = this.data[index++];
        this.price = this.data[index++];
        this.level = this.data[index++];
        this.attackMin = this.data[index++];
        this.attackMax = this.data[index++];
        this.defense = this.data[index++];
        this.life = this.data[index++];
        this.qi = this.data[index++];
        this.crit = this.data[index++];
        this.dodge = this.data[index++];
        this.accuracy = this.data[index++];

        for (int j = 0; j < this.resistances.length; ++j) {
            this.resistances[j] = this.data[index++];
        }

        // four entries of the record are skipped
        index++;
        index++;
        index++;
        index++;
        this.critGrowth = this.data[index++];
        this.dodgeGrowth = this.data[index++];
        this.accuracyGrowth = this.data[index++];

        for (int j = 0; j < this.resistanceGrowths.length; ++j) {
            this.resistanceGrowths[j] = this.data[index++];
        }

        this.isArtifact = this.data[index];
        this.data = null;
        this.description = "";
        if (this.isArtifact == 1) {
            this.description = this.description + "神器";
        }

        this.description = this.description + "等级" + this.level;
        this.description = this.description + this.name;
        this.description = this.description + "+" + this.enhanceLevel;
        // Only attackMax is checked, so an item with attackMax above 0 shows both enhanced bounds
        // even when attackMin is 0.
        if (this.attackMax > 0) {
            this.description = this.description + ",攻" + this.getAttackMin() + "-" + this.getAttackMax();
        }

        if (this.defense > 0) {
            this.description = this.description + ",防" + this.getDefense();
        }

        if (this.life > 0) {
            this.description = this.description + ",命+" + this.getLifeBonus();
        }

        if (this.qi > 0) {
            this.description = this.description + ",气" + this.getQiBonus();
        }

        if (this.crit > 0) {
            // Linear growth: base 5 with growth 2 at enhance level 3 shows 11.
            this.description = this.description + ",暴" + (this.crit + this.critGrowth * this.enhanceLevel);
        }

        if (this.dodge > 0) {
            this.description = this.description + ",闪" + (this.dodge + this.dodgeGrowth * this.enhanceLevel);
        }

        if (this.accuracy > 0) {
            this.description = this.description + ",准" + (this.accuracy + this.accuracyGrowth * this.enhanceLevel);
        }

        for (int i = 0; i < this.resistances.length; ++i) {
            if (i == 0 && this.resistances[0] > 0) {
                this.description = this.description + ",冰抗" + (this.resistances[0] + this.resistanceGrowths[0] * this.enhanceLevel);
            }

            if (i == 1 && this.resistances[1] > 0) {
                this.description = this.description + ",毒抗" + (this.resistances[1] + this.resistanceGrowths[1] * this.enhanceLevel);
            }

            if (i == 2 && this.resistances[2] > 0) {
                this.description = this.description + ",混乱抗" + (this.resistances[2] + this.resistanceGrowths[2] * this.enhanceLevel);
            }

            if (i == 3 && this.resistances[3] > 0) {
                this.description = this.description + ",抗" + (this.resistances[3] + this.resistanceGrowths[3] * this.enhanceLevel);
            }
        }
    }

    /**
     * Recursive sum in which step n adds base*n*rate/100, with integer division at each step. At
     * level 50 or below the rate is always 12, so base 100 with 2 steps gives 100, then 112, then
     * 136. Above level 50, steps 1 to 3 use rate 2 (the shift doubles), 4 and 5 use 3, and 6 and
     * up use 5. For example, base 100 with 4 steps gives 100+2+4+6+12=124. Negative steps return
     * 0.
     */
    private int calcValue(int base, int steps) {
        int result = 0;
        if (this.level <= 50) {
            if (steps > 0) {
                result = 0 + this.calcValue(base, steps - 1) + base * steps * 12 / 100;
            } else if (steps == 0) {
                result = 0 + base;
            }
        } else if (steps > 0) {
            if (steps <= 3) {
                result = 0 + this.calcValue(base, steps - 1) + (base * steps << 1) / 100;
            } else if (steps == 4 || steps == 5) {
                result = 0 + this.calcValue(base, steps - 1) + base * steps * 3 / 100;
            } else if (steps >= 6) {
                result = 0 + this.calcValue(base, steps - 1) + base * steps * 5 / 100;
            }
        } else if (steps == 0) {
            result = 0 + base;
        }

        return result;
    }

    public final int getLifeBonus() {
        int value;
        value = this.calcValue(this.life, this.enhanceLevel);
        return value;
    }

    public final int getQiBonus() {
        int value;
        value = this.calcValue(this.qi, this.enhanceLevel);
        return value;
    }

    public final int getAttackMin() {
        int value;
        value = this.calcValue(this.attackMin, this.enhanceLevel);
        return value;
    }

    public final int getAttackMax() {
        int value;
        value = this.calcValue(this.attackMax, this.enhanceLevel);
        return value;
    }

    public final int getDefense() {
        int value;
        value = this.calcValue(this.defense, this.enhanceLevel);
        return value;
    }

    /**
     * Reads a 2-byte header holding the row count and the values per row, so each row takes twice
     * that many bytes. It reads every row up to the end and keeps only the one at index. The name
     * drops its first two characters when it is at least 5 long. On any exception the trace is
     * printed and the data keeps whatever was filled so far, with unfilled entries left at 0.
     */
    private void loadData(String path, int index) {
        try {
            byte[] header = new byte[2];
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int out = 0;
            this.baseName = GraphicsUtil.readStringTable("zb_name", index);
            if (this.baseName.length() >= 5) {
                this.baseName = this.baseName.substring(2);
            }

            inputStream.readFully(header);
            byte[][] rows = new byte[header[0]][header[1] << 1];

            for (int j = 0; j < rows.length; ++j) {
                inputStream.readFully(rows[j]);
            }

            int[] values = new int[rows[index].length];

            for (int j = 0; j < values.length; ++j) {
                // The bytes are signed, so stored bytes above 127 come through as negative values.
                values[j] = rows[index][j];
            }

            // every two bytes form one value: first * 128 + second
            for (int j = 0; j < values.length; ++j) {
                if (j % 2 == 0) {
                    // The high byte is shifted by 7, so the bytes 1 and 44 give 128+44=172.
                    this.data[out] = values[j] << 7;
                }

                if (j % 2 == 1) {
                    this.data[out] += values[j];
                    ++out;
                }
            }

            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
