/*
 * Dialog that shows one component's image with a message and an OK button that dismisses it. The
 * component id and message come from the fragment arguments under COMPONENT_ID and MESSAGE. The
 * component's count area is hidden. The popup background gets a vertical gradient once its height
 * is known after the first layout.
 */
package com.evvetor.monsterkingdom.view;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evvetor.monsterkingdom.R;
import com.evvetor.views.AutoResizeTextView;
import com.evvetor.views.RoundedRelativeLayout;

public class ComponentDialog extends ZDialog {
    public static final String TAG = "ComponentDialog";
    public static final String COMPONENT_ID = "componentId";
    public static final String MESSAGE = "message";
    protected int componentId;
    protected String message;

    /**
     * Sets the inherited displayImmediately flag to false before any view is created.
     */
    public ComponentDialog() {
        displayImmediately = false;
    }

    /**
     * Left empty so no close button is added, which leaves the OK button as this dialog's own way
     * to dismiss.
     */
    @Override
    protected void addCloseButton() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The superclass result is discarded; the component_popup layout inflated below is what
        // this dialog returns.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.component_popup, container, false);

        // Callers must supply arguments holding both COMPONENT_ID and MESSAGE. A missing int key
        // reads as 0, which ComponentView treats as no component.
        Bundle args = getArguments();
        componentId = args.getInt(COMPONENT_ID);
        message = args.getString(MESSAGE);

        ComponentView componentView = (ComponentView)view.findViewById(R.id.component);
        componentView.setComponentId(componentId);
        // The count area is hidden so the popup shows only the component image, whatever quantity
        // the trainer owns.
        componentView.findViewById(R.id.componentNumberLayout).setVisibility(View.INVISIBLE);

        AutoResizeTextView messageText = (AutoResizeTextView)view.findViewById(R.id.message);
        messageText.setText(message);

        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final RoundedRelativeLayout background = (RoundedRelativeLayout)view.findViewById(R.id.componentPopupBackground);
        background.outlinePaint.setStrokeWidth(8f);
        // The gradient depends on the view's height, which is zero before layout. It is therefore
        // built on the first global layout, and the listener removes itself so the shader is
        // created only once.
        background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gradient runs from y = 0 to the full height, so the two colours blend top to
                // bottom with no visible repeat.
                background.interiorPaint.setShader(new LinearGradient(0, 0, 0, background.getHeight(), 0xFF7EFFFF, 0xFF7EABB8, Shader.TileMode.MIRROR));

                background.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return view;
    }
}
