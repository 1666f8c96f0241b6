/*
 * Shows one crafting component: its image, loaded by the name "component_<id>", and the quantity
 * the trainer owns from TrainerComponent. Calling setComponentId stores the id and refreshes the
 * view at once. update also runs when XML inflation finishes. A component the trainer has none of
 * is shown darkened, with its count hidden.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.models.TrainerComponent;
import com.evvetor.util.ZUtils;
import com.evvetor.views.AutoResizeTextView;

public class ComponentView extends FrameLayout {
    public static final String TAG = "ComponentView";
    protected int componentId;

    public ComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public ComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ComponentView(Context context) {
        super(context);

        init();
    }

    /**
     * Each constructor ends here, inflating the layout into this frame. The view also gives itself
     * centred MATCH_PARENT LinearLayout parameters, which a parent such as CraftingItemView may
     * replace.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_view, this, true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
        update();
    }

    public void update() {
        // An id of 0 means no component is set yet, so nothing is loaded.
        if (componentId != 0) {
            ImageView componentImage = (ImageView)findViewById(R.id.componentImage);
            Drawable componentDrawable = ZUtils.getDrawableByName(getContext(), "component_" + componentId);
            componentImage.setImageDrawable(componentDrawable);

            TrainerComponent trainerComponent = TrainerComponent.findByComponent(componentId);
            // A missing record and a zero quantity are handled alike: the count is hidden and the
            // image gets a half-alpha black tint.
            if (trainerComponent != null && trainerComponent.quantity != 0) {
                ((AutoResizeTextView)findViewById(R.id.componentNumber)).setText(String.valueOf(trainerComponent.quantity));
            } else {
                findViewById(R.id.componentNumberLayout).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.componentImage)).setColorFilter(0x7F000000);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // For views built from XML, componentId is still 0 here, so this call does nothing until
        // setComponentId is used.
        update();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Horizontal padding is one twentieth of the offered width on each side, so 400 px gives
        // 20 px left and right. It is set before super.onMeasure so the measurement already
        // includes it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setPadding(width / 20, 0, width / 20, 0);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
