/*
 * Static helpers for an Android UI: number formatting, dp and text-size scaling, rendering views
 * and bitmaps, and finding images, views and sounds by name. Images are looked up first as
 * packaged drawables, then as files in app storage. Stored file names are normalized and get a _2x
 * suffix on high-density screens. The static density and screenLayout fields decide that suffix
 * and the target density of loaded bitmaps. The text-size multiplier is computed from the first
 * context passed in and then cached.
 */
package com.evvetor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;

public class ZUtils {
	
	public static final String TAG = "ZUtils";
	public static final String VERSION = "1.9.9.1";
	
	/**
	 * With these defaults (medium density, normal layout), isHighDensity is false until the fields
	 * are changed.
	 */
	public static int density = DisplayMetrics.DENSITY_DEFAULT;
	public static int screenLayout = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	
    public static String formatInteger(int number){
    	// Uses the default locale's grouping, for example 1234567 becomes 1,234,567 in English
    	// locales.
    	return NumberFormat.getInstance().format(number);
    }
    
    public static int dpToPx(int dp, Resources resources)
    {
        // At density 2.0, 10 dp gives 20 px, and any fraction is dropped by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
    
    /**
     * Once set, later calls ignore their context.
     */
    protected static Float screenTextSizeMultipler = null;
    /**
     * This function should be used only to set textSizes not related to Views
     * For views, use sp units to set them
     */
    public static float getScreenTextSizeMultiplier(Context context)
    {
    	if (screenTextSizeMultipler == null)
    	{
	    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	// Width relative to 800 pixels: a 1200-pixel display gives 1.5.
	    	screenTextSizeMultipler = display.getWidth() / 800.0f;
    	}
    	return screenTextSizeMultipler;
    }
    
    /**
     * Inserts thousands separators into the run of digits at the end of the string
     * @param s Original string
     * @return replaced string
     */
    public static String commasForNumber(String s)
    {
    	// A comma goes after every digit that is followed by a multiple of three digits up to the end
    	return s.replaceAll("(\\d)(?=(\\d{3})+$)", "$1,");
    }
    
    /**
     * Sets the paint's text size as a side effect, which is why getTextSize passes in a copy.
     */
    private static StaticLayout getTestLayout(CharSequence text, TextPaint paint, int desiredWidth, float textSize) {
    	paint.setTextSize(textSize);
        // The final true includes font padding in the measured height.
        return new StaticLayout(text, paint, desiredWidth, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
    }
    /**
     * Line spacing for every test layout, so changing these changes the sizes getTextSize picks.
     */
    public static float mSpacingMult = 1.0f;
    public static float mSpacingAdd = 0.0f;
    /**
     * Returns the ideal text size for this view so that it will fit within the view size (it stops shrinking at 2 if nothing fits).
     */
    public static float getTextSize(int desiredWidth, int desiredHeight, Paint textPaint, float desiredTextSize, String text) {
    	TextPaint paint = new TextPaint(textPaint);
    	float textSize = desiredTextSize;

		StaticLayout layout = getTestLayout(text, paint, desiredWidth, textSize);

		// Steps down by 2 from the desired size (20, 18, 16 and so on) until the text fits. It
		// stops once the size is 2 or less even if the text still overflows, so a start of 3 ends
		// at 1.
		while ((layout.getHeight() > desiredHeight || layout.getWidth() > desiredWidth) && textSize > 2f) 
		{
			textSize -= 2f;
			layout = getTestLayout(text, paint, desiredWidth, textSize);
		}

		return textSize;
    }
    
    public static Bitmap getBitmapFromView(View view) 
    {
        // The bitmap takes the view's current size, so a view with zero width or height makes
        // createBitmap throw.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int oldWidth = layoutParams.width;
        int oldHeight = layoutParams.height;
        // The layout params are set to fill the parent only while drawing, and the old width and
        // height are restored afterwards.
        layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
        view.setLayoutParams(layoutParams);
        view.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        view.draw(canvas);
        layoutParams.width = oldWidth;
        layoutParams.height = oldHeight;
        view.setLayoutParams(layoutParams);
        return returnedBitmap;
    }
    
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels, int strokeColor) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);

	    paint.setAntiAlias(true);
	    // Starts fully transparent, so only the rounded area becomes opaque.
	    canvas.drawARGB(0, 0, 0, 0);
	    // Only the mask's alpha matters under SRC_IN, so this colour never shows.
	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, pixels, pixels, paint);
	    
	    Paint paintStroke = new Paint();
	    paintStroke.setAntiAlias(true);
	    paintStroke.setStrokeWidth(2);
	    paintStroke.setStyle(Paint.Style.STROKE);
	    paintStroke.setColor(strokeColor);	    

	    // SRC_IN keeps the source bitmap only where the rounded mask was drawn, cutting off the
	    // corners.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    
	    // The 2-pixel outline is drawn last, on top of the image edge.
	    canvas.drawRoundRect(rectF, pixels, pixels, paintStroke);
	    
        return output;
    }
    
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
    	// A fully transparent stroke colour, so no outline is visible.
    	return getRoundedCornerBitmap(bitmap, pixels, 0x00000000);
    }
    
    public static View findViewByString(ViewGroup container, String id) {
    	  Context context = container.getContext();

    	  // An unknown name gives id 0.
    	  int ident = context.getResources()
    	    .getIdentifier(id, "id", context.getPackageName());

    	  return container.findViewById(ident);
    }
    
    public static Drawable getDrawableByName(Context context, String name) {    	
    	String lowercaseName = name.toLowerCase();
    	// The resource lookup uses the name up to its first dot, so "Hero.png" is searched as
    	// drawable hero.
    	int res = context.getResources().getIdentifier(lowercaseName.split("[.]")[0], "drawable", context.getPackageName());
    	Drawable d = null;
    	// getIdentifier returns 0 when nothing matches, which switches to loading from stored
    	// files.
    	if (res > 0) {
    		d = context.getResources().getDrawable(res);
    	} else {
    		// For example "icons/hero.png" becomes hero, then hero_2x on a high-density screen.
    		String fileName = ZUtils.getDensityName(ZUtils.getNormalizedName(lowercaseName));
    		try 
    		{
				// A missing file is only logged through ZLog and leaves d null, so the next
				// fallback can run.
				FileInputStream in = context.openFileInput(fileName);
				d = new BitmapDrawable(context.getResources(), in);
				in.close();
			} 
    		catch (FileNotFoundException e) 
    		{
				ZLog.e(ZUtils.class, "File not found: " + fileName);
			} 
    		catch (IOException e) 
    		{
				e.printStackTrace();
			}
    		
    		// On high-density screens, a missing _2x file falls back to the base-name file.
    		if (d == null && isHighDensity()) {
    			try 
    			{
    				FileInputStream in = context.openFileInput(getDensityName(getNormalizedName(lowercaseName), false));
    				d = new BitmapDrawable(context.getResources(), in);
    				in.close();
    			} 
        		catch (FileNotFoundException e) 
        		{
    				ZLog.e(ZUtils.class, "Lower res file not found: " + fileName);
    			} 
        		catch (IOException e) 
        		{
    				e.printStackTrace();
    			}
    		}
    		
    		// Only bitmaps loaded from files are given the static density.
    		if (d != null) {
				((BitmapDrawable)d).setTargetDensity(density);
    		}
    	}
    	
    	// Null when neither a resource nor any file version was found.
    	return d;
    }
    
    public static boolean drawableExists(Context context, String name) {    	
    	String lowercaseName = name.toLowerCase();
    	int res = context.getResources().getIdentifier(lowercaseName.split("[.]")[0], "drawable", context.getPackageName());   	
    	if (res <= 0) {    		
    		try 
    		{
				// Checks only the normalized base name, without a density suffix.
				FileInputStream in = context.openFileInput(getNormalizedName(lowercaseName));
				in.close();
			} 
    		catch (FileNotFoundException e) 
    		{
    			// Only a missing file returns false; a matching resource or a file that opens
    			// gives true.
    			return false;
			} 
    		catch (IOException e) 
    		{
				e.printStackTrace();
			}   		
    	} 
    	
    	return true;
    }
    
    public static boolean isHighDensity() {
    	// Only low or medium density on a small or normal screen counts as not high. For example,
    	// medium density on a large screen counts as high.
    	return !((density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM) && 
    			(screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL || screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL));
    	
    }
    
    public static String getDensityName(String normalizedName) {
    	return getDensityName(normalizedName, isHighDensity());
    }
    
    public static String getDensityName(String normalizedName, boolean isHighDensity) {
    	return isHighDensity? String.format("%s_2x",normalizedName) : normalizedName;
    }
    
    public static String getNormalizedName(String origName) {
    	String[] splitFileName = origName.split("/");
		// Keeps the last path segment up to its first dot: "ui/hero.big.png" gives hero.
		String normalizedName = splitFileName[splitFileName.length -1].split("[.]")[0];
		normalizedName = normalizedName.replace("@2x", "_2x");
		return normalizedName;
    }
    
    public static int getSoundResourceByName(Context context, String name) {
    	// Returns 0 when no raw resource has that name.
    	return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
    
    public static void flipImageView(ImageView iv) {
		// Requires a BitmapDrawable; any other drawable type throws ClassCastException here.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)iv.getDrawable();
		Bitmap origBitmap = bitmapDrawable.getBitmap();
		Matrix matrixFlip = new Matrix();
	    // A -1 x scale mirrors the image left to right, and the view is given the new mirrored
	    // bitmap.
	    matrixFlip.preScale( -1.0f, 1.0f );
	    Bitmap outputBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), matrixFlip, false);
	    iv.setImageBitmap(outputBitmap);
    }
    
    

}
