/*
 * Shows two linked NumberPicker wheels side by side inside the bottom dialog that WheelPicker
 * builds. The right wheel's entries are replaced by the sublist that matches the left wheel's
 * index. setOptions must run before showAtBottom, because makeWheelView reads both lists. The
 * chosen pair is returned as an int array of the two wheel values.
 */
package zaltaren.picker.picker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * 两级联动选择器：第二列的选项随第一列的选择而变化
 */
public class OptionPicker extends WheelPicker<int[]> {

    private ArrayList<String> firstOptions;
    /**
     * secondOptions.get(i) holds the right-hand entries for left entry i, so it needs at least as
     * many sublists as firstOptions has entries, or get throws when that entry is chosen.
     */
    private ArrayList<ArrayList<String>> secondOptions;
    private NumberPicker firstWheel;
    private NumberPicker secondWheel;

    public OptionPicker(Activity activity) {
        super(activity);
    }

    public void setOptions(ArrayList<String> firstOptions, ArrayList<ArrayList<String>> secondOptions) {
        this.firstOptions = firstOptions;
        this.secondOptions = secondOptions;
    }

    @Override
    protected View makeWheelView() {
        LinearLayout layout = new LinearLayout(activity);
        firstWheel = new NumberPicker(activity);
        secondWheel = new NumberPicker(activity);
        setValues(firstWheel, firstOptions);
        // The right wheel starts on sublist 0 because a new NumberPicker's value starts at 0.
        setValues(secondWheel, secondOptions.get(0));
        firstWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setValues(secondWheel, secondOptions.get(newVal));
                // Every left change puts the right wheel back on the first entry of the new
                // sublist, whatever its length.
                secondWheel.setValue(0);
            }
        });
        // Both widths are 0 with weights 1 and 2, so the left wheel takes one third of the row and
        // the right wheel two thirds.
        layout.addView(firstWheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(secondWheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        return layout;
    }

    @Override
    protected int[] getSelected() {
        return new int[]{firstWheel.getValue(), secondWheel.getValue()};
    }

    private void setValues(NumberPicker wheel, ArrayList<String> values) {
        // Blocking descendant focus stops the wheel's inner text field from taking focus, so
        // values cannot be typed in. The displayed values are cleared before the range changes so
        // the wheel never indexes the previous, possibly shorter array; an empty list makes the
        // maximum -1, which NumberPicker rejects.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setDisplayedValues(null);
        wheel.setMaxValue(values.size() - 1);
        wheel.setDisplayedValues(values.toArray(new String[values.size()]));
    }
}
