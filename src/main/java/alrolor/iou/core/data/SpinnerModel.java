/*
 * Pairs a numeric id and a string value with display text for spinner lists, where toString
 * supplies the text shown. loadPeriods builds the repeat-period choices from string resources.
 */
package alrolor.iou.core.data;

import android.content.res.Resources;

import java.util.ArrayList;

import alrolor.iou.core.R;

public class SpinnerModel {
    private String value = "";
    private long intValue = 0;
    private String text;

    /**
     * Each constructor leaves the key it does not take at its default: value "" or intValue 0.
     */
    public SpinnerModel(long intValue, String text) {
        this.intValue = intValue;
        this.text = text;
    }

    public SpinnerModel(long intValue, String value, String text) {
        this.intValue = intValue;
        this.value = value;
        this.text = text;
    }

    public SpinnerModel(String value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public long getIntValue() {
        return intValue;
    }

    /**
     * The list runs from none through six months, but the ids are 0, 2, 4, 3, 5, 6, 7, so callers
     * must match entries by getIntValue, not by position.
     */
    public static ArrayList<SpinnerModel> loadPeriods(Resources res) {
        ArrayList<SpinnerModel> result = new ArrayList<>();
        result.add(new SpinnerModel(0L, res.getString(R.string.btn_none)));
        result.add(new SpinnerModel(2L, res.getString(R.string.other_weekly)));
        result.add(new SpinnerModel(4L, res.getString(R.string.other_2weeks)));
        result.add(new SpinnerModel(3L, res.getString(R.string.other_monthly)));
        result.add(new SpinnerModel(5L, res.getString(R.string.other_2months)));
        result.add(new SpinnerModel(6L, res.getString(R.string.other_3months)));
        result.add(new SpinnerModel(7L, res.getString(R.string.other_6months)));
        return result;
    }
}
