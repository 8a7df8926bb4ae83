/*
 * Compound row view that inflates a section index, a width text and a unit, and reports taps
 * through a SectionListener. Taps on the row, the index or the width call onSectionSelected with
 * the current index and raw width text. Taps are ignored until a listener is set, and
 * toggleHighlight switches the background on and off.
 */
package com.torbevan.boomsectioncontroller.compoundcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;

import java.text.DecimalFormat;

public class SectionControlLayout extends LinearLayout {
    LinearLayout container;
    Context context;
    private TextView widthView, indexView, unitView;
    SectionListener listener;
    private int index = 0;
    private boolean highlighted = false;

    public SectionControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
        // Initial text only; setWidthText(0) would show "0", because the "#.#" pattern drops an
        // empty fraction.
        widthView.setText("0.0");
    }

    private void setup(Context ctx) {
        this.context = ctx;
        // With attachToRoot true, inflate returns this view itself, so container is this layout
        // and its background and click listener cover the whole row.
        container =
                (LinearLayout) ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.section_control_layout, this, true);
        indexView = (TextView) container.findViewById(R.id.section_control_index_textview);
        unitView = (TextView) container.findViewById(R.id.section_control_unit_textview);
        widthView = (TextView) container.findViewById(R.id.section_control_width_edittext);
        indexView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSectionSelected(getIndex(), getWidthText());
            }
        });
        widthView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSectionSelected(getIndex(), getWidthText());
            }
        });
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onSectionSelected(getIndex(), getWidthText());
            }
        });
    }

    /**
     * The row starts unhighlighted, so the first call paints R.color.sc_highlight and the next
     * sets colour 0, which is fully transparent.
     */
    public void toggleHighlight() {
        int color = this.highlighted ?
                0 :
                getResources().getColor(R.color.sc_highlight);
        container.setBackgroundColor(color);
        this.highlighted = !this.highlighted;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Raw text as shown, unparsed, so it may be empty or not numeric.
     */
    public String getWidthText() {
        return widthView.getText().toString();
    }

    public void setIndex(int index) {
        this.index = index;
        indexView.setText(String.valueOf(index));
    }

    public void setOnSectionControlListener(SectionListener listener) {
        this.listener = listener;
    }

    public void setUnit(String unit) {
        unitView.setText(unit);
    }

    /**
     * At most one fraction digit, using the default locale's separator: 3.0 shows "3" and 2.46
     * shows "2.5".
     */
    public void setWidthText(double width) {
        this.widthView.setText(new DecimalFormat("#.#").format(width));
    }

    public interface SectionListener {
        void onSectionSelected(int sectionNum, String width);
    }
}
