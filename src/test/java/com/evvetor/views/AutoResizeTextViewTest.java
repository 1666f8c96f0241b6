package com.evvetor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

import com.evvetor.util.ZUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Labels such as ShopActivity's item description: long text shrinks to fit; resetTextSize restores the size for the next text. The quest scene's dialogue size (ZUtils.getTextSize) stays positive. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoResizeTextViewTest {
	@Test
	public void longTextShrinksToFitAndResetRestoresSize() {
		AutoResizeTextView label = new AutoResizeTextView(RuntimeEnvironment.getApplication());
		// In pixels, so getTextSize can be compared with 40 as is.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		label.setText("A sturdy shield carved from mana wood");
		label.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// The shrink happens in measure or layout; the size is read only after both.
		label.layout(0, 0, 200, 100);
		float shrunk = label.getTextSize();
		assertTrue(shrunk < 40 && shrunk > 20);
		// The shrunk size keeps the text within the 200 × 100 box.
		assertTrue(label.fits(label.getText(), shrunk, 200, 100));

		label.setText("Wood");
		// Without this, the short text would keep the shrunk size.
		label.resetTextSize();
		label.resizeText();
		assertEquals(40, label.getTextSize(), 0);
	}

	@Test
	public void dialogueSizeStopsAboveZeroWhenNothingFits() {
		float size = ZUtils.getTextSize(200, 3, new TextPaint(), 30, "Hi there! I'm Lila, and this is Monster Kingdom!"); // no line fits 3 px at a size above 0
		assertTrue(size > 0 && size < 30);
	}
}
